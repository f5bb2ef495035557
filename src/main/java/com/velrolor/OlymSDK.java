/*
 * Exposes one process-wide facade that passes key management, signing, format-preserving batch
 * encryption and VPN tunnel calls to five engine singletons, which are captured once in its
 * constructor. Login state and the device password are shared across these calls: a downloaded
 * key's device password is set to a value from OlymUtils.getSecurityPassword, and later PIN logins
 * in startVpn derive theirs the same way. initSDK (or startVpn, which performs its own
 * initialisation) has to run before the key, login and tunnel calls. startVpn and stopVpn chain
 * several of these steps and report every outcome through a listener instead of throwing.
 */
package com.velrolor;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.velrolor.api.FpeBean;
import com.velrolor.api.NtlsBrokenCallBack;
import com.velrolor.api.OlymUtils;
import com.velrolor.api.RecpBean;
import com.velrolor.api.SecEngineException;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances come only from getInstance, because the constructor is package-private.
 */
public class OlymSDK {
    private Olym_Device_SecurityEngine olym_device_securityEngine;
    private Olym_UnionSign_SecurityEngine olym_unionSign_securityEngine;
    private Olym_Ntls_SecurityEngine olym_ntls_securityEngine;
    private Olym_Cipher_SecurityEngine olym_cipher_securityEngine;
    private Olym_MiJiuLing_SecurityEngine olym_miJiuLing_securityEngine;

    OlymSDK(){
        olym_device_securityEngine = Olym_Device_SecurityEngine.getInstance();
        olym_unionSign_securityEngine = Olym_UnionSign_SecurityEngine.getInstance();
        olym_ntls_securityEngine = Olym_Ntls_SecurityEngine.getInstance();
        olym_cipher_securityEngine = Olym_Cipher_SecurityEngine.getInstance();
        olym_miJiuLing_securityEngine = Olym_MiJiuLing_SecurityEngine.getInstance();
    }

    /**
     * volatile is required by the double-checked locking in getInstance, so that no thread can see
     * a reference to a half-built instance.
     */
    private static volatile OlymSDK olymSDK = null;
    private static final String deviceSerial = "87654321";
	public static String TAG = "OlymSDK";
    /**
     * The first null check skips locking once the instance exists, and the second check inside the
     * lock stops two racing threads from each building one.
     */
    public static OlymSDK getInstance(){
        if(olymSDK == null){
            synchronized (OlymSDK.class){
                if(olymSDK == null){
                    olymSDK = new OlymSDK();
                }
            }
        }
        return olymSDK;
    }

    /**
     * 初始化安全引擎及密钥服务配置
     * @param keyServerUrl
     * @param ntlsServerUrl
     * @param serialNumber
     * @throws SecEngineException
     */
    public void initSDK(Context context, String keyServerUrl, String ntlsServerUrl, String serialNumber) throws SecEngineException {
        // The device engine is initialised first, before union-sign data is configured with the
        // resolved values below.
        olym_device_securityEngine.initSecurityEngineWithNtls(context);
        //初始化金库内key密钥
        keyServerUrl = TextUtils.isEmpty(keyServerUrl)?"www.key-server.example":keyServerUrl;
        // TextUtils.isEmpty is true for both null and "", so either one falls back to the default;
        // the serial number falls back to deviceSerial in the same way.
        ntlsServerUrl = TextUtils.isEmpty(ntlsServerUrl)?"www.key-server.example":ntlsServerUrl;
        serialNumber = TextUtils.isEmpty(serialNumber)?deviceSerial:serialNumber;
        olym_unionSign_securityEngine.initUnionSignData(keyServerUrl, ntlsServerUrl, serialNumber, null);
    }

    public String[] enumUsers() throws SecEngineException{
        return olym_device_securityEngine.enumUsers();
    }

    /**
     * sm9UserName密钥pin登录，密钥保存在金库区
     * @param userName
     * @param password
     * @throws SecEngineException
     */
    public void loginLocalDevice(SM9KeyType type,String userName, String password) throws SecEngineException{
        olym_unionSign_securityEngine.loginLocalDevice(type.getValue(),userName,password);
    }

