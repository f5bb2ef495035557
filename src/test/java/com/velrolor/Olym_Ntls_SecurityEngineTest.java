/*
 * Drives Olym_Ntls_SecurityEngine end to end against the NtlsGateway and KeyServer test servers,
 * both directly and through the JSON functions of SecurityEngineModule. It covers connect and
 * disconnect order, status values, TUN builder contents, VPN consent, kickoff, reconnect, gateway
 * callbacks, the traffic monitor and the commands sent on a live tunnel. Asynchronous results are
 * awaited with idleUntil, and private engine state such as mBuilder, descriptor, options and
 * leftTime is read through ReflectionHelpers. A connect followed by a disconnect shows the status
 * sequence 2, 3, 1, 0.
 */
package com.velrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.velrolor.Olym_Ntls_SecurityEngine.ConnectListener;
import com.velrolor.Olym_Ntls_SecurityEngine.NTLSConnectType;
import com.velrolor.api.NtlsVpnService;
import com.velrolor.api.SecEngineException;

import io.dcloud.uniplugin.SecurityEngineModule;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import servers.KeyServer;
import servers.NtlsGateway;

public class Olym_Ntls_SecurityEngineTest extends StandIns {

    private static Olym_Ntls_SecurityEngine ntls() {
        return Olym_Ntls_SecurityEngine.getInstance();
    }

    /**
     * Returns the numeric connect status; the tests expect 3 after a successful connect and 0
     * after a teardown.
     */
    private static int state() {
        return ntls().getConnectStatus().getValue();
    }

    /**
     * Creates a module and runs its init with the key server address, device serial dev-1 and the
     * gmSSL flag; statusCode 1 means the init succeeded.
     */
    private SecurityEngineModule module(boolean gmSSL) throws InterruptedException {
        SecurityEngineModule module = new SecurityEngineModule();
        module.onCreate(app);
        assertEquals(1, call(module::olymInitSdkFunction, "{\"unionServer\":\"" + keyServerAddress()
                + "\",\"deviceSerial\":\"dev-1\",\"gmSSL\":" + gmSSL + "}").getIntValue("statusCode"));
        return module;
    }

    /**
     * Returns the statusCode of a module connect as alice with SM2_PCS_KEY. 1 means success, and
     * connectFailures checks 0 and the negative codes.
     */
    private int connect(SecurityEngineModule module, String server, int port) throws InterruptedException {
        return call(module::olymConnectNtlsFunction, "{\"loginAccount\":\"alice\",\"ntlsServer\":\"" + server
                + "\",\"ntlsPort\":" + port + ",\"keyType\":\"SM2_PCS_KEY\"}").getIntValue("statusCode");
    }

    /** Starts an asynchronous connect and waits for its listener; null on success. */
    private static SecEngineException connect(Consumer<ConnectListener> how) throws InterruptedException {
        // The listener stores the "ok" marker on success, so an unset result can only mean the
        // listener has not fired yet.
        AtomicReference<Object> result = new AtomicReference<>();
        how.accept((isSuccess, e) -> result.set(isSuccess ? "ok" : e));
        idleUntil(() -> result.get() != null);
        // The "ok" marker maps to null, so callers use assertNull to require success and receive
        // the exception otherwise.
        return result.get() instanceof SecEngineException ? (SecEngineException) result.get() : null;
    }

    private void connectTun() throws Exception {
        initSdk();
        // NTLS_TUN_UNION to the local gateway, for tests that need a live TUN tunnel.
        assertNull(connect(l -> ntls().createNtlsByTun(NTLSConnectType.NTLS_TUN_UNION, app, "127.0.0.1", gateway.port(), l)));
    }

    /** A field of the TUN builder, or of the VpnConfig it collects. */
    private static String tunConfig(String field) {
        // Names starting with m are read from the builder itself, others from its mConfig; for
        // example, "mAddresses" comes from the builder and "dnsServers" from the config.
        Object builder = ReflectionHelpers.getField(ntls(), "mBuilder");
        Object owner = field.startsWith("m") ? builder : ReflectionHelpers.getField(builder, "mConfig");
        // The Object cast selects String.valueOf(Object) for the generic getField result, so a
        // null field reads as "null", which tunBuilderGetsDnsAppListsAndInnerAddressRoutes relies
        // on.
        return String.valueOf((Object) ReflectionHelpers.getField(owner, field));
    }

