package com.velrolor.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;

import com.velrolor.Olym_Ntls_SecurityEngine;

/**
 * The VPN service that holds the tunnel: it goes foreground when started, and when the user or
 * the system revokes the VPN it tears the tunnel down.
 */
public class NtlsVpnService extends VpnService {
    private static final String CHANNEL_ID = "ntls_vpn";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("Secure tunnel")
                .setOngoing(true)
                .build();
        startForeground(1, notification);
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        OlymLog.i("NtlsVpnService", "onRevoke");
        try {
            Olym_Ntls_SecurityEngine.getInstance().vpnServiceRevoke();
        } catch (SecEngineException e) {
            e.printStackTrace();
        }
        super.onRevoke();
    }
}
