// A native app's use of the OlymSDK facade, run under Robolectric (Android's stand-in here):
// init, key download, sign and verify, format-preserving encryption for two recipients, and the
// tunnel with startVpn/stopVpn. Needs the stand-in servers: example/run --sdk starts them.
import com.velrolor.OlymSDK;
import com.velrolor.SecurityEngineConstant;
import com.velrolor.api.FpeBean;
import com.velrolor.api.RecpBean;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class OlymSdkExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Consent must be pending before startVpn, and HostExample's helpers supply both the
        // consent state and the looper driving.
        HostExample.askForVpnConsent();
        OlymSDK sdk = OlymSDK.getInstance();
        sdk.setDebug(context.getFilesDir().getPath());
        // The key server is a bare host (port 80); the gateway has its own port.
        sdk.initSDK(context, "127.0.0.1", "127.0.0.1:" + System.getenv("NTLS_PORT"), "dev-1");

        // Downloads and loads bob's key, so the signData below signs as bob and the verification
        // names bob as the signer.
        sdk.downloadUnionPrvKey(OlymSDK.SM9KeyType.SM2_PCS_KEY, "bob", "pw2", "{\"password\":\"pw2\"}");
        byte[] data = "pay 100 to alice".getBytes(StandardCharsets.UTF_8);
        byte[] sig = sdk.signData(data, data.length);
        sdk.verifySignData(sig, sig.length, data, data.length, "bob");
        // Reached only when neither signing nor verification threw.
        System.out.println("signed by bob and verified: " + sig.length + " bytes");

        // One numeric value for FF1 and one base62 string for FF3, each keeping its own alphabet
        // after encryption.
        List<FpeBean> plain = Arrays.asList(
                new FpeBean(SecurityEngineConstant.ALG_SSE_FF1_SM4_ECB, SecurityEngineConstant.FPE_INPUT_NUMBER, "13800138000"),
                new FpeBean(SecurityEngineConstant.ALG_SSE_FF3_SM4_ECB, SecurityEngineConstant.FPE_INPUT_STR_BASE62, "Card2024Holder"));
        RecpBean alice = new RecpBean("alice".getBytes(StandardCharsets.UTF_8));
        RecpBean bob = new RecpBean("bob".getBytes(StandardCharsets.UTF_8));
        // Encrypted for both alice and bob, so either recipient can decrypt; bob does so below.
        List<FpeBean> encrypted = sdk.encryptFpe_SM9(plain, Arrays.asList(alice, bob));
        for (FpeBean bean : encrypted) {
            System.out.println("FPE encrypted: " + bean.getData());
        }
        for (FpeBean bean : sdk.decryptFpe_SM9(encrypted, bob)) {
            System.out.println("FPE decrypted by bob: " + bean.getData());
        }

        // One flag serves both tunnel calls and is reset between them.
        AtomicBoolean done = new AtomicBoolean();
        sdk.startVpn(context, "alice", "pw1", (isSuccess, e) -> {
            System.out.println("startVpn -> " + isSuccess + (e == null ? "" : " " + e.getStatus()));
            done.set(true);
        });
        // Runs the main looper so the callback can arrive and the consent dialog gets answered.
        // After 15000 ms it gives up without printing anything.
        HostExample.idleUntil(done::get, 15000);
        done.set(false);
        sdk.stopVpn((isSuccess, e) -> {
            System.out.println("stopVpn -> " + isSuccess);
            done.set(true);
        });
        HostExample.idleUntil(done::get, 15000);
    }
}