    private void waitForServer(String text, int times) throws InterruptedException {
        // Pattern.quote makes text literal, and a limit of -1 keeps trailing empty pieces, so n
        // occurrences give n+1 pieces. For example, "a x b x" split on "x" gives three pieces,
        // which satisfies times 2.
        idleUntil(() -> serverOutput().split(java.util.regex.Pattern.quote(text), -1).length > times);
    }

    private void waitForServer(String text) throws InterruptedException {
        waitForServer(text, 1);
    }

    @Test
    public void moduleConnectsWithVipAndRoutesThenDisconnects() throws Exception {
        SecurityEngineModule module = module(false);
        List<Integer> states = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The observer is registered before the connect, so it records every status change.
        ntls().observerNtlsStatus(status -> states.add(status.getValue()));
        assertEquals(1, connect(module, "127.0.0.1", gateway.port()));
        // A successful connect passes through 2 before reaching 3.
        assertEquals(Arrays.asList(2, 3), states);
        // The VIP sent by the gateway becomes the TUN address and its route networks become TUN
        // routes; getLocalRouter lists the networks, each followed by a semicolon.
        assertEquals("[10.8.0.2/24]", tunConfig("mAddresses"));
        assertTrue(tunConfig("mRoutes").contains("10.9.0.0/16"));
        assertTrue(tunConfig("mRoutes").contains("172.20.1.0/24"));
        assertEquals("10.9.0.0;172.20.1.0;", ntls().getLocalRouter());
        assertEquals(3, call(module::olymNtlsStatusFunction, "{}").getIntValue("statusCode"));

        // The disconnect adds 1 and then 0 to the recorded states.
        assertEquals(1, call(module::olymDisconnectNtlsFunction, "{}").getIntValue("statusCode"));
        assertEquals(0, call(module::olymNtlsStatusFunction, "{}").getIntValue("statusCode"));
        assertEquals(Arrays.asList(2, 3, 1, 0), states);
        waitForServer("session end");
        // the service that the connect started is the one stopped
        assertEquals(NtlsVpnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // a disconnect queued right behind a connect runs after it
        List<String> results = new java.util.concurrent.CopyOnWriteArrayList<>();
        ntls().createNtlsByTun(NTLSConnectType.NTLS_TUN_UNION, app, "127.0.0.1", gateway.port(), (ok, e) -> results.add("connect " + ok));
        // It is issued without waiting for the connect, and the listeners must fire in call order
        // with both succeeding.
        ntls().disConnectNtlsServer((ok, e) -> results.add("disconnect " + ok));
        idleUntil(() -> results.size() == 2);
        assertEquals(Arrays.asList("connect true", "disconnect true"), results);
        // Two session ends in total: the earlier disconnect's and this one's.
        waitForServer("session end", 2);
    }

    @Test
    public void secondLoginOfTheSameUserKicksThisOneOff() throws Exception {
        SecurityEngineModule module = module(true);
        AtomicReference<Object> kicked = new AtomicReference<>();
        // Registered before connecting, so the kick reaches the module callback as a JSON result.
        module.olymNtlsCallBackFunction(new JSONObject(), kicked::set);
        assertEquals(1, connect(module, "127.0.0.1", gateway.port()));
        waitForServer("login alice");

        // A second client logs in as alice on a raw socket, using the gateway's line protocol: it
        // sends LOGIN, then reads lines until READY.
        try (Socket other = new Socket("127.0.0.1", gateway.port())) {
            OutputStream out = other.getOutputStream();
            out.write("LOGIN alice -\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(other.getInputStream(), StandardCharsets.UTF_8));
            while (!"READY".equals(in.readLine())) {
                // VIP and the gateway's lines
            }
            // The socket is kept open until the kick arrives, so the second session is still live
            // when the first one is ejected.
            idleUntil(() -> kicked.get() != null);
        }
        // The kickoff reaches the module as statusCode -3000 and leaves the engine disconnected.
        assertEquals(-3000, ((JSONObject) kicked.get()).getIntValue("statusCode"));
        assertEquals(0, state());
    }

    @Test
    public void connectFailures() throws Exception {
        SecurityEngineModule module = module(false);
        // An empty server address is refused with 0 rather than a negative code.
        assertEquals(0, connect(module, "", gateway.port()));
        int closedPort;
        // Binding to port 0 and closing at once gives a port nothing listens on, so the connect is
        // refused with -3002.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        assertEquals(-3002, connect(module, "127.0.0.1", closedPort));
        assertEquals(0, state());

        // VPN consent: the consent activity shows the OS dialog and passes its answer on
        ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
        // Cancelling yields -3001; OK yields 1, and the connect then goes ahead.
        int[] answers = {Activity.RESULT_CANCELED, Activity.RESULT_OK};
        int[] expected = {-3001, 1};
        for (int i = 0; i < answers.length; i++) {
            AtomicReference<Object> result = new AtomicReference<>();
            module.olymConnectNtlsFunction(JSONObject.parseObject("{\"loginAccount\":\"alice\",\"ntlsServer\":\"127.0.0.1\",\"ntlsPort\":"
                    + gateway.port() + ",\"keyType\":\"SM2_PCS_KEY\"}"), result::set);
            AtomicReference<Intent> started = new AtomicReference<>();
            // updateAndGet keeps the first non-null intent, because getNextStartedActivity removes
            // each intent it returns.
            idleUntil(() -> started.updateAndGet(s -> s != null ? s : shadowOf(app).getNextStartedActivity()) != null);
            Activity consent = Robolectric.buildActivity(Olym_Ntls_SecurityEngine.NtlsVpnActivity.class, started.get()).setup().get();
            ShadowActivity.IntentForResult dialog = shadowOf(consent).getNextStartedActivityForResult();
            if (answers[i] == Activity.RESULT_OK) {
                // Cleared before answering OK, so the engine's next prepare check finds consent
                // already given.
                ShadowVpnService.setPrepareResult(null); // the OS remembers the consent
            }
            // The consent activity receives the dialog's answer as if the OS had returned it.
            shadowOf(consent).receiveResult(dialog.intent, answers[i], null);
            idleUntil(() -> result.get() != null);
            assertEquals(expected[i], ((JSONObject) result.get()).getIntValue("statusCode"));
        }
    }

    @Test
    public void reconnectsWithTheSavedValuesWhenTheGatewayDropsTheLink() throws Exception {
        SecurityEngineModule module = module(false);
        assertEquals(1, connect(module, "127.0.0.1", gateway.port()));
        // The same port is reused, so the engine's saved connect values reach the new gateway.
        int port = gateway.port();
        gateway.stop();
        waitForServer("session end");
        gateway = new NtlsGateway(port, gatewayLines);
        gateway.start();
        // A second "login -" line shows that the engine logged in again without any call from the
        // test.
        waitForServer("login -", 2);
        idleUntil(() -> state() == 3);
        // The reconnect replaces the connection rather than adding one, so the count stays 1.
        assertEquals(1, ntls().getNTLSConnectedCount());
    }

    @Test
    public void gatewayLinesAndDroppedLinkReachTheCallbacks() throws Exception {
        // Three extra lines are appended to the gateway's lines, and each must reach its callback
        // once, in that order.
        Files.write(gatewayLines, Arrays.asList("DNS 10.9.0.53", "TWOFACTOR alice 7", "PROXY 1.2.3.4:80 10.0.0.1:80"),
                StandardOpenOption.APPEND);
        List<String> events = new ArrayList<>();
        // All callbacks are set before connectTun, so none of the gateway's lines arrive
        // unobserved.
        ntls().setDnsCallback(dns -> events.add("dns " + dns));
        ntls().setTwoFactorCallback((user, id) -> events.add("twofactor " + user + " " + id));
        ntls().setProxytransferCallback((pub, priv) -> events.add("proxy " + pub + " " + priv));
        ntls().setNtlsBrokenCallBack(status -> events.add("broken " + status));
        connectTun();
        assertEquals(Arrays.asList("dns 10.9.0.53", "twofactor alice 7", "proxy 1.2.3.4:80 10.0.0.1:80"), events);

        // Stopping the gateway breaks the link: the broken callback gets false, not the kickoff's
        // true, and the state falls to 0.
        gateway.stop();
        idleUntil(() -> events.contains("broken false"));
        idleUntil(() -> state() == 0);
    }

    @Test
    public void resetLinkReachesTheConnectionExceptionCallback() throws Exception {
        List<Long> exceptions = new ArrayList<>();
        ntls().setNtlsConnectedExceptionCallback(exceptions::add);
        try (ServerSocket resetting = new ServerSocket(0)) {
            // A fake gateway that reads the login line, sends a VIP, one route and READY, then
            // resets the connection half a second later.
            Thread fake = new Thread(() -> {
                try (Socket s = resetting.accept()) {
                    new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    s.getOutputStream().write("VIP 10.8.0.9/24\nROUTE tcp 10.9.0.0 255.255.0.0 0 65535 ALL 1\nREADY\n"
                            .getBytes(StandardCharsets.UTF_8));
                    Thread.sleep(500);
                    s.setSoLinger(true, 0); // close with a reset, not an end of stream
                } catch (Exception ignored) {
                    // the test fails on its own
                }
            });
            fake.start();
            initSdk();
            assertNull(connect(l -> ntls().createNtlsByTun(NTLSConnectType.NTLS_TUN_UNION, app, "127.0.0.1", resetting.getLocalPort(), l)));
            // Read right after the connect, so it names the connection the reset will hit.
            long handle = ntls().lastConnectHandle();
            idleUntil(() -> !exceptions.isEmpty());
            // The exception callback receives exactly that handle, once.
            assertEquals(Arrays.asList(handle), exceptions);
        }
    }

    @Test
    public void startVpnDownloadsOrLogsInAndStopVpnLogsOut() throws Exception {
        // startVpn re-reads the key server as the NTLS host, so it is given as a bare host (port 80)
        KeyServer defaultPortServer = new KeyServer(80, accounts);
        defaultPortServer.start();
        try {
            OlymSDK sdk = OlymSDK.getInstance();
            // The key server is given as a bare host, the gateway as host:port, and the device
            // serial as dev-1.
            sdk.initSDK(app, "127.0.0.1", "127.0.0.1:" + gateway.port(), "dev-1");
            // Two rounds: the first downloads the key and the second logs in with the key kept on
            // the device. Each round ends with stopVpn, which also logs out, so validPassword
            // turns false.
            for (int round = 0; round < 2; round++) {
                assertNull(connect(l -> sdk.startVpn(app, "alice", "pw1", l)));
                assertEquals(3, state());
                assertTrue(sdk.validPassword());
                AtomicReference<Boolean> stopped = new AtomicReference<>();
                sdk.stopVpn((isSuccess, e) -> stopped.set(isSuccess));
                idleUntil(() -> stopped.get() != null);
                assertTrue(stopped.get());
                assertEquals(0, state());
                assertFalse(sdk.validPassword());
            }
            // the second round logged in with the key kept on the device
            assertEquals(serverOutput().indexOf("key issued to alice"), serverOutput().lastIndexOf("key issued to alice"));
        } finally {
            // Stopped in finally, so a failed round does not leave port 80 bound.
            defaultPortServer.stop();
        }
    }

    @Test
    public void srp5AuthInfoAndNoRouterVariants() throws Exception {
        initSdk();
        int port = gateway.port();
        // The NOROUTER variant with no user logs in as the default anonymous SRP5 identity, and
        // the engine's descriptor field stays null.
        assertNull(connect(l -> ntls().createSrp5ByTun(NTLSConnectType.NTLS_SRP5_NORMAL_NOROUTER, app, "127.0.0.1", port, l)));
        waitForServer("login defaultsrp5@anonymous");
        assertEquals(3, state());
        assertNull(ReflectionHelpers.getField(ntls(), "descriptor"));
        ntls().disConnectNtlsServer();

        // The synchronous SRP5 connect returns a positive value on success.
        assertTrue(ntls().connect2ServerSRP5Ex(NTLSConnectType.NTLS_SRP5_NORMAL, "127.0.0.1", port, "bob", "pw", 0xE0021BD1, false, 1) > 0);
        assertEquals(3, state());
        ntls().disConnectNtlsServer();
        // The TUN form with SRP5 credentials logs in as carol and, like the NOROUTER variant,
        // leaves descriptor null.
        ntls().connectTunNTLSServerWithSRP5(app, "127.0.0.1", port, "carol", "pw", 0xE0021BD1, false, 1);
        waitForServer("login carol");
        assertEquals(3, state());
        assertNull(ReflectionHelpers.getField(ntls(), "descriptor"));

        // The auth-info connect sends its credentials as a JSON fragment, which the gateway logs
        // verbatim, and it does set descriptor.
        assertNull(connect(l -> OlymSDK.getInstance().connectNTLSServerWithAuthInfo(app, "alice", "secret", "127.0.0.1", port,
                0xE0021BD1, false, 1, null, l)));
        waitForServer("\"authtype\":\"nisc_sm9_auth\", \"username\":\"alice\", \"userpass\":\"secret\"");
        assertNotNull(ReflectionHelpers.getField(ntls(), "descriptor"));
        // A plain connectNTLSServer after it also reaches state 3.
        assertNull(connect(l -> OlymSDK.getInstance().connectNTLSServer(app, "127.0.0.1", port, l)));
        assertEquals(3, state());
    }

    @Test
    public void proxyOptionsReachTheEngineAsOneOrZero() throws Exception {
        // The engine's map of proxy option values, keyed by option number and held as strings.
        Map<Integer, String> options = ReflectionHelpers.getField(SecurityEngine.getInstance(), "options");
        // The no-argument form sets option 6 to "1".
        OlymSDK.getInstance().setProxyConfig();
        assertEquals("1", options.get(6));
        // Any value other than the int 1 is stored as "0": 2 for option 16 here, and the string
        // "yes" for option 6 below.
        OlymSDK.getInstance().setProxyConfig(16, 2);
        assertEquals("0", options.get(16));
        ntls().setProxyOption(16, 1);
        assertEquals("1", options.get(16));
        ntls().setProxyOption(6, "yes");
        assertEquals("0", options.get(6));
        // Options 4097 and 4098 never reach the engine's map. The traffic monitor test shows that
        // 4097 switches on the idle monitor instead.
        ntls().setProxyOption(4097, 1);
        ntls().setProxyOption(4098, 0);
        assertFalse(options.containsKey(4097) || options.containsKey(4098));
    }

    @Test
    public void trafficMonitorDisconnectsAnIdleTunnel() throws Exception {
        List<Boolean> broken = new ArrayList<>();
        ntls().setNtlsBrokenCallBack(broken::add);
        // Set before the connect, so the idle-traffic monitor, whose countdown is leftTime, runs
        // for this tunnel.
        ntls().setProxyOption(4097, 1);
        connectTun();
        // without option 4098 an idle tunnel has the default ten minutes, less 8 s a tick
        idleUntil(() -> (long) ReflectionHelpers.getField(ntls(), "leftTime") != 600);
        // leftTime is read as soon as it first changes, and one tick from 600 leaves 592.
        assertEquals(592L, (long) ReflectionHelpers.getField(ntls(), "leftTime"));
        assertEquals(3, state());
        // Zeroing leftTime while holding the engine's monitor makes the next tick treat the tunnel
        // as idle; the broken callback then gets false and the state drops to 0.
        synchronized (ntls()) {
            ReflectionHelpers.setField(ntls(), "leftTime", 0L);
        }
        idleUntil(() -> broken.contains(false));
        assertEquals(0, state());
        waitForServer("session end");
    }

    @Test
    public void tunnelExtrasActOnTheLiveConnection() throws Exception {
        connectTun();
        long handle = ntls().lastConnectHandle();
        // Each call sends a command over the live link, and the loop below waits for the gateway's
        // log line for each one.
        ntls().addRoutePolicy("office");
        ntls().delRoutePolicy("office");
        ntls().reportDeviceId("dev-9", 5);
        // With a null value the call returns 0; only the "abc" call appears in the gateway log
        // below.
        assertEquals(0, ntls().proxyReportDeviceIdEx(1, "alice", null));
        ntls().proxyReportDeviceIdEx(1, "alice", "abc");
        ntls().proxySendGenericCommand(3, new byte[]{1, 2, 3, 4}, 4);
        for (String said : new String[]{"policy - ADD office", "policy - DEL office", "deviceid - dev-9",
                "mobile_signature_auth:abc", "cmd - 3 4 bytes"}) {
            waitForServer(said);
        }
        assertEquals(1, ntls().getNTLSConnectedCount());
        int[] sent = new int[1];
        int[] received = new int[1];
        // getPacketCount fills the one-element arrays as out-parameters; at this point 6 packets
        // have been sent and 4 received.
        ntls().getPacketCount(handle, sent, received);
        assertEquals(6, sent[0]);
        assertEquals(4, received[0]);

        // After clearRoute, reading the route attribute for this handle throws ERR_NO_ATTRIBUTE.
        ntls().clearRoute();
        try {
            SecurityEngine.getInstance().GetStringGlobalStringAttributeNewEx2(0x24, handle);
            fail("routes still there");
        } catch (SecurityEngineException expected) {
            assertEquals(SecurityEngine.ERR_NO_ATTRIBUTE, expected.getStatus());
        }

        // genZSYPassword gives the same result for the same key and a different one when the key
        // changes; a 32-character key is accepted, while a 5-character key fails with
        // ERR_BAD_INPUT.
        String key = "0123456789abcdef0123456789abcdef";
        assertEquals(ntls().genZSYPassword(key), ntls().genZSYPassword(key));
        assertNotEquals(ntls().genZSYPassword(key), ntls().genZSYPassword(key.replace('0', 'f')));
        try {
            ntls().genZSYPassword("short");
            fail("took a short key");
        } catch (SecEngineException expected) {
            assertEquals(SecurityEngine.ERR_BAD_INPUT, expected.getStatus());
        }

        // Once disconnected, sending a command fails with ERR_NOT_CONNECTED.
        ntls().disConnectNtlsServer();
        try {
            ntls().addRoutePolicy("office");
            fail("sent on a closed link");
        } catch (SecEngineException expected) {
            assertEquals(SecurityEngine.ERR_NOT_CONNECTED, expected.getStatus());
        }
    }

    @Test
    public void tunBuilderGetsDnsAppListsAndInnerAddressRoutes() throws Exception {
        // The DNS server and the app list are set before connecting, so they go into the TUN
        // builder.
        ntls().setDnsArrayList(new ArrayList<>(Arrays.asList("10.9.0.53")));
        ntls().addAppToNtls(app, new ArrayList<>(Arrays.asList("com.example.mail")));
        connectTun();
        assertTrue(tunConfig("dnsServers").contains("10.9.0.53"));
        // By default the listed app is allowed through the tunnel, and no disallowed list is set.
        assertTrue(tunConfig("allowedApplications").contains("com.example.mail"));
        assertEquals("null", tunConfig("disallowedApplications"));

        // setRouterType(true) flips the list's meaning: on the next connect the app is disallowed
        // instead.
        ntls().setRouterType(true);
        assertNull(connect(l -> ntls().createNtlsByTun(NTLSConnectType.NTLS_TUN_UNION, app, "127.0.0.1", gateway.port(), l)));
        assertTrue(tunConfig("disallowedApplications").contains("com.example.mail"));

        ntls().disConnectNtlsServer();
        ntls().setInnerAddress("127.0.0.1", keyServer.port());
        assertNull(connect(l -> ntls().createNtlsByTun(NTLSConnectType.NTLS_TUN_UNION, app, "127.0.0.1", gateway.port(), l)));
        assertEquals("222.222.222.222;", ntls().getLocalRouter());
    }

    @Test
    public void networkChangeAndVpnRevokeTearTheTunnelDown() throws Exception {
        connectTun();
        // With the app in the foreground isVpnExit is false, and the network change reported by
        // setNetWorkReach then tears the tunnel down.
        ntls().isAppFreground(true);
        assertFalse(ntls().isVpnExit());
        ntls().setNetWorkReach(1, true);
        assertEquals(0, state());
        waitForServer("session end");

        assertNull(connect(l -> ntls().createNtlsByTun(NTLSConnectType.NTLS_TUN_UNION, app, "127.0.0.1", gateway.port(), l)));
        // The service is started, so onStartCommand posts its foreground notification; onRevoke
        // then disconnects and leaves no connection counted.
        NtlsVpnService service = Robolectric.buildService(NtlsVpnService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        service.onRevoke();
        assertEquals(0, state());
        assertEquals(0, ntls().getNTLSConnectedCount());
    }
}