    /***
     * 获取验证码
     */
    public void getVerifyCode(String index, String id) throws SecEngineException {
        olym_device_securityEngine.getVerifyCode(index, id);
    }

    /**
     * 下载服务器密钥
     * @param userId
     * @param password
     * @param extraData
     * @throws SecEngineException
     */
    public void downloadUnionPrvKey(SM9KeyType type,String userId, String password ,String extraData) throws SecEngineException{
        olym_unionSign_securityEngine.downloadUnionPrvKey(type.getValue(), userId, password, extraData, null);
    }

    public void logoutLocalDevice(String pinData) throws SecEngineException{
        olym_unionSign_securityEngine.logoutLocalDevice(pinData);
    }

    public void deletePrvKey(String keyIndex)throws SecEngineException{
        olym_device_securityEngine.deletePrivate(keyIndex);
    }

    /**
     * encodeType is passed unchanged to the cipher engine.
     */
    public byte[] signData(byte[] encodedPlainData,int encodeType) throws SecEngineException{
        return olym_cipher_securityEngine.signData(encodedPlainData, encodeType);
    }

    public void verifySignData(byte[] encodedSignData, int encodedSignLen, byte[] signHashRandom, int signHashRandomLen, String certDN) throws SecEngineException{
        olym_cipher_securityEngine.verifySignData(encodedSignData, encodedSignLen, signHashRandom, signHashRandomLen, certDN);
    }

    /**
     * VPN连接
     * @param context
     * @param keyIndex
     * @param tunMode
     * @param connectListener
     */
    public void connectNTLSServer(Context context, String keyIndex, int tunMode, Olym_Ntls_SecurityEngine.ConnectListener connectListener) {
        // Reports the result through connectListener, whereas the overload below reports failure
        // by throwing SecEngineException.
        olym_ntls_securityEngine.createNtlsByTun(Olym_Ntls_SecurityEngine.NTLSConnectType.NTLS_TUN_UNION, context, keyIndex, tunMode, connectListener);
    }

    public void connectNTLSServer(Context context, String keyIndex, int tunMode) throws SecEngineException {
        olym_ntls_securityEngine.createNtlsByTun(Olym_Ntls_SecurityEngine.NTLSConnectType.NTLS_TUN_UNION,context, keyIndex,tunMode);
    }

    /**
     * ntls连接
     * @param context
     * @param userIndex
     * @param connectListener
     */
    public void connectNTLSServerWithAuthInfo(Context context, String userIndex, String authInfo, String host,
                                              int port, int tunMode, boolean selfRoute , int alg,
                                              String domainInfo, Olym_Ntls_SecurityEngine.ConnectListener connectListener) {
        olym_ntls_securityEngine.connectNTLSServerWithAuthInfo( context, userIndex, authInfo, host, port, tunMode, selfRoute, alg, domainInfo,connectListener);
    }


    public void setNtlsBrokenCallBack(NtlsBrokenCallBack back) {
        olym_ntls_securityEngine.setNtlsBrokenCallBack(back);
    }
    public void disConnectNtlsServer() throws SecEngineException {
       olym_ntls_securityEngine.disConnectNtlsServer();
    }

    public void doAuthWithData(String userIndex, String authInfo, String algId, Olym_MiJiuLing_SecurityEngine.MijiuLingAuthCallBack callBack){
        Olym_MiJiuLing_SecurityEngine.getInstance().doAuthWithData(userIndex, authInfo, algId, callBack);
    }

    /**
     * pin验证
     */
    public boolean validPassword() {
        return olym_unionSign_securityEngine.validPassword();
    }

    /**
     * 添加ntls 账户
     * @param context
     * @param accounts
     */
    public void addAppToNtls(Context context, ArrayList<String> accounts) {
        olym_ntls_securityEngine.addAppToNtls(context,accounts);
    }

