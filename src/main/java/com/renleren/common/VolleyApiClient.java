/*
 * Turns each get or post into a Volley StringRequest on one lazily built queue, and bridges its
 * success and error callbacks to a Bolts task through a TaskCompletionSource, so callers chain on
 * the returned task.
 */
package com.renleren.common;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * ApiClient over Volley. A failed request faults the task with the VolleyError.
 */
public class VolleyApiClient implements ApiClient {
    private static final String TAG = CodeUtils.getTag(VolleyApiClient.class);
    private static final int TIMEOUT_MS = 20000;

    private RequestQueue queue;

    @Override
    public Task<String> get(String url) {
        return send(Request.Method.GET, url, null);
    }

    @Override
    public Task<String> post(String url, String jsonBody) {
        return send(Request.Method.POST, url, jsonBody);
    }

    /**
     * Synchronized so that two threads making their first request at once build only one queue.
     */
    private synchronized RequestQueue getQueue() {
        // Built on first use: the client may be created before the application context exists.
        if (queue == null) queue = Volley.newRequestQueue(CFApp.getContext());
        return queue;
    }

    private Task<String> send(int method, String url, final String body) {
        // The label follows whether a body is given, not the method passed in.
        Log.d(TAG, (body == null ? "GET " : "POST ") + url);
        // Completed once, by whichever of the two listeners Volley calls; a queue from
        // Volley.newRequestQueue delivers them on the main thread.
        final TaskCompletionSource<String> tcs = new TaskCompletionSource<>();
        StringRequest request = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                tcs.setResult(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                tcs.setError(error);
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Answers are JSON, UTF-8 unless the server names another charset.
                try {
                    String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                    // parseCacheHeaders builds the cache entry Volley expects, though caching is
                    // turned off for these requests.
                    return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new VolleyError(e));
                }
            }

            @Override
            public String getBodyContentType() {
                // Volley sends this header only with a body, so in practice it applies to post.
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // Returning null makes Volley send no body, as for get.
                return body == null ? null : body.getBytes(Charset.forName("UTF-8"));
            }
        };
        // No response cache, so each call reaches the server.
        request.setShouldCache(false);
        // One try of up to 20 seconds: with zero retries a timeout fails the task at once, with no
        // second attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getQueue().add(request);
        return tcs.getTask();
    }
}
