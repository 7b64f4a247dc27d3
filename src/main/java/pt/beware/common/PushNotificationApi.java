package pt.beware.common;

import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.TaskUtils;

/**
 * Registers the device's push messaging id with the server.
 */
public class PushNotificationApi {
    private static final String TAG = CodeUtils.getTag(PushNotificationApi.class);

    private final BewareApi api;

    PushNotificationApi(BewareApi api) {
        this.api = api;
    }

    /**
     * options is appended to the query as given (";key=value" pairs). The flag has no field in the
     * server's query and is not sent. The answer is not used; a failure is logged.
     */
    public Task<Void> sendPushNotificationId(String registrationId, boolean flag, String options) {
        return api.get("pushnotificationregistration=true;registrationid=" + registrationId + options, Object.class)
                .continueWith(TaskUtils.<Object>getLogErrorContinuation(TAG, "Push notification registration failed"));
    }
}
