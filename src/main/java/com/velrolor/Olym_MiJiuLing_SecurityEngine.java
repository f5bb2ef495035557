package com.velrolor;

import android.util.Base64;

import com.velrolor.api.OlymLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Scan-code login: the scanned data is a URL of the login service; the loaded key signs it and
 * the signature is posted there.
 */
public class Olym_MiJiuLing_SecurityEngine {

    public static String TAG = "Olym_MiJiuLing_SecurityEngine";

    private static volatile Olym_MiJiuLing_SecurityEngine miJiuLingInterface = null;

    public static Olym_MiJiuLing_SecurityEngine getInstance() {
        if (miJiuLingInterface == null) {
            synchronized (Olym_MiJiuLing_SecurityEngine.class) {
                if (miJiuLingInterface == null) {
                    miJiuLingInterface = new Olym_MiJiuLing_SecurityEngine();
                }
            }
        }
        return miJiuLingInterface;
    }

    /**
     * Signs scanData with the loaded key and posts {account, deviceSerial, signature} to the
     * scanData URL; a reply with "result":"ok" is a success, anything else a failure with the
     * reply's "error" or the exception's message.
     */
    public void doAuthWithData(String scanData, String account, String deviceSerial, MijiuLingAuthCallBack callBack) {
        OlymLog.i(TAG, "doAuthWithData Method");
        try {
            byte[] data = scanData.getBytes(StandardCharsets.UTF_8);
            byte[] sig = SecurityEngine.getInstance().SignData(data, data.length);
            JSONObject body = new JSONObject();
            body.put("account", account);
            body.put("deviceSerial", deviceSerial);
            body.put("signature", Base64.encodeToString(sig, Base64.NO_WRAP));
            JSONObject reply = new JSONObject(doProxyPost(scanData, body.toString(), false));
            if ("ok".equals(reply.optString("result"))) {
                callBack.doAuthSuccess();
            } else {
                callBack.doAuthFaile(reply.optString("error", reply.toString()));
            }
        } catch (SecurityEngineException e) {
            callBack.doAuthFaile("no key loaded to sign with: " + e.getMessage());
        } catch (IOException | JSONException e) {
            callBack.doAuthFaile(e.getMessage());
        }
    }

    /**
     * Posts body to url and returns the reply text (of an error reply too), or base64 of the
     * reply's bytes when isEncodeBinary.
     */
    public String doProxyPost(String url, String body, boolean isEncodeBinary) throws IOException {
        OlymLog.i(TAG, "doProxyPost " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = stream.read(buffer)) > 0) {
                        reply.write(buffer, 0, n);
                    }
                }
            }
            return isEncodeBinary ? Base64.encodeToString(reply.toByteArray(), Base64.NO_WRAP)
                    : new String(reply.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    public interface MijiuLingAuthCallBack {
        void doAuthSuccess();

        void doAuthFaile(String errMsg);
    }
}
