// Stand-in for the security engine's Java face and its native library, which cannot be had here.
// A plain engine: SM2/SM3/SM4 crypto through BouncyCastle, one key file per account under the
// app's files folder, key service calls over HTTP to servers.KeyServer at the key-server
// attribute, and NTLS links as text lines over TCP to servers.NtlsGateway.
package com.velrolor;

import com.alibaba.fastjson.JSONObject;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.fpe.FPEEngine;
import org.bouncycastle.crypto.fpe.FPEFF1Engine;
import org.bouncycastle.crypto.fpe.FPEFF3_1Engine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.FPEParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityEngine {
    // Status codes of the stand-in. -2013 is "not initialised", as OlymSDK uses it.
    public static final int ERR_NO_KEY_LOADED = -2001;
    public static final int ERR_KEY_NOT_FOUND = -2002;
    public static final int ERR_BAD_PASSWORD = -2003;
    public static final int ERR_BAD_INPUT = -2005;
    public static final int ERR_VERIFY_FAILED = -2006;
    public static final int ERR_SERVER_UNREACHABLE = -2008;
    public static final int ERR_NO_CERTIFICATE = -2009;
    public static final int ERR_AUTH_REFUSED = -2011;
    public static final int ERR_SERVER_REFUSED = -2012;
    public static final int ERR_NOT_INITED = -2013;
    public static final int ERR_FPE_INPUT_TYPE = -2014;
    public static final int ERR_CONNECT_FAILED = -3002;
    public static final int ERR_NOT_CONNECTED = -3007;
    public static final int ERR_NO_ATTRIBUTE = -3008;
    public static final int ERR_NO_MODULE = -3009;

    private static final int ATTR_ROUTES = 0x24;
    private static final int ATTR_VIP = 0x25;
    private static final int ATTR_KEY_SERVER = SecurityEngineConstant.SM_DEVICEATTRIBUTE_KEY_SERVER_TYPE;
    private static final String DIGITS = "0123456789";
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /** Subject strings name the account attribute "account"; it is stored as the UID attribute. */
    private static final BCStyle SUBJECT_STYLE = new BCStyle() {
        {
            defaultSymbols.put(BCStyle.UID, "account");
            defaultLookUp.put("account", BCStyle.UID);
        }
    };

    public static volatile boolean isInited = false;
    public long m_proxyHandle;

    private static SecurityEngine instance;

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, String> stringAttributes = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> intAttributes = new ConcurrentHashMap<>();
    private final Map<Integer, String> options = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> proxyModules = new ConcurrentHashMap<>();
    private final Map<Long, Link> links = new ConcurrentHashMap<>();
    private final AtomicLong nextHandle = new AtomicLong(100);
    private File keyDir;
    private LoadedKey current;

    public static synchronized SecurityEngine getInstance() {
        if (instance == null) {
            Security.addProvider(new BouncyCastleProvider());
            instance = new SecurityEngine();
        }
        return instance;
    }

    // ------------------------------------------------------------------ set-up and attributes

    /** Keeps the account key files in dir; safe to call again. */
    public synchronized void Initialize(String dir) throws SecurityEngineException {
        File folder = new File(dir, "olym_keys");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new SecurityEngineException(ERR_BAD_INPUT);
        }
        keyDir = folder;
    }

    public long CreateNtlsProxy() {
        return nextHandle.incrementAndGet();
    }

    public void SetStringAttribute(int id, String value) {
        if (value == null) {
            stringAttributes.remove(id);
        } else {
            stringAttributes.put(id, value);
        }
    }

    /** null when the attribute was never set. */
    public String GetStringAttribute(int id) {
        return stringAttributes.get(id);
    }

    public void SetIntAttribute(int id, int value) {
        intAttributes.put(id, value);
    }

    /** null when the attribute was never set. */
    public Integer GetIntAttribute(int id) {
        return intAttributes.get(id);
    }

    public void SMRand(byte[] out, int len) throws SecurityEngineException {
        if (out == null || len > out.length) {
            throw new SecurityEngineException(ERR_BAD_INPUT);
        }
        byte[] bytes = new byte[len];
        random.nextBytes(bytes);
        System.arraycopy(bytes, 0, out, 0, len);
    }

    // ------------------------------------------------------------------ keys on the device

    private static final class LoadedKey {
        final String account;
        final PrivateKey privateKey;
        final PublicKey publicKey;

        LoadedKey(String account, PrivateKey privateKey, PublicKey publicKey) {
            this.account = account;
            this.privateKey = privateKey;
            this.publicKey = publicKey;
        }
    }

    private void checkInited() throws SecurityEngineException {
        if (!isInited || keyDir == null) {
            throw new SecurityEngineException(ERR_NOT_INITED);
        }
    }

    private File keyFile(String account) throws SecurityEngineException {
        try {
            return new File(keyDir, URLEncoder.encode(account, "UTF-8") + ".key");
        } catch (IOException e) {
            throw new SecurityEngineException(ERR_BAD_INPUT);
        }
    }

    private Properties readKeyFile(String account) throws SecurityEngineException {
        File file = keyFile(account);
        if (!file.isFile()) {
            throw new SecurityEngineException(ERR_KEY_NOT_FOUND);
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException e) {
            throw new SecurityEngineException(ERR_KEY_NOT_FOUND);
        }
        return p;
    }

    private void writeKeyFile(String account, Properties p) throws SecurityEngineException {
        try (OutputStream out = new FileOutputStream(keyFile(account))) {
            p.store(out, "key of " + account);
        } catch (IOException e) {
            throw new SecurityEngineException(ERR_BAD_INPUT);
        }
    }

    /** AES-GCM under a PBKDF2 key from the password; mode is Cipher.ENCRYPT_MODE or DECRYPT_MODE. */
    private static byte[] passwordCrypt(int mode, String password, byte[] salt, byte[] iv, byte[] data)
            throws GeneralSecurityException {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher.doFinal(data);
    }

    private void storeKey(String account, int keyType, byte[] pkcs8, byte[] spki, String password, String cert)
            throws SecurityEngineException {
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        random.nextBytes(salt);
        random.nextBytes(iv);
        Properties p = new Properties();
        Base64.Encoder b64 = Base64.getEncoder();
        p.setProperty("account", account);
        p.setProperty("type", String.valueOf(keyType));
        p.setProperty("public", b64.encodeToString(spki));
        p.setProperty("salt", b64.encodeToString(salt));
        p.setProperty("iv", b64.encodeToString(iv));
        try {
            p.setProperty("private", b64.encodeToString(passwordCrypt(Cipher.ENCRYPT_MODE, password, salt, iv, pkcs8)));
        } catch (GeneralSecurityException e) {
            throw new SecurityEngineException(ERR_BAD_INPUT);
        }
        if (cert != null) {
            p.setProperty("cert", cert);
        }
        writeKeyFile(account, p);
    }

    /** Opens the account's key file with its password and returns the PKCS#8 private key. */
    private byte[] openKey(Properties p, String password) throws SecurityEngineException {
        Base64.Decoder b64 = Base64.getDecoder();
        try {
            return passwordCrypt(Cipher.DECRYPT_MODE, password, b64.decode(p.getProperty("salt")),
                    b64.decode(p.getProperty("iv")), b64.decode(p.getProperty("private")));
        } catch (GeneralSecurityException e) {
            throw new SecurityEngineException(ERR_BAD_PASSWORD);
        }
    }

    private static LoadedKey toKey(String account, byte[] pkcs8, byte[] spki) throws SecurityEngineException {
        try {
            KeyFactory factory = KeyFactory.getInstance("EC", "BC");
            return new LoadedKey(account, factory.generatePrivate(new PKCS8EncodedKeySpec(pkcs8)),
                    factory.generatePublic(new X509EncodedKeySpec(spki)));
        } catch (GeneralSecurityException e) {
            throw new SecurityEngineException(ERR_BAD_INPUT);
        }
    }

    private LoadedKey loaded() throws SecurityEngineException {
        if (current == null) {
            throw new SecurityEngineException(ERR_NO_KEY_LOADED);
        }
        return current;
    }

    public synchronized String[] EnumUsers() throws SecurityEngineException {
        checkInited();
        List<String> users = new ArrayList<>();
        File[] files = keyDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".key")) {
                    try {
                        users.add(URLDecoder.decode(f.getName().substring(0, f.getName().length() - 4), "UTF-8"));
                    } catch (IOException e) {
                        throw new SecurityEngineException(ERR_BAD_INPUT);
                    }
                }
            }
        }
        return users.toArray(new String[0]);
    }

    /**
     * Fetches the account's key pair from the key server (user is an account or a CHAP session,
     * auth a token, a code or {"password":..,"code":..}), stores it under password and loads it.
     * Returns the account the key server named.
     */
    public synchronized String DownloadKey(String user, String auth, String password, int keyType)
            throws SecurityEngineException {
        checkInited();
        if (user == null || password == null) {
            throw new SecurityEngineException(ERR_BAD_INPUT);
        }
        JSONObject body = new JSONObject();
        body.put("account", user);
        body.put("auth", auth);
        body.put("type", keyType);
        JSONObject reply = keyService("/key", body);
        String account = reply.getString("account");
        byte[] pkcs8 = Base64.getDecoder().decode(reply.getString("private"));
        byte[] spki = Base64.getDecoder().decode(reply.getString("public"));
        LoadedKey key = toKey(account, pkcs8, spki);
        storeKey(account, keyType, pkcs8, spki, password, null);
        current = key;
        return account;
    }

    public synchronized void Login(String account, String password) throws SecurityEngineException {
        checkInited();
        Properties p = readKeyFile(account);
        byte[] pkcs8 = openKey(p, password);
        current = toKey(p.getProperty("account"), pkcs8, Base64.getDecoder().decode(p.getProperty("public")));
    }

    /** Unloads the account's key if it is the loaded one; null means whatever key is loaded. */
    public synchronized void Logout(String account) throws SecurityEngineException {
        if (account == null) {
            loaded();
            current = null;
        } else if (current != null && current.account.equals(account)) {
            current = null;
        }
    }

    /** The account whose key is loaded, or null. */
    public synchronized String CurrentUser() {
        return current == null ? null : current.account;
    }

    public synchronized void DeleteKey(String account) throws SecurityEngineException {
        checkInited();
        File file = keyFile(account);
        if (!file.isFile() || !file.delete()) {
            throw new SecurityEngineException(ERR_KEY_NOT_FOUND);
        }
        Logout(account);
    }

    /** Stores the loaded key under a new password; the old one must open it. */
    public synchronized void ChangePassword(String oldPassword, String newPassword) throws SecurityEngineException {
        LoadedKey key = loaded();
        Properties p = readKeyFile(key.account);
        byte[] pkcs8 = openKey(p, oldPassword);
        storeKey(key.account, Integer.parseInt(p.getProperty("type")), pkcs8,
                Base64.getDecoder().decode(p.getProperty("public")), newPassword, p.getProperty("cert"));
    }

    // ------------------------------------------------------------------ SM2 / SM3 / FPE

    public synchronized byte[] SignData(byte[] data, int len) throws SecurityEngineException {
        LoadedKey key = loaded();
        try {
            Signature signature = Signature.getInstance("SM3withSM2", "BC");
            signature.initSign(key.privateKey, random);
            signature.update(data, 0, len);
            return signature.sign();
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new SecurityEngineException(ERR_BAD_INPUT);
        }
    }

    /** Checks the signature with the signer's public key from the key server. */
    public void VerifySignData(byte[] sig, int sigLen, byte[] data, int dataLen, String signerId)
            throws SecurityEngineException {
        PublicKey publicKey = publicKeyOf(signerId);
        boolean ok;
        try {
            Signature signature = Signature.getInstance("SM3withSM2", "BC");
            signature.initVerify(publicKey);
            signature.update(data, 0, dataLen);
            ok = signature.verify(sig, 0, sigLen);
        } catch (GeneralSecurityException | RuntimeException e) {
            ok = false;
        }
        if (!ok) {
            throw new SecurityEngineException(ERR_VERIFY_FAILED);
        }
    }

    /**
     * SM2 encryption (C1C3C2) to a public key given as an EC point (04||X||Y, X||Y or compressed)
     * or as SubjectPublicKeyInfo DER.
     */
    public byte[] SM2Encrypt(byte[] pub, int pubLen, byte[] msg, int msgLen) throws SecurityEngineException {
        if (pub == null || pubLen == 0 || msg == null) {
            throw new SecurityEngineException(ERR_BAD_INPUT);
        }
        try {
            AsymmetricKeyParameter key;
            byte[] encoded = java.util.Arrays.copyOf(pub, pubLen);
            if (pubLen == 64 || pubLen == 65 || pubLen == 33) {
                X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
                if (pubLen == 64) {
                    encoded = new byte[65];
                    encoded[0] = 4;
                    System.arraycopy(pub, 0, encoded, 1, 64);
                }
                key = new ECPublicKeyParameters(x9.getCurve().decodePoint(encoded),
                        new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH()));
            } else {
                key = ECUtil.generatePublicKeyParameter(
                        KeyFactory.getInstance("EC", "BC").generatePublic(new X509EncodedKeySpec(encoded)));
            }
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(key, random));
            return engine.processBlock(msg, 0, msgLen);
        } catch (GeneralSecurityException | InvalidCipherTextException | RuntimeException e) {
            throw new SecurityEngineException(ERR_BAD_INPUT);
        }
    }

    /** Encrypts data to an identity: SM2 to the public key the key server holds for userId. */
    public byte[] ExportData(String userId, byte[] data, int len) throws SecurityEngineException {
        byte[] spki = publicKeyOf(userId).getEncoded();
        return SM2Encrypt(spki, spki.length, data, len);
    }

    /** Decrypts what ExportData encrypted to the loaded key's account. */
    public synchronized byte[] ImportData(byte[] enc, int len) throws SecurityEngineException {
        LoadedKey key = loaded();
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(false, ECUtil.generatePrivateKeyParameter(key.privateKey));
            return engine.processBlock(enc, 0, len);
        } catch (GeneralSecurityException | InvalidCipherTextException | RuntimeException e) {
            throw new SecurityEngineException(ERR_BAD_INPUT);
        }
    }

    /**
     * Format-preserving encryption (encrypt true) or decryption of one value: alg is an ALG_SSE_*
     * code (FF1 or FF3-1 over SM4 or AES-128), inputType NUMBER or STR_BASE10/52/62/95.
     */
    public String FpeCrypt(int alg, int inputType, byte[] key, int keyLen, String data, boolean encrypt)
            throws SecurityEngineException {
        String alphabet;
        switch (inputType) {
            case SecurityEngineConstant.FPE_INPUT_NUMBER:
            case SecurityEngineConstant.FPE_INPUT_STR_BASE10:
                alphabet = DIGITS;
                break;
            case SecurityEngineConstant.FPE_INPUT_STR_BASE52:
                alphabet = LETTERS;
                break;
            case SecurityEngineConstant.FPE_INPUT_STR_BASE62:
                alphabet = DIGITS + LETTERS;
                break;
            case SecurityEngineConstant.FPE_INPUT_STR_BASE95:
                StringBuilder printable = new StringBuilder();
                for (char c = ' '; c <= '~'; c++) {
                    printable.append(c);
                }
                alphabet = printable.toString();
                break;
            default:
                throw new SecurityEngineException(ERR_FPE_INPUT_TYPE);
        }
        BlockCipher cipher;
        if ((alg & 0xF0) == SecurityEngineConstant.ALG_CIPHER_SM4) {
            cipher = new SM4Engine();
        } else if ((alg & 0xF0) == SecurityEngineConstant.ALG_CIPHER_AES128) {
            cipher = AESEngine.newInstance();
        } else {
            throw new SecurityEngineException(ERR_BAD_INPUT);
        }
        FPEEngine fpe;
        byte[] tweak;
        int mode = alg & 0x000F0000;
        if ((alg & 0xF0000000) != SecurityEngineConstant.ALG_SSE) {
            throw new SecurityEngineException(ERR_BAD_INPUT);
        } else if (mode == SecurityEngineConstant.ALG_FF1) {
            fpe = new FPEFF1Engine(cipher);
            tweak = new byte[0];
        } else if (mode == SecurityEngineConstant.ALG_FF3) {
            fpe = new FPEFF3_1Engine(cipher);
            tweak = new byte[7];
        } else {
            throw new SecurityEngineException(ERR_BAD_INPUT);
        }
        byte[] in = new byte[data.length()];
        for (int i = 0; i < in.length; i++) {
            int index = alphabet.indexOf(data.charAt(i));
            if (index < 0) {
                throw new SecurityEngineException(ERR_BAD_INPUT);
            }
            in[i] = (byte) index;
        }
        byte[] out = new byte[in.length];
        try {
            fpe.init(encrypt, new FPEParameters(new KeyParameter(key, 0, keyLen), alphabet.length(), tweak));
            fpe.processBlock(in, 0, in.length, out, 0);
        } catch (RuntimeException e) {
            throw new SecurityEngineException(ERR_BAD_INPUT);
        }
        StringBuilder result = new StringBuilder();
        for (byte b : out) {
            result.append(alphabet.charAt(b & 0xFF));
        }
        return result.toString();
    }

    /** A password computed from an SM4 key (32 hex digits): SM4 of a zero block, in hex. */
    public String genZSYPassword(String sm4Key) throws SecurityEngineException {
        if (sm4Key == null || !sm4Key.matches("[0-9a-fA-F]{32}")) {
            throw new SecurityEngineException(ERR_BAD_INPUT);
        }
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) Integer.parseInt(sm4Key.substring(2 * i, 2 * i + 2), 16);
        }
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(key));
        byte[] out = new byte[16];
        sm4.processBlock(new byte[16], 0, out, 0);
        StringBuilder hex = new StringBuilder();
        for (byte b : out) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    // ------------------------------------------------------------------ certificates

    /** A PKCS#10 request (PEM) for the loaded key of account; subject as "/C=CN/.../account=a/CN=x". */
    public synchronized String GenerateCSR(String account, String subject) throws SecurityEngineException {
        LoadedKey key = loaded();
        if (!key.account.equals(account) || subject == null) {
            throw new SecurityEngineException(ERR_BAD_INPUT);
        }
        X500NameBuilder name = new X500NameBuilder(SUBJECT_STYLE);
        try {
            for (String part : subject.split("/")) {
                if (!part.isEmpty()) {
                    int eq = part.indexOf('=');
                    name.addRDN(SUBJECT_STYLE.attrNameToOID(part.substring(0, eq).trim()), part.substring(eq + 1));
                }
            }
            byte[] der = new JcaPKCS10CertificationRequestBuilder(name.build(), key.publicKey)
                    .build(new JcaContentSignerBuilder("SM3withSM2").setProvider("BC").build(key.privateKey))
                    .getEncoded();
            return "-----BEGIN CERTIFICATE REQUEST-----\n" + Base64.getMimeEncoder(64, "\n".getBytes())
                    .encodeToString(der) + "\n-----END CERTIFICATE REQUEST-----\n";
        } catch (Exception e) {
            throw new SecurityEngineException(ERR_BAD_INPUT);
        }
    }

    /** Has the key server's CA sign the request and keeps the certificate with the account's key. */
    public synchronized void RequestCertificate(String account, String subject, String csr)
            throws SecurityEngineException {
        checkInited();
        Properties p = readKeyFile(account);
        JSONObject body = new JSONObject();
        body.put("account", account);
        body.put("subject", subject);
        body.put("csr", csr);
        p.setProperty("cert", keyService("/cert", body).getString("cert"));
        writeKeyFile(account, p);
    }

    /** The loaded key's certificate, PEM. */
    public synchronized String GetCertificate() throws SecurityEngineException {
        String cert = readKeyFile(loaded().account).getProperty("cert");
        if (cert == null) {
            throw new SecurityEngineException(ERR_NO_CERTIFICATE);
        }
        return cert;
    }

    // ------------------------------------------------------------------ key service

    private JSONObject keyService(String path, JSONObject body) throws SecurityEngineException {
        String server = stringAttributes.get(ATTR_KEY_SERVER);
        if (server == null) {
            throw new SecurityEngineException(ERR_NOT_INITED);
        }
        return post(server, path, body);
    }

    private static JSONObject post(String server, String path, JSONObject body) throws SecurityEngineException {
        HttpURLConnection c = null;
        try {
            URL url = new URL((server.contains("://") ? server : "http://" + server) + path);
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            if (code == 401) {
                throw new SecurityEngineException(ERR_AUTH_REFUSED);
            } else if (code != 200) {
                throw new SecurityEngineException(ERR_SERVER_REFUSED);
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                in.transferTo(reply);
            }
            return JSONObject.parseObject(reply.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            throw new SecurityEngineException(ERR_SERVER_UNREACHABLE);
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private PublicKey publicKeyOf(String account) throws SecurityEngineException {
        JSONObject body = new JSONObject();
        body.put("account", account);
        byte[] spki = Base64.getDecoder().decode(keyService("/pubkey", body).getString("public"));
        try {
            return KeyFactory.getInstance("EC", "BC").generatePublic(new X509EncodedKeySpec(spki));
        } catch (GeneralSecurityException e) {
            throw new SecurityEngineException(ERR_BAD_INPUT);
        }
    }

    /** A token from server's /token for the client id and secret and the account's password. */
    public String GetUnionToken(String server, String clientId, String clientSecret, String user, String password,
                                String code, int grantType) throws SecurityEngineException {
        JSONObject body = new JSONObject();
        body.put("client_id", clientId);
        body.put("client_secret", clientSecret);
        body.put("username", user);
        body.put("password", password);
        body.put("code", code);
        body.put("grant_type", grantType);
        return post(server, "/token", body).getString("token");
    }

    /** A CHAP session for the account, from the key server. */
    public String GetChapSession(String user) throws SecurityEngineException {
        JSONObject body = new JSONObject();
        body.put("account", user);
        return keyService("/session", body).getString("session");
    }

    /** Has the key server send a verify code for the account (or session) index. */
    public void GetVerifyCode(String index, String id) throws SecurityEngineException {
        JSONObject body = new JSONObject();
        body.put("account", index);
        body.put("id", id);
        keyService("/verifycode", body);
    }

    // ------------------------------------------------------------------ NTLS links

    /** One link to the gateway; its reader thread raises the SecurityEngineEvent calls. */
    private static final class Link {
        final long handle;
        final Socket socket;
        final Writer out;
        final Map<Integer, String> attributes = new ConcurrentHashMap<>();
        final CountDownLatch ready = new CountDownLatch(1);
        final AtomicInteger sent = new AtomicInteger();
        final AtomicInteger received = new AtomicInteger();
        volatile boolean live = true;
        volatile boolean closing = false;

        Link(long handle, Socket socket) throws IOException {
            this.handle = handle;
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void send(String line) throws IOException {
            out.write(line + "\n");
            out.flush();
            sent.incrementAndGet();
        }
    }

    private long connect(String ip, int port, String user, String authInfo) throws SecurityEngineException {
        if (!isInited) {
            throw new SecurityEngineException(ERR_NOT_INITED);
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, port), 3000);
            Link link = new Link(nextHandle.incrementAndGet(), socket);
            links.put(link.handle, link);
            Thread reader = new Thread(() -> read(link), "ntls-link-" + link.handle);
            reader.setDaemon(true);
            reader.start();
            link.send("LOGIN " + (isEmpty(user) ? "-" : user) + " " + (isEmpty(authInfo) ? "-" : authInfo));
            if (link.ready.await(5, TimeUnit.SECONDS) && link.live) {
                return link.handle;
            }
            close(link);
        } catch (IOException | InterruptedException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        return ERR_CONNECT_FAILED;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private void read(Link link) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(link.socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                link.received.incrementAndGet();
                String[] words = line.split(" ", 3);
                String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
                switch (words[0]) {
                    case "VIP":
                        link.attributes.put(ATTR_VIP, rest);
                        break;
                    case "ROUTE":
                        link.attributes.merge(ATTR_ROUTES, rest + "\r\n", String::concat);
                        break;
                    case "READY":
                        link.ready.countDown();
                        break;
                    case "DNS":
                        SecurityEngineEvent.DNSCallback(rest);
                        break;
                    case "TWOFACTOR":
                        SecurityEngineEvent.TwoFactorCallback(words[1], Integer.parseInt(words[2].trim()));
                        break;
                    case "PROXY":
                        SecurityEngineEvent.Proxytransfer_Callback(words[1], words.length > 2 ? words[2] : "");
                        break;
                    case "KICKOFF":
                        SecurityEngineEvent.Notification(link.handle,
                                SecurityEngineConstant.PROXY_INST_NOTIFICATION_KICKOFF, rest.length(), 0, rest);
                        break;
                    default:
                        break;
                }
            }
            link.live = false;
            link.ready.countDown();
            if (!link.closing) {
                SecurityEngineEvent.NtlsBroken(link.handle, 0);
            }
        } catch (IOException | RuntimeException e) {
            link.live = false;
            link.ready.countDown();
            if (!link.closing) {
                SecurityEngineEvent.Network_Broken_Callback(link.handle);
            }
        }
    }

    private void close(Link link) {
        link.closing = true;
        link.live = false;
        links.remove(link.handle);
        try {
            link.send("BYE");
        } catch (IOException ignored) {
            // the gateway already went away
        }
        try {
            link.socket.close();
        } catch (IOException ignored) {
        }
    }

    private Link live(long handle) throws SecurityEngineException {
        Link link = links.get(handle);
        if (link == null || !link.live) {
            throw new SecurityEngineException(ERR_NOT_CONNECTED);
        }
        return link;
    }

    private int send(long handle, String line) throws SecurityEngineException {
        try {
            live(handle).send(line);
            return 0;
        } catch (IOException e) {
            throw new SecurityEngineException(ERR_NOT_CONNECTED);
        }
    }

    public long ConnectNTLSServerEx(long proxyHandle, String ip, int port, String serverId, int cipherAlg,
                                    boolean compressed, String userId, int protocol) throws SecurityEngineException {
        return connect(ip, port, userId, null);
    }

    public long ConnectNTLSServerEx5(long proxyHandle, String ip, int port, String serverId, int flags, int cipherAlg,
                                     boolean compressed, String userId, int protocol, String certId, int certType,
                                     int keyIndex, int authMode, String extra, int extraType, String authInfo)
            throws SecurityEngineException {
        return connect(ip, port, userId, authInfo);
    }

    public long Connect2ServerSRP5Ex(String ip, int port, String account, String passwordHash, int hashType,
                                     String groupParams, int flags, int cipherAlg, boolean compressed, int protocol)
            throws SecurityEngineException {
        return connect(ip, port, account, null);
    }

    public void DisconnectNTLSServer(long proxyHandle, long handle) throws SecurityEngineException {
        Link link = links.get(handle);
        if (link != null) {
            close(link);
        }
    }

    /** Connection attributes: 0x25 the VIP, 0x24 the routes, each ended by "\r\n". */
    public String GetStringGlobalStringAttributeNewEx2(int attr, long handle) throws SecurityEngineException {
        Link link = links.get(handle);
        String value = link == null ? null : link.attributes.get(attr);
        if (value == null) {
            throw new SecurityEngineException(ERR_NO_ATTRIBUTE);
        }
        return value;
    }

    public String GetStringGlobalStringAttributeNew(int attr, int handle) throws SecurityEngineException {
        return GetStringGlobalStringAttributeNewEx2(attr, handle);
    }

    public int GetNTLSConnectedCount(long proxyHandle) throws SecurityEngineException {
        int count = 0;
        for (Link link : links.values()) {
            if (link.live) {
                count++;
            }
        }
        return count;
    }

    public void GetPacketCount(long handle, int[] sendCount, int[] recvCount) throws SecurityEngineException {
        Link link = live(handle);
        sendCount[0] = link.sent.get();
        recvCount[0] = link.received.get();
    }

    /** Hands the TUN descriptor to proxy module index; the stand-in keeps it only. */
    public void AddNTLSProxyModuleEx2(long proxyHandle, int flags, int index, String name, int a, int b, int c,
                                      int fd, String extra) throws SecurityEngineException {
        proxyModules.put(index, fd);
    }

    public void RemoveNTLSProxyModule(long proxyHandle, int index) throws SecurityEngineException {
        if (proxyModules.remove(index) == null) {
            throw new SecurityEngineException(ERR_NO_MODULE);
        }
    }

    public int reportDeviceId(long handle, String deviceId, int len) throws SecurityEngineException {
        return send(handle, "DEVICEID " + deviceId);
    }

    public int ProxyReportDeviceIdEx(long handle, String authData, int len) throws SecurityEngineException {
        return send(handle, "DEVICEID " + authData);
    }

    public int AddRoutePolicy(String policyName, long handle) throws SecurityEngineException {
        return send(handle, "POLICY ADD " + policyName);
    }

    public int delRoutePolicy(String policyName, long handle) throws SecurityEngineException {
        return send(handle, "POLICY DEL " + policyName);
    }

    public void ClearRoute(long handle) throws SecurityEngineException {
        Link link = live(handle);
        link.attributes.remove(ATTR_ROUTES);
    }

    public int proxySendGenericCommand(long handle, int cmdType, byte[] cmd, int len) throws SecurityEngineException {
        return send(handle, "CMD " + cmdType + " " + Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(cmd, len)));
    }

    public void setProxyOptionValue(int optionId, String value) throws SecurityEngineException {
        options.put(optionId, String.valueOf(value));
    }

    public void setProxyOptionStringValue(int optionId, String value) throws SecurityEngineException {
        options.put(optionId, String.valueOf(value));
    }

    public void setProxyLogLevel(int level) throws SecurityEngineException {
        // the stand-in writes no proxy log
    }
}
