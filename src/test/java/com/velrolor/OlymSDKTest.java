/*
 * Exercises the OlymSDK singleton against the StandIns setup. It covers key download after a CHAP
 * session or with a verify code read from serverOutput, local login and logout, FPE batch
 * encryption for several recipients, signed requests, file logging, and calls made before
 * initialisation. Failures are checked by engine status code through statusOf. Every test calls
 * initSdk itself, except callsBeforeInitFail, and setDebugWritesTheLogThere sets its log folder
 * before initSdk.
 */
package com.velrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.velrolor.api.FpeBean;
import com.velrolor.api.OlymUtils;
import com.velrolor.api.RecpBean;
import com.velrolor.api.SecEngineException;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OlymSDKTest extends StandIns {
    private final OlymSDK sdk = OlymSDK.getInstance();

    /**
     * Runs call expecting a SecEngineException and returns its status. If nothing is thrown, fail
     * ends the test, so the return 0 after it only satisfies the compiler.
     */
    private static int statusOf(ThrowingRunnable call) {
        try {
            call.run();
        } catch (SecEngineException e) {
            return e.getStatus();
        }
        fail("no exception");
        return 0;
    }

    /**
     * Lets lambdas and method references that throw the checked SecEngineException be passed to
     * statusOf.
     */
    private interface ThrowingRunnable {
        void run() throws SecEngineException;
    }

    @Test
    public void chapSessionAndVerifyCodeDownloadTheKey() throws Exception {
        initSdk();
        String session = sdk.loginSystemWithChap("alice");
        sdk.getVerifyCode(session, "phone");
        // The verify code is read from the server's printed output, since getVerifyCode returns
        // nothing the test uses.
        Matcher code = Pattern.compile("verify code for alice: (\\d+)").matcher(serverOutput());
        assertTrue(code.find());
        // Picks a code certain to differ from the real one: 111111 when the real code is 000000,
        // otherwise 000000. The download with that code must not report status 1.
        assertNotEquals(1, statusOf(() -> sdk.downloadPrvKey(session, "pw1", "000000".equals(code.group(1)) ? "111111" : "000000")));

        sdk.downloadPrvKey(session, "pw1", code.group(1));
        // After the download, alice is the only user the SDK lists.
        assertEquals(Arrays.asList("alice"), Arrays.asList(sdk.enumUsers()));
        // the key is kept under the security password made from the account password
        assertEquals(SecurityEngine.ERR_BAD_PASSWORD, statusOf(() -> sdk.loginLocalDevice(OlymSDK.SM9KeyType.SM9_PCS_KEY, "alice", "pw1")));
        // getSecurityPassword("pw1") is the SHA-256 hex of pw1, and the key opens only with that
        // form.
        sdk.loginLocalDevice(OlymSDK.SM9KeyType.SM9_PCS_KEY, "alice", OlymUtils.getSecurityPassword("pw1"));
        // validPassword is true while a key is logged in, and false again once logoutLocalDevice
        // has run.
        assertTrue(sdk.validPassword());
        sdk.logoutLocalDevice("alice");
        assertFalse(sdk.validPassword());
    }

    @Test
    public void downloadWithCodeAsToken() throws Exception {
        initSdk();
        // The code is requested with the plain user name here, whereas the first test passes a
        // CHAP session.
        sdk.getVerifyCode("bob", "phone");
        Matcher code = Pattern.compile("verify code for bob: (\\d+)").matcher(serverOutput());
        assertTrue(code.find());
        // The verify code itself is passed in place of a session.
        sdk.downloadPrvKeyEx(code.group(1), "bob", "pw2");
        // The test expects this key to open with the security password made from the name bob, not
        // from pw2.
        sdk.loginLocalDevice(OlymSDK.SM9KeyType.SM9_PCS_KEY, "bob", OlymUtils.getSecurityPassword("bob"));
        sdk.deletePrvKey("bob");
        assertEquals(0, sdk.enumUsers().length);
        // A second delete finds no key and reports ERR_KEY_NOT_FOUND instead of succeeding.
        assertEquals(SecurityEngine.ERR_KEY_NOT_FOUND, statusOf(() -> sdk.deletePrvKey("bob")));
    }

    @Test
    public void fpeBatchKeepsFormatsAndOpensForEachRecipient() throws Exception {
        initSdk();
        download("alice", "pw1");
        download("bob", "pw2");
        // There are three algorithm and alphabet pairs: digits only, base62 and letters only.
        List<FpeBean> plain = Arrays.asList(
                new FpeBean(SecurityEngineConstant.ALG_SSE_FF1_SM4_ECB, SecurityEngineConstant.FPE_INPUT_NUMBER, "13800138000"),
                new FpeBean(SecurityEngineConstant.ALG_SSE_FF3_SM4_ECB, SecurityEngineConstant.FPE_INPUT_STR_BASE62, "Card2024Holder"),
                new FpeBean(SecurityEngineConstant.ALG_SSE_FF1_AES128_ECB, SecurityEngineConstant.FPE_INPUT_STR_BASE52, "OnlyLetters"));
        RecpBean alice = new RecpBean("alice".getBytes(StandardCharsets.UTF_8));
        RecpBean bob = new RecpBean("bob".getBytes(StandardCharsets.UTF_8));
        List<FpeBean> encrypted = sdk.encryptFpe_SM9(plain, Arrays.asList(alice, bob));
        // Each pattern pins length as well as alphabet: 11 digits for 13800138000, 14 characters
        // for Card2024Holder and 11 letters for OnlyLetters, so every ciphertext keeps its input's
        // format.
        String[] alphabets = {"[0-9]{11}", "[0-9A-Za-z]{14}", "[A-Za-z]{11}"};
        for (int i = 0; i < plain.size(); i++) {
            assertNotEquals(plain.get(i).getData(), encrypted.get(i).getData());
            assertTrue(encrypted.get(i).getData().matches(alphabets[i]));
        }

        // bob's key is the loaded one, so only bob's copy of the batch key opens
        assertEquals(SecurityEngine.ERR_BAD_INPUT, statusOf(() -> sdk.decryptFpe_SM9(encrypted, alice)));
        List<FpeBean> decrypted = sdk.decryptFpe_SM9(encrypted, bob);
        for (int i = 0; i < plain.size(); i++) {
            assertEquals(plain.get(i).getData(), decrypted.get(i).getData());
        }

        // An FPE_INPUT_IPV4 value is refused with ERR_FPE_INPUT_TYPE. A NUMBER value containing
        // the letter x is refused with ERR_BAD_INPUT, since x lies outside its declared alphabet.
        assertEquals(SecurityEngine.ERR_FPE_INPUT_TYPE, statusOf(() -> sdk.encryptFpe_SM9(Arrays.asList(
                new FpeBean(SecurityEngineConstant.ALG_SSE_FF1_SM4_ECB, SecurityEngineConstant.FPE_INPUT_IPV4, "10.0.0.1")), Arrays.asList(bob))));
        assertEquals(SecurityEngine.ERR_BAD_INPUT, statusOf(() -> sdk.encryptFpe_SM9(Arrays.asList(
                new FpeBean(SecurityEngineConstant.ALG_SSE_FF1_SM4_ECB, SecurityEngineConstant.FPE_INPUT_NUMBER, "12345x789")), Arrays.asList(bob))));
    }

    @Test
    public void encryptRequestIsSignedByTheLoadedKey() throws Exception {
        initSdk();
        // With no key loaded the request cannot be signed, so it fails before any download.
        assertEquals(SecurityEngine.ERR_NO_KEY_LOADED, statusOf(() -> sdk.encryptRequest("{\"amount\":5}", "s-1")));
        download("alice", "pw1");
        JSONObject request = new JSONObject(sdk.encryptRequest("{\"amount\":5}", "s-1"));
        // The signed bytes are data, session, timestamp and nonce, joined in that order with no
        // separator and UTF-8 encoded.
        byte[] signed = (request.getString("data") + request.getString("session") + request.getString("timestamp")
                + request.getString("nonce")).getBytes(StandardCharsets.UTF_8);
        byte[] sig = Base64.decode(request.getString("signature"), Base64.NO_WRAP);
        // The signature verifies against alice's identity, and the same bytes must fail against
        // bob's.
        sdk.verifySignData(sig, sig.length, signed, signed.length, "alice");
        assertEquals(SecurityEngine.ERR_VERIFY_FAILED, statusOf(() -> sdk.verifySignData(sig, sig.length, signed, signed.length, "bob")));
    }

    @Test
    public void setDebugWritesTheLogThere() throws Exception {
        File dir = tmp.newFolder("log");
        // setDebug runs before initSdk, so the init log line is written to the file in that
        // folder.
        sdk.setDebug(dir.getPath());
        initSdk();
        String log = new String(Files.readAllBytes(new File(dir, "olym_sdk.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("initSecurityEngineWithNtls Method"));
    }

    @Test
    public void callsBeforeInitFail() throws Exception {
        // There is no initSdk here, so the engine is uninitialised. stopVpn reports that through
        // its listener instead of throwing.
        assertEquals(SecurityEngine.ERR_NOT_INITED, statusOf(sdk::enumUsers));
        AtomicReference<SecEngineException> stopped = new AtomicReference<>();
        sdk.stopVpn((isSuccess, e) -> stopped.set(e));
        // stopped is read straight away without waiting, so the listener must have run before
        // stopVpn returned.
        assertEquals(SecurityEngine.ERR_NOT_INITED, stopped.get().getStatus());
    }

    @Test
    public void keyFileOpensOnlyWithItsPassword() throws Exception {
        initSdk();
        download("alice", "pw1");
        // After logout no key is loaded, so each login below has to open the key file itself.
        OlymSDK.getInstance().logoutLocalDevice("alice");
        // A wrong password gives ERR_BAD_PASSWORD and an unknown user gives ERR_KEY_NOT_FOUND;
        // with SM2_PCS_KEY the file then opens with pw1 as given.
        assertEquals(SecurityEngine.ERR_BAD_PASSWORD, statusOf(() -> sdk.loginLocalDevice(OlymSDK.SM9KeyType.SM2_PCS_KEY, "alice", "pw2")));
        assertEquals(SecurityEngine.ERR_KEY_NOT_FOUND, statusOf(() -> sdk.loginLocalDevice(OlymSDK.SM9KeyType.SM2_PCS_KEY, "bob", "pw2")));
        sdk.loginLocalDevice(OlymSDK.SM9KeyType.SM2_PCS_KEY, "alice", "pw1");
        assertTrue(sdk.validPassword());
    }
}