    /**
     * 批量加密
     * @throws SecEngineException 
     */
    public List<FpeBean> encryptFpe_SM9(List<FpeBean> fpeBeans, List<RecpBean> recps) throws SecEngineException {
        // Generates a fresh 16-byte random session key for each call, so every batch is encrypted
        // under its own key.
        byte[] key = new byte[16];
        try {
			SecurityEngine.getInstance().SMRand(key, 16);
		} catch (SecurityEngineException e2) {
			throw new SecEngineException(e2.getStatus());
		}
        Log.i("OlymSDK", "encryptFpe_SM9");
        List<FpeBean> fpeResultBean = null;
            try {
            	// The final argument is 0 here and 1 in decryptFpe_SM9, and that is the only
            	// difference between the two calls to cryptFpeBatchEnc.
            	fpeResultBean = olym_cipher_securityEngine.cryptFpeBatchEnc(key, key.length, fpeBeans, 0);
                // Wraps the same session key once per recipient, using the recipient's UID bytes
                // decoded as UTF-8 as the user ID. The wrapped key is stored back into each
                // RecpBean, so the caller's recps list is changed in place. An empty list encrypts
                // the data but exports no key.
                for (RecpBean recp : recps) {
                    byte[]  uid = recp.getUid();
                	String userID = new String(uid, "UTF-8");
                	byte[] kcbc_enc_recp = olym_cipher_securityEngine.cryptExportData(userID, key, key.length);
                    recp.setEncKey(kcbc_enc_recp);
				}
            } catch (SecurityEngineException e){
                throw new SecEngineException(e.getStatus());
            } catch (UnsupportedEncodingException e) {
            	// The engine's own exception type is turned into SecEngineException, so callers
            	// only ever handle one checked type.
            	throw new SecEngineException("recp id encode error");
            }
		return fpeResultBean;
    }

    /**
     * 批量解密
     */
    public List<FpeBean> decryptFpe_SM9(List<FpeBean> fpeBeans,RecpBean recpBean) throws SecEngineException{
    	// The recipient's encrypted key must already be set, for example by encryptFpe_SM9.
    	// cryptImportData unwraps it to recover the session key, which then runs the batch call in
    	// mode 1.
    	byte[] recpKey = recpBean.getEncKey();
    	int kcbcEncLen = recpKey.length;
    	byte[] kcbc = null;
    	Log.i("OlymSDK", "decryptFpe_SM9");
        try {
			kcbc = olym_cipher_securityEngine.cryptImportData(recpKey, kcbcEncLen);
			return olym_cipher_securityEngine.cryptFpeBatchEnc(kcbc, kcbc.length, fpeBeans, 1);
		} catch (SecurityEngineException e1) {
			throw new SecEngineException(e1.getStatus());
		}
    }

