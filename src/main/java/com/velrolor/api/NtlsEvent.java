/*
 * Routes two kinds of engine event to the SDK broken callback held by the Olym_Ntls_SecurityEngine
 * singleton: a broken link reports false, and a kickoff notification reports true.
 */
package com.velrolor.api;

import com.velrolor.Olym_Ntls_SecurityEngine;
import com.velrolor.SecurityEngineConstant;

/**
 * Turns engine events into calls of the SDK broken callback of Olym_Ntls_SecurityEngine.
 */
public class NtlsEvent {

    public static void ntlsBroken(long handle, long eventData) {
        NtlsBrokenCallBack callBack = Olym_Ntls_SecurityEngine.getInstance().getSdkBrokenCallBack();
        if (callBack != null) {
            callBack.ntlsBrokenCallBack(false);
        }
    }

    public static void kickOffNotification(long handle, int notification, int len, int flag, String data) {
        OlymLog.i("NtlsEvent", "notification " + notification + " " + data);
        NtlsBrokenCallBack callBack = Olym_Ntls_SecurityEngine.getInstance().getSdkBrokenCallBack();
        // Every notification is logged, but only PROXY_INST_NOTIFICATION_KICKOFF reaches the
        // callback, and only when one is set. The callback is fetched again on each event, so a
        // callback set later applies to the next event.
        if (notification == SecurityEngineConstant.PROXY_INST_NOTIFICATION_KICKOFF && callBack != null) {
            callBack.ntlsBrokenCallBack(true);
        }
    }
}
