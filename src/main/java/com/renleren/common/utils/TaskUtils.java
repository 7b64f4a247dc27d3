package com.renleren.common.utils;

import bolts.AggregateException;
import bolts.Continuation;
import bolts.Task;

public class TaskUtils {

    private static final String TAG = "TaskUtils";

    /**
     * Logs the fault of the task it continues, if any.
     */
    @SuppressWarnings("rawtypes")
    public static final Continuation LogErrorContinuation = getLogErrorContinuation(TAG, "Task failed");

    public static <T> Continuation<T, Void> getLogErrorContinuation(final String tag, final String msg) {
        return new Continuation<T, Void>() {
            @Override
            public Void then(Task<T> task) throws Exception {
                hasErrors(tag, msg, task);
                return null;
            }
        };
    }

    public static <T> Continuation<T, T> getPassThruLogErrorContinuation() {
        return getPassThruLogErrorContinuation(TAG, "Task failed");
    }

    /**
     * Logs the fault, if any, and hands the task's result or fault on unchanged.
     */
    public static <T> Continuation<T, T> getPassThruLogErrorContinuation(final String tag, final String msg) {
        return new Continuation<T, T>() {
            @Override
            public T then(Task<T> task) throws Exception {
                if (hasErrors(tag, msg, task)) throw task.getError();
                return task.getResult();
            }
        };
    }

    /**
     * True, after logging it, when the task faulted.
     */
    public static boolean hasErrors(String tag, String msg, Task<?> task) {
        if (!task.isFaulted()) return false;
        Log.e(tag, msg, task.getError());
        logAggregateException(task.getError());
        return true;
    }

    /**
     * Logs each inner error of an AggregateException.
     */
    public static void logAggregateException(Exception exception) {
        if (!(exception instanceof AggregateException)) return;
        for (Throwable inner : ((AggregateException) exception).getInnerThrowables()) {
            Log.e(TAG, "" + inner.getMessage(), inner);
        }
    }
}
