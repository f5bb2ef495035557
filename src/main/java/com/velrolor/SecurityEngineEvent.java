/*
 * Static entry points that pass engine events on. Connection breaks and kick-off notifications go
 * to NtlsEvent. Proxy-transfer, two-factor, DNS and network-break events go to the callback
 * registered for them on the Olym_Ntls_SecurityEngine singleton.
 */
package com.velrolor;

import com.velrolor.api.NtlsEvent;
import com.velrolor.api.OlymLog;

public class SecurityEngineEvent {

    /* NTLS 链接中断回调
     * @param handle
     */
    public static void NtlsBroken(long handle, long event_data) {
        // The break is logged before NtlsEvent.ntlsBroken receives the handle and event data
        // unchanged.
        OlymLog.i("SecurityEngineEvent", "ntlsBroken method");
        NtlsEvent.ntlsBroken(handle, event_data);
    }

    public static void RouteSetEx(long handle, int event_data) {
    }

    public static void Notification(long handle, int notification_description, int len, int flag, String strData) {
        NtlsEvent.kickOffNotification(handle, notification_description, len, flag, strData);
    }

    public static void Proxytransfer_Callback(String type, String url) {
        // Each of these relays fetches its callback from the singleton; when none is registered,
        // the event is dropped with no error and no log entry.
        if (Olym_Ntls_SecurityEngine.getInstance().getProxytransferCallback() != null) {
            Olym_Ntls_SecurityEngine.getInstance().getProxytransferCallback().proxytransferCallback(type, url);
        }
    }

    public static void TwoFactorCallback(String user_id, int service_id) {
        if (Olym_Ntls_SecurityEngine.getInstance().getTwoFactorCallback() != null) {
            Olym_Ntls_SecurityEngine.getInstance().getTwoFactorCallback().twoFactorCallback(user_id, service_id);
        }
    }

    public static void DNSCallback(String strData) {
        if (Olym_Ntls_SecurityEngine.getInstance().getDnsCallback() != null) {
            Olym_Ntls_SecurityEngine.getInstance().getDnsCallback().dnsCallback(strData);
        }
    }

    public static void Network_Broken_Callback(long handle) {
        if (Olym_Ntls_SecurityEngine.getInstance().getSdkConnectedExceptionCallback() != null) {
            Olym_Ntls_SecurityEngine.getInstance().getSdkConnectedExceptionCallback().ntlsConnectedException(handle);
        }
    }
}
