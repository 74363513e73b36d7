// Stand-in for the QuickBlox SDK's QBAuth (the SDK is not served): a session store in this process.
// getSession answers an error until createSession has made a session.
package com.quickblox.auth;

import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

public class QBAuth {

    private static QBSession session;

    public static void getSession(QBEntityCallback<QBSession> callback) {
        if (session == null) {
            callback.onError(new QBResponseException("No session"));
        } else {
            callback.onSuccess(session, null);
        }
    }

    public static void createSession(QBEntityCallback<QBSession> callback) {
        session = new QBSession();
        callback.onSuccess(session, null);
    }
}
