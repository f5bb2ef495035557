/*
 * Device-side facade over the SecurityEngine singleton. initSecurityEngineWithNtls must run first:
 * it points the engine at the app's files folder, creates the NTLS proxy handle once and marks the
 * engine as initialised. The user and key operations forward to the engine and convert
 * SecurityEngineException into SecEngineException. Attribute getters read engine attributes by id
 * and fall back to fixed defaults when the engine returns null. The local-proxy flag is the one
 * piece of state held in this object rather than in the engine.
 */
package com.velrolor;

import android.content.Context;
import android.util.Base64;

import com.velrolor.api.OlymLog;
import com.velrolor.api.SecEngineException;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Device side of the engine: start-up, the keys kept on this device, the device attributes and
 * the SDK log.
 */
public class Olym_Device_SecurityEngine {

    public static String TAG = "Olym_Device_SecurityEngine";

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile Olym_Device_SecurityEngine deviceInterface = null;

    /**
     * Kept only in this singleton and never written to the engine, so it lasts for the process and
     * starts false.
     */
    private boolean localProxy = false;

    public static Olym_Device_SecurityEngine getInstance() {
        if (deviceInterface == null) {
            synchronized (Olym_Device_SecurityEngine.class) {
                if (deviceInterface == null) {
                    deviceInterface = new Olym_Device_SecurityEngine();
                }
            }
        }
        return deviceInterface;
    }

