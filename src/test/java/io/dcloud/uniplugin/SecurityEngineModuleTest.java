/*
 * Robolectric tests that drive SecurityEngineModule the way the uni-app host would. startModule
 * reads package.json, creates the hooks class and the first plugin class by reflection, and gives
 * the module a UniSDKInstance on a started test Activity. Each test then calls module methods
 * through call with JSON option strings and checks the statusCode and comments of the reply. The
 * tests assert 1 on success and 0 or -1 on the failures they probe. Results are cross-checked
 * against the key server's printed output, X.509 parsing, BouncyCastle SM2 decryption and direct
 * OlymSDK calls.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velrolor.OlymSDK;
import com.velrolor.Olym_MiJiuLing_SecurityEngine;
import com.velrolor.StandIns;
import com.velrolor.api.SecEngineException;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;

public class SecurityEngineModuleTest extends StandIns {
    private SecurityEngineModule module;
    private Activity page;

    @Before
    public void startModule() throws Exception {
        // as the host does: the hooks class from package.json gets onCreate, the module a page
        JSONObject android = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android");
        // Needs package.json in the working directory, holding _dp_nativeplugin.android.hooksClass
        // and plugins[0].class. The first plugin must be SecurityEngineModule or the cast below
        // fails.
        UniAppHookProxy hook = (UniAppHookProxy) Class.forName(android.getString("hooksClass")).getDeclaredConstructor().newInstance();
        hook.onCreate(app);
        module = (SecurityEngineModule) Class.forName(android.getJSONArray("plugins").getJSONObject(0).getString("class"))
                .getDeclaredConstructor().newInstance();
        // setup() takes the Activity through create, start and resume, so it can later start an
        // activity for result.
        page = Robolectric.buildActivity(Activity.class).setup().get();
        // This page is the Activity from which gotoNativePage is later seen to start its activity.
        module.mUniSDKInstance = new UniSDKInstance(page);
    }

    private int status(JSONObject reply) {
        // fastjson's getIntValue gives 0 when the key is missing, so a reply without statusCode
        // reads the same as an explicit 0.
        return reply.getIntValue("statusCode");
    }

    private void init(String extra) throws InterruptedException {
        // extra is spliced in after deviceSerial, so it must be empty or begin with a comma, as in
        // ",\"printfLog\":true".
        assertEquals(1, status(call(module::olymInitSdkFunction,
                "{\"unionServer\":\"" + keyServerAddress() + "\",\"deviceSerial\":\"dev-1\"" + extra + "}")));
    }

    private JSONObject downloadAlice(String password) throws InterruptedException {
        return call(module::olymDownLoadPrvKeyFunction,
                "{\"loginAccount\":\"alice\",\"loginPassword\":\"" + password + "\",\"keyType\":\"SM2_PCS_KEY\"}");
    }

    private int enumAlice() throws InterruptedException {
        return status(call(module::olymEnumUserFunction, "{\"loginAccount\":\"alice\"}"));
    }

    @Test
    public void initNeedsServerAndSerialAndLogsOnlyWhenAsked() throws Exception {
        // unionServer is missing here, so init must report 0.
        assertEquals(0, status(call(module::olymInitSdkFunction, "{\"deviceSerial\":\"dev-1\"}")));
        init("");
        File log = new File(Environment.getExternalStorageDirectory(), "OlymSDK/olym_sdk.log");
        // File.length is 0 for a missing file, so this passes whether the log is absent or empty.
        assertEquals(0, log.length());
        init(",\"printfLog\":true");
        // Only after printfLog is set does the log gain the module's "olymInitSdkFunction out"
        // line.
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("olymInitSdkFunction out"));
    }

    @Test
    public void downloadStoresTheKeyAndCertificateOnlyForTheRightPassword() throws Exception {
        init("");
        assertEquals(0, enumAlice());
        // Any non-success code passes, and the next line confirms that no key was stored by the
        // failed attempt.
        assertNotEquals(1, status(downloadAlice("bad")));
        assertEquals(0, enumAlice());

        assertEquals(1, status(downloadAlice("pw1")));
        assertEquals(1, enumAlice());
        // comments carries the certificate as Base64 DER. Base64.DEFAULT decoding also accepts
        // line breaks in it.
        String cert = call(module::olymGetCertContentFunction, "{\"keyType\":\"SM2_PCS_KEY\"}").getString("comments");
        X500Name subject = new X509CertificateHolder(Base64.decode(cert, Base64.DEFAULT)).getSubject();
        // The account must appear as the UID attribute of the certificate subject.
        assertEquals("alice", subject.getRDNs(BCStyle.UID)[0].getFirst().getValue().toString());
        assertTrue(serverOutput().contains("issued certificate to"));
        // Only an SM2 key was downloaded, so asking for the SM9 certificate gives 0.
        assertEquals(0, status(call(module::olymGetCertContentFunction, "{\"keyType\":\"SM9_PCS_KEY\"}")));
    }

    @Test
    public void clientCredentialsTakeTheTokenPath() throws Exception {
        // A wrong client secret must block the download. The second init replaces the credentials,
        // and the server's "token for alice" line proves the token path ran.
        init(",\"clientId\":\"cid\",\"clientSeckey\":\"wrong\"");
        assertNotEquals(1, status(downloadAlice("pw1")));
        init(",\"clientId\":\"cid\",\"clientSeckey\":\"csecret\"");
        assertEquals(1, status(downloadAlice("pw1")));
        assertTrue(serverOutput().contains("token for alice"));
        assertEquals(1, enumAlice());
    }

    @Test
    public void loginSignLogoutAndDelete() throws Exception {
        init("");
        downloadAlice("pw1");
        // The key is stored after the download, but a wrong password must not open it.
        assertNotEquals(1, status(call(module::olymLoginFunction,
                "{\"loginAccount\":\"alice\",\"loginPassword\":\"nope\",\"keyType\":\"SM2_PCS_KEY\"}")));
        assertEquals(1, status(call(module::olymLoginFunction,
                "{\"loginAccount\":\"alice\",\"loginPassword\":\"pw1\",\"keyType\":\"SM2_PCS_KEY\"}")));

        byte[] data = "hello".getBytes(StandardCharsets.UTF_8);
        // plainData goes in as Base64 without line breaks, and the signature comes back the same
        // way in comments.
        JSONObject signed = call(module::olymSignFunction, "{\"plainData\":\"" + Base64.encodeToString(data, Base64.NO_WRAP) + "\"}");
        assertEquals(1, status(signed));
        byte[] sig = Base64.decode(signed.getString("comments"), Base64.NO_WRAP);
        // verifySignData throws on failure, so getting past this call is the check. The altered
        // data below differs in one letter and must throw.
        OlymSDK.getInstance().verifySignData(sig, sig.length, data, data.length, "alice");
        byte[] other = "hellO".getBytes(StandardCharsets.UTF_8);
        try {
            OlymSDK.getInstance().verifySignData(sig, sig.length, other, other.length, "alice");
            fail("verified a signature over other data");
        } catch (SecEngineException expected) {
            // rejected
        }

        assertEquals(1, status(call(module::olymLogoutFunction, "{\"loginAccount\":\"alice\"}")));
        // After delete, enumeration finds no key and login fails because nothing is left to open.
        assertEquals(1, status(call(module::olymDeletePrvKeyFunction, "{\"loginAccount\":\"alice\"}")));
        assertEquals(0, enumAlice());
        assertNotEquals(1, status(call(module::olymLoginFunction,
                "{\"loginAccount\":\"alice\",\"loginPassword\":\"pw1\",\"keyType\":\"SM2_PCS_KEY\"}")));
    }

    @Test
    public void sm2EncryptionOpensWithThePrivateKey() throws Exception {
        // Makes a fresh SM2 key pair on sm2p256v1 locally, so only this test holds the private key
        // used to check the module's ciphertext.
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        ECDomainParameters domain = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(domain, new SecureRandom()));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        // getEncoded(false) gives the 65-byte uncompressed point 04||X||Y.
        String pub = Base64.encodeToString(((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false), Base64.NO_WRAP);

        // plainMessage is Base64, and the check below expects it to decrypt to "secret".
        JSONObject reply = call(module::olymSm2EncryptDataFunction, "{\"sm2Pubkey\":\"" + pub + "\",\"plainMessage\":\"c2VjcmV0\"}");
        assertEquals(1, status(reply));
        byte[] cipher = Base64.decode(reply.getString("comments"), Base64.NO_WRAP);
        // The engine must use C1C3C2 order to match the module's ciphertext, or decryption fails.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, pair.getPrivate());
        assertEquals("secret", new String(engine.processBlock(cipher, 0, cipher.length), StandardCharsets.UTF_8));

        // An empty public key gives 0.
        assertEquals(0, status(call(module::olymSm2EncryptDataFunction, "{\"sm2Pubkey\":\"\",\"plainMessage\":\"c2VjcmV0\"}")));
    }

    @Test
    public void scanLoginSignsTheScannedUrlWithTheLoadedKey() throws Exception {
        Olym_MiJiuLing_SecurityEngine miJiuLing = Olym_MiJiuLing_SecurityEngine.getInstance();
        // Opens a scan session on the key server. Judging by the edits below, scanData is a URL
        // containing "/scan?" and "sid=".
        String scanData = JSON.parseObject(miJiuLing.doProxyPost("http://" + keyServerAddress() + "/scan/new", "{}", false))
                .getString("scanData");
        String scan = "{\"scanData\":\"" + scanData + "\",\"loginAccount\":\"alice\",\"deviceSerial\":\"dev-1\"}";
        init("");

        JSONObject noKey = call(module::olymScanAuthFunction, scan);
        // Before any key is downloaded the module answers -1, with "no key loaded" in comments.
        assertEquals(-1, status(noKey));
        assertTrue(noKey.getString("comments").contains("no key loaded"));

        downloadAlice("pw1");
        assertEquals(1, status(call(module::olymScanAuthFunction, scan)));
        // Turns the scan URL into its status URL, whose reply names the account that signed in.
        String statusUrl = scanData.replace("/scan?", "/scan/status?");
        assertEquals("alice", JSON.parseObject(miJiuLing.doProxyPost(statusUrl, "{}", false)).getString("account"));
        // The same status URL read through downloadPrvKeyByLocal comes back as Base64 of the reply
        // body, which must contain "alice".
        String binary = com.velrolor.Olym_Ntls_SecurityEngine.getInstance().downloadPrvKeyByLocal(statusUrl, "{}", 0, true);
        assertTrue(new String(Base64.decode(binary, Base64.NO_WRAP), StandardCharsets.UTF_8).contains("\"alice\""));

        // Changing "sid=" to "sid=x" points at a session the server does not know, giving -1 and
        // "unknown scan session".
        JSONObject unknown = call(module::olymScanAuthFunction, scan.replace("sid=", "sid=x"));
        assertEquals(-1, status(unknown));
        assertEquals("unknown scan session", unknown.getString("comments"));
        // An empty scanData gives 0.
        assertEquals(0, status(call(module::olymScanAuthFunction, "{\"scanData\":\"\"}")));
    }

    @Test
    public void nativePageAndTemplateCalls() throws Exception {
        assertEquals("success", call(module::testAsyncFunc, "{}").getString("code"));
        assertEquals("success", module.testSyncFunc().getString("code"));

        module.gotoNativePage();
        // gotoNativePage must have started an activity for result from page. The test builds
        // NativePageActivity from that same intent.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        NativePageActivity nativePage = Robolectric.buildActivity(NativePageActivity.class, started.intent).setup().get();
        // The page's first content child is a LinearLayout whose child 0 is the text field and
        // child 1 the button. Clicking the button must finish with RESULT_OK.
        LinearLayout layout = (LinearLayout) ((ViewGroup) nativePage.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(0)).setText("hi there");
        layout.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(nativePage).getResultCode());
        Intent result = shadowOf(nativePage).getResultIntent();
        // The result is passed back by hand, and the module must then log under tag "TestModule" a
        // message ending with the entered text.
        module.onActivityResult(started.requestCode, shadowOf(nativePage).getResultCode(), result);
        assertTrue(ShadowLog.getLogsForTag("TestModule").get(0).msg.endsWith("hi there"));
    }
}
