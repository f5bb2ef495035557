package com.velrolor;

import android.text.TextUtils;

import com.velrolor.api.OlymLog;
import com.velrolor.api.SecEngineException;

/**
 * Identity keys from the key server: server settings, download, login and the certificate.
 */
public class Olym_UnionSign_SecurityEngine {

    public static String TAG = "Olym_UnionSign_SecurityEngine";

    private static volatile Olym_UnionSign_SecurityEngine unionSignInterface = null;

    public static Olym_UnionSign_SecurityEngine getInstance() {
        if (unionSignInterface == null) {
            synchronized (Olym_UnionSign_SecurityEngine.class) {
                if (unionSignInterface == null) {
                    unionSignInterface = new Olym_UnionSign_SecurityEngine();
                }
            }
        }
        return unionSignInterface;
    }

    /**
     * 初始化密钥服务配置. A host:port NTLS address also sets the NTLS port; a null device name
     * leaves the one set before.
     */
    public void initUnionSignData(String keyServer, String ntlsServer, String serialNumber, String deviceName)
            throws SecEngineException {
        OlymLog.i(TAG, "initUnionSignData Method");
        Olym_Device_SecurityEngine device = Olym_Device_SecurityEngine.getInstance();
        device.setDeviceStringAttribute(SecurityEngineConstant.SM_DEVICEATTRIBUTE_IBC_SERVER_TYPE, keyServer);
        device.setDeviceStringAttribute(SecurityEngineConstant.SM_DEVICEATTRIBUTE_KEY_SERVER_TYPE, keyServer);
        device.setDeviceStringAttribute(SecurityEngineConstant.SM_DEVICEATTRIBUTE_NTLS_SERVER_TYPE, ntlsServer);
        device.setDeviceStringAttribute(SecurityEngineConstant.SM_DEVICEATTRIBUTE_DEVICEID_TYPE, serialNumber);
        if (deviceName != null) {
            device.setDeviceStringAttribute(SecurityEngineConstant.SM_GLOBALATTRIBUTE_MACHINENAME, deviceName);
        }
        String[] hostPort = ntlsServer.split(":");
        if (hostPort.length == 2) {
            try {
                device.setDeviceIntAttribute(SecurityEngineConstant.SM_DEVICEATTRIBUTE_NTLS_SERVER_PORT_TYPE,
                        Integer.parseInt(hostPort[1]));
            } catch (NumberFormatException e) {
                throw new SecEngineException(SecurityEngine.ERR_BAD_INPUT);
            }
        }
    }

    /**
     * 密钥pin登录 loads the account's key kept on this device.
     */
    public void loginLocalDevice(UnionKeyType type, String userName, String password) throws SecEngineException {
        OlymLog.i(TAG, "loginLocalDevice Method " + type);
        try {
            SecurityEngine.getInstance().Login(userName, password);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * 下载服务器密钥 authData is a token, a code or {"password":..,"code":..}; the key is kept
     * under password and loaded.
     */
    public void downloadUnionPrvKey(UnionKeyType type, String userId, String password, String authData, String unused)
            throws SecEngineException {
        OlymLog.i(TAG, "downloadUnionPrvKey Method");
        try {
            SecurityEngine.getInstance().DownloadKey(userId, authData, password, type.ordinal());
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public void downloadPrivateKeyWithToken(String userId, String password, String token, UnionKeyType type)
            throws SecEngineException {
        downloadUnionPrvKey(type, userId, password, token, null);
    }

    /**
     * A token from the verify server for the client id and secret set at init and the user's
     * password.
     */
    public String getUnionToken(String server, String userId, String password, String code, int grantType)
            throws SecEngineException {
        OlymLog.i(TAG, "getUnionToken Method");
        Olym_Device_SecurityEngine device = Olym_Device_SecurityEngine.getInstance();
        try {
            return SecurityEngine.getInstance().GetUnionToken(server, device.getClientId(), device.getClientSecret(),
                    userId, password, code, grantType);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * The verify server is the key server.
     */
    public String getVerifyServer() {
        return Olym_Device_SecurityEngine.getInstance().getKeyServer();
    }

    public void logoutLocalDevice(String account) throws SecEngineException {
        Olym_Device_SecurityEngine.getInstance().logoutLocalDevice(account);
    }

    /**
     * true when a key is loaded.
     */
    public boolean validPassword() {
        return !TextUtils.isEmpty(SecurityEngine.getInstance().CurrentUser());
    }

    /**
     * PEM of the loaded key's certificate.
     */
    public String getCertContent() throws SecEngineException {
        try {
            return SecurityEngine.getInstance().GetCertificate();
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    public enum UnionKeyType {
        UNKOWN_KEY, SM9_PCS_KEY, SM2_PCS_KEY
    }
}