    /**
     * 代理配置-默认配置
     */
    public void setProxyConfig() throws SecEngineException {
        try {
            // The default configuration is PROXY_PROTOCOL_HIDE with value 1.
            olym_ntls_securityEngine.setProxyOption(SecurityEngineConstant.PROXY_PROTOCOL_HIDE, 1);
        } catch (SecEngineException e) {
            // The stack trace is logged and the exception is rethrown, so callers still see the
            // failure.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 代理配置
     * @param proxyId 代理方式
     * @param val    代理参数
     */
    public void setProxyConfig(int proxyId, int val) throws SecEngineException {
        try {
            olym_ntls_securityEngine.setProxyOption(proxyId, val);
        } catch (SecEngineException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 配置日志文件
     */
    public void setDebug(String logPath) {
        olym_device_securityEngine.setSecuritySDkLog(logPath);
    }

    /**
     * 防篡改，加签，防重放
     * @param str
     * @param session
     * @return
     * @throws SecEngineException
     */
    public String encryptRequest(String str, String session) throws SecEngineException{
        return olym_device_securityEngine.encryptRequest(str, session);
    }

    /**
     * 验证流程无证书，单密码验证
     * @param userName
     * @return session
     * @throws SecEngineException
     */
    public String loginSystemWithChap(String userName) throws SecEngineException {
        Log.i(TAG, "loginSystemWithChap Method");
        return olym_device_securityEngine.loginSystemWithChap(userName);
    }

    /**
     * 下载密钥并设置设备安全密码
     * @param sessionId
     * @param password
     * @param secCode
     * @throws SecEngineException 
     */
    public void downloadPrvKey(String sessionId, String password, String secCode) throws SecEngineException {
    	// Builds extraData as JSON, escaping the values with JSONObject.quote. For example,
    	// password abc with no code gives {"password":"abc"}, and with code 123 it gives
    	// {"password":"abc","code":"123"}.
    	String extraData;
    	if (secCode == null) {
			extraData = "{\"password\":" + JSONObject.quote(password) + "}";
		}else {
			extraData = "{\"password\":" + JSONObject.quote(password) + "," + "\"code\":" + JSONObject.quote(secCode) + "}";
		}
    	// sessionId is passed as the user ID. After the download, the device password is changed
    	// from the account password to the security password derived from that same password.
    	downloadUnionPrvKey(SM9KeyType.SM9_PCS_KEY, sessionId, password, extraData); 	
        String securityPwd = OlymUtils.getSecurityPassword(password);
        Olym_Device_SecurityEngine engine = Olym_Device_SecurityEngine.getInstance();
        engine.changeDevicePassword(password, securityPwd);
    }    
    
    public void startVpn(final Context context, final String vpnName, final String vpnPassword , final Olym_Ntls_SecurityEngine.ConnectListener connectListener){
        final Olym_Ntls_SecurityEngine ntlsSecurityEngine = Olym_Ntls_SecurityEngine.getInstance();
        boolean exist = false;
        try {
            // Tunnel setup runs even when the user is already logged in; only key provisioning is
            // skipped in that case.
            olym_device_securityEngine.initSecurityEngineWithNtls(context);
            if(!olym_device_securityEngine.isUserLogined(vpnName)) {
                // The key-server value is passed for both server arguments, and the device ID
                // serves as the serial number.
                olym_unionSign_securityEngine.initUnionSignData(olym_device_securityEngine.getKeyServer(), olym_device_securityEngine.getKeyServer(), olym_device_securityEngine.getDeviceId(), null);
                //枚举用户名
                String[] deviceUserNameList = enumUsers();
                // User names are matched ignoring case.
                for (String deviceUserName : deviceUserNameList) {
                    if (deviceUserName.equalsIgnoreCase(vpnName)) {
                        exist = true;
                        break;
                    }
                }

                if (exist) {
                    //用户已存在，使用安全密码进行pin登录
                    String userSecPass = OlymUtils.getSecurityPassword(vpnName);
                    loginLocalDevice(SM9KeyType.SM9_PCS_KEY, vpnName, userSecPass);
                } else {
                    String extraData = "{\"password\":" + JSONObject.quote(vpnPassword) + "}";
                    //vpnName,vpnPassword为用户名、账号密码
                    downloadUnionPrvKey(SM9KeyType.SM9_PCS_KEY, vpnName, vpnPassword, extraData);
                    //生成用户的安全密码
                    String securityPwd = OlymUtils.getSecurityPassword(vpnName);
                    Olym_Device_SecurityEngine engine = Olym_Device_SecurityEngine.getInstance();
                    engine.changeDevicePassword(vpnPassword, securityPwd);
                }
            }

            //开启vpn自动重连功能，参数一开关，参数二，重连时间
            ntlsSecurityEngine.setReconncet(true,2L);

            // Uses the extended tunnel call with the server, port, user name and fixed parameters
            // when GM SSL is supported, and the plain server and port call otherwise.
            if (olym_device_securityEngine.isSupportGMSsl()) {
                ntlsSecurityEngine.createNtlsByTun(Olym_Ntls_SecurityEngine.NTLSConnectType.NTLS_TUN_UNION,context,olym_device_securityEngine.getNtlsServer(),olym_device_securityEngine.getNtlsPort(), vpnName,
                        "", 0xE0021BD1, false, 5, connectListener);
            } else {
                Olym_Ntls_SecurityEngine.getInstance().createNtlsByTun(Olym_Ntls_SecurityEngine.NTLSConnectType.NTLS_TUN_UNION, context, olym_device_securityEngine.getNtlsServer(), olym_device_securityEngine.getNtlsPort(),connectListener);
            }

            // This callback is registered after the connect call. When the tunnel breaks with
            // disNtls true, it disconnects and reports failure with code -3000 to the listener.
            ntlsSecurityEngine.setNtlsBrokenCallBack(new NtlsBrokenCallBack() {
                @Override
                public void ntlsBrokenCallBack(boolean disNtls) {
                    if (disNtls) {
                        try {
                            ntlsSecurityEngine.disConnectNtlsServer();
                        } catch (SecEngineException e) {
                            e.printStackTrace();
                        }
                        if (connectListener != null) {
                            connectListener.connectResult(false, new SecEngineException(-3000));
                        }
                    }
                }
            });

        } catch (SecEngineException e) {
            // Every SecEngineException from the steps above goes to the listener instead of being
            // thrown, so startVpn never throws it to the caller.
            e.printStackTrace();
            if (connectListener != null) {
                connectListener.connectResult(false, e);
            }
        }
    }

    public void downloadPrvKeyEx(String code, String login_name, String pwd) throws SecEngineException {
        // A null code is sent as an empty string.
        if(code == null){
            code = "";
        }

        Olym_UnionSign_SecurityEngine.getInstance().downloadPrivateKeyWithToken(login_name, pwd, code, Olym_UnionSign_SecurityEngine.UnionKeyType.SM9_PCS_KEY);
        //生成用户的安全密码
        String securityPwd = OlymUtils.getSecurityPassword(login_name);
        Olym_Device_SecurityEngine.getInstance().changeDevicePassword(pwd, securityPwd);
    }

    public void stopVpn(final Olym_Ntls_SecurityEngine.DisConnectListener disConnectListener){

        // When the engine is not initialised, no engine call is made and the listener receives
        // failure code -2013.
        if(SecurityEngine.isInited){
            Olym_Ntls_SecurityEngine.getInstance().disConnectNtlsServer(new Olym_Ntls_SecurityEngine.DisConnectListener() {
                @Override
                public void disConnectResult(boolean isSuccess, SecEngineException e) {
                    // Device logout runs after the asynchronous disconnect finishes, whatever its
                    // result. If logout throws, the listener receives false with the logout
                    // exception instead of the disconnect result.
                    try {
                        olym_device_securityEngine.logoutDevice();
                        if(disConnectListener != null){
                            disConnectListener.disConnectResult(isSuccess, e);
                        }
                    } catch (SecEngineException secEngineException) {
                        secEngineException.printStackTrace();
                        if(disConnectListener != null){
                            disConnectListener.disConnectResult(false, secEngineException);
                        }
                    }
                }
            });
        }else{
            if(disConnectListener != null){
                disConnectListener.disConnectResult(false, new SecEngineException(-2013));
            }
        }
    }

    /**
     * Each constant carries an int that getValue maps to the engine's union key type. SM9_FULL_KEY
     * (0) maps to UNKOWN_KEY, the same value the default branch returns.
     */
    public enum SM9KeyType {
        SM9_FULL_KEY(0), SM9_PCS_KEY(1), SM2_PCS_KEY(2);
        private final int val;

        SM9KeyType(int val) {
            this.val = val;
        }

        public Olym_UnionSign_SecurityEngine.UnionKeyType getValue() {
            switch (this.val) {
                case 0:
                    return Olym_UnionSign_SecurityEngine.UnionKeyType.UNKOWN_KEY;
                case 1:
                    return Olym_UnionSign_SecurityEngine.UnionKeyType.SM9_PCS_KEY;
                case 2:
                    return Olym_UnionSign_SecurityEngine.UnionKeyType.SM2_PCS_KEY;
                default:
                    return Olym_UnionSign_SecurityEngine.UnionKeyType.UNKOWN_KEY;
            }
        }
    }
}
