/*
 * Bridges a security SDK to uni-app JavaScript: each @UniJSMethod reads its fields from the
 * options JSONObject, calls the engine singletons, and answers through the callback with a
 * getReponse object of statusCode and comments. Mostly 1 marks success, 0 marks missing input or a
 * negative result, and a caught SecEngineException supplies its own status and message. The static
 * context, captured by the onCreate hook, feeds crash reporting, engine init and the NTLS tunnel.
 * olymInitSdkFunction sets up the device engine and the client credentials that the key download
 * later reads back. The static currentKeyType is overwritten by every method that reads keyType.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.velrolor.Olym_Cipher_SecurityEngine;
import com.velrolor.Olym_Device_SecurityEngine;
import com.velrolor.Olym_MiJiuLing_SecurityEngine;
import com.velrolor.Olym_Ntls_SecurityEngine;
import com.velrolor.Olym_UnionSign_SecurityEngine;
import com.velrolor.SecurityEngine;
import com.velrolor.SecurityEngineConstant;
import com.velrolor.SecurityEngineException;
import com.velrolor.api.NtlsBrokenCallBack;
import com.velrolor.api.OlymLog;
import com.velrolor.api.SecEngineException;
import com.tencent.bugly.crashreport.CrashReport;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;

public class SecurityEngineModule extends UniModule implements UniAppHookProxy {
    /**
     * Log tag for the OlymLog lines of the JS methods below, including those written from the
     * asynchronous listeners.
     */
    String TAG = "SecurityEngineModule";
    /**
     * Application context captured by the onCreate hook; olymInitSdkFunction and
     * olymConnectNtlsFunction hand it to CrashReport and the engines, so it is null until that
     * hook has run in this process.
     */
    private static Context context;
    /**
     * Request code that ties startActivityForResult in gotoNativePage to the matching branch of
     * onActivityResult.
     */
    public static int REQUEST_CODE = 1000;

    /**
     * Left empty, so in a sub-process this class never sets the static context.
     */
    @Override
    public void onSubProcessCreate(Application application) {
    }

    /**
     * Called at application start through UniAppHookProxy; it keeps the application context rather
     * than a page's, so it outlives any single page for the SDK calls.
     */
    @Override
    public void onCreate(Application application) {
        context = application.getApplicationContext();
    }

    /**
     * Demo round trip on the UI thread: logs the options and, when a callback is given, answers
     * with code "success"; a null callback is simply skipped.
     */
    @UniJSMethod(uiThread = true)
    public void testAsyncFunc(JSONObject options, UniJSCallback callback) {
        Log.e(TAG, "testAsyncFunc--" + options);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("code", "success");
            callback.invoke(data);
        }
    }

    //同步方法，直接返回结果
    @UniJSMethod(uiThread = false)
    public JSONObject testSyncFunc() {
        // A new object is built on each call and returned as the call's value, so this method
        // takes no callback parameter.
        JSONObject data = new JSONObject();
        data.put("code", "success");
        return data;
    }


    /**
     * 接受原生页面返回值为字符串时，需要重写该原生方法
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for REQUEST_CODE that carry a "respond" extra are consumed here, and they
        // are only logged, not forwarded to JavaScript; every other result, including one with a
        // null Intent, goes to the superclass.
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("respond")) {
            //获取到原生页面的的返回值
            Log.e("TestModule","原生页面返回----"+data.getStringExtra("respond"));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @UniJSMethod(uiThread = true)
    public void gotoNativePage() {
        // Requires an instance whose context is an Activity, because only an Activity can start
        // another for a result; otherwise the call does nothing and sends no feedback.
        if (mUniSDKInstance != null
                && mUniSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), NativePageActivity.class);
            //通过startActivityForResult启动页面
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
        }
    }


    // *******************************签名卫士使用方法********************************
    private static Olym_UnionSign_SecurityEngine.UnionKeyType currentKeyType = Olym_UnionSign_SecurityEngine.UnionKeyType.SM2_PCS_KEY;

    /**
     * 初始化SDK功能接口
     * @param options json参数
     *         参数  类型   含义
     *         logPath	String	日志路径
     *         gmSSL	boolean	是否支持国密算法
     *         clientId	String	Ntls认证client_id
     *         clientSeckey	String	Ntls认证client_seckey
     *         deviceSerial	String	设备号
     *         devicenName	String	设备名
     *         unionServer	String	标识密钥服务地址
     *         printfLog	boolean	sdk 运行日志打印开关，true/false
     * @param callback   回调参数
     *        返回值	 类型     	 含义
     *         statusCode	Integer 	返回码
     *         comments	    String	    相关说明
     */
    @UniJSMethod
    public void olymInitSdkFunction(JSONObject options, UniJSCallback callback) {
        // Crash reporting is set up with the static context, so it relies on the onCreate hook
        // having run first.
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", true);
        String deviceSerial = options.getString("deviceSerial");
        String devicenName = options.getString("devicenName");
        String unionServer = options.getString("unionServer");
        String clientId = null, clientSeckey = null, logPath = null;
        if (options.containsKey("clientId")) clientId = options.getString("clientId");
        if (options.containsKey("clientSeckey")) clientSeckey = options.getString("clientSeckey");
        boolean isGMssl = false;
        boolean writeLog = false;
        // Each optional flag keeps its false default when its key is absent.
        if(options.containsKey("printfLog")){writeLog = options.getBoolean("printfLog");}
        if (options.containsKey("logPath")) logPath = options.getString("logPath");
        if (options.containsKey("gmSSL")) isGMssl = options.getBoolean("gmSSL");
        // The switch is reset on every init, so a later call with printfLog false or absent turns
        // OlymLog output back off.
        OlymLog.MYLOG_SWITCH = false;
        if (writeLog) {
            OlymLog.MYLOG_SWITCH = true;
            // toLogString masks the password and client secret before the options reach the log.
            OlymLog.i(TAG, "olymInitSdkFunction in:" + toLogString(options));
        }
        if (TextUtils.isEmpty(logPath)) {
            logPath = "/";
        }

        // Log files go to an OlymSDK folder at the root of external storage; mkdir creates that
        // single level only when it is missing, and openLogFile then opens the log there.
        String filePath = Environment.getExternalStorageDirectory().getPath() + "/OlymSDK";
        File file = new File(filePath);
        if (!file.exists()) file.mkdir();
        OlymLog.openLogFile(filePath);
        OlymLog.i(TAG, "olymInitSdkFunction in:" + toLogString(options));

        // The GM SSL attribute is written only when gmSSL is true; with false or absent, whatever
        // value the engine already holds is left in place.
        int gmOption = isGMssl ? 1 : 0;
        if (gmOption != 0) {
            Olym_Device_SecurityEngine.getInstance().setDeviceIntAttribute(SecurityEngineConstant.SM_DEVICEATTRIBUTE_SUPPORT_GMSSL_TYPE, gmOption);
        }

        String msg;
        int statusCode;
        // Both the key-service address and the device serial are required, while the device name
        // may be null and is passed on unchanged. If either required value is missing, the reply
        // is statusCode 0 and the engine is never touched.
        if (TextUtils.isEmpty(unionServer) || TextUtils.isEmpty(deviceSerial)) {
            statusCode = 0;
            msg = "传入配置信息为空";
        } else {
            try {
                // Set-up order is device engine first, optional client credentials next, then
                // union-sign data; a SecEngineException at any step ends the sequence and its
                // status becomes the reply.
                Olym_Device_SecurityEngine.getInstance().initSecurityEngineWithNtls(context);
                // Credentials are stored only when both are non-empty; olymDownLoadPrvKeyFunction
                // later reads them back to choose its token path.
                if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(clientSeckey)) {
                    Olym_Device_SecurityEngine.getInstance().setServerInfo(clientId, clientSeckey);
                }
                // The one address is passed to initUnionSignData as both the key-service and the
                // NTLS server.
                String ntlsServer = unionServer;
                Olym_UnionSign_SecurityEngine.getInstance().initUnionSignData(unionServer, ntlsServer, deviceSerial, devicenName);
                statusCode = 1;
                msg = "OlymSDK初始化成功";
            } catch (SecEngineException e) {
                e.printStackTrace();
                statusCode = e.getStatus();
                msg = e.getMessage();
            }

        }
        OlymLog.i(TAG, "olymInitSdkFunction out:" + msg);
        // Every branch above converges on this single reply.
        callback.invoke(getReponse(statusCode, msg));

    }

    /**
     * 获取该帐号是否已经存在标识密钥
     * @param options json参数
     *         参数  类型   含义
     *         loginAccount	String	用户帐号，唯一标识
     * @param callback   回调参数
     *        返回值	 类型     	 含义
     *         statusCode	Integer 	返回码
     *         comments	    String	    相关说明
     */
    @UniJSMethod
    public void olymEnumUserFunction(JSONObject options, UniJSCallback callback) {
        OlymLog.i(TAG, "olymEnumUserFunction in:" + options.toJSONString());
        String msg;
        int statusCode;
        String loginAccount = options.getString("loginAccount");
        if (TextUtils.isEmpty(loginAccount)) {
            statusCode = 0;
            msg = "传入帐号为空";
        } else {
            try {
                // Matching ignores case on both sides: a stored "Alice@X" and a requested
                // "alice@x" give statusCode 1. The loop stops at the first hit, and an empty list
                // or no match leaves 0.
                String[] userArr = Olym_Device_SecurityEngine.getInstance().enumUsers();
                statusCode = 0;
                for (String user : userArr) {
                    user = user.toLowerCase();
                    if (user.equals(loginAccount.toLowerCase())) {
                        statusCode = 1;
                        break;
                    }
                }
                // Here 0 means "no key" rather than bad input; an empty account also yields 0, and
                // only the message tells the two apart.
                if (statusCode == 0) {
                    msg = "传入帐号的标识密钥不存在";
                } else {
                    msg = "传入帐号的标识密钥已存在";
                }
            } catch (SecEngineException e) {
                e.printStackTrace();
                statusCode = e.getStatus();
                msg = e.getMessage();
            }

        }
        OlymLog.i(TAG, "olymEnumUserFunction out:" + msg);
        callback.invoke(getReponse(statusCode, msg));
    }

    /**
     * 加载某帐号的标识密钥到SDK
     * @param options json参数
     *         参数  类型   含义
     *         loginAccount	String	用户帐号，唯一标识
     *         loginPassword	String	用户密码，标识密钥密码
     *         keyType	String	标识密钥类型
     * @param callback   回调参数
     *        返回值	 类型     	 含义
     *         statusCode	Integer 	返回码
     *         comments	    String	    相关说明
     */
    @UniJSMethod
    public void olymLoginFunction(JSONObject options, UniJSCallback callback) {
        OlymLog.i(TAG, "olymLoginFunction in:" + toLogString(options));
        String msg;
        int statusCode;
        String loginAccount = options.getString("loginAccount");
        String loginPassword = options.getString("loginPassword");
        // keyType is parsed with Enum.valueOf before any empty check, so a value that names no
        // UnionKeyType constant throws instead of replying. The static currentKeyType is also
        // replaced even when the login is then rejected.
        currentKeyType = Olym_UnionSign_SecurityEngine.UnionKeyType.valueOf(options.getString("keyType"));
        if (TextUtils.isEmpty(loginAccount) || TextUtils.isEmpty(loginPassword)) {
            statusCode = 0;
            msg = "传入帐号或者密码为空";
        } else {
            try {
                // Loads the stored key of this account and type into the SDK; on success the
                // message includes the account name.
                Olym_UnionSign_SecurityEngine.getInstance().loginLocalDevice(currentKeyType, loginAccount, loginPassword);
                statusCode = 1;
                msg = String.format("%s的标识密钥加载成功", loginAccount);
            } catch (SecEngineException e) {
                e.printStackTrace();
                statusCode = e.getStatus();
                msg = e.getMessage();
                OlymLog.i(TAG, "olymLoginFunction out:" + msg);
            }
        }
        OlymLog.i(TAG, "olymLoginFunction out:" + msg);
        callback.invoke(getReponse(statusCode, msg));
    }

    /**
     * 从标识密码管理云服务器下载标识密钥并存储在SDK
     * @param options json参数
     *        参数  类型  含义
     *        loginAccount	String	用户帐号，唯一标识
     *        loginPassword	String	用户密码，标识密钥密码
     *        keyType	String	标识密钥类型
     *        extraInfo	String	证书请求信息
     * @param callback   回调参数
     *        返回值	     类型  	含义
     *         statusCode	Integer	返回码
     *         comments	    String	相关说明
     */
    @UniJSMethod(uiThread = false)
    public void olymDownLoadPrvKeyFunction(JSONObject options, UniJSCallback callback) {
        // Declared with uiThread false, so the token, download and certificate work below runs off
        // the UI thread.
        OlymLog.i(TAG, "olymDownLoadPrvKeyFunction in:" + toLogString(options));
        String msg;
        int statusCode;
        String loginAccount = options.getString("loginAccount");
        String loginPassword = options.getString("loginPassword");
        String keyTypeString = options.getString("keyType");
        String extroInfo = null;
        if (options.containsKey("extraInfo")) extroInfo = options.getString("extraInfo");
        // As in login, keyType is parsed into currentKeyType before validation; extraInfo is
        // optional and stays null when absent.
        currentKeyType = Olym_UnionSign_SecurityEngine.UnionKeyType.valueOf(keyTypeString);
        if (TextUtils.isEmpty(loginAccount) || TextUtils.isEmpty(loginPassword)) {
            statusCode = 0;
            msg = "传入帐号或者密码为空";
        } else {
            try {
                // The token source depends on init. If a client id and secret were set there, a
                // token is fetched from the verify server with this account and password.
                // Otherwise the JSON object {"password": loginPassword} serves as the token for
                // downloadUnionPrvKey.
                if (!TextUtils.isEmpty(Olym_Device_SecurityEngine.getInstance().getClientId())
                        && !TextUtils.isEmpty(Olym_Device_SecurityEngine.getInstance().getClientSecret())) {

                    String token = Olym_UnionSign_SecurityEngine.getInstance().getUnionToken(Olym_UnionSign_SecurityEngine.getInstance().getVerifyServer(), loginAccount, loginPassword, null, 3);
                    Olym_UnionSign_SecurityEngine.getInstance().downloadPrivateKeyWithToken(loginAccount, loginPassword, token, currentKeyType);
                } else {
                    JSONObject passwordJson = new JSONObject();
                    passwordJson.put("password", loginPassword);
                    String token = passwordJson.toJSONString();
                    Olym_UnionSign_SecurityEngine.getInstance().downloadUnionPrvKey(currentKeyType, loginAccount, loginPassword, token, null);
                }

                // SM2_PCS_KEY keys also get a certificate: a CSR is generated for the account,
                // then sent with the same subject string to RequestCertificate.
                if (currentKeyType == Olym_UnionSign_SecurityEngine.UnionKeyType.SM2_PCS_KEY) {
                    // A null or empty extraInfo falls back to a default subject whose account
                    // field is the login account.
                    if (extroInfo == null || extroInfo.equals("")) {
                        extroInfo = String.format("/C=CN/ST=GuangDong/O=Olym Tech Ltd/account=%s/CN=s1123", loginAccount);
                    }
                    try {
                        String csr = SecurityEngine.getInstance().GenerateCSR(loginAccount, extroInfo);
                        SecurityEngine.getInstance().RequestCertificate(loginAccount, extroInfo, csr);
                    } catch (SecurityEngineException e) {
                        e.printStackTrace();
                        statusCode = e.getStatus();
                        Olym_Device_SecurityEngine.getInstance().deletePrivate(loginAccount);
                        throw new SecEngineException(statusCode);
                    }
                }

                // Reached only when the download and, for SM2_PCS_KEY, the certificate request
                // have both succeeded.
                statusCode = 1;
                msg = String.format("%s的标识密钥下载成功", loginAccount);
            } catch (SecurityEngineException e) {
                e.printStackTrace();
                statusCode = e.getStatus();
                msg = e.getMessage();
                OlymLog.i(TAG, "olymDownLoadPrvKeyFunction out:" + msg);
            }
        }
        OlymLog.i(TAG, "olymDownLoadPrvKeyFunction out:" + msg);
        callback.invoke(getReponse(statusCode, msg));

    }

    /**
     * 获签名操作
     * @param options json参数
     *         参数	 类型	  含义
     *         plainData	String	base64的原文数据
     * @param callback   回调参数
     *         返回值	  类型       含义
     *         statusCode	Integer	返回码
     *         comments	    String	base64的签名数据或相关说明
     */
    @UniJSMethod
    public void olymSignFunction(JSONObject options, UniJSCallback callback) {
        OlymLog.i(TAG, "olymSignFunction in:" + options.toJSONString());
        String msg;
        int statusCode;
        String sigData = null;
        String plainData = options.getString("plainData");
        if (TextUtils.isEmpty(plainData)) {
            statusCode = 0;
            msg = "传入内容为空";
        } else {
            try {
                // Input is Base64 without line wrapping; the decoded bytes and their length go to
                // signData, and the signature returns Base64-encoded in comments. For example,
                // plainData "aGk=" signs the two bytes 'h' and 'i'.
                byte[] rev = Base64.decode(plainData, Base64.NO_WRAP);
                byte[] sig = Olym_Cipher_SecurityEngine.getInstance().signData(rev, rev.length);
                sigData = Base64.encodeToString(sig, Base64.NO_WRAP);
                statusCode = 1;
                msg = sigData;
            } catch (SecEngineException e) {
                e.printStackTrace();
                statusCode = e.getStatus();
                msg = e.getMessage();
            }
        }
        OlymLog.i(TAG, "olymSignFunction out:" + msg);
        callback.invoke(getReponse(statusCode, msg));

    }

    /**
     * 连接到Ntls代理后代理代替用户去认证用户持有标识密钥合法性得到安全通道。
     * @param options json参数
     *         参数	 类型	     含义
     *         loginAccount	String	用户帐号，唯一标识
     *         ntlsServer	String	Ntls网关地址
     *         ntlsPort     int     ntls代理端口
     *         keyType	String	标识密钥类型
     * @param callback   回调参数
     *         返回值	   类型	     含义
     *         statusCode	Integer 返回码
     *         comments	    String	相关说明
     */
    @UniJSMethod
    public void olymConnectNtlsFunction(JSONObject options, UniJSCallback callback) {
        OlymLog.i(TAG, "olymConnectNtlsFunction in:" + options.toJSONString());
        String msg = null;
        int statusCode = 0;
        String loginAccount = options.getString("loginAccount");
        String ntlsServer = options.getString("ntlsServer");
        int ntlsPort = options.getInteger("ntlsPort");
        String keyType = options.getString("keyType");
        currentKeyType = Olym_UnionSign_SecurityEngine.UnionKeyType.valueOf(keyType);
        // Only an empty server address is rejected at once; otherwise the reply comes later from
        // the connect listener.
        if (!TextUtils.isEmpty(ntlsServer)) {
            // The defaults are sslType 1 with an empty user; when the device engine reports GM SSL
            // support, sslType becomes 5 and the login account is sent as the user.
            int sslType = 1;
            String user = "";
            if (Olym_Device_SecurityEngine.getInstance().isSupportGMSsl()) {
                user = loginAccount;
                sslType = 5;
            }

            Olym_Ntls_SecurityEngine.getInstance().setReconncet(true, 2L);
            Olym_Ntls_SecurityEngine.getInstance().createNtlsByTun(Olym_Ntls_SecurityEngine.NTLSConnectType.NTLS_TUN_UNION, context, ntlsServer, ntlsPort, user, null, 0xE0021BD1, false, sslType, new Olym_Ntls_SecurityEngine.ConnectListener() {
                @Override
                public void connectResult(boolean isConnected, SecEngineException e) {
                    int statusCode;
                    String msg;
                    if (isConnected) {
                        statusCode = 1;
                        msg = "安全通道建立成功";

                    } else {
                        statusCode = e.getStatus();
                        msg = e.getMessage();
                    }
                    OlymLog.i(TAG, "olymConnectNtlsFunction out:" + msg);
                    callback.invoke(getReponse(statusCode, msg));
                }
            });
        } else {
            statusCode = 0;
            msg = "传入地址为空";
            OlymLog.i(TAG, "olymConnectNtlsFunction out:" + msg);
            callback.invoke(getReponse(statusCode, msg));
        }
    }

    /**
     * 断连Ntls连接
     * @param options json参数
     * @param callback   回调参数
     *         返回值	   类型	   含义
     *         statusCode	Integer	返回码
     *         comments	    String	相关说明
     */
    @UniJSMethod
    public void olymDisconnectNtlsFunction(JSONObject options, UniJSCallback callback) {
        OlymLog.i(TAG, "olymDisconnectNtlsFunction in:" + options.toJSONString());
        String msg;
        int statusCode;
        try {
            // Takes no options; a SecEngineException from the teardown is reported with its own
            // status.
            Olym_Ntls_SecurityEngine.getInstance().disConnectNtlsServer();
            statusCode = 1;
            msg = "安全通道关闭成功";
        } catch (SecEngineException e) {
            e.printStackTrace();
            statusCode = e.getStatus();
            msg = e.getMessage();
        }
        OlymLog.i(TAG, "olymDisconnectNtlsFunction out:" + msg);
        callback.invoke(getReponse(statusCode, msg));
    }

    /**
     * 查看Ntls连接状态
     * @param options json参数
     * @param callback   回调参数
     *         返回值	    类型	   含义
     *         statusCode	Integer	返回码
     *         comments	    String	相关说明
     */
    @UniJSMethod
    public void olymNtlsStatusFunction(JSONObject options, UniJSCallback callback) {
        OlymLog.i(TAG, "olymNtlsStatusFunction in:" + options.toJSONString());
        // The numeric value of the engine's connection-status enum is returned as statusCode
        // itself, so here it is a state rather than the 1/0 success convention; comments is a
        // fixed completion text.
        int status = Olym_Ntls_SecurityEngine.getInstance().getConnectStatus().getValue();
        OlymLog.i(TAG, "olymNtlsStatusFunction out:" + status);
        callback.invoke(getReponse(status, "安全通道状态获取完成"));
    }

    /**
     * Ntls连接状态回调
     * @param options json参数
     * @param callback
     *         回调参数
     *         返回值	    类型	   含义
     *         statusCode	Integer	返回码
     *         comments	    String	相关说明
     */
    @UniJSMethod
    public void olymNtlsCallBackFunction(JSONObject options,UniJSCallback callback) {
        OlymLog.i(TAG,"olymNtlsCallBackFunction");
        // Registers a listener and returns without replying. The callback fires only when the
        // engine reports the channel broken (isBroken true), with statusCode -3000 and a message
        // about the channel being kicked by another session.
        Olym_Ntls_SecurityEngine.getInstance().setNtlsBrokenCallBack(new NtlsBrokenCallBack() {
            @Override
            public void ntlsBrokenCallBack(boolean isBroken) {
                OlymLog.i(TAG,"olymNtlsCallBackFunction callback："+isBroken);
                if(isBroken){
                    callback.invoke(getReponse(-3000,"安全通道发生互踢"));
                }
            }
        });
    }

    /**
     * 注销登陆
     * @param options json参数
     *         参数      类型	  含义
     *         loginAccount	String	 用户帐号，唯一标识
     * @param callback   回调参数
     *         返回值	    类型	   含义
     *         statusCode	Integer	返回码
     *         comments	    String	相关说明
     */
    @UniJSMethod
    public void olymLogoutFunction(JSONObject options, UniJSCallback callback) {
        OlymLog.i(TAG, "olymLogoutFunction in:" + options.toJSONString());
        String msg;
        int statusCode;
        String loginAccount = options.getString("loginAccount");
        if (TextUtils.isEmpty(loginAccount)) {
            statusCode = 0;
            msg = "传入账号为空";
        } else {
            try {
                // Logs the account out of the local device engine; an empty account is rejected
                // with 0 before it gets here.
                Olym_Device_SecurityEngine.getInstance().logoutLocalDevice(loginAccount);
                statusCode = 1;
                msg = "注销登陆完成";
            } catch (SecEngineException e) {
                e.printStackTrace();
                statusCode = e.getStatus();
                msg = e.getMessage();
                OlymLog.i(TAG, "olymLogoutFunction out:" + msg);
            }
        }
        OlymLog.i(TAG, "olymLogoutFunction out:" + msg);
        callback.invoke(getReponse(statusCode, msg));
    }

    /**
     * 删除某帐号标识密钥
     * @param options json参数
     *        参数	    类型	  含义
     *        loginAccount	String	用户帐号，唯一标识
     * @param callback   回调参数
     *        返回值	    类型	   含义
     *        statusCode	Integer	返回码
     *        comments	    String	相关说明
     */
    @UniJSMethod
    public void olymDeletePrvKeyFunction(JSONObject options, UniJSCallback callback) {
        OlymLog.i(TAG, "olymDeletePrvKeyFunction in:" + options.toJSONString());
        String msg;
        int statusCode;
        String loginAccount = options.getString("loginAccount");
        if (TextUtils.isEmpty(loginAccount)) {
            statusCode = 0;
            msg = "传入账号为空";
        } else {
            try {
                // Removes the account's stored private key; the download path uses the same call
                // to undo a key after a certificate failure.
                Olym_Device_SecurityEngine.getInstance().deletePrivate(loginAccount);
                statusCode = 1;
                msg = "密钥删除完成";
            } catch (SecEngineException e) {
                e.printStackTrace();
                statusCode = e.getStatus();
                msg = e.getMessage();
            }

        }
        OlymLog.i(TAG, "olymDeletePrvKeyFunction out:" + msg);
        callback.invoke(getReponse(statusCode, msg));
    }

    /**
     * Sm2加密
     * @param options json参数
     *         参数	    类型	  含义
     *         sm2Pubkey	String	 base64的公钥信息
     *         plainMessage String	 base64的原文数据
     * @param callback   回调参数
     *         返回值 类型	含义
     *         statusCode	Integer	返回码
     *         comments	    String	base64密文数据或相关说明
     */
    @UniJSMethod(uiThread = false)
    public void olymSm2EncryptDataFunction(JSONObject options, UniJSCallback callback) {
        OlymLog.i(TAG, "olymSm2EncryptDataFunction in:" + options.toJSONString());
        int statusCode;
        String msg;
        String sm2Pubkey = options.getString("sm2Pubkey");
        String plainMessage = options.getString("plainMessage");

        // Only the public key is checked; an empty plainMessage decodes to zero bytes and is
        // passed on with length 0.
        if (TextUtils.isEmpty(sm2Pubkey)) {
            statusCode = 0;
            msg = "传入公钥信息为空";
        } else {
            try {
                byte[] pubKey = Base64.decode(sm2Pubkey, Base64.NO_WRAP);
                byte[] message = Base64.decode(plainMessage, Base64.NO_WRAP);
                // Both inputs are Base64 without wrapping; the envelope ciphertext is returned
                // Base64-encoded in comments.
                byte[] cipherData = Olym_Cipher_SecurityEngine.getInstance().sm2EnvelopCombineEncrypt(pubKey, pubKey.length, message, message.length);
                statusCode = 1;
                msg = Base64.encodeToString(cipherData, Base64.NO_WRAP);
            } catch (SecEngineException e) {
                e.printStackTrace();
                statusCode = e.getStatus();
                msg = e.getMessage();
                OlymLog.i(TAG, "olymSm2EncryptDataFunction out:" + msg);
            }

        }
        OlymLog.i(TAG, "olymSm2EncryptDataFunction out:" + msg);
        callback.invoke(getReponse(statusCode, msg));
    }

    ///////////////////////////////////////// 米九零业务   /////////////////////////////////////////

    /**
     * 米九零业务首信息认证登陆
     * @param options json参数
     *         参数	  类型   含义
     *         scanData	String	扫码数据
     *         loginAccount	String	用户帐号，唯一标识
     *         deviceSerial	String	设备编号
     * @param callback   回调参数
     *        返回值	   类型	    含义
     *         statusCode	Integer	返回码
     *         comments  	String	返回信息
     */
    @UniJSMethod(uiThread = false)
    public void olymScanAuthFunction(JSONObject options, UniJSCallback callback) {
        OlymLog.i(TAG, "olymScanAuthFunction in:" + options.toJSONString());
        String msg = null;
        String scanData = options.getString("scanData");
        String loginAccount = options.getString("loginAccount");
        String deviceId = options.getString("deviceSerial");
        // Empty scan data is answered at once with 0; the account and serial are not checked and
        // go to the engine as read.
        if (TextUtils.isEmpty(scanData)) {
            msg = "传入信息为空";
            OlymLog.i(TAG, "olymScanAuthFunction out:" + msg);
            callback.invoke(getReponse(0, msg));
            return;
        }
        // Authentication runs on a new thread, so the engine call happens outside the calling
        // thread; this method returns before the reply, which comes from one of the two callback
        // methods.
        new Thread() {
            @Override
            public void run() {
                super.run();
                Olym_MiJiuLing_SecurityEngine.getInstance().doAuthWithData(scanData, loginAccount, deviceId, new Olym_MiJiuLing_SecurityEngine.MijiuLingAuthCallBack() {
                    // Fields of the anonymous callback hold the outcome: 1 on success, or -1 on
                    // failure with the engine's error text as comments.
                    int resultCode = 0;
                    String resultMsg = null;

                    @Override
                    public void doAuthSuccess() {
                        resultCode = 1;
                        resultMsg = "认证操作成功";
                        OlymLog.i(TAG, "olymScanAuthFunction out:" + resultMsg);
                        callback.invoke(getReponse(resultCode, resultMsg));
                    }

                    @Override
                    public void doAuthFaile(String errMsg) {
                        resultCode = -1;
                        resultMsg = errMsg;
                        OlymLog.i(TAG, "olymScanAuthFunction out:" + resultMsg);
                        callback.invoke(getReponse(resultCode, resultMsg));
                    }
                });
            }
        }.start();
    }

    /**
     * 获取证书内容
     * @param options json参数
     *         参数	 类型		     含义
     *         keyType	String	标识密钥类型
     * @param callback   回调参数
     *         返回值	    类型	   含义
     *         statusCode	Integer	返回码
     *         comments		String	证书内容或相关说明
     */
    @UniJSMethod
    public void olymGetCertContentFunction(JSONObject options, UniJSCallback callback){
        OlymLog.i(TAG, "olymGetCertContentFunction in:" + options.toJSONString());

        String msg;
        int statusCode;
        String keyType = options.getString("keyType");

        currentKeyType = Olym_UnionSign_SecurityEngine.UnionKeyType.valueOf(keyType);

        // Only SM2_PCS_KEY is queried, matching the download path, which requests a certificate
        // only for that type; any other keyType answers 0 without calling the engine.
        if(currentKeyType == Olym_UnionSign_SecurityEngine.UnionKeyType.SM2_PCS_KEY){
            try {
                OlymLog.i(TAG, "olymGetCertContentFunction start getCertContent");
                String content = Olym_UnionSign_SecurityEngine.getInstance().getCertContent();
                // 去除换行符，去除证书前后标志
                content = content.replace("\n","");
                // Once newlines are gone, cutting both PEM markers leaves the bare Base64 body:
                // "-----BEGIN CERTIFICATE-----\nMIIB\nQQ==\n-----END CERTIFICATE-----" becomes
                // "MIIBQQ==".
                content = content.replace("-----BEGIN CERTIFICATE-----","");
                content = content.replace("-----END CERTIFICATE-----","");
                statusCode = 1;
                msg = content;
            } catch (SecEngineException e) {
                e.printStackTrace();
                statusCode = e.getStatus();
                OlymLog.i(TAG, "olymGetCertContentFunction error:" + e.getMessage());
                msg = e.getMessage();
            }
        } else {
            statusCode = 0;
            msg = "传入类型不匹配";
        }

        OlymLog.i(TAG, "olymGetCertContentFunction out:" + msg);
        callback.invoke(getReponse(statusCode, msg));
    }

    // *******************************签名卫士使用方法********************************

    private JSONObject getReponse(int code, String msg) {
        // The single reply shape for every JS method: statusCode as an int, and comments holding
        // either a message or, on success of the sign, encrypt and certificate calls, the result
        // data.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("statusCode", code);
        jsonObject.put("comments", msg);
        return jsonObject;

    }

    // 日志输出时隐藏密码与密钥
    private static String toLogString(JSONObject options) {
        // Masking works on a copy: putAll copies the entries into a new object, so replacing
        // loginPassword and clientSeckey with "***" leaves the caller's options untouched. Only
        // top-level keys with these two names are masked.
        JSONObject copy = new JSONObject();
        copy.putAll(options);
        if (copy.containsKey("loginPassword")) copy.put("loginPassword", "***");
        if (copy.containsKey("clientSeckey")) copy.put("clientSeckey", "***");
        return copy.toJSONString();
    }


}