    /**
     * 初始化安全引擎 keys are kept under the app's files folder. Calling it again only points the
     * engine at that folder again.
     */
    public void initSecurityEngineWithNtls(Context context) throws SecEngineException {
        OlymLog.i(TAG, "initSecurityEngineWithNtls Method");
        try {
            SecurityEngine securityEngine = SecurityEngine.getInstance();
            securityEngine.Initialize(context.getFilesDir().getPath());
            // A zero handle means no proxy exists yet. The check keeps a repeated init from
            // creating a second proxy.
            if (securityEngine.m_proxyHandle == 0) {
                securityEngine.m_proxyHandle = securityEngine.CreateNtlsProxy();
            }
            // Set only after Initialize and proxy creation both succeed; a throw from either
            // leaves the flag as it was.
            SecurityEngine.isInited = true;
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * 枚举设备上的用户
     */
    public String[] enumUsers() throws SecEngineException {
        try {
            return SecurityEngine.getInstance().EnumUsers();
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * 获取验证码 the key server sends a code for the account (or CHAP session) index.
     */
    public void getVerifyCode(String index, String id) throws SecEngineException {
        OlymLog.i(TAG, "getVerifyCode Method");
        try {
            SecurityEngine.getInstance().GetVerifyCode(index, id);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * 删除账号的密钥
     */
    public void deletePrivate(String account) throws SecEngineException {
        OlymLog.i(TAG, "deletePrivate Method");
        try {
            SecurityEngine.getInstance().DeleteKey(account);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * 配置日志文件 opens the log file in path and switches logging on.
     */
    public void setSecuritySDkLog(String path) {
        OlymLog.openLogFile(path);
        OlymLog.MYLOG_SWITCH = true;
        OlymLog.i(TAG, "setSecuritySDkLog " + path);
    }

    /**
     * 防篡改，加签，防重放: JSON of data, session, timestamp, nonce and a base64 signature by the
     * loaded key over data + session + timestamp + nonce.
     */
    public String encryptRequest(String str, String session) throws SecEngineException {
        OlymLog.i(TAG, "encryptRequest Method");
        // Eight random bytes in URL-safe, unpadded base64 give an 11-character nonce (64 bits at 6
        // bits per character, rounded up).
        byte[] nonceBytes = new byte[8];
        new SecureRandom().nextBytes(nonceBytes);
        String nonce = Base64.encodeToString(nonceBytes, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
        // Milliseconds since the epoch, as a decimal string.
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The four parts are joined with no separators in the order data, session, timestamp,
        // nonce. A verifier must rebuild exactly this string from the JSON fields, e.g.
        // "a"+"s"+"1700"+"xyz" signs "as1700xyz".
        byte[] signed = (str + session + timestamp + nonce).getBytes(StandardCharsets.UTF_8);
        try {
            byte[] sig = SecurityEngine.getInstance().SignData(signed, signed.length);
            JSONObject request = new JSONObject();
            request.put("data", str);
            request.put("session", session);
            request.put("timestamp", timestamp);
            request.put("nonce", nonce);
            // The signature uses standard base64 on one line, unlike the URL-safe nonce.
            request.put("signature", Base64.encodeToString(sig, Base64.NO_WRAP));
            return request.toString();
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        } catch (JSONException e) {
            // JSON errors carry their message rather than an engine status.
            throw new SecEngineException(e.getMessage());
        }
    }

    /**
     * 验证流程无证书 a CHAP session for the user from the key server.
     */
    public String loginSystemWithChap(String user) throws SecEngineException {
        try {
            return SecurityEngine.getInstance().GetChapSession(user);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * 修改设备密码 of the loaded key.
     */
    public void changeDevicePassword(String oldPassword, String newPassword) throws SecEngineException {
        OlymLog.i(TAG, "changeDevicePassword Method");
        try {
            SecurityEngine.getInstance().ChangePassword(oldPassword, newPassword);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public boolean isUserLogined(String name) {
        String user = SecurityEngine.getInstance().CurrentUser();
        // A null current user, meaning no key loaded, gives false for any name.
        return user != null && user.equals(name);
    }

    /**
     * 注销当前加载的密钥
     */
    public void logoutDevice() throws SecEngineException {
        OlymLog.i(TAG, "logoutDevice Method");
        try {
            // Null asks the engine to log out whatever key is loaded, where logoutLocalDevice
            // passes a specific account.
            SecurityEngine.getInstance().Logout(null);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * 注销账号 unloads the account's key if it is loaded.
     */
    public void logoutLocalDevice(String account) throws SecEngineException {
        OlymLog.i(TAG, "logoutLocalDevice Method");
        try {
            SecurityEngine.getInstance().Logout(account);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public String getKeyServer() {
        return getStringAttribute(SecurityEngineConstant.SM_DEVICEATTRIBUTE_KEY_SERVER_TYPE,
                SecurityEngineConstant.SM_UNION_SERVER_TYPE);
    }

    public String getDeviceId() {
        return getStringAttribute(SecurityEngineConstant.SM_DEVICEATTRIBUTE_DEVICEID_TYPE,
                SecurityEngineConstant.SM_DEVICE_ID_TYPE);
    }

    /**
     * The host part of the NTLS server address.
     */
    public String getNtlsServer() {
        return getStringAttribute(SecurityEngineConstant.SM_DEVICEATTRIBUTE_NTLS_SERVER_TYPE,
                SecurityEngineConstant.SM_NTLS_SERVER_TYPE).split(":")[0];
    }

    public int getNtlsPort() {
        Integer port = SecurityEngine.getInstance().GetIntAttribute(SecurityEngineConstant.SM_DEVICEATTRIBUTE_NTLS_SERVER_PORT_TYPE);
        // A missing int attribute falls back to the constant default port.
        return port == null ? SecurityEngineConstant.SM_NTLS_SERVER_PORT_TYPE : port;
    }

    public boolean isSupportGMSsl() {
        Integer gm = SecurityEngine.getInstance().GetIntAttribute(SecurityEngineConstant.SM_DEVICEATTRIBUTE_SUPPORT_GMSSL_TYPE);
        // Only a stored value of exactly 1 counts as support; null or any other number is false.
        return gm != null && gm == 1;
    }

    public void setDeviceIntAttribute(int id, int value) {
        SecurityEngine.getInstance().SetIntAttribute(id, value);
    }

    /**
     * Package-private; Olym_UnionSign_SecurityEngine.initUnionSignData writes the server addresses
     * and device id through it.
     */
    void setDeviceStringAttribute(int id, String value) {
        SecurityEngine.getInstance().SetStringAttribute(id, value);
    }

    /**
     * 设置 client_id 与 client_secret
     */
    public void setServerInfo(String clientId, String clientSecret) {
        setDeviceStringAttribute(SecurityEngineConstant.SM_GLOBALATTRIBUTE_UNION_CLIENTID, clientId);
        setDeviceStringAttribute(SecurityEngineConstant.SM_GLOBALATTRIBUTE_UNION_CLIENTSECRET, clientSecret);
    }

    public String getClientId() {
        // Unlike the server getters, client id and secret have no default, so they are null until
        // setServerInfo has run.
        return getStringAttribute(SecurityEngineConstant.SM_GLOBALATTRIBUTE_UNION_CLIENTID, null);
    }

    public String getClientSecret() {
        return getStringAttribute(SecurityEngineConstant.SM_GLOBALATTRIBUTE_UNION_CLIENTSECRET, null);
    }

    public boolean isProxyConnect() {
        return localProxy;
    }

    public void setLocalProxy(boolean localProxy) {
        this.localProxy = localProxy;
    }

    /**
     * Shared by the string getters so that a null from the engine becomes the caller's default.
     */
    private String getStringAttribute(int id, String defaultValue) {
        String value = SecurityEngine.getInstance().GetStringAttribute(id);
        return value == null ? defaultValue : value;
    }
}
