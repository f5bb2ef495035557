/*
 * Base class for Robolectric tests that talk to a local KeyServer and NtlsGateway. Before each
 * test it clears the SDK's static singletons by reflection and tees System.out into a buffer. It
 * also writes an accounts file and a route file into a temporary folder and starts both servers
 * with port 0, reading the real port back through port(). After each test it drops any NTLS link,
 * stops both servers and restores System.out. Subclasses drive module methods through call, which
 * waits on the main looper via idleUntil, or set the SDK up directly with initSdk and download.
 */
package com.velrolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velrolor.api.SecEngineException;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import servers.KeyServer;
import servers.NtlsGateway;

/**
 * Starts the key server and NTLS gateway stand-ins on free local ports for each test, with VPN
 * consent given, and gives each test fresh SDK singletons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandIns {
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so the accounts and
     * route files never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected Application app;
    protected Path accounts;
    protected Path gatewayLines;
    protected KeyServer keyServer;
    protected NtlsGateway gateway;
    /**
     * Holds every byte printed to System.out during the test. Printing threads and the reading
     * test thread both lock on this object.
     */
    private final ByteArrayOutputStream serverOut = new ByteArrayOutputStream();
    /**
     * The System.out in place before the tee, kept so the tee can echo to it and stopStandIns can
     * put it back.
     */
    private PrintStream stdout;

    @Before
    public void startStandIns() throws Exception {
        // Clears the static instances and the init flag so each test starts without SDK state left
        // by an earlier one.
        ReflectionHelpers.setStaticField(Olym_Ntls_SecurityEngine.class, "ntlsInterface", null);
        ReflectionHelpers.setStaticField(Olym_Device_SecurityEngine.class, "deviceInterface", null);
        ReflectionHelpers.setStaticField(SecurityEngine.class, "instance", null);
        ReflectionHelpers.setStaticField(OlymSDK.class, "olymSDK", null);
        SecurityEngine.isInited = false;
        app = RuntimeEnvironment.getApplication();
        // With a null prepare result, VpnService.prepare returns null, which Android reads as
        // consent already given, so no consent activity is launched.
        ShadowVpnService.setPrepareResult(null);
        stdout = System.out;
        // Each byte goes to the previous stdout first and then into serverOut. Autoflush makes
        // each println reach both at once.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                stdout.write(b);
                synchronized (serverOut) {
                    serverOut.write(b);
                }
            }
        }, true));
        accounts = tmp.newFile("accounts.txt").toPath();
        // The tests log in as alice with pw1 and use cid/csecret as client credentials; how each
        // line is read is up to KeyServer.
        Files.write(accounts, Arrays.asList("alice:pw1", "bob:pw2", "client:cid:csecret", "scan:open-sid"));
        keyServer = new KeyServer(0, accounts);
        keyServer.start();
        gatewayLines = tmp.newFile("gateway.txt").toPath();
        Files.write(gatewayLines, Arrays.asList("ROUTE tcp 10.9.0.0 255.255.0.0 0 65535 ALL 1",
                "ROUTE tcp 172.20.1.0 255.255.255.0 0 65535 ALL 1"));
        gateway = new NtlsGateway(0, gatewayLines);
        gateway.start();
    }

    @After
    public void stopStandIns() {
        try {
            // Runs before the servers stop, so any link is closed while the gateway is still up.
            Olym_Ntls_SecurityEngine.getInstance().disConnectNtlsServer();
        } catch (SecEngineException ignored) {
            // nothing was connected
        }
        keyServer.stop();
        gateway.stop();
        // Restored last so output printed while the servers shut down still reaches the buffer.
        System.setOut(stdout);
    }

    protected String keyServerAddress() {
        return "127.0.0.1:" + keyServer.port();
    }

    /** What the stand-in servers printed so far. */
    protected String serverOutput() {
        synchronized (serverOut) {
            return serverOut.toString();
        }
    }

    /** Runs the main looper until done, failing after 15 s. */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each round drains queued main-looper tasks, then sleeps 10 ms so background threads can
        // post their results. After 15000 ms it throws AssertionError. The final idle runs
        // anything posted between the last check and the return.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a module method as uni-app does and waits for its callback. */
    protected static JSONObject call(BiConsumer<JSONObject, UniJSCallback> method, String options)
            throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        // The callback stores the value it is given, and waiting stops only once that value is
        // non-null. A callback given null therefore times out, and a non-JSONObject value fails
        // the cast.
        method.accept(JSON.parseObject(options), result::set);
        idleUntil(() -> result.get() != null);
        return (JSONObject) result.get();
    }

    protected void initSdk() throws SecEngineException {
        // Uses the same device serial "dev-1" that the module tests send.
        OlymSDK.getInstance().initSDK(app, keyServerAddress(), "127.0.0.1:" + gateway.port(), "dev-1");
    }

    protected void download(String account, String password) throws SecEngineException {
        // The password is passed twice: as the storage password and inside the JSON auth string.
        OlymSDK.getInstance().downloadUnionPrvKey(OlymSDK.SM9KeyType.SM2_PCS_KEY, account, password,
                "{\"password\":\"" + password + "\"}");
    }
}
