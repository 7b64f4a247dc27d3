package com.renleren.common;

import bolts.Task;

/**
 * The transport under BewareApi: sends a request and hands back the body of the answer.
 */
public interface ApiClient {
    Task<String> get(String url);

    Task<String> post(String url, String jsonBody);
}
