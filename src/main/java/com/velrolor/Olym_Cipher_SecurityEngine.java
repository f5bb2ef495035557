/*
 * Wraps the cryptographic calls of the SecurityEngine singleton: every method forwards its
 * arguments to SecurityEngine.getInstance() and turns a SecurityEngineException into a
 * SecEngineException with the same status, so callers see only the api exception type. The class
 * is itself a lazily created singleton. The methods share no state of their own, so they need no
 * call order here; whatever key state they depend on lives in SecurityEngine.
 */
package com.velrolor;

import com.velrolor.api.FpeBean;
import com.velrolor.api.OlymLog;
import com.velrolor.api.SecEngineException;

import java.util.ArrayList;
import java.util.List;

/**
 * Signatures, SM2 encryption, identity encryption and format-preserving encryption.
 */
public class Olym_Cipher_SecurityEngine {

    public static String TAG = "Olym_Cipher_SecurityEngine";

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a reference to an
     * instance that is not fully built to another thread.
     */
    private static volatile Olym_Cipher_SecurityEngine cipherInterface = null;

    public static Olym_Cipher_SecurityEngine getInstance() {
        if (cipherInterface == null) {
            synchronized (Olym_Cipher_SecurityEngine.class) {
                if (cipherInterface == null) {
                    cipherInterface = new Olym_Cipher_SecurityEngine();
                }
            }
        }
        return cipherInterface;
    }

    /**
     * 签名 with the loaded key.
     */
    public byte[] signData(byte[] data, int len) throws SecEngineException {
        OlymLog.i(TAG, "signData Method");
        try {
            // The len argument is passed through unchanged, so it decides how much of data is
            // signed.
            return SecurityEngine.getInstance().SignData(data, len);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * 验签 throws when the signature is not signerId's over data.
     */
    public void verifySignData(byte[] sig, int sigLen, byte[] data, int dataLen, String signerId)
            throws SecEngineException {
        OlymLog.i(TAG, "verifySignData Method");
        try {
            SecurityEngine.getInstance().VerifySignData(sig, sigLen, data, dataLen, signerId);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * Forwards to SM2Encrypt with the caller's lengths for both the public key and the message. No
     * log line is written on failure, only the status-carrying exception.
     */
    public byte[] sm2EnvelopCombineEncrypt(byte[] pubKey, int pubKeyLen, byte[] msg, int msgLen)
            throws SecEngineException {
        OlymLog.i(TAG, "sm2EnvelopCombineEncrypt Method");
        try {
            return SecurityEngine.getInstance().SM2Encrypt(pubKey, pubKeyLen, msg, msgLen);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * 批量加解密 mode 0 encrypts, 1 decrypts; each result keeps its bean's alg and input type.
     */
    public List<FpeBean> cryptFpeBatchEnc(byte[] key, int keyLen, List<FpeBean> beans, int mode)
            throws SecEngineException {
        OlymLog.i(TAG, "cryptFpeBatchEnc Method " + mode);
        // Results are added in the order of the input beans. A failure on any bean throws, and the
        // results built so far are discarded.
        List<FpeBean> results = new ArrayList<>();
        try {
            for (FpeBean bean : beans) {
                // Only mode 0 encrypts. Because the flag passed is mode == 0, every other value
                // decrypts, not just 1; for example mode 2 decrypts.
                String data = SecurityEngine.getInstance().FpeCrypt(bean.getAlg(), bean.getInputType(), key, keyLen,
                        bean.getData(), mode == 0);
                // A new bean is built with the input bean's alg and input type, so the caller's
                // list is left as it was and each output can be fed back with the opposite mode.
                results.add(new FpeBean(bean.getAlg(), bean.getInputType(), data));
            }
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
        return results;
    }

    /**
     * 导出数据 encrypted to the identity userId.
     */
    public byte[] cryptExportData(String userId, byte[] data, int len) throws SecEngineException {
        try {
            return SecurityEngine.getInstance().ExportData(userId, data, len);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }

    /**
     * 导入数据 encrypted to the loaded key's identity.
     */
    public byte[] cryptImportData(byte[] enc, int len) throws SecEngineException {
        try {
            return SecurityEngine.getInstance().ImportData(enc, len);
        } catch (SecurityEngineException e) {
            throw new SecEngineException(e.getStatus());
        }
    }
}
