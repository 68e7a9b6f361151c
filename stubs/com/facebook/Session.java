// Stand-in for Facebook's sign-in SDK (com.facebook.Session, not served): it talks to no network and
// signs in one local user with a fixed id and an access token it makes itself.
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Session {
    private static final String LOCAL_USER_ID = "100000000000001";
    private static Session activeSession;

    private String accessToken;
    private boolean opened;

    public interface StatusCallback {
        void call(Session session, Exception exception);
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            Session.StatusCallback callback) {
        Session session = new Session();
        session.accessToken = "local-" + UUID.randomUUID();
        session.opened = true;
        activeSession = session;
        // Calls back a moment later, as the SDK does once its log-in UI returns.
        new Handler(Looper.getMainLooper()).postDelayed(() -> callback.call(session, null), 100);
        return session;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getUserId() {
        return LOCAL_USER_ID;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isClosed() {
        return !opened;
    }

    public void closeAndClearTokenInformation() {
        opened = false;
        accessToken = null;
        if (activeSession == this) {
            activeSession = null;
        }
    }
}
