/*
 * Drives an Android tunnel client from one process-wide instance. Public connect methods record
 * the last connection parameters, then either run on the caller's thread or queue a task on a
 * serial executor that posts its result to the main thread. createToVpn resolves the server and
 * calls ConnectNTLSServerEx, which picks the SecurityEngine login call from ntlsConnectType and
 * keeps the handle in m_LastConnection. establishTunDevice then fetches route and virtual-address
 * strings, builds a VpnService.Builder and hands the tun descriptor to the engine. An optional
 * reconnect timer and idle-traffic monitor reuse the stored last_ fields, and teardown runs
 * closeTunDevice before closeNTLSConnect.
 */
package com.velrolor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.velrolor.api.NtlsBrokenCallBack;
import com.velrolor.api.NtlsVpnService;
import com.velrolor.api.OlymLog;
import com.velrolor.api.OlymUtils;
import com.velrolor.api.SecEngineException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class Olym_Ntls_SecurityEngine {

    public static String TAG = "Olym_Ntls_SecurityEngine";
    /**
     * Target of the UDP tunnel probe in tunPacketWatchSecudle. The same address and port are also
     * pushed to the engine as proxy options 0x11 and 0x12 before probing starts.
     */
    public String udpAddress = "59.1.1.2";
    public int udpPort = 10001;
    /**
     * Set to true by the probe thread just before it calls vpnServiceRevoke after six failed
     * probes in a row; nothing in this class sets it back to false.
     */
    public boolean isVpnServiceRevoke = false;

    /**
     * volatile so the unlocked first check in getInstance sees a fully built instance published by
     * another thread.
     */
    private static volatile Olym_Ntls_SecurityEngine ntlsInterface = null;
    /**
     * Minutes of idle time before the traffic monitor disconnects. It is used when option
     * PROXY_NETWORK_MONITOR_INTERVAL_SET is never set, or is set to zero or less.
     */
    private static final long networkMonitorInterval_DefaultValue = 10;

    private Context context;
    private NtlsBrokenCallBack ntlsBrokenCallBack;
    private NtlsVpnService mVpnService;
    /**
     * Counts reports passed to the SDK connection-exception wrapper so that only some are
     * forwarded; vpnServiceRevoke resets it to 0.
     */
    private int ntlsExceptionCount = 0;
    private TwoFactorCallback twoFactorCallback;
    private DNSCallback dnsCallback;
    private SecondAuthListener secondAuthListener;
    private NTLSConnectedExceptionCallback ntlsConnectedExceptionCallback;
    /**
     * Tun file descriptor returned by VpnService.Builder.establish. It is non-null while a tun
     * device is open, and closeTunDevice closes it and sets it back to null. The UDP probe thread
     * keeps running only while it is non-null.
     */
    private ParcelFileDescriptor descriptor = null;
    private VpnService.Builder mBuilder = null;
    /**
     * volatile because NtlsVpnActivity writes it on the main thread while vpnPrepare reads it on a
     * worker thread after waiting.
     */
    private volatile boolean isUserPemission = false;
    /**
     * Polled every 100 ms by vpnPrepare; NtlsVpnActivity clears it in onActivityResult to end that
     * wait.
     */
    private volatile boolean NtlsVpnActivityAlive = false;
    private ArrayList<String> packageFilterList = new ArrayList<>();
    /**
     * Addresses already added by addRouter, used to drop duplicates. It is rebuilt together with
     * currentRouterArray on each establishTunDevice.
     */
    private ArrayList<String> currentIpArray;//存放当前已存在的路由
    private ArrayList<RouterObj> currentRouterArray;
    /**
     * Engine connection handle from the last login. Values above -30000 and up to 0 mean no usable
     * connection: ConnectNTLSServerEx treats them as failure, and the close methods return early
     * on them. closeNTLSConnect sets the handle to 0 only after a successful disconnect.
     */
    private long m_LastConnection;
    /**
     * The last_ fields hold the parameters of the most recent connect, and reconnect() passes them
     * back to createToVpn to rebuild the tunnel. The SRP5 branch of ConnectNTLSServerEx reads
     * last_account, last_password and last_hashType from these fields rather than from its
     * arguments.
     */
    private String last_serverIP;
    private String last_userId;
    private String last_vip;
    private String last_router;
    private int last_cipherAlg;
    private int last_serverPort;
    private boolean last_compressed;
    private String last_serverId;
    private String last_account = null;                                // SRP5 账号
    private String last_password = null;
    /**
     * JSON text sent as the last argument of ConnectNTLSServerEx5, and only for NTLS_TUN_AUTH; the
     * connectNTLSServerWithAuthInfo methods fill it.
     */
    private String last_authInfo = null;
    /**
     * Stays 0 unless connectTunNTLSServerWithSRP5 (which sets 2) or the nine-argument
     * connect2ServerSRP5Ex changes it. The value is then kept for later SRP5 logins.
     */
    private int last_hashType = 0;
    private ProxytransferCallback proxytransferCallback;

    private String srp5UserId;
    /**
     * Handle from the extra SRP5 login that doProxyConnect makes when the device is in proxy mode.
     * doProxyDisConnect disconnects it at the end of each ConnectNTLSServerEx attempt.
     */
    private long srp5ConnectHandle;

    /**
     * false makes packageFilterList an allow list for the VPN and true makes it a disallow list.
     * It is read at the next establishTunDevice.
     */
    private boolean RouterBlackListType = false;//路由类型 默认是白名单

    private ArrayList<String> dnsArrayList = new ArrayList<>();
    /**
     * When the hide or group-packet flag is true, ConnectNTLSServerEx sends that option as 1 to
     * the engine before each login. Both setProxyOption overloads update these flags.
     */
    private boolean defauleOBF = true;//默认开启混淆
    private boolean defauleGroupPacket = false;//是否开启组包 默认关闭
    private boolean isNotGetRouter;
    private boolean isNotGetVip;

    private int last_protocol;
    private boolean isAppFreground = true;//判断app是否在前台模式 默认为前台

    private ScheduledThreadPoolExecutor reconectThreadPoolExecutor;//reconnect线程

    private NtlsBrokenCallBack sdkBrokenCallBack;

    /**
     * Counts down from 3 on each rebuild attempt in reconnect() and returns to 3 when it reaches
     * 0, or when disConnectNtlsServer runs.
     */
    private int reInitProxyIndex = 3;

    private long lastCheckTime = 0;

    private int routerExceptionCount = 0;

    private String vpnServiceName = "VPNService";
    /**
     * Network type from the previous setNetWorkReach call, compared with the new one to detect a
     * network change.
     */
    private int netWorkType = 0;

    /**
     * Sent-packet count seen at the previous monitor tick. A value of 0 means there is no baseline
     * yet, so the first tick after a start or restart cannot count as traffic.
     */
    private long currentSendCount = 0;

    /**
     * Period in seconds of the traffic-monitor timer, and also the amount taken off leftTime at
     * each tick.
     */
    private int spaceTime = 8;

    private boolean networkMonitor = false;
    private long networkMonitorInterval = networkMonitorInterval_DefaultValue;
    /**
     * Seconds of idle time left before the monitor disconnects; it is reset to
     * networkMonitorInterval * 60 whenever the monitor starts or restarts.
     */
    private long leftTime;

    private ScheduledThreadPoolExecutor monitorThreadPoolExecutor;

    /**
     * Set only through setReconncet. When true, a successful ConnectNTLSServerEx starts a timer
     * that runs reconnect() every interval seconds. A non-kick-off broken callback then closes the
     * link without a full disconnect, so the timer can rebuild it.
     */
    private boolean isReconnect = false;
    /**
     * Seconds between reconnect checks. udpSocket also uses it as its receive timeout, multiplied
     * by 1000 to get milliseconds.
     */
    private long interval;

    private ConnectStatus connectStatus = ConnectStatus.NTLS_DISCONNECTED;
    private ObserverNtlsStatus observerNtlsStatus;

    private NTLSConnectType ntlsConnectType;

    /**
     * connectExecutor orders the asynchronous connect and disconnect tasks. reconnectExecutor
     * orders reconnect() runs, so timer ticks queue up instead of overlapping.
     */
    private SerialExecutor connectExecutor = new SerialExecutor();
    private SerialExecutor reconnectExecutor = new SerialExecutor();

    /**
     * Optional address and port from setInnerAddress. If a TCP connect to it succeeds within 500
     * ms, establishTunDevice uses one fixed route line instead of the server's routes;
     * disConnectNtlsServer clears both values.
     */
    private String innerAddress;
    private int innerPort;

    /**
     * ntls 单例
     *
     * @return
     */
    public static Olym_Ntls_SecurityEngine getInstance() {

        // Double-checked locking: the unlocked test avoids taking the class lock on every call,
        // and the second test inside the lock keeps two racing threads from creating two
        // instances.
        if (ntlsInterface == null) {
            synchronized (Olym_Ntls_SecurityEngine.class) {
                if (ntlsInterface == null) {
                    ntlsInterface = new Olym_Ntls_SecurityEngine();
                }
            }
        }
        return ntlsInterface;
    }

    public NtlsBrokenCallBack getNtlsBrokenCallBack() {
        return ntlsBrokenCallBack;
    }

    /**
     * 如果需要知道SDK断开情况需要调用此回调
     *
     * @return
     */
    public NtlsBrokenCallBack getSdkBrokenCallBack() {
        return sdkBrokenCallBack;
    }

    /**
     * 断开登陆服务器回调函数
     * 此回调为网络连接层面断开
     *
     * @param ntlsBrokenCallBack
     */
    public void setNtlsBrokenCallBack(NtlsBrokenCallBack ntlsBrokenCallBack) {
        // The caller's callback is stored as is, and sdkBrokenCallBack is a wrapper built around
        // it and returned by getSdkBrokenCallBack. Calling this method again replaces both.
        this.ntlsBrokenCallBack = ntlsBrokenCallBack;

        // The wrapper handles three cases. With status true (kicked off), it marks the link
        // disconnected, stops the reconnect timer and forwards true. With false, reconnect off and
        // a callback set, it forwards false and then runs the full disConnectNtlsServer. Otherwise
        // it only closes the tun device and the connection, keeping the timer and last_ fields so
        // reconnect() can rebuild, and the caller is not told.
        sdkBrokenCallBack = new NtlsBrokenCallBack() {
            @Override
            public void ntlsBrokenCallBack(boolean status) {
                OlymLog.i(TAG, "Ntls BrokenCallBack kickOff:" + status);
                if (status) {
                    updateNtlsConnectedStatus(ConnectStatus.NTLS_DISCONNECTED);
                    stopReconnectTimer();
                    if (Olym_Ntls_SecurityEngine.getInstance().getNtlsBrokenCallBack() != null) {
                        Olym_Ntls_SecurityEngine.getInstance().getNtlsBrokenCallBack().ntlsBrokenCallBack(status);
                    }
                } else if (!isReconnect
                        && Olym_Ntls_SecurityEngine.getInstance().getNtlsBrokenCallBack() != null) {
                    Olym_Ntls_SecurityEngine.getInstance().getNtlsBrokenCallBack().ntlsBrokenCallBack(status);
                    try {
                        disConnectNtlsServer();
                    } catch (SecEngineException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        closeTunDevice();
                        closeNTLSConnect();
                    } catch (SecEngineException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * 第二因子回调函数，用于自动重连
     *
     * @param secondAuthListener
     */
    public void setSecondAuthListener(SecondAuthListener secondAuthListener) {
        this.secondAuthListener = secondAuthListener;
    }

    /**
     * Called from NtlsVpnActivity on the main thread to record the user's answer to the VPN
     * consent dialog for vpnPrepare.
     */
    private void setUserPemission(boolean isUserPemission) {
        this.isUserPemission = isUserPemission;
    }

    private void setNtlsVpnActivityAlive(boolean ntlsVpnActivityAlive) {
        NtlsVpnActivityAlive = ntlsVpnActivityAlive;
    }

    private ArrayList<RouterObj> getCurrentRouterArray() {
        return currentRouterArray;
    }

    /**
     * 连接NTLS方法 在createNtls的方法下面最后一层调用
     *
     * @param ip
     * @param nPort
     * @param serverId
     * @param cipherAlg
     * @param compressed
     * @param last_userId
     * @param protocol
     * @throws SecEngineException
     */
    public void ConnectNTLSServerEx(String ip, int nPort, String serverId, int cipherAlg, boolean compressed,
                                    String last_userId, int protocol) throws SecEngineException {
        // Holds the class lock, the same one taken by createToVpn, reconnect() and
        // SerialExecutor.enqueue. Java locks are reentrant, so createToVpn can call this method
        // while it already holds the lock.
        synchronized (Olym_Ntls_SecurityEngine.class) {
            try {
                // An empty address fails at once with -3002 after the status is reset to
                // disconnected, so no login is attempted.
                if (TextUtils.isEmpty(ip)) {
                    updateNtlsConnectedStatus(ConnectStatus.NTLS_DISCONNECTED);
                    throw new SecEngineException(-3002);
                }
                OlymLog.i(TAG, "ConnectNTLSServerEx Method start ");
                SecurityEngine securityEngine = SecurityEngine.getInstance();

                updateNtlsConnectedStatus(ConnectStatus.NTLS_CONNECTING);

                try {
                    // Only enabled options are sent here; a false flag sends nothing. A failure to
                    // set an option is printed, and the login still goes ahead.
                    if (this.defauleOBF) {
                        // 默认开启混淆1 非混淆0
                        setProxyOption(SecurityEngineConstant.PROXY_PROTOCOL_HIDE, 1);
                    }
                    if (this.defauleGroupPacket) {
                        // 开启组包
                        setProxyOption(SecurityEngineConstant.PROXY_GROUP_PACKET, 1);
                    }
                } catch (SecEngineException e) {
                    e.printStackTrace();
                }
                // A SecEngineException from doProxyConnect is a SecurityEngineException, so the
                // catch below takes it too. The finally block still runs doProxyDisConnect.
                doProxyConnect();

                // 首先判断是否使用的SRP5登录方式
                if (ntlsConnectType == NTLSConnectType.NTLS_SRP5_NORMAL
                        || ntlsConnectType == NTLSConnectType.NTLS_SRP5_TUN
                        || ntlsConnectType == NTLSConnectType.NTLS_SRP5_NORMAL_NOROUTER
                        || ntlsConnectType == NTLSConnectType.NTLS_SRP5_TUN_NOROUTER) {
                    // A null SRP5 password is replaced by the same fixed hash string that
                    // doProxyConnect uses, and the field keeps that value for later logins.
                    if (last_password == null) {
                        last_password = "2408b03a3c273c3afa3903740a948b4ccc1b3ded8cc85e87a4cf2d4a1e64d88f";
                    }
                    m_LastConnection = connect2ServerSRP5(ip, nPort, last_account, last_password, last_hashType,
                            cipherAlg, compressed, protocol);

                } else if (ntlsConnectType == NTLSConnectType.NTLS_TUN_UNION
                        || ntlsConnectType == NTLSConnectType.NTLS_SM2_TUN_AUTH) {
                    // NTLS_TUN_UNION and NTLS_SM2_TUN_AUTH send the same fixed extra arguments as
                    // the NTLS_TUN_AUTH branch below, except that the last argument, the auth
                    // info, is an empty string.
                    m_LastConnection = securityEngine.ConnectNTLSServerEx5(securityEngine.m_proxyHandle, ip, nPort,
                            serverId, 295715712, cipherAlg, compressed,
                            last_userId, protocol, "", 0, -1,
                            1, "", -1, "");
                } else if (ntlsConnectType == NTLSConnectType.NTLS_TUN_AUTH) {
                    // NTLS_TUN_AUTH sends last_authInfo, the JSON text stored by
                    // connectNTLSServerWithAuthInfo. A null type, or any type not listed here,
                    // falls through to the plain ConnectNTLSServerEx call.
                    m_LastConnection = securityEngine.ConnectNTLSServerEx5(securityEngine.m_proxyHandle, ip, nPort,
                            serverId, 295715712, cipherAlg, compressed,
                            last_userId, protocol, "", 0, -1,
                            1, "", -1, last_authInfo);
                } else {
                    // 普通ntls模式
                    m_LastConnection = securityEngine.ConnectNTLSServerEx(securityEngine.m_proxyHandle, ip, nPort,
                            serverId, cipherAlg, compressed, last_userId, protocol);
                }

                // Handles from -29999 to 0 count as failure, and handles of -30000 or below or
                // above 0 count as success. For example, -5 and 0 throw -3002, while 7 and -30001
                // go on. The same range test guards removeProxyModule, closeNTLSConnect and
                // closeTunDevice.
                if (this.m_LastConnection > -30000 && this.m_LastConnection <= 0) {
                    updateNtlsConnectedStatus(ConnectStatus.NTLS_DISCONNECTED);
                    throw new SecEngineException(-3002);
                } else {
                    OlymLog.i(TAG, "ConnectNTLSServerEx success");
                    // On success the reconnect timer is restarted (startReconnectTimer stops any
                    // old one first). The timer only runs if setReconncet turned reconnect on.
                    startReconnectTimer();
                }
            } catch (SecurityEngineException e) {
                OlymLog.i(TAG, "ConnectNTLSServerEx Method exception " + e.getMessage());
                updateNtlsConnectedStatus(ConnectStatus.NTLS_DISCONNECTED);
                throw new SecEngineException(e.getStatus());
            } finally {
                try {
                    // Runs whether or not the login worked, so doProxyDisConnect is tried after
                    // every attempt. Errors from that disconnect are printed, not thrown.
                    doProxyDisConnect();
                } catch (SecurityEngineException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 创建Ntls的通道 此方法通过tun模式来连接NTLS 用户可以使用tun对网络情况进行控制
     *
     * @param context  上下文
     * @param serverIp 服务ip
     * @param nPort    服务端口
     * @throws SecEngineException
     */
    public void createNtlsByTun(Context context, String serverIp, int nPort) throws SecEngineException {
        // Defaults are an empty user id, a null serverId, cipher mask 0xE0021BD1, no compression
        // and protocol 1. ntlsConnectType keeps whatever an earlier call left there; it starts as
        // null, which takes the plain login branch.
        createNtlsByTun(context, serverIp, nPort, "",
                /* serverId */ null, 0xE0021BD1,
                false, 1);
    }

    /**
     * 创建NTLS的通道 此方法通过tun模式来连接NTLS 用户可以使用此方法来配置连接参数
     *
     * @param context    上下文
     * @param serverIp   登陆服务器ip
     * @param nPort      登陆服务器端口
     * @param ntlsUserId ntls登陆的用户账号
     * @param serverId   serverId
     * @param cipherAlg  加密算法
     * @param compressed 是否压缩
     * @param protocol   协议
     * @throws SecEngineException
     */
    public void createNtlsByTun(Context context, String serverIp, int nPort, String ntlsUserId, String serverId,
                                int cipherAlg, boolean compressed, int protocol) throws SecEngineException {

        // The context is stored first because vpnPrepare returns at once when it is null. This
        // overload runs on the caller's thread, and when consent is still needed vpnPrepare blocks
        // until the dialog ends, so the call must not run on the main thread.
        this.context = context;
        // 检查VPN权限
        vpnPrepare();
        createToVpn(ntlsUserId, serverIp, nPort,  /* serverId */serverId, cipherAlg, compressed, protocol);
    }

    /**
     * 创建Ntls的通道 此方法通过tun模式来连接NTLS 用户可以使用tun对网络情况进行控制
     *
     * @param context         上下文
     * @param serverIp        服务ip
     * @param nPort           服务端口
     * @param connectListener 如果想知道NTLS+SRP5连接情况 可以实现接口ConnectListener 连接后的返回值
     */
    public void createNtlsByTun(final Context context, final String serverIp, final int nPort,
                                final ConnectListener connectListener) {
        createNtlsByTun(context, serverIp, nPort, "",
                /* serverId */ null, 0xE0021BD1,
                false, 1, connectListener);
    }

    /**
     * 创建NTLS的通道 此方法通过tun模式来连接NTLS 用户可以使用此方法来配置连接参数
     *
     * @param context         上下文
     * @param connectIp       登陆服务器ip
     * @param connectPort     登陆服务器端口
     * @param userId          ntls登陆的用户账号
     * @param serverId        serverId
     * @param cipherAlg       加密算法
     * @param compressed      是否压缩
     * @param protocol        协议
     * @param connectListener 如果想知道NTLS+SRP5连接情况 可以实现接口ConnectListener 连接后的返回值
     */
    public void createNtlsByTun(Context context, final String connectIp, final int connectPort,
                                final String userId, final String serverId, final int cipherAlg, final boolean compressed,
                                final int protocol, final ConnectListener connectListener) {
        OlymLog.i(TAG, "createNtlsByTun method ");
        this.context = context;
        // The task runs on connectExecutor's single thread. vpnPrepare can therefore block there
        // while the consent dialog is shown, and queued connects and disconnects run one after
        // another.
        BaseSyncTask task = new BaseSyncTask() {
            @Override
            public void doTask() {
                SecEngineException se = null;
                boolean result = true;
                try {
                    vpnPrepare();
                    createToVpn(userId, connectIp, connectPort, serverId, cipherAlg, compressed, protocol);
                } catch (SecEngineException e) {
                    result = false;
                    se = e;
                    // Stops a reconnect timer that a successful login inside createToVpn may
                    // already have started before a later step, such as establishTunDevice,
                    // failed.
                    stopReconnectTimer();
                }
                final boolean finalResult = result;
                final SecEngineException finalSe = se;
                // Both listeners are called on the main thread with the same result;
                // secondAuthListener is told on failure too, with false.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (connectListener != null) {
                            connectListener.connectResult(finalResult, finalSe);
                        }
                        if (secondAuthListener != null) {
                            secondAuthListener.secondAuth(finalResult);
                        }
                    }
                });
            }
        };
        connectExecutor.enqueue(task);
    }

    /**
     * 通过tun模式来连接 SRP5 模式 异步接口 使用默认匿名账号
     *
     * @param context          上下文
     * @param serverIp         连接服务器的ip地址
     * @param nPort            连接服务器的port
     * @param connectListener  连接状态回调接口 可以实现接口ConnectListener 连接后的返回值
     */
    public void createSrp5ByTun(NTLSConnectType type, Context context, String serverIp, int nPort,
                                ConnectListener connectListener) {
        // Uses the fixed anonymous account and a null password, which ConnectNTLSServerEx replaces
        // with its fixed hash. The remaining values are the same defaults as in the plain
        // overloads.
        createSrp5ByTun(type, context, "defaultsrp5@anonymous", null, serverIp, nPort, 0xE0021BD1,
                false, 1, connectListener);
    }

    /**
     * 通过tun模式来连接 SRP5 模式 同步接口
     *
     * @param context        上下文
     * @param account        SRP5账号
     * @param password       SRP5密码
     * @param last_serverIP  连接服务器的ip地址
     * @param last_serverPort 连接服务器的port
     * @param last_cipherAlg 加密算法
     * @param last_compressed 是否压缩
     * @throws SecEngineException
     */
    public void createSrp5ByTun(NTLSConnectType type, Context context, String account, String password,
                                String last_serverIP, int last_serverPort, int last_cipherAlg, boolean last_compressed) throws SecEngineException {
        // The SRP5 branch of ConnectNTLSServerEx later reads account and password from
        // last_account and last_password. The tunnel is then built through the three-argument
        // overload on the caller's thread.
        this.ntlsConnectType = type;
        this.last_serverIP = last_serverIP;
        this.last_serverPort = last_serverPort;
        this.last_account = account;
        this.last_password = password;
        this.last_cipherAlg = last_cipherAlg;
        this.last_compressed = last_compressed;
        createNtlsByTun(context, last_serverIP, last_serverPort);
    }

    /**
     * 通过tun模式来连接 SRP5 模式 异步接口
     *
     * @param context         上下文
     * @param last_account       SRP5账号
     * @param last_password      SRP5密码
     * @param last_serverIP     连接服务器的ip地址
     * @param last_serverPort    连接服务器的port
     * @param last_cipherAlg    加密算法
     * @param last_compressed    是否压缩
     * @param last_protocol        协议
     */
    public void createSrp5ByTun(NTLSConnectType type, Context context, String last_account, String last_password,
                                String last_serverIP, int last_serverPort, int last_cipherAlg, boolean last_compressed, int last_protocol,
                                ConnectListener connectListener) {
        // Stores the login parameters, then queues the connection through the asynchronous
        // overload, passing the given cipher, compression and protocol with an empty user id and a
        // null serverId.
        this.ntlsConnectType = type;
        this.last_serverIP = last_serverIP;
        this.last_serverPort = last_serverPort;
        this.last_account = last_account;
        this.last_password = last_password;
        this.last_cipherAlg = last_cipherAlg;
        this.last_compressed = last_compressed;
        this.last_protocol = last_protocol;

        OlymLog.i(TAG, "createSrp5ByTun Sync Method");
        createNtlsByTun(context, last_serverIP, last_serverPort, "",
                /* serverId */null, last_cipherAlg, last_compressed, last_protocol, connectListener);
    }

    /**
     * NTLS+SRP5+TUN 接口 不分配路由
     *
     * @param context        上下文
     * @param last_serverIP      连接服务器的ip地址
     * @param last_serverPort     连接服务器的port
     * @param last_account    SRP5账号
     * @param last_password   SRP5密码
     * @param last_cipherAlg 加密算法
     * @param last_compressed    是否压缩
     * @param last_protocol    协议
     * @throws SecEngineException
     */
    public void connectTunNTLSServerWithSRP5(Context context, String last_serverIP, int last_serverPort,
                                             String last_account, String last_password, int last_cipherAlg, boolean last_compressed, int last_protocol)
            throws SecEngineException {
        // Fixes the type to the no-router SRP5 variant, so createToVpn marks the link connected
        // after login and builds no tun device. Hash type 2 is stored and stays for later SRP5
        // logins until it is changed.
        ntlsConnectType = NTLSConnectType.NTLS_SRP5_TUN_NOROUTER;
        this.last_serverIP = last_serverIP;
        this.last_serverPort = last_serverPort;
        this.last_account = last_account;
        this.last_password = last_password;
        this.last_cipherAlg = last_cipherAlg;
        this.last_compressed = last_compressed;
        this.last_protocol = last_protocol;
        this.last_hashType = 2;

        createNtlsByTun(context, last_serverIP, last_serverPort);
    }

    /**
     * NTLS简单接口，以NTLS隧道模式连接认证服务器
     *
     * @param context
     * @param last_serverIP
     * @param last_serverPort
     * @throws SecEngineException
     */
    public void createNtlsByTun(NTLSConnectType type, Context context, String last_serverIP, int last_serverPort)
            throws SecEngineException {
        this.ntlsConnectType = type;
        createNtlsByTun(context, last_serverIP, last_serverPort);
    }

    /**
     * NTLS简单接口，以NTLS隧道模式连接认证服务器
     *
     * @param context
     * @param last_serverIP
     * @param last_serverPort
     * @param connectListener
     */
    public void createNtlsByTun(NTLSConnectType type, Context context, String last_serverIP, int last_serverPort,
                                final ConnectListener connectListener) {
        this.ntlsConnectType = type;
        createNtlsByTun(context, last_serverIP, last_serverPort, connectListener);
    }

    /**
     * NTLS简单接口，以NTLS隧道模式连接认证服务器
     *
     * @param context
     * @param last_serverIP
     * @param last_serverPort
     * @param ntlsUserId
     * @param serverId
     * @param cipherAlg
     * @param compressed
     * @param protocol
     * @throws SecEngineException
     */
    public void createNtlsByTun(NTLSConnectType type, Context context, String last_serverIP, int last_serverPort,
                                String ntlsUserId, String serverId, int cipherAlg, boolean compressed, int protocol)
            throws SecEngineException {
        this.ntlsConnectType = type;
        createNtlsByTun(context, last_serverIP, last_serverPort, ntlsUserId, serverId, cipherAlg, compressed, protocol);
    }

    /**
     * NTLS简单接口，以NTLS隧道模式连接认证服务器
     *
     * @param context
     * @param last_serverIP
     * @param last_serverPort
     * @param ntlsUserId
     * @param serverId
     * @param cipherAlg
     * @param compressed
     * @param protocol
     * @param connectListener
     */
    public void createNtlsByTun(NTLSConnectType type, Context context, String last_serverIP, int last_serverPort,
                                String ntlsUserId, String serverId, int cipherAlg, boolean compressed, int protocol,
                                final ConnectListener connectListener) {
        this.ntlsConnectType = type;
        createNtlsByTun(context, last_serverIP, last_serverPort, ntlsUserId, serverId, cipherAlg, compressed, protocol,
                connectListener);
    }

    /**
     * NTLS 简单接口，以NTLS隧道模式连接认证服务器
     *
     * @param context         上下文
     * @param last_userId     ntls服务器账号
     * @param last_password   ntls服务器密码 可以为null
     * @param last_serverIP   ntls服务器ip
     * @param last_serverPort ntls服务端口
     * @param last_cipherAlg  加密算法
     * @param last_compressed 是否压缩
     * @param last_protocol   协议
     * @param last_authInfo   JSON格式数据
     * @params connectListener 连接返回 可以实现ConnectListener接口
     */
    public void connectNTLSServerWithAuthInfo(Context context, String last_userId,
                                              String last_password, String last_serverIP, int last_serverPort, int last_cipherAlg, boolean last_compressed,
                                              int last_protocol, String last_authInfo, ConnectListener connectListener) {
        // Forces NTLS_TUN_AUTH so that ConnectNTLSServerEx sends last_authInfo. The user id is
        // kept in last_account, while the connection itself passes an empty user id.
        this.ntlsConnectType = NTLSConnectType.NTLS_TUN_AUTH;
        this.last_serverIP = last_serverIP;
        this.last_serverPort = last_serverPort;
        this.last_account = last_userId;
        this.last_password = last_password;
        this.last_cipherAlg = last_cipherAlg;
        this.last_protocol = last_protocol;
        this.last_compressed = last_compressed;
        if (last_authInfo != null) {
            this.last_authInfo = last_authInfo;
        } else {
            // Built by plain string joining, so user id and password are inserted unchanged; a
            // null password becomes an empty string and a null user id becomes the text null. For
            // user u1 and password p the result is {"authtype":"nisc_sm9_auth", "username":"u1",
            // "userpass":"p", "authdata":"","random":""}.
            this.last_authInfo = "{\"authtype\":" + "\"" + "nisc_sm9_auth" + "\"" + ", " + "\"username\":" + "\""
                    + last_userId + "\"" + ", " + "\"userpass\":" + "\""
                    + ((last_password == null) ? "" : last_password) + "\"" + ", " + "\"authdata\":" + "\""
                    + "" + "\"" + "," + "\"random\":" + "\"" + "" + "\"" + "}";
        }

        createNtlsByTun(context, last_serverIP, last_serverPort, "",
                /* serverId */ null, last_cipherAlg, last_compressed, last_protocol, connectListener);
    }

    /**
     * NTLS 简单接口，以NTLS隧道模式连接认证服务器
     *
     * @param context         上下文
     * @param last_serverIP   ntls服务器ip
     * @param last_serverPort ntls服务端口
     * @param userId          ntls登陆账号
     * @param last_cipherAlg  加密算法
     * @param last_compressed 是否压缩
     * @param last_protocol   协议
     * @param authInfo        JSON格式数据
     * @params connectListener 连接返回 可以实现ConnectListener接口
     */
    public void connectNTLSServerWithAuthInfo(NTLSConnectType type, Context context, String last_serverIP,
                                              int last_serverPort, String userId, int last_cipherAlg, boolean last_compressed, int last_protocol,
                                              String authInfo, ConnectListener connectListener) {
        // A null authInfo keeps whatever last_authInfo an earlier call stored. The text is only
        // sent when type is NTLS_TUN_AUTH.
        this.ntlsConnectType = type;
        this.last_serverIP = last_serverIP;
        this.last_serverPort = last_serverPort;
        this.last_cipherAlg = last_cipherAlg;
        this.last_compressed = last_compressed;
        this.last_protocol = last_protocol;
        if (authInfo != null) {
            this.last_authInfo = authInfo;
        }
        createNtlsByTun(context, last_serverIP, last_serverPort, userId, null, last_cipherAlg, last_compressed,
                last_protocol, connectListener);
    }

    /**
     * 以NTLS隧道模式连接认证服务器 同步接口
     *
     * @param type
     * @param last_serverIP
     * @param last_serverPort
     * @param last_account
     * @param last_password
     * @param last_cipherAlg
     * @param last_compressed
     * @param last_protocol
     * @return
     * @throws SecEngineException
     */
    public long connect2ServerSRP5Ex(NTLSConnectType type, String last_serverIP, int last_serverPort,
                                     String last_account, String last_password, int last_cipherAlg, boolean last_compressed, int last_protocol)
            throws SecEngineException {
        // Logs in on the caller's thread without a tun device, marks the link connected and
        // returns the new m_LastConnection. last_hashType keeps its earlier value. With an SRP5
        // type, account and password go through connect2ServerSRP5.
        this.ntlsConnectType = type;
        this.last_serverIP = last_serverIP;
        this.last_serverPort = last_serverPort;
        this.last_account = last_account;
        this.last_password = last_password;
        this.last_cipherAlg = last_cipherAlg;
        this.last_compressed = last_compressed;
        this.last_protocol = last_protocol;

        ConnectNTLSServerEx(last_serverIP, last_serverPort, null, last_cipherAlg, last_compressed, last_account,
                last_protocol);
        updateNtlsConnectedStatus(ConnectStatus.NTLS_CONNECTED);
        return m_LastConnection;
    }

    /**
     * 以NTLS隧道模式连接认证服务器 同步接口
     *
     * @param type
     * @param last_serverIP
     * @param last_serverPort
     * @param last_account
     * @param last_password
     * @param last_hashType
     * @param last_cipherAlg
     * @param last_compressed
     * @param last_protocol
     * @return
     * @throws SecEngineException
     */
    public long connect2ServerSRP5Ex(NTLSConnectType type, String last_serverIP, int last_serverPort,
                                     String last_account, String last_password, int last_hashType, int last_cipherAlg, boolean last_compressed,
                                     int last_protocol) throws SecEngineException {
        // Same as the overload above, but also stores the given hash type for the SRP5 login.
        this.ntlsConnectType = type;
        this.last_serverIP = last_serverIP;
        this.last_serverPort = last_serverPort;
        this.last_account = last_account;
        this.last_password = last_password;
        this.last_cipherAlg = last_cipherAlg;
        this.last_compressed = last_compressed;
        this.last_protocol = last_protocol;
        this.last_hashType = last_hashType;

        ConnectNTLSServerEx(last_serverIP, last_serverPort, null, last_cipherAlg, last_compressed, last_account,
                last_protocol);
        updateNtlsConnectedStatus(ConnectStatus.NTLS_CONNECTED);
        return m_LastConnection;
    }

    /**
     * 以NTLS隧道模式连接认证服务器  SRP5模式 异步接口
     *
     * @param type
     * @param serverIP
     * @param serverPort
     * @param account
     * @param password
     * @param cipherAlgorithm
     * @param isCompressed
     * @param transportProtocol
     * @param connectListener
     */
    public void connect2ServerSRP5Ex(final NTLSConnectType type, final String serverIP, final int serverPort,
                                     final String account, final String password, final int cipherAlgorithm, final boolean isCompressed,
                                     final int transportProtocol, final ConnectListener connectListener) {
        // Stores the parameters on the caller's thread, then logs in on connectExecutor with an
        // empty user id and no tun device. The result reaches connectListener on the main thread.
        this.ntlsConnectType = type;
        this.last_serverIP = serverIP;
        this.last_serverPort = serverPort;
        this.last_account = account;
        this.last_password = password;
        this.last_cipherAlg = cipherAlgorithm;
        this.last_compressed = isCompressed;
        this.last_protocol = transportProtocol;

        BaseSyncTask task = new BaseSyncTask() {
            @Override
            public void doTask() {
                SecEngineException se = null;
                boolean result = true;
                try {
                    OlymLog.i(TAG, "connectNTLSServerWithSRP5 Sync Method");
                    ConnectNTLSServerEx(serverIP, serverPort, null, cipherAlgorithm, isCompressed, "",
                            transportProtocol);
                    updateNtlsConnectedStatus(ConnectStatus.NTLS_CONNECTED);
                } catch (SecEngineException e) {
                    result = false;
                    se = e;
                }
                final SecEngineException finalSe = se;
                final boolean finalResult = result;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (connectListener != null) {
                            connectListener.connectResult(finalResult, finalSe);
                        }
                    }
                });
            }
        };

        connectExecutor.enqueue(task);
    }

    /**
     * The parameter text and 0x163 are the same on every call. Engine errors keep their status
     * code.
     */
    private long connect2ServerSRP5(String ip, int nPort, String account, String passwordHash, int hashType,
                                    int cipherMethordMask, boolean isCompressed, int transportProtocol) throws SecEngineException {

        OlymLog.i(TAG, "connect2ServerSRP5 Method");
        try {
            SecurityEngine mSecurityEngine = SecurityEngine.getInstance();
            // Returns the engine's handle without checking it; ConnectNTLSServerEx and
            // doProxyConnect apply the success range test to it.
            return mSecurityEngine.Connect2ServerSRP5Ex(ip, nPort, account, passwordHash, hashType,
                    "fid 4\nfp 82434016654578246444830763105245969129603161266935169637912592173415460324733\norder 82434016654578246444830763105245969129316048019845143771873730126023764135717\na 0\nb 5\necp 4\nkdf 16512\ng [10371068904718592405283789216100605118758028153015845834803028547048992041731,48865726653847051402969947819567663350410067426146405171313825373596401854217]\n",
                    0x163, cipherMethordMask, isCompressed, transportProtocol);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    private void createToVpn(String ntlsUserId, String serverIp, int nPort, String serverId, int cipherAlg,
                             boolean compressed, int protocol) throws SecEngineException {
        OlymLog.i(TAG, "createToVpn Method start");

        synchronized (Olym_Ntls_SecurityEngine.class) {
            // Any status other than disconnected triggers a full disconnect first. That also stops
            // the reconnect timer and clears last_vip, last_router and the inner address.
            if (connectStatus != ConnectStatus.NTLS_DISCONNECTED) {
                disConnectNtlsServer();
            }
            // An empty server address makes the whole call a silent no-op: nothing is connected
            // and no exception is thrown.
            if (!TextUtils.isEmpty(serverIp)) {
                // 解析ip
                String resolvedServerIp = resolveIp(serverIp);

                ConnectNTLSServerEx(resolvedServerIp, nPort, serverId, cipherAlg, compressed, ntlsUserId, protocol);

                // The resolved numeric address is stored instead of the host name, so reconnect()
                // reuses it without a new DNS lookup. These fields are written only after a
                // successful login.
                this.last_serverIP = resolvedServerIp;
                this.last_serverPort = nPort;
                this.last_serverId = serverId;
                this.last_cipherAlg = cipherAlg;
                this.last_compressed = compressed;
                this.last_userId = ntlsUserId;
                this.last_protocol = protocol;

                // The no-router SRP5 types stop after the login: the link is marked connected, and
                // no tun device, routes or traffic monitor are set up.
                if (ntlsConnectType == NTLSConnectType.NTLS_SRP5_NORMAL_NOROUTER
                        || ntlsConnectType == NTLSConnectType.NTLS_SRP5_TUN_NOROUTER) {
                    updateNtlsConnectedStatus(ConnectStatus.NTLS_CONNECTED);
                    return;
                }

                // NTLS_SM2_TUN_AUTH also returns without a tun device but does not mark the link
                // connected, so the status stays at connecting, as set by ConnectNTLSServerEx.
                if (ntlsConnectType == NTLSConnectType.NTLS_SM2_TUN_AUTH) {
                    return;
                }

                try {
                    // The traffic monitor starts only after the tun device is up, and only if
                    // option PROXY_NETWORK_MONITOR_SET enabled it.
                    establishTunDevice(resolvedServerIp);
                    startNetworkMonitor();
                } catch (SecEngineException e) {
                    throw new SecEngineException(e.getStatus());
                }
            }
        }
    }

    /**
     * 创建tun for ip layer packet following
     */
    public void establishTunDevice(String serverIp) throws SecEngineException {
        OlymLog.i(TAG, "establishTunDevice start");

        // 从服务器获取路由
        ArrayList<RouterObj> routers = null;

        // If an inner address is set and reachable over TCP within 500 ms, the server's route list
        // is replaced further down by one fixed route line.
        boolean isLocalNotAvaliable = true;
        if (innerAddress != null) {
            if (isInnerNetworkAvailable(innerAddress, innerPort)) {
                OlymLog.i(TAG, "isInnerNetworkAvailable");
                isLocalNotAvaliable = false;
            }
        }

        String resolvedServerIp = resolveIp(serverIp);
        try {
            String vip = null;
            String routerString = null;
            ArrayList<RouterObj> ipRouter = new ArrayList<>();
            SecurityEngine securityEngine = SecurityEngine.getInstance();
            isNotGetRouter = true;
            isNotGetVip = true;

            // Makes up to 20 tries, 200 ms apart, which is about 3.8 s of waiting before the last
            // failure is rethrown. Each string is fetched only while it is still empty, so a route
            // string read on try 1 is not fetched again if the virtual address needs more tries.
            for (int i = 0; i < 20; i++) {
                try {
                    if (TextUtils.isEmpty(routerString)) {
                        // 静态路由
                        routerString = securityEngine.GetStringGlobalStringAttributeNewEx2(0x24, m_LastConnection);
                        isNotGetRouter = false;

                        OlymLog.i(TAG, "routerString " + routerString);
                        last_router = routerString;
                    }
                    if (TextUtils.isEmpty(vip)) {
                        // 虚拟IP
                        vip = securityEngine.GetStringGlobalStringAttributeNewEx2(0x25, m_LastConnection);
                        isNotGetVip = false;

                        OlymLog.i(TAG, "ip " + vip);
                        last_vip = vip;
                    }
                    break;
                } catch (SecurityEngineException e) {
                    // On the 20th failure the engine exception goes to the outer catch, which
                    // closes the connection.
                    if (i == 19) {
                        OlymLog.i(TAG, "get ip router exception");
                        throw e;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            OlymLog.i(TAG, "fetch router vip success");
            // init vpn service object
            vpnPrepare();

            OlymLog.i(TAG, "mVpnService prepare");
            // The Builder is an inner class of the NtlsVpnService object that initVpnService
            // created, so vpnPrepare has to run first to set mVpnService.
            mBuilder = mVpnService.new Builder();

            mBuilder.setMtu(1500);
            mBuilder.setSession(this.vpnServiceName);

            OlymLog.i(TAG, "mVpnService get");

            // DNS servers come only from setDnsArrayList; with an empty list no DNS server is
            // added to the tunnel.
            if (dnsArrayList.size() > 0) {
                for (String vpnDns : dnsArrayList) {
                    mBuilder.addDnsServer(vpnDns);
                }
            }

            // 添加地址
            try {
                if (last_vip != null) {
                    String vpnServiceIp = last_vip.split("/")[0];
                    int vpnServiceMask = Integer.valueOf(last_vip.split("/")[1]);
                    mBuilder.addAddress(InetAddress.getByName(vpnServiceIp), vpnServiceMask);// 指定隧道的IP与掩码
                }else{
                    throw new SecEngineException(-3002);
                }
            } catch (UnknownHostException e1) {
                throw new SecEngineException(-3003);
            }


            // 解析路由
            if (isLocalNotAvaliable) {
                // When the inner network is unset or unreachable, the server's route string is
                // parsed; otherwise a single fixed line is parsed in its place.
                routers = ParseResponseStr(last_router);
            } else {
                routers = ParseResponseStr(
                        "socks 222.222.222.222 255.255.255.255 0 65535 ALL 0\r\n");
            }

            // ParseResponseStr returns null for a null string or for one without a CRLF, which
            // makes this step fail with -3004.
            if (routers == null) {
                throw new SecEngineException(-3004);
            }

            ArrayList<RouterObj> servers_Router = new ArrayList<>();
            for (int i = 0; i < routers.size(); i++) {
                if (routers.get(i).getIp().equals("0.0.0.0")) {
                    servers_Router = getRouterArray();
                    routers.remove(i);
                }
            }
            for (int j = 0; j < routers.size(); j++) {
                RouterObj routerObj = routers.get(j);
                if (routerObj.getType() == 2) {
                    String ip = routerObj.getIp();
                    for (int k = 0; k < servers_Router.size(); k++) {
                        if (ip.equals(servers_Router.get(k).getIp())) {
                            servers_Router.remove(k--);
                        }
                    }
                } else {
                    servers_Router.add(routerObj);
                }

            }
            // Fresh lists are made on each build, so routes from an earlier tunnel are not carried
            // over; filterIp fills both lists through addRouter.
            currentIpArray = new ArrayList<>();
            currentRouterArray = new ArrayList<>();
            // filterIp splits each route against the server's address, so blocks that share the
            // server's leading octets are broken into narrower routes.
            for (int i = 0; i < servers_Router.size(); i++) {
                RouterObj serverRouter = servers_Router.get(i);
                long currentMaskLength = maskToInt(serverRouter.getMask());
                filterIp(resolvedServerIp, serverRouter.getIp(), currentMaskLength);
            }
            for (int i = 0; i < currentRouterArray.size(); i++) {
                long interval = ipToLong(currentRouterArray.get(i).getMask());
                String binaryString = Long.toBinaryString(interval);
                String replace = binaryString.replace("0", "");
                int length = replace.length();
                mBuilder.addRoute(currentRouterArray.get(i).getIp(), length);
            }

            // Only one of the two lists is applied, as chosen by setRouterType. On releases before
            // Lollipop the filter list is ignored, and a package that is not installed is logged
            // and skipped.
            if (isBlackListModel()) {
                for (int v = 0; v < packageFilterList.size(); v++) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            String blackPackName = packageFilterList.get(v);
                            OlymLog.i(TAG, "add black packet :" + blackPackName);
                            mBuilder.addDisallowedApplication(blackPackName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else {
                for (int v = 0; v < packageFilterList.size(); v++) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            String whiteListPackName = packageFilterList.get(v);
                            OlymLog.i(TAG, "add white packet :" + whiteListPackName);
                            mBuilder.addAllowedApplication(whiteListPackName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            OlymLog.i(TAG, "mBuilder prepare");
            // establish returns null when the app is not prepared for VPN use. The null case is
            // handled below.
            descriptor = mBuilder.establish();

            OlymLog.i(TAG, "mBuilder done");
            // 判断实例是否存在
            if (descriptor == null) {
                OlymLog.i(TAG, "descriptor is null");
                // Stops the reconnect timer and calls the caller's broken callback with true, the
                // same value used for a kick-off, before failing with -3005.
                stopReconnectTimer();
                if (getInstance().getNtlsBrokenCallBack() != null) {
                    getInstance().getNtlsBrokenCallBack().ntlsBrokenCallBack(true);
                }
                throw new SecEngineException(-3005);
            }

            OlymLog.i(TAG, "start AddNTLSProxyModule");
            // The engine takes over the tun file descriptor as proxy module 5, the same index that
            // removeProxyModule removes.
            addProxyModule(descriptor.getFd());

            OlymLog.i(TAG, "start check tun ip");
            OlymUtils.vipCheck(last_vip);
            OlymLog.i(TAG, "end check tun ip");

            updateNtlsConnectedStatus(ConnectStatus.NTLS_CONNECTED);
            OlymLog.i(TAG, "establishTunDevice done");

        } catch (SecurityEngineException e) {
            OlymLog.i(TAG, "establishTunDevice exception");

            // With VPN permission granted, the reconnect timer is left running so a later tick can
            // retry. SecEngineException codes thrown above, such as -3002, -3004 and -3005, are
            // SecurityEngineExceptions too, so they also reach this block and closeNTLSConnect.
            if (!isUserPemission) {
                stopReconnectTimer();
            }
            closeNTLSConnect();
            throw new SecEngineException(e.getStatus());
        }

    }

    /**
     * Makes up to six attempts, 300 ms apart, before the engine exception is converted to a
     * SecEngineException that keeps its status.
     */
    private void addProxyModule(int fd) throws SecEngineException {
        try {
            SecurityEngine securityEngine = SecurityEngine.getInstance();
            // 最多尝试6次
            int count = 0;
            while (count < 6) {
                try {
                    securityEngine.AddNTLSProxyModuleEx2(securityEngine.m_proxyHandle, 0, 5/* proxyModuleIndex */, "", 0,
                            0, 0, fd, "");
                    break;
                } catch (SecurityEngineException e) {

                    // An interrupted sleep skips count++, so that attempt does not count toward
                    // the six.
                    try {
                        Thread.sleep(300);
                        count++;
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    if (count >= 6) {
                        throw e;
                    }
                }
            }

        } catch (SecurityEngineException e) {
            OlymLog.i(TAG, "addProxyModule exception");
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * Does nothing when there is no usable handle. Any engine error is reported as -3006 rather
     * than with its own status.
     */
    private void removeProxyModule() throws SecEngineException {

        if (this.m_LastConnection > -30000 && this.m_LastConnection <= 0) {
            return;
        }
        try {
            SecurityEngine securityEngine = SecurityEngine.getInstance();
            securityEngine.RemoveNTLSProxyModule(securityEngine.m_proxyHandle, 5);
        } catch (SecurityEngineException e) {

            throw new SecEngineException(-3006);
        }

    }

    /**
     * 断开NTLS服务器连接 如果是非TUn模式 则直接关闭连接和网关 如果是tun模式则断开网关
     *
     * @throws SecEngineException
     */
    public void disConnectNtlsServer() throws SecEngineException {
        // Performs a full teardown: it stops the reconnect timer and the traffic monitor, then
        // clears the virtual address, route string and inner address. setInnerAddress therefore
        // has to be called again before the next connect. The server parameters in the last_
        // fields are kept.
        OlymLog.i(TAG, "DisconnectNTLSServer Method");
        if (isReconnect) {
            stopReconnectTimer();
        }
        if (networkMonitor) {
            stopNetworkMonitor();
        }
        this.reInitProxyIndex = 3;//复原
        this.last_vip = null;
        this.last_router = null;
        this.innerAddress = null;
        this.innerPort = 0;

        OlymLog.i(TAG, "vpnServiceRevoke call in disConnectNtlsServer");

        vpnServiceRevoke();
    }

    /**
     * Vpnservice revoke 回调
     *
     * @throws SecEngineException
     */
    public void vpnServiceRevoke() throws SecEngineException {
        // The order matters: closeTunDevice checks m_LastConnection, which closeNTLSConnect sets
        // to 0, so closing the connection first would leave the tun device open. Unlike
        // disConnectNtlsServer, this leaves the timers and stored fields alone.
        OlymLog.i(TAG, "vpnServiceRevoke Method");
        ntlsExceptionCount = 0;
        closeTunDevice();
        closeNTLSConnect();
    }

    /**
     * 断开连接 异步
     *
     * @param disConnectListener
     */
    public void disConnectNtlsServer(final DisConnectListener disConnectListener) {
        // Queued on connectExecutor, so it runs after any connect already queued there; the result
        // reaches the listener on the main thread.
        BaseSyncTask task = new BaseSyncTask() {
            @Override
            public void doTask() {
                SecEngineException se = null;
                boolean result = true;
                try {
                    OlymLog.i(TAG, "DisconnectNTLSServer sycn Method");
                    disConnectNtlsServer();
                } catch (SecEngineException e) {
                    result = false;
                    se = e;
                }
                final boolean finalResult = result;
                final SecEngineException finalSe = se;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (disConnectListener != null) {
                            disConnectListener.disConnectResult(finalResult, finalSe);
                        }
                    }
                });
            }
        };
        connectExecutor.enqueue(task);
    }

    /**
     * Synchronized on the instance, not on the class lock used by the connect path. The status
     * moves to disconnecting and then to disconnected. The handle is set to 0 only after the
     * engine disconnect succeeds, so after an error it still holds the old value.
     */
    private synchronized void closeNTLSConnect() throws SecEngineException {
        if (this.m_LastConnection > -30000 && this.m_LastConnection <= 0) {
            return;
        }
        try {
            OlymLog.i(TAG, "closeNTLSConnect Method");

            updateNtlsConnectedStatus(ConnectStatus.NTLS_DISCONNECTING);
            SecurityEngine.getInstance().DisconnectNTLSServer(SecurityEngine.getInstance().m_proxyHandle,
                    this.m_LastConnection);
            updateNtlsConnectedStatus(ConnectStatus.NTLS_DISCONNECTED);
            OlymLog.i(TAG, "closeNTLSConnect Done");
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());

        }
        m_LastConnection = 0;
    }

    /**
     * Returns true when there is no usable handle or after a full close, and false when no tun
     * descriptor or service object exists. The close order is descriptor first, then proxy module
     * 5, then the service.
     */
    private synchronized boolean closeTunDevice() throws SecEngineException {

        if (this.m_LastConnection > -30000 && this.m_LastConnection <= 0) {
            return true;
        }
        OlymLog.i(TAG, "closeTunDevice Method");
        // Both the descriptor and the service object must exist; otherwise nothing is closed.
        if (descriptor != null && mVpnService != null) {
            try {
                // 关闭tun描述符
                OlymLog.i(TAG, "descriptor.close");
                descriptor.close();
            } catch (IOException e) {
                throw new SecEngineException(-3006);
            }
            // 关闭service
            OlymLog.i(TAG, "closeTunDevice descriptor");
            removeProxyModule();
            context.stopService(new Intent(context, NtlsVpnService.class));
            descriptor = null;
        } else {
            OlymLog.i(TAG, "closeTunDevice done");
            return false;
        }
        OlymLog.i(TAG, "closeTunDevice done");
        return true;
    }

    /**
     * 上报设备ID
     *
     * @param deviceId      上报设备ID
     * @param deviceIdLength
     * @return
     * @throws SecEngineException
     */
    public int reportDeviceId(String deviceId, int deviceIdLength) throws SecEngineException {
        // Reports on the current connection handle; engine errors keep their status.
        try {
            OlymLog.i(TAG, "reportDeviceId Method");
            SecurityEngine securityEngine = SecurityEngine.getInstance();
            return securityEngine.reportDeviceId(m_LastConnection, deviceId, deviceIdLength);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());

        }
    }

    /**
     * A null deviceId returns 0 without calling the engine. deviceType 0, 1 and 2 choose the auth
     * type prefix, and any other value keeps uim_auth. For type 1 and id abc, authdata becomes
     * mobile_signature_auth:abc.
     */
    public int proxyReportDeviceIdEx(int deviceType, String userId, String deviceId) throws SecEngineException {
        try {
            OlymLog.i(TAG, "proxyReportDeviceIdEx Method");
            String authType = "uim_auth";

            if (deviceId == null) {
                return 0;
            } else {
                switch (deviceType) {
                    case 0:
                        authType = "uim_auth";
                        break;
                    case 1:
                        authType = "mobile_signature_auth";
                        break;
                    case 2:
                        authType = "ipad_signature_auth";
                        break;
                }
            }
            deviceId = authType + ":" + deviceId;
            // The JSON is joined by hand with an empty password field. The length argument is
            // str.length(), the count of Java chars in the text.
            String str = "{" + "\"authtype\":" + "\"" + "hncd_user_auth" + "\"" + ", " + "\"username\":" + "\""
                    + userId + "\"" + ", " + "\"userpass\":" + "\"" + "" + "\"" + ", " + "\"authdata\":" + "\"" + deviceId + "\""
                    + "}";
            SecurityEngine securityEngine = SecurityEngine.getInstance();
            return securityEngine.ProxyReportDeviceIdEx(m_LastConnection, str, str.length());
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }

    }

    /**
     * 添加路由规则
     *
     * @param policyName
     * @return
     * @throws SecEngineException
     */
    public int addRoutePolicy(String policyName) throws SecEngineException {
        try {
            OlymLog.i(TAG, "addRoutePolicy Method");
            SecurityEngine securityEngine = SecurityEngine.getInstance();
            return securityEngine.AddRoutePolicy(policyName, m_LastConnection);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());

        }
    }

    /**
     * 删除路由规则
     *
     * @param policyName
     * @return
     * @throws SecEngineException
     */
    public int delRoutePolicy(String policyName) throws SecEngineException {
        try {
            OlymLog.i(TAG, "delRoutePolicy Method");
            SecurityEngine securityEngine = SecurityEngine.getInstance();
            return securityEngine.delRoutePolicy(policyName, m_LastConnection);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * 清理路由
     *
     * @throws SecEngineException
     */
    public void clearRoute() throws SecEngineException {

        try {
            OlymLog.i(TAG, "clearRoute Method");
            SecurityEngine securityEngine = SecurityEngine.getInstance();
            securityEngine.ClearRoute(m_LastConnection);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * 获取NTLS的连接数目
     *
     * @return
     * @throws SecEngineException
     */
    public int getNTLSConnectedCount() throws SecEngineException {
        try {
            SecurityEngine securityEngine = SecurityEngine.getInstance();
            // Counts live connections on the proxy handle; reconnect() treats a result of zero or
            // less as a lost link.
            return securityEngine.GetNTLSConnectedCount(securityEngine.m_proxyHandle);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }

    }

    /**
     * 设置应用过滤列表 黑白名单由 setRouterType 决定
     *
     * @param list
     */
    public void addAppToNtls(Context context, ArrayList<String> list) {
        // The list is copied, so later changes to the caller's list have no effect. It is applied
        // at the next establishTunDevice.
        packageFilterList.clear();
        packageFilterList.addAll(list);
    }

    /**
     * 本地路由数组
     *
     * @return
     */
    public String getLocalRouter() {
        StringBuffer buffer = new StringBuffer();

        if (currentRouterArray != null) {
            for (RouterObj obj : currentRouterArray) {
                buffer.append(obj.toString());
            }
        }
        return buffer.toString();
    }

    /**
     * 本地重新下载key
     *
     * @param jzUrl
     * @param jzUrlHeader
     * @param cmdType
     * @param isEncodeBinary
     * @return
     * @throws IOException
     */

    public String downloadPrvKeyByLocal(String jzUrl, String jzUrlHeader, int cmdType, boolean isEncodeBinary) throws IOException {
        // Delegates to Olym_MiJiuLing_SecurityEngine.doProxyPost with the URL, the header and the
        // encoding flag.
        return Olym_MiJiuLing_SecurityEngine.getInstance().doProxyPost(jzUrl, jzUrlHeader, isEncodeBinary);
    }

    /**
     * true selects the disallow list in establishTunDevice, and false selects the allow list.
     */
    public void setRouterType(boolean routerType) {
        this.RouterBlackListType = routerType;
    }

    private static ArrayList<RouterObj> getRouterArray() {

        String routerIP = null;
        String routerMask = null;
        RouterObj obj = null;
        ArrayList<RouterObj> routerObjs = new ArrayList<>();
        for (int i = 1; i < 255; i++) {
            if (i == 127) {
                continue;
            }
            routerIP = String.valueOf(i) + "." + "0" + "." + "0" + "." + "0";

            routerMask = "255.0.0.0";
            obj = new RouterObj();
            obj.setIp(routerIP);
            obj.setMask(routerMask);
            routerObjs.add(obj);
        }
        return routerObjs;
    }

    /**
     * 每行数据结构: mode ip mask startport endport ... routertype 以空格分隔
     */
    private ArrayList<RouterObj> ParseResponseStr(String response_str) {
        // Returns null for a null string or one without a CRLF, so even a single line needs a
        // trailing CRLF to parse. Each line needs at least seven space-separated fields: index 1
        // is the address, 2 the mask, 3 and 4 the port range, and 6 the numeric type.
        ArrayList<RouterObj> list = null;

        if (response_str == null) {
            return list;
        }
        String delims = "\r\n";
        if (response_str.contains(delims)) {
            list = new ArrayList<>();
            String[] response_strs = response_str.split(delims);
            for (int i = 0; i < response_strs.length; i++) {
                String[] segments = response_strs[i].split(" ");
                if (segments.length > 0) {
                    RouterObj obj = new RouterObj();
                    String ip = segments[1];
                    String mask = segments[2];
                    String startport = segments[3];
                    String endport = segments[4];
                    String[] arrayIp = ip.split("\\.");
                    String[] arrayMask = mask.split("\\.");
                    for (int j = 0; j < arrayIp.length; j++) {
                        int intr = Integer.valueOf(arrayIp[j]);
                        int submask = Integer.valueOf(arrayMask[j]);
                        if (submask == 0) {
                            arrayIp[j] = String.valueOf((intr & submask));
                        }
                    }
                    StringBuffer buffer = new StringBuffer();
                    for (int j = 0; j < arrayIp.length; j++) {

                        String intr = arrayIp[j];
                        buffer.append(intr);
                        if (j < 3) {

                            buffer.append(".");
                        }
                    }
                    obj.setIp(buffer.toString());
                    obj.setMask(mask);
                    obj.setStartPort(startport);
                    obj.setEndPort(endport);
                    obj.setType(Integer.valueOf(segments[6]));
                    list.add(obj);
                }
            }
        }
        return list;
    }

    /**
     * 将字符串指定的IP转换为一个长整形数
     *
     * @param ip 字符串形式的IP地址
     * @return
     */
    private long ipToLong(String ip) {

        long result = 0;
        long[] ipNums = new long[4];

        int position1 = ip.indexOf(".");
        int position2 = ip.indexOf(".", position1 + 1);
        int position3 = ip.indexOf(".", position2 + 1);
        ipNums[0] = Long.parseLong(ip.substring(0, position1));
        ipNums[1] = Long.parseLong(ip.substring(position1 + 1, position2));
        ipNums[2] = Long.parseLong(ip.substring(position2 + 1, position3));
        ipNums[3] = Long.parseLong(ip.substring(position3 + 1));
        result = (ipNums[0] << 24) + (ipNums[1] << 16) + (ipNums[2] << 8) + ipNums[3];
        return result;
    }

    /*
     * 获取包名 @param context @return
     */
    private String getMyPackageName(Context context) {
        // Returns null if the package lookup throws.
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.packageName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each character is a digit, an uppercase letter from A to Y, or a lowercase letter from a to
     * y, with the kind picked with equal chance. nextInt(25) yields 0 to 24, so 65 + 24 is Y.
     */
    private String getRandomString(int length) { // length表示生成字符串的长度
        StringBuilder builder = new StringBuilder();
        Random random = new SecureRandom();
        for (int i = 0; i < length; i++) {
            switch (random.nextInt(3)) {
                case 0:
                    builder.append(random.nextInt(10));
                    break;
                case 1:
                    builder.append((char) (random.nextInt(25) + 65));
                    break;
                case 2:
                    builder.append((char) (random.nextInt(25) + 97));
                    break;
            }
        }
        return builder.toString();
    }

    /**
     * 判断路由的模型
     *
     * @return
     */
    private boolean isBlackListModel() {
        return RouterBlackListType;
    }

    private void filterIp(String serverIp, String router_one, long currentMaskLength) {
        String[] routerOctets = router_one.split("\\.");// /63.46.143.0/24
        String[] serverOctets = serverIp.split("\\.");
        boolean reachIp = !routerOctets[0].equals(serverOctets[0]);
        boolean reachIp2 = !routerOctets[1].equals(serverOctets[1]) && !routerOctets[1].equals("0");
        boolean reachIp3 = !routerOctets[2].equals(serverOctets[2]) && !routerOctets[2].equals("0");

        if (!routerOctets[0].equals("0")
                && (!routerOctets[0].equals(serverOctets[0]) || reachIp || reachIp2 || reachIp3)) {
            String mask = getNetMask(currentMaskLength);
            addRouter(router_one, mask);
        } else {
            // A first octet of 0 expands into 254 /8 routes for first octets 1 to 254; the one
            // equal to the server's first octet is split further.
            if (routerOctets[0].equals("0")) {
                // *.*.*.* 路由
                for (int j = 1; j <= 254; j++) {
                    // 第一位
                    String ip = j + "." + routerOctets[1] + "." + routerOctets[2] + "." + routerOctets[3];
                    String ip0 = j + "";
                    String mask = getNetMask(8);
                    if (ip0.equals(serverOctets[0])) {
                        // 当为自身时
                        filterIp(serverIp, ip, 8);
                    } else {
                        addRouter(ip, mask);
                    }
                }
            } else {
                // A second octet of 0 with a mask other than /32 expands into 254 /16 routes, and
                // the one matching the server's first two octets is split again.
                if (routerOctets[1].equals("0") && currentMaskLength != 32) {
                    // 23.*.*.*/16
                    // 或  23.*.*.24/24
                    for (int m = 1; m <= 254; m++) {
                        // 第二位
                        String ip = routerOctets[0] + "." + m + "." + routerOctets[2] + "."
                                + routerOctets[3];
                        String ip1 = m + "";
                        String mask = getNetMask(16);
                        if (routerOctets[0].equals(serverOctets[0]) && ip1.equals(serverOctets[1])) {
                            // 当为自身时
                            filterIp(serverIp, ip, 16);
                        } else {
                            addRouter(ip, mask);
                        }
                    }
                } else {
                    // A third octet of 0 on a /32 route is added as a host route; with any other
                    // mask it expands into 254 /24 routes.
                    if (routerOctets[2].equals("0")) {
                        if (currentMaskLength != 32) {
                            // 23.23.*.*/24
                            for (int n = 1; n <= 254; n++) {
                                String ip = routerOctets[0] + "." + routerOctets[1] + "." + n + "."
                                        + routerOctets[3];
                                String ip2 = n + "";
                                String mask = getNetMask(24);
                                if (routerOctets[0].equals(serverOctets[0]) && routerOctets[1].equals(serverOctets[1])
                                        && ip2.equals(serverOctets[2])) {
                                    // 当为自身时
                                    filterIp(serverIp, ip, 24);
                                } else {
                                    addRouter(ip, mask);
                                }
                            }
                        } else {
                            String mask = getNetMask(32);
                            addRouter(router_one, mask);
                        }
                    } else {
                        // A fourth octet of 0 with a mask other than /32 becomes 254 host routes,
                        // leaving out the server's own address. Every other case here is added as
                        // a single /32 route.
                        if (routerOctets[3].equals("0")) {
                            if (currentMaskLength == 32) {
                                String mask = getNetMask(32);
                                addRouter(router_one, mask);
                            } else {
                                for (int k = 1; k <= 254; k++) {
                                    // 最后一位
                                    String ip = routerOctets[0] + "." + routerOctets[1] + "."
                                            + routerOctets[2] + "." + k;
                                    String mask = getNetMask(32);
                                    if (ip.equals(serverIp)) {
                                        // 当为自身时,不添加到路由表中
                                    } else {
                                        addRouter(ip, mask);
                                    }
                                }
                            }
                        } else {
                            String mask = getNetMask(32);
                            addRouter(router_one, mask);
                        }
                    }
                }

            }
        }
    }

    /**
     * Only the address is used to find duplicates, so a second route with the same address but
     * another mask is dropped.
     */
    private void addRouter(String ip, String mask) {
        if (!currentIpArray.contains(ip)) {
            RouterObj routerObj = new RouterObj();
            routerObj.setIp(ip);
            routerObj.setMask(mask);
            currentRouterArray.add(routerObj);
            currentIpArray.add(ip);
        }

    }

    /*
     * 掩码长度转掩码
     */
    private String getNetMask(long masklength) {
        // Lengths above 32 give null. For 20 there are two full 255 bytes, then 4 bits worth
        // 128+64+32+16 = 240 in the third byte, giving 255.255.240.0. For 32 the partial-byte loop
        // does not run, so index 4 is never touched.
        if (masklength > 32) {
            return null;
        }
        int maskByte = (int) masklength / 8;
        int lastMaskBit = (int) masklength % 8;
        int[] masks = new int[4];
        for (int i = 0; i < maskByte; i++) {
            masks[i] = 0xff;
        }
        for (int j = maskByte; j < 4; j++) {
            masks[j] = 0;
        }
        for (int k = lastMaskBit; k > 0; k--) {
            masks[maskByte] += Math.pow(2, 8 - k);

        }
        return masks[0] + "." + masks[1] + "." + masks[2] + "." + masks[3];
    }

    /*
     * 掩码转掩码长度
     */
    private static long maskToInt(String mask) {
        String[] maskFormat = mask.split("\\.");
        int maskInt = 0;
        for (int i = 0; i < maskFormat.length; i++) {
            String netBit = toBin(Integer.parseInt(maskFormat[i])).reverse().toString(); // 每个子网掩码的 二进制
            int netInt = 0;
            for (int m1 = 0; m1 < netBit.length(); m1++) {
                m1 = netBit.indexOf("1", m1); // 查找1的索引
                if (m1 == -1)
                    break;
                netInt++;
            }
            maskInt += netInt;
        }
        return maskInt;
    }

    /*
     * 判断是否是合法的ip地址 如果不是 就通过DNS解析为ip
     */
    private String resolveIp(String host) {

        boolean isIp = Pattern.compile(
                "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}")
                .matcher(host).matches();
        if (!isIp) {
            try {
                host = InetAddress.getByName(host).getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return host;
    }

    /**
     * Produces the binary digits least significant first, so 6 gives "011" and 0 gives "0";
     * maskToInt reverses the result.
     */
    private static StringBuffer toBin(int x) {
        StringBuffer result = new StringBuffer();
        result.append(x % 2);
        x /= 2;
        while (x > 0) {
            result.append(x % 2);
            x /= 2;
        }
        return result;
    }

    /**
     * 发送命令
     *
     * @param cmdType
     * @param cmdBuffer
     * @param cmdBufferLen
     * @return
     * @throws SecEngineException
     */
    public int proxySendGenericCommand(int cmdType, byte[] cmdBuffer, int cmdBufferLen) throws SecEngineException {
        try {
            OlymLog.i(TAG, "proxySendGenericCommand Method");
            int ret = SecurityEngine.getInstance().proxySendGenericCommand(m_LastConnection, cmdType, cmdBuffer,
                    cmdBufferLen);
            OlymLog.i(TAG, "proxySendGenericCommand ret " + ret);
            return ret;
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());

        }
    }

    /**
     * 生成ZSY密码
     *
     * @param sm4Key
     * @return
     * @throws SecEngineException
     */
    public String genZSYPassword(String sm4Key) throws SecEngineException {
        try {
            OlymLog.i(TAG, "genZSYPassword Method");
            return SecurityEngine.getInstance().genZSYPassword(sm4Key);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * 弃用
     *
     * @param optionid ntls tun 的option
     * @param value  1 true | 0 false
     * @throws SecEngineException
     */
    @Deprecated
    public void setProxyOption(int optionid, String value) throws SecEngineException {
        // For the hide and group-packet options, any value other than "1", null included, sets the
        // flag to false and is sent as "0". Other option ids are sent with their value unchanged.
        try {

            // 6: 混淆
            if (optionid == SecurityEngineConstant.PROXY_PROTOCOL_HIDE) {
                if (!TextUtils.isEmpty(value) && value.equals("1")) {
                    this.defauleOBF = true;
                } else {
                    this.defauleOBF = false;
                    value = "0";
                }
            // 16: 组包
            } else if (optionid == SecurityEngineConstant.PROXY_GROUP_PACKET) {
                if (!TextUtils.isEmpty(value) && value.equals("1")) {
                    this.defauleGroupPacket = true;
                } else {
                    this.defauleGroupPacket = false;
                    value = "0";
                }
            }

            OlymLog.i(TAG, "setProxyOption Method");

            // 添加混淆、组包方法

            SecurityEngine.getInstance().setProxyOptionValue(optionid, value);

        } catch (SecurityEngineException e) {

            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * 设置option
     *
     * @param optionid
     * @param value
     * @throws SecEngineException
     */
    public void setProxyOption(int optionid, int value) throws SecEngineException {

        // The two monitor options only change local fields and are never sent to the engine; they
        // take effect at the next startNetworkMonitor. All other ids are sent as "1" when value is
        // 1 and as "0" otherwise, so a value of 2 is sent as "0".
        OlymLog.i(TAG, "setProxyOptionEx Method " + optionid + " value :" + value);

        // 4097: 流量监测开关
        if (optionid == SecurityEngineConstant.PROXY_NETWORK_MONITOR_SET) {
            if (value == 1) {
                networkMonitor = true;
            } else {
                networkMonitor = false;
            }
        // 4098: 流量监测时长(分钟)
        } else if (optionid == SecurityEngineConstant.PROXY_NETWORK_MONITOR_INTERVAL_SET) {
            // 4098 is in minutes. A value of 0 or less selects the default of 10, as does never
            // sending 4098.
            if (value > 0) {
                networkMonitorInterval = value;
            } else {
                networkMonitorInterval = networkMonitorInterval_DefaultValue;
            }
        } else {
            try {
                String valueNew = "0";
                if (optionid == SecurityEngineConstant.PROXY_PROTOCOL_HIDE) {
                    if (value == 1) {
                        this.defauleOBF = true;
                    } else {
                        this.defauleOBF = false;
                    }
                } else if (optionid == SecurityEngineConstant.PROXY_GROUP_PACKET) {
                    if (value == 1) {
                        this.defauleGroupPacket = true;
                    } else {
                        this.defauleGroupPacket = false;
                    }
                }

                if (value == 1) {
                    valueNew = "1";
                }
                // 添加混淆、组包方法

                SecurityEngine.getInstance().setProxyOptionValue(optionid, valueNew);

            } catch (SecurityEngineException e) {
                throw new SecEngineException(e.getStatus());
            }
        }

    }

    public ProxytransferCallback getProxytransferCallback() {
        return proxytransferCallback;
    }

    /**
     * 服务器代理的回调
     *
     * @param proxytransferCallback
     */
    public void setProxytransferCallback(ProxytransferCallback proxytransferCallback) {
        this.proxytransferCallback = proxytransferCallback;
    }

    public TwoFactorCallback getTwoFactorCallback() {
        return twoFactorCallback;
    }

    /**
     * 第二因子回调函数
     *
     * @param twoFactorCallback
     */
    public void setTwoFactorCallback(TwoFactorCallback twoFactorCallback) {
        this.twoFactorCallback = twoFactorCallback;
    }

    public DNSCallback getDnsCallback() {
        return dnsCallback;
    }

    public void setDnsCallback(DNSCallback dnsCallback) {
        this.dnsCallback = dnsCallback;
    }

    public NTLSConnectedExceptionCallback getNtlsConnectedExceptionCallback() {
        return ntlsConnectedExceptionCallback;
    }

    public NTLSConnectedExceptionCallback getSdkConnectedExceptionCallback() {
        return sdkConnectedExceptionCallback;
    }

    private NTLSConnectedExceptionCallback sdkConnectedExceptionCallback;

    public void setNtlsConnectedExceptionCallback(NTLSConnectedExceptionCallback ntlsConnectedExceptionCallback) {
        this.ntlsConnectedExceptionCallback = ntlsConnectedExceptionCallback;

        // Forwards the first report and then every tenth one. After the first, the counter is set
        // to 10, reports 11 to 19 are dropped, and report 20 is forwarded before the counter goes
        // back to 10. vpnServiceRevoke resets the counter to 0, so the next report after it is
        // forwarded again.
        sdkConnectedExceptionCallback = new NTLSConnectedExceptionCallback() {
            @Override
            public void ntlsConnectedException(long m_ntlsConnection) {
                ntlsExceptionCount++;
                if (ntlsExceptionCount == 1 || ntlsExceptionCount % 10 == 0) {
                    ntlsExceptionCount = 10;
                    if (getNtlsConnectedExceptionCallback() != null) {
                        getNtlsConnectedExceptionCallback().ntlsConnectedException(m_ntlsConnection);
                    }
                }
            }
        };
    }

    public ArrayList<String> getDnsArrayList() {
        return dnsArrayList;
    }

    /**
     * The list reference itself is kept, so later changes by the caller show up at the next
     * establishTunDevice.
     */
    public void setDnsArrayList(ArrayList<String> dnsArrayList) {
        this.dnsArrayList = dnsArrayList;
    }

    public void getPacketCount(long m_lastConnection, int[] sendcount, int[] recvcount) throws SecEngineException {
        try {
            SecurityEngine securityEngine = SecurityEngine.getInstance();
            // Each array needs at least one element; startNetworkMonitor reads sendcount[0] after
            // this call.
            securityEngine.GetPacketCount(m_lastConnection, sendcount, recvcount);
        } catch (SecurityEngineException e) {
            e.printStackTrace();
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * 流量监测 一段时间内没有流量则断开连接
     */
    private void startNetworkMonitor() {
        // Does nothing unless PROXY_NETWORK_MONITOR_SET enabled monitoring. The executor is
        // created only if it is missing, so a second call without a stop schedules another timer
        // on the same executor.
        if (networkMonitor) {
            if (monitorThreadPoolExecutor == null) {
                monitorThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
            }
            currentSendCount = 0;
            // leftTime is in seconds, and each 8 s tick subtracts spaceTime. For example, 10
            // minutes gives 600 s, which is 75 idle ticks before disconnecting. If option 4098 was
            // never set, the default of 10 minutes applies.
            leftTime = this.networkMonitorInterval * 60L;
            monitorThreadPoolExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Synchronized on the instance, the same lock as closeNTLSConnect and
                    // closeTunDevice, so a tick does not overlap those teardown steps.
                    synchronized (Olym_Ntls_SecurityEngine.this) {
                        try {
                            if (getConnectStatus() == ConnectStatus.NTLS_CONNECTED) {
                                int[] sendcount = new int[1];
                                int[] recvcount = new int[1];
                                if (leftTime > 0) {
                                    leftTime = leftTime - spaceTime;
                                    getPacketCount(lastConnectHandle(), sendcount, recvcount);
                                    // Traffic means the sent count rose by more than 1 since the
                                    // last tick, with a baseline present. For example, 100 then
                                    // 103 restarts the monitor with a full leftTime, while 100
                                    // then 101 does not. The restart shuts down the executor
                                    // running this tick; the tick still finishes, and a new
                                    // executor takes over.
                                    if (currentSendCount != 0
                                            && (sendcount[0] - currentSendCount) > 1) {
                                        OlymLog.i(TAG, "有流量");
                                        stopNetworkMonitor();
                                        startNetworkMonitor();
                                    }
                                    currentSendCount = sendcount[0];
                                } else {
                                    OlymLog.i(TAG, "没有流量");
                                    // When leftTime runs out without traffic, the link is fully
                                    // disconnected and the caller's broken callback receives
                                    // false, the value used for breaks that are not kick-offs.
                                    disConnectNtlsServer();
                                    if (getInstance().getNtlsBrokenCallBack() != null) {
                                        getInstance().getNtlsBrokenCallBack().ntlsBrokenCallBack(false);
                                    }
                                }
                            } else {
                                // Any status other than connected stops the monitor, so it ends by
                                // itself after a disconnect.
                                stopNetworkMonitor();
                            }
                        } catch (SecEngineException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, spaceTime, spaceTime, TimeUnit.SECONDS);
        }

    }

    /**
     * shutdown cancels the later ticks of the periodic task, and the null lets startNetworkMonitor
     * create a new executor.
     */
    private void stopNetworkMonitor() {
        if (monitorThreadPoolExecutor != null) {
            monitorThreadPoolExecutor.shutdown();
            monitorThreadPoolExecutor = null;
        }
    }

    /**
     * 开启自动重连
     *
     * @param reconncet
     * @param interval  自动重连间隔时间
     */
    public void setReconncet(boolean reconncet, long interval) {
        // Takes effect at the next successful login, which reads isReconnect when it starts the
        // timer. interval is in seconds and is the timer period, and scheduleAtFixedRate rejects a
        // period of zero or less with IllegalArgumentException.
        this.isReconnect = reconncet;
        this.interval = interval;
    }

    private void startReconnectTimer() {
        stopReconnectTimer();
        if (isReconnect) {
            if (reconectThreadPoolExecutor == null) {
                reconectThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
            }
            // The first tick runs at once. Each tick only queues reconnect() on reconnectExecutor,
            // so slow reconnects wait in line rather than running side by side, and the class lock
            // makes a tick fired during a connect wait for that connect to finish.
            reconectThreadPoolExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {

                    BaseSyncTask syncTask = new BaseSyncTask() {
                        @Override
                        public void doTask() {
                            reconnect();
                        }
                    };

                    reconnectExecutor.enqueue(syncTask);
                }
            }, 0, this.interval, TimeUnit.SECONDS);
        }
    }

    /**
     * Drops reconnect tasks not yet handed to the worker thread and shuts down the timer; a
     * reconnect() that is already running is not stopped.
     */
    private void stopReconnectTimer() {
        if (this.reconnectExecutor != null) {
            reconnectExecutor.removeAll();
        }
        if (reconectThreadPoolExecutor != null) {
            reconectThreadPoolExecutor.shutdown();
            reconectThreadPoolExecutor = null;
        }
    }

    private void reconnect() {
        synchronized (Olym_Ntls_SecurityEngine.class) {
            try {
                // Nothing happens without an available network, or while the engine still reports
                // at least one live connection. Otherwise the tun device and connection are
                // closed, and createToVpn rebuilds them from the last_ fields.
                if (isNetworkConnected()) {
                    // 如果此时 NTLS没有连接上 重新连接
                    if (getNTLSConnectedCount() <= 0) {
                        reInitProxyIndex--;
                        closeTunDevice();
                        closeNTLSConnect();
                        if (reInitProxyIndex <= 0) {
                            reInitProxyIndex = 3;
                        }
                        OlymLog.i(TAG, "check thread start reconnect action");
                        vpnPrepare();
                        // A successful rebuild restarts the timer through ConnectNTLSServerEx; a
                        // failure is only printed here.
                        createToVpn(last_userId, last_serverIP, last_serverPort, last_serverId, last_cipherAlg,
                                last_compressed, last_protocol);
                        OlymLog.i(TAG, "check thread start reconnect done");
                        // secondAuth(true) runs on the reconnect worker thread, not on the main
                        // thread as it does after the asynchronous createNtlsByTun.
                        if (secondAuthListener != null) {
                            secondAuthListener.secondAuth(true);
                        }
                    }
                } else {
                    OlymLog.i(TAG, "current network unreach");
                }
            } catch (SecEngineException e) {
                e.printStackTrace();
            }
        }
    }

    private void setConnectStatus(ConnectStatus connectStatus) {
        this.connectStatus = connectStatus;
    }

    public ConnectStatus getConnectStatus() {
        return connectStatus;
    }

    /**
     * 最后的客户端连接句柄
     *
     * @return
     */
    public long lastConnectHandle() {
        return m_LastConnection;
    }

    /**
     * The observer is called on whichever thread changed the status, often a worker or timer
     * thread, so it has to switch to the main thread itself for UI work.
     */
    private void updateNtlsConnectedStatus(ConnectStatus status) {
        this.connectStatus = status;
        OlymLog.i(TAG, "updateNtlsConnectedStatus " + status);
        if (observerNtlsStatus != null) {
            observerNtlsStatus.ntlsConnectedStatus(status);
        } else {
            OlymLog.i(TAG, "observerNtlsStatus is null");
        }
    }

    /**
     * TUN 连接状态会有四个状态 0 未连接中 1是断开连接中 2 连接中 3是已连接完成
     *
     * @param observerNtlsStatus
     */
    public void observerNtlsStatus(ObserverNtlsStatus observerNtlsStatus) {
        this.observerNtlsStatus = observerNtlsStatus;
    }

    /**
     * 检测VPNService权限
     *
     * @throws SecEngineException
     */

    public void vpnPrepare() throws SecEngineException {
        // Returns without checking consent when no context is set. If consent is already granted
        // it starts the service; otherwise it shows NtlsVpnActivity and polls every 100 ms until
        // the activity ends the wait. The activity is started through the main looper, so this
        // method must run off the main thread.
        if (this.context == null) {
            return;
        }
        OlymLog.i(TAG, "vpnPrepare method");
        final Intent intent = NtlsVpnService.prepare(context.getApplicationContext());

        if (intent == null) {
            // 判断是否有权限 没有就请求权限
            OlymLog.i(TAG, "VpnService had create");
            // 如果已经有权限 请求VPN 的服务
            isUserPemission = true;
            initVpnService();
        } else {

            OlymLog.i(TAG, "show VpnServiceActivity ");
            isUserPemission = false;
            NtlsVpnActivityAlive = true;

            // 弹出系统权限框
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Intent dialogIntent = new Intent(context.getApplicationContext(), NtlsVpnActivity.class);
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.getApplicationContext().startActivity(dialogIntent);
                }
            });

            // 等待用户操作结果
            while (NtlsVpnActivityAlive) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A refusal fails with -3001, and consent starts the service.
            if (!isUserPemission) {
                throw new SecEngineException(-3001);
            } else {
                // 请求VPN服务
                initVpnService();
            }
        }
    }

    // 这个activity专用于检查VpnService的使用权
    public static class NtlsVpnActivity extends Activity {
        /**
         * A non-null prepare intent means consent is missing, so the system consent dialog is
         * opened for a result. A null intent means consent already exists; it is recorded and the
         * transparent activity closes.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent intent = NtlsVpnService.prepare(this);
            getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);//设置透明背景
            if (intent != null) {
                stopService(intent);
                startActivityForResult(intent, 0);
            } else {
                Olym_Ntls_SecurityEngine.getInstance().setUserPemission(true);
                finish();
            }
        }

        @Override
        protected void onActivityResult(int request, int result, Intent data) {
            super.onActivityResult(request, result, data);
            // Ends vpnPrepare's wait and records whether the user accepted; RESULT_OK means
            // consent was given.
            Olym_Ntls_SecurityEngine.getInstance().setNtlsVpnActivityAlive(false);
            if (result == RESULT_OK) {
                Olym_Ntls_SecurityEngine.getInstance().setUserPemission(true);
            } else {
                Olym_Ntls_SecurityEngine.getInstance().setUserPemission(false);
            }
            finish();
        }
    }

    /**
     * Stops a service started earlier, then starts NtlsVpnService again, as a foreground service
     * from Android O on. mVpnService is a new object made here with new, separate from the
     * instance the system creates from the Intent; establishTunDevice builds its Builder from this
     * object.
     */
    private void initVpnService() {
        if (mVpnService != null) {
            context.stopService(new Intent(context, NtlsVpnService.class));
        }
        // 请求VPN服务
        Intent svc = new Intent(context, NtlsVpnService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(svc);
        } else {
            context.startService(svc);
        }

        this.mVpnService = new NtlsVpnService();

    }

    public String getNtlsServer() {
        return last_serverIP;
    }

    public void setNtlsserver(String last_serverIP) {
        this.last_serverIP = last_serverIP;
    }

    public int getNtlsServerPort() {
        return last_serverPort;
    }

    public void setNtlsServerPort(int last_serverPort) {
        this.last_serverPort = last_serverPort;
    }

    /**
     * Returns the SRP5 user id set by setUserId and used by doProxyConnect, not last_userId.
     */
    public String getUserId() {
        return srp5UserId;
    }

    public void setUserId(String userId) {
        this.srp5UserId = userId;
    }

    public void doProxyConnect() throws SecEngineException {

        // Acts only in device proxy mode. It logs in with the SRP5 user id from setUserId, the
        // fixed hash and the default cipher, then polls up to 60 times, 50 ms apart, for
        // attributes 0x24 and 0x25, the same ones establishTunDevice reads. The first poll that
        // reads both turns the local proxy on. A missing id or address, a failed login or running
        // out of polls ends with -3002.
        if (Olym_Device_SecurityEngine.getInstance().isProxyConnect()) {
            String serverIP = getNtlsServer();
            // 登录的服务器端口号
            int serverPort = getNtlsServerPort();

            final String hashPassword = "2408b03a3c273c3afa3903740a948b4ccc1b3ded8cc85e87a4cf2d4a1e64d88f";
            final int hashType = 0;
            if (getUserId() != null && serverIP != null) {
                srp5ConnectHandle = connect2ServerSRP5(serverIP, serverPort, getUserId(), hashPassword, hashType, 0xE0021BD1,/*
                 * cipherAlg
                 */
                        false, /* compressed */1);
                // 判断登录是否成功
                if ((srp5ConnectHandle < -30000 || srp5ConnectHandle > 0)) {
                    // The success test is the inverse of the failure range in ConnectNTLSServerEx,
                    // and the handle is cast to int for the attribute calls.
                    int securityCount = 60;
                    while (securityCount > 0) {
                        try {
                            SecurityEngine securityEngine = SecurityEngine.getInstance();
                            securityEngine.GetStringGlobalStringAttributeNew(0x24, (int) srp5ConnectHandle);
                            securityEngine.GetStringGlobalStringAttributeNew(0x25, (int) srp5ConnectHandle);
                            Olym_Device_SecurityEngine.getInstance().setLocalProxy(true);
                            return;

                        } catch (SecurityEngineException e) {
                            securityCount--;
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            }
            if (TextUtils.isEmpty(getUserId())) {
                OlymLog.i(TAG, "user id 为空");
            }
            if (TextUtils.isEmpty(serverIP)) {
                OlymLog.i(TAG, "serverIP 为空");
            }
            throw new SecEngineException(-3002);
        }
    }

    public void doProxyDisConnect() throws SecurityEngineException {

        // Clears the local proxy flag before disconnecting the SRP5 handle from doProxyConnect.
        if (Olym_Device_SecurityEngine.getInstance().isProxyConnect()) {
            Olym_Device_SecurityEngine.getInstance().setLocalProxy(false);
            SecurityEngine securityEngine = SecurityEngine.getInstance();
            securityEngine.DisconnectNTLSServer(securityEngine.m_proxyHandle, srp5ConnectHandle);
        }
    }

    public void setProxyLogLevel(int level) {
        try {
            SecurityEngine.getInstance().setProxyLogLevel(level);
        } catch (SecurityEngineException e) {
            e.printStackTrace();
        }
    }

    /**
     * 监听APP 是否在前台的情况
     */
    public void isAppFreground(boolean isAppInForeground) {
        // Only logs the argument and refreshes isVpnExit from the system. The context must already
        // be set, because checkVPNExit uses it.
        OlymLog.i(TAG, "isAppFreground :" + isAppInForeground);
        isVpnExit = checkVPNExit();

    }

    private String[] getDnsFromIp(Context context) {
        // Prefers the system properties and uses ConnectivityManager only when they yield no
        // address.
        String[] dnsFromCmd = getDnsFromCmd();
        if (dnsFromCmd != null && dnsFromCmd.length != 0) {
            return dnsFromCmd;
        }
        return getDnsFromConnectionManager(context);
    }

    private String[] getDnsFromCmd() {
        String name = "";
        String value = "";
        String line = "";

        List<String> results = new LinkedList<String>();

        try {
            Process exec = Runtime.getRuntime().exec("getprop");
            InputStream inputStream = exec.getInputStream();
            LineNumberReader lnr = new LineNumberReader(new InputStreamReader(inputStream));
            while ((line = lnr.readLine()) != null) {
                int split = line.indexOf("]: [");
                if (split == -1) {
                    continue;
                }
                name = line.substring(1, split);
                value = line.substring(split + 4, line.length() - 1);

                // Only names ending in .dns or .dns1 to .dns4 are taken, and getByName turns each
                // value into a numeric address. Any exception ends the scan but keeps what was
                // already found, and an empty array rather than null is returned.
                if (name.endsWith(".dns") || name.endsWith(".dns1")
                        || name.endsWith(".dns2") || name.endsWith(".dns3") || name.endsWith(".dns4")) {

                    InetAddress local = InetAddress.getByName(value);
                    if (local == null) {
                        continue;
                    }
                    value = local.getHostAddress();
                    if (value == null || value.length() == 0) {
                        continue;
                    }

                    results.add(value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (results.isEmpty()) {
            return new String[0];
        } else {
            return results.toArray(new String[results.size()]);
        }
    }

    private String[] getDnsFromConnectionManager(Context context) {
        List<String> results = new LinkedList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && context != null) {
            ConnectivityManager conman = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conman != null) {
                NetworkInfo networkInfo = conman.getActiveNetworkInfo();
                if (networkInfo != null) {
                    Network[] networks = conman.getAllNetworks();
                    // Collect Dns per match network.
                    for (Network network : networks) {
                        NetworkInfo networkInfo1 = conman.getNetworkInfo(network);
                        // Takes DNS servers from every network whose type equals the active
                        // network's type, so two networks of the same type both contribute.
                        if (networkInfo1 != null && networkInfo1.getType() == networkInfo.getType()) {
                            LinkProperties linkProperties = conman.getLinkProperties(network);
                            List<InetAddress> dnses = linkProperties.getDnsServers();
                            for (InetAddress dns : dnses) {
                                results.add(dns.getHostAddress());
                            }
                        }
                    }
                }
            }
        }

        if (results.isEmpty()) {
            return new String[0];
        } else {
            return results.toArray(new String[results.size()]);
        }

    }

    /**
     * 检测满足条件 创建监测
     */
    private void tunPacketWatchSecudle() {
        // Hands the probe address and port to the engine as options 0x11 and 0x12, then starts a
        // thread that probes every 5 s while a tun descriptor exists. If setting either option
        // fails, no thread starts.
        try {
            SecurityEngine securityEngine = SecurityEngine.getInstance();
            securityEngine.setProxyOptionStringValue(0x11, this.udpAddress);
            securityEngine.setProxyOptionStringValue(0x12, String.valueOf(this.udpPort));

            // 创建线程 发送信息
            Thread udpSocketThread = new Thread() {
                @Override
                public void run() {
                    super.run();

                    int count = 0;
                    // 在vpnsevice 存在的情况下进行监听
                    while (descriptor != null) {
                        try {
                            Thread.sleep(5 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // A good reply resets the failure count. Six failures in a row revoke the
                        // tunnel and end the thread. Each round takes 5 s plus up to interval
                        // seconds of receive timeout.
                        if (udpSocket(udpAddress, udpPort)) {
                            count = 0;
                            continue;
                        }
                        // 连续失败6次则断开
                        if (++count < 6) {
                            OlymLog.i(TAG, "tun check error and disconnect vpn :" + count);
                            continue;
                        }
                        try {
                            isVpnServiceRevoke = true;
                            vpnServiceRevoke();
                        } catch (SecEngineException e) {
                            e.printStackTrace();
                        }
                        break;
                    }

                }
            };
            udpSocketThread.start();

        } catch (SecurityEngineException e) {
            e.printStackTrace();
        }
    }

    /**
     * 向指定地址发送UDP探测包 收到"1"表示隧道可用
     */
    public boolean udpSocket(String udpAddress, int port) {
        // Sends the one-byte text "1" and waits for a one-byte reply, returning true only if that
        // reply is "1". The timeout is interval seconds, and with interval 0, setSoTimeout(0)
        // waits without limit. Any error, a timeout included, returns false.
        DatagramSocket socket = null;
        try {

            InetAddress serverIpInetAddress = InetAddress.getByName(udpAddress);

            byte[] data = "1".getBytes();

            DatagramPacket sendDp = new DatagramPacket(data, data.length, serverIpInetAddress, port);

            // 构造socket
            socket = new DatagramSocket();
            socket.setSoTimeout((int) (interval * 1000L));
            // 发送
            socket.send(sendDp);

            // recvfrom
            byte[] recvBuf = new byte[1];
            DatagramPacket recvDp = new DatagramPacket(recvBuf, recvBuf.length);
            socket.receive(recvDp);

            String recvStr = new String(recvBuf, 0, recvDp.getLength());
            return recvStr.equals("1");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return false;
    }

    public void setVpnServiceName(String serviceName) {
        this.vpnServiceName = serviceName;
    }

    /**
     * 网络状态改变时调用
     *
     * @param netWorkType
     */
    public void setNetWorkReach(int netWorkType, boolean vpnExit) {
        // While a VPN exists, a change of network type revokes the tunnel. Without one, the tunnel
        // is revoked when the stored flag was still true. Both values are stored at the end for
        // the next call. For example, type 1 then 0 with vpnExit true revokes, while a repeat of
        // the same type does not.
        OlymLog.i("NetWorkStateReceiver setNetWork ", netWorkType);

        if (vpnExit) {
            if (this.netWorkType != netWorkType) {
                OlymLog.i("NetWorkStateReceiver setNetWorkEx ", this.netWorkType);
                // 当网络状态变化时 判断是否进行断线
                try {
                    OlymLog.i(TAG, "vpnServiceRevoke call in NetWork change");
                    vpnServiceRevoke();
                } catch (SecEngineException e) {
                    e.printStackTrace();
                }
            }
        } else {

            if (isVpnExit != vpnExit) {
                try {
                    OlymLog.i(TAG, "vpnServiceRevoke call in vpn not exit");
                    vpnServiceRevoke();
                } catch (SecEngineException e) {
                    e.printStackTrace();
                }
            }
        }
        this.netWorkType = netWorkType;
        this.isVpnExit = vpnExit;
    }

    // 判断隧道是否存在
    private boolean isVpnExit = false;

    /**
     * Changes the flag without the revoke check done in setNetWorkReach.
     */
    public void setVpnExit(boolean isVpnExit) {
        this.isVpnExit = isVpnExit;
    }


    public boolean isVpnExit() {
        return this.isVpnExit;
    }


    /**
     * SRP5 types log in through connect2ServerSRP5, and the two NOROUTER ones skip the tun device.
     * NTLS_TUN_UNION, NTLS_TUN_AUTH and NTLS_SM2_TUN_AUTH use ConnectNTLSServerEx5, and
     * NTLS_SM2_TUN_AUTH also skips the tun device. getValue returns the number given with each
     * constant.
     */
    public enum NTLSConnectType {
        /**
         * SRP5
         */
        NTLS_SRP5_NORMAL(0),
        /**
         * SRP5 无路由
         */
        NTLS_SRP5_NORMAL_NOROUTER(1),
        /**
         * SRP5 TUN
         */
        NTLS_SRP5_TUN(2),
        /**
         * SRP5 无路由 TUN
         */
        NTLS_SRP5_TUN_NOROUTER(3),
        NTLS_TUN_UNION(4),
        /**
         * 附加认证信息
         */
        NTLS_TUN_AUTH(5),
        NTLS_SM2_TUN_AUTH(6);

        private final int val;

        private NTLSConnectType(int val) {
            this.val = val;
        }

        public int getValue() {
            return val;
        }
    }

    /**
     * From API 23 on, the active network must have VPN transport; on earlier releases, the legacy
     * TYPE_VPN network info must be connected or connecting. The context must be non-null.
     */
    private boolean checkVPNExit() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= 23) {
            // Look for active VPN
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            return (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN));

        } else {
            // Check VPN connected
            NetworkInfo niVPN = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            return (niVPN != null && niVPN.isConnectedOrConnecting());
        }
    }

    /**
     * Returns false when there is no context or no active network.
     */
    private boolean isNetworkConnected() {

        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }

        return false;
    }

    /**
     * Marker type, so the serial executors accept only tasks created inside this class.
     */
    private abstract class BaseSyncTask implements SyncTask {

    }

    /**
     * enqueue hands tasks to one dedicated thread, which runs them one at a time in the order
     * received, and after each task finish() tries the next queued one. removeAll only drops tasks
     * still waiting in pendingQueue, not those already handed to the thread.
     */
    private class SerialExecutor {

        /**
         * The capacity is only the starting size; ArrayDeque grows as needed.
         */
        private ArrayDeque<BaseSyncTask> pendingQueue = new ArrayDeque<>(100);
        ScheduledExecutorService singleThreadPool = Executors.newSingleThreadScheduledExecutor();

        private void coreExecute() {
            final BaseSyncTask syncTask = pendingQueue.poll();
            if (syncTask != null) {
                singleThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        syncTask.doTask();
                        finish();
                    }
                });
            }
        }

        public void enqueue(BaseSyncTask syncTask) {
            pendingQueue.offer(syncTask);
            synchronized (Olym_Ntls_SecurityEngine.class) {
                coreExecute();
            }
        }

        private void finish() {
            coreExecute();
        }

        public void removeAll() {
            pendingQueue.clear();
        }
    }

    private interface SyncTask {
        void doTask();
    }

    public interface ConnectProgressListener {
        void connectProgressResult(boolean isSuccess, SecEngineException exception);
    }

    /**
     * Told after the asynchronous createNtlsByTun finishes and after each successful automatic
     * reconnect.
     */
    public interface SecondAuthListener {
        void secondAuth(boolean status);
    }

    /**
     * Called on the main thread by the asynchronous connect methods, with a null exception on
     * success.
     */
    public interface ConnectListener {
        void connectResult(boolean isSuccess, SecEngineException exception);
    }

    public interface DisConnectListener {
        void disConnectResult(boolean isSuccess, SecEngineException exception);
    }

    /**
     * TUN连接显示的状态
     */
    public enum ConnectStatus {
        /**
         * The numbers match the codes listed for observerNtlsStatus: 0 disconnected, 1
         * disconnecting, 2 connecting and 3 connected.
         */
        NTLS_DISCONNECTED(0),
        NTLS_DISCONNECTING(1),
        NTLS_CONNECTING(2),
        NTLS_CONNECTED(3);

        private final int val;

        private ConnectStatus(int val) {
            this.val = val;
        }

        public int getValue() {
            return val;
        }
    }

    /**
     * 监听TUN是否已经连接
     */
    public interface ObserverNtlsStatus {
        void ntlsConnectedStatus(ConnectStatus status);
    }

    public interface DNSCallback {
        void dnsCallback(String dns);
    }

    /**
     * Must be set again before each connect, because disConnectNtlsServer clears it.
     */
    public void setInnerAddress(String ip, int port) {
        this.innerAddress = ip;
        this.innerPort = port;
        OlymLog.i(TAG, "setInnerAddress :" + innerAddress + " " + innerPort);

    }

    /**
     * A blocking TCP connect with a 500 ms timeout; any IOException, a timeout included, gives
     * false.
     */
    private boolean isInnerNetworkAvailable(String host, int port) {
        boolean available = false;
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), 500);
            available = s.isConnected();
            s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return available;
    }

    /**
     * 代理服务器回调函数的定义
     */
    public interface ProxytransferCallback {
        void proxytransferCallback(String publicAddr, String privateAddr);
    }

    /**
     * 第二因子的回调
     */
    public interface TwoFactorCallback {
        void twoFactorCallback(String factor, int tokenId);
    }

    /**
     * NTLS 连接异常的回调接口
     */
    public interface NTLSConnectedExceptionCallback {
        void ntlsConnectedException(long lastConnect);
    }

    /**
     * Holds one route: the dotted address and mask as text, the port range as text from the server
     * line, and Type, where 2 marks a route to remove. toString gives the address followed by a
     * semicolon, as used by getLocalRouter.
     */
    private static class RouterObj {
        public String Ip;
        public String Mask;
        public String StartPort;
        public String EndPort;

        public RouterObj() {

        }

        public String getIp() {
            return Ip;
        }

        public void setIp(String ip) {
            Ip = ip;
        }

        public String getMask() {
            return Mask;
        }

        public void setMask(String mask) {
            Mask = mask;
        }

        public int Type;

        public int getType() {
            return Type;
        }

        public void setType(int type) {
            Type = type;
        }

        @Override
        public String toString() {
            return Ip + ";";
        }

        public String getStartPort() {
            return StartPort;
        }

        public void setStartPort(String startPort) {
            StartPort = startPort;
        }

        public String getEndPort() {
            return EndPort;
        }

        public void setEndPort(String endPort) {
            EndPort = endPort;
        }

    }
}
