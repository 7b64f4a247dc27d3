package pt.beware.common;

import android.net.Uri;
import android.support.annotation.Nullable;

import bolts.Continuation;
import bolts.Task;

import com.google.gson.Gson;
import com.renleren.common.ApiClient;
import com.renleren.common.CFApp;
import com.renleren.common.utils.JSONDeserializable;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;

/**
 * Client of the content API. A request is a string of key=value pairs joined by ';', sent as the
 * query of [base URL]/api. Answers are JSON, parsed by Gson into the class asked for.
 */
public class BewareApi {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /** Characters sent as they are; every other one is percent-encoded (UTF-8). */
    private static final String SAFE = "-._~;=,+%:/*!$'()@";

    public static String URL_PRODUCTION;
    public static String URL_STAGING;

    public enum ServerType { PRODUCTION, STAGING }

    private final ApiClient client;
    private final Gson gson = new Gson();
    private final PushNotificationApi pushNotificationApi = new PushNotificationApi(this);
    private ServerType server = ServerType.PRODUCTION;
    private int appId;
    @Nullable private String customerId;

    public BewareApi(ApiClient client) {
        this.client = client;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setCustomerId(@Nullable String customerId) {
        this.customerId = customerId;
    }

    public void setServer(ServerType server) {
        this.server = server;
    }

    /** The base URL of the server in use. */
    public String getUrl() {
        return server == ServerType.STAGING ? URL_STAGING : URL_PRODUCTION;
    }

    public PushNotificationApi getPushNotificationAPI() {
        return pushNotificationApi;
    }

    /** Sends the query with this client's application and customer ids added. */
    public <T> Task<T> get(String query, Class<T> clazz) {
        return get4(query, null, clazz);
    }

    /** Like get, with appIdOverride (when not null) sent as the application id. */
    public <T> Task<T> get4(String query, @Nullable Integer appIdOverride, Class<T> clazz) {
        int app = appIdOverride != null ? appIdOverride : appId;
        return get2(query + ";applicationid=" + app + ";customerid=" + customerId, clazz);
    }

    /** Sends the params as they are. */
    public <T> Task<T> get2(String params, Class<T> clazz) {
        return parse(client.get(getUrl() + "/api?" + escape(params, false)), clazz);
    }

    /** GET of an absolute URL. */
    public <T> Task<T> get3(String absoluteUrl, Class<T> clazz) {
        return parse(client.get(escape(absoluteUrl, true)), clazz);
    }

    /** POST of body as JSON, with the params as they are. */
    public <T> Task<T> post2(String params, Object body, Class<T> clazz) {
        return parse(client.post(getUrl() + "/api?" + escape(params, false), gson.toJson(body)), clazz);
    }

    /** Reads the answer from a JSON file in the app's assets instead of the server. */
    public <T> Task<T> load(final String jsonFileName, final Class<T> clazz) {
        return Task.callInBackground(new Callable<T>() {
            @Override
            public T call() throws Exception {
                try (Reader reader = new InputStreamReader(CFApp.getContext().getAssets().open(jsonFileName), UTF8)) {
                    return afterDeserialization(gson.fromJson(reader, clazz));
                }
            }
        });
    }

    private <T> Task<T> parse(Task<String> answer, final Class<T> clazz) {
        return answer.onSuccess(new Continuation<String, T>() {
            @Override
            public T then(Task<String> task) throws Exception {
                return afterDeserialization(gson.fromJson(task.getResult(), clazz));
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    private static <T> T afterDeserialization(T result) {
        if (result instanceof JSONDeserializable) ((JSONDeserializable) result).afterDeserialization();
        return result;
    }

    /**
     * Percent-encodes (UTF-8) every character outside A-Z a-z 0-9 and SAFE; for a whole URL, the
     * characters that delimit its query are kept as well.
     */
    private static String escape(String s, boolean wholeUrl) {
        return Uri.encode(s, wholeUrl ? SAFE + "?&#" : SAFE);
    }
}
