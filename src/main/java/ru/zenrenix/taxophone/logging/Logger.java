package ru.zenrenix.taxophone.logging;

import android.util.Log;

import com.google.gson.JsonObject;

import okhttp3.Request;

import okio.Buffer;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.provider.logging_provider.internal.LoggingSettings;

/**
 * Logging gate for the app. Each output method checks the LoggingSettings flag on every call, so
 * setLoggingEnabled affects the very next message.
 */
public class Logger {

    private static Logger sInstance;

    @Deprecated
    public static Logger getInstance() {
        if (sInstance == null) {
            sInstance = new Logger();
        }
        return sInstance;
    }

    /**
     * Returns "null" instead of "0", so a missing list can be told apart from an empty one in log
     * output.
     */
    public String listSizeText(List<?> list) {
        if (list == null) {
            return "null";
        }
        return String.valueOf(list.size());
    }

    public boolean isLoggingEnabled() {
        return LoggingSettings.isLoggingEnabled();
    }

    public void debug(Class<?> clazz, String msg) {
        if (isLoggingEnabled()) {
            Log.d(clazz.getSimpleName(), msg);
        }
    }

    public void debugWithTag(Class<?> clazz, String tag, String msg) {
        if (isLoggingEnabled()) {
            // The tag is upper-cased, so "loading" and "LOADING" end up under one tag.
            Log.d(tag.toUpperCase(), clazz.getSimpleName() + ": " + msg);
        }
    }

    public void logException(Throwable throwable) {
        if (isLoggingEnabled()) {
            // The wrapper puts this call site at the top of the printed trace, with the original
            // throwable shown as its cause.
            new Exception("Отловленная ошибка", throwable).printStackTrace();
        }
    }

    /**
     * Stream error handlers log through this; it is logException under the name they use.
     */
    public void error(Throwable throwable) {
        logException(throwable);
    }

    public void logRequest(Request request, String tag) {
        if (isLoggingEnabled() && request != null) {
            String text = request.toString();
            // If writing the body fails, the line is still logged without it.
            if (request.body() != null) {
                try {
                    Buffer buffer = new Buffer();
                    request.body().writeTo(buffer);
                    text += " | " + buffer.readUtf8();
                } catch (IOException ignored) {

                }
            }
            text += " | Headers: " + request.headers().toString();
            Log.d(tag.toUpperCase(), text);
        }
    }

    public void logResponse(Response<JsonObject> response, String tag) {
        if (isLoggingEnabled() && response != null) {
            String text = response.toString();
            if (response.body() != null) {
                text += " | " + response.body();
            }
            Log.d(tag.toUpperCase(), text);
        }
    }

    /**
     * The handler is chosen once, when this runs. Changing the logging flag later does not swap
     * it.
     */
    public void installRxErrorHandler() {
        if (isLoggingEnabled()) {
            io.reactivex.plugins.RxJavaPlugins.setErrorHandler(this::logException);
        } else {
            io.reactivex.plugins.RxJavaPlugins.setErrorHandler(AnalyticsTracker.getInstance()::logError);
        }
    }

    public void setLoggingEnabled(boolean enabled) {
        LoggingSettings.setLoggingEnabled(enabled);
    }
}
