// The uni-app host's part, run under Robolectric (Android's stand-in here): reads package.json,
// calls the hook's onCreate, makes the module with an Activity as its page, gives VPN consent as
// the user would, then runs a calls file (-Dcalls=, default example/calls.txt): one
// "<method> <json>" a line, "wait <seconds>", "#" comments; ${NAME} is taken from the
// environment. Prints "<method> -> <json>" for each callback and "<method> = <json>" for a
// returned value. Run: mvn -q test -Dtest=HostExample -Dcalls=FILE (example/run does it all).
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velrolor.Olym_Ntls_SecurityEngine;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // Both the hook class and the module class are read from the _dp_nativeplugin.android
        // block of package.json, and only the first entry of plugins is used, so the run needs
        // those keys present.
        JSONObject android = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), "UTF-8"))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android");
        Application app = RuntimeEnvironment.getApplication();
        UniAppHookProxy hook = (UniAppHookProxy) Class.forName(android.getString("hooksClass"))
                .getDeclaredConstructor().newInstance();
        // The hook's onCreate runs on the application before the module exists, in the same order
        // as the host.
        hook.onCreate(app);
        // setup() takes the Activity through create, start and resume, so it can act as the
        // module's page and start activities for result.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        UniModule module = (UniModule) Class.forName(android.getJSONArray("plugins").getJSONObject(0).getString("class"))
                .getDeclaredConstructor().newInstance();
        // answerNativePage later reads started activities from this same page, so native pages
        // must be opened from it.
        module.mUniSDKInstance = new UniSDKInstance(page);
        // Set before any call so that the first VpnService.prepare asks for consent; idleUntil
        // answers that request.
        askForVpnConsent();

        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")));
        for (String raw : lines) {
            // Substitution runs before the empty and "#" checks, so a line made only of ${X} with
            // X unset becomes empty and is skipped.
            String line = substitute(raw.trim());
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Splits into at most two parts, so the JSON after the method name may contain spaces.
            // For example "wait 1.5" gives 1500 ms; a bare "wait" has no number and fails.
            String[] parts = line.split("\\s+", 2);
            if (parts[0].equals("wait")) {
                // A condition that is never true makes idleUntil run the main looper for the whole
                // time, still answering any consent dialog.
                idleUntil(() -> false, (long) (Double.parseDouble(parts[1]) * 1000));
                continue;
            }
            // A method name with nothing after it gets an empty options object.
            call(module, page, parts[0], JSON.parseObject(parts.length > 1 ? parts[1] : "{}"));
        }
    }

    /**
     * The loop does not stop at a match, so with overloads the last annotated public method of
     * that name is the one called.
     */
    private void call(UniModule module, Activity page, String name, JSONObject options) throws Exception {
        Method method = null;
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(UniJSMethod.class)) {
                method = m;
            }
        }
        if (method == null) {
            System.out.println(name + " !! no such @UniJSMethod");
            return;
        }
        // Atomic because the callback can fire on the worker thread while the test thread polls
        // it.
        AtomicBoolean called = new AtomicBoolean();
        UniJSCallback callback = data -> {
            System.out.println(name + " -> " + JSON.toJSONString(data));
            called.set(true);
        };
        // Every callback parameter gets the one callback and every other parameter gets the same
        // options object, so a method with two non-callback parameters receives options twice.
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean waits = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == UniJSCallback.class) {
                args[i] = callback;
                // this callback only comes on a tunnel event, so it is not waited for
                waits = !name.equals("olymNtlsCallBackFunction");
            } else {
                args[i] = options;
            }
        }
        // Effectively final copy of method, needed for use inside the lambda.
        Method target = method;
        // uiThread methods run right here on the test thread, which drives the main looper, and an
        // exception from them ends the run. Other methods run on a new thread, where a failure is
        // printed as the cause of the reflection exception.
        if (method.getAnnotation(UniJSMethod.class).uiThread()) {
            printResult(name, target.invoke(module, args));
        } else {
            new Thread(() -> {
                try {
                    printResult(name, target.invoke(module, args));
                } catch (Exception e) {
                    System.out.println(name + " !! " + e.getCause());
                }
            }).start();
        }
        // Waits up to 15000 ms while idling the main looper, so callbacks posted there get
        // delivered.
        if (waits) {
            idleUntil(called::get, 15000);
            if (!called.get()) {
                System.out.println(name + " !! no callback in 15 s");
            }
        }
        // Answered after the call so that the page opened by the method is already recorded.
        if (name.equals("gotoNativePage")) {
            answerNativePage(module, page);
        }
    }

    private static void printResult(String name, Object result) {
        // Void methods and null results print nothing.
        if (result != null) {
            System.out.println(name + " = " + JSON.toJSONString(result));
        }
    }

    /** Does what the user and uni-app do with the page gotoNativePage opened. */
    private void answerNativePage(UniModule module, Activity page) {
        // Takes, and removes, the next activity the page started for result.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        if (started == null) {
            System.out.println("gotoNativePage !! no page opened");
            return;
        }
        // Builds the native page from the very intent that was started, so its extras reach it.
        Activity nativePage = Robolectric.buildActivity(io.dcloud.uniplugin.NativePageActivity.class, started.intent)
                .setup().get();
        ViewGroup root = nativePage.findViewById(android.R.id.content);
        // The layout is taken to be a LinearLayout with an EditText at index 0 and a Button at
        // index 1; another layout fails with a cast or null error.
        LinearLayout content = (LinearLayout) root.getChildAt(0);
        ((EditText) content.getChildAt(0)).setText("hello from the native page");
        ((Button) content.getChildAt(1)).performClick();
        // Result code and intent are read after the click, since the button is what sets them.
        int resultCode = shadowOf(nativePage).getResultCode();
        Intent result = shadowOf(nativePage).getResultIntent();
        // Passes the original request code back, as uni-app would, so the module can match the
        // reply to its request.
        module.onActivityResult(started.requestCode, resultCode, result);
        // With no result intent the respond value prints as null.
        System.out.println("gotoNativePage -> {\"resultCode\":" + resultCode + ",\"respond\":"
                + JSON.toJSONString(result == null ? null : result.getStringExtra("respond")) + "}");
    }

    /** Runs the main looper until done or the time is up, answering the VPN consent dialog. */
    static void idleUntil(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        // Absolute deadline; the loop tests the condition first, so a condition already true ends
        // it at once.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Taking the next started activity removes it from the queue, so started intents that
            // are not the consent activity are dropped.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(Olym_Ntls_SecurityEngine.NtlsVpnActivity.class.getName())) {
                // Running the consent activity lets it ask for the system dialog through
                // startActivityForResult.
                Activity consent = Robolectric.buildActivity(Olym_Ntls_SecurityEngine.NtlsVpnActivity.class, started)
                        .setup().get();
                ShadowActivity.IntentForResult dialog = shadowOf(consent).getNextStartedActivityForResult();
                if (dialog != null) {
                    // the user taps OK in the system's VPN dialog, and the OS remembers it
                    ShadowVpnService.setPrepareResult(null);
                    // After prepare has been set to return null, later VpnService.prepare calls
                    // need no consent.
                    shadowOf(consent).receiveResult(dialog.intent, Activity.RESULT_OK, null);
                }
                // Skips the sleep so the looper is idled again at once for the work that consent
                // triggers.
                continue;
            }
            // Polls every 20 ms until the deadline.
            Thread.sleep(20);
        }
        // A last idle runs anything posted by the final step. When done is true on entry, this is
        // the only idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Until the user consents, the OS answers VpnService.prepare with its consent dialog. */
    static void askForVpnConsent() {
        // A non-null intent from VpnService.prepare means the user has not consented yet.
        ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs",
                "com.android.vpndialogs.ConfirmDialog"));
    }

    private static String substitute(String line) {
        // Names are word characters only, e.g. ${NTLS_PORT}.
        Matcher m = Pattern.compile("\\$\\{(\\w+)}").matcher(line);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value = System.getenv(m.group(1));
            // An unset variable becomes an empty string. quoteReplacement makes $ and \ in a value
            // literal, so PW=a$b gives a$b.
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(out);
        return out.toString();
    }
}
