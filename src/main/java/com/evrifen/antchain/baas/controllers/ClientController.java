/*
 * Walks one HTTP session through a wizard: name an account, generate a signing key pair, generate
 * a TLS key pair with a CSR, then fetch everything together. The session-scoped proxy gives each
 * session its own instance, so the step counter and key fields persist between requests from one
 * user. Each endpoint checks `step` before acting and advances it on success. Calling
 * createAccount again resets `step` to 1, which forces the later steps to be redone. checkPassword
 * is also reused by CryptoController.
 */
package com.evrifen.antchain.baas.controllers;

import com.evrifen.antchain.baas.crypto.GenerateKeyService;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.WebApplicationContext;

@RestController
@Scope(value = WebApplicationContext.SCOPE_SESSION, proxyMode = ScopedProxyMode.TARGET_CLASS)
@RequestMapping("/api/client")
public class ClientController {
    //step代表当前流程走到了哪一步，保证连续执行
    private int step;

    //账户名
    private String account;

    //用户私钥
    private PrivateKey userKey;

    /**
     * Assigned the same private key as userKey in createUserKey and not read afterwards.
     */
    private PrivateKey recoveryKey;

    /**
     * Public key text from getPublicKeyString, returned both by createUserKey and by getPanorama.
     */
    private String pub;

    //用户私钥密码
    private String userPassword;

    //TLS 通道接入私钥
    private PrivateKey tlsKey;

    //csr
    private String csr;

    //tls password
    private String tlsPassword;

    /**
     * Session-scoped beans still receive singleton dependencies; the proxy resolves this instance
     * per session.
     */
    @Autowired
    private GenerateKeyService generateKeyService;

    @RequestMapping("/createAccount")
    public Map createAccount(String account) {
        //输入账户名
        this.account = account;
        // Step 1 unlocks createUserKey; any earlier progress is discarded by lowering the counter.
        step = 1;
        Map<String, Object> res = new HashMap<String, Object>();
        res.put("info", "success");
        return res;
    }

    /**
     * Either returns true or throws, so callers' false branches never run. Example: "Abcdef1*"
     * passes; "abcdefgh" passes the charset check but fails the digit check and throws at the last
     * line; "Abcdef1!" throws at the charset check because '!' is not allowed.
     */
    static boolean checkPassword(String password) {
        /**
         * 1、密码必须包含数字、大写小写字母、特殊符号且特殊符号为 "*_^&"。
         * 2、密码长度为8~32个字符。
         */
        if (password == null || password.length() < 8) {
            // Null and length under 8 are rejected first, so the regex matches below never see
            // null.
            throw new RuntimeException("password length too short");
        }
        // Anchored whole-string check: only letters, digits and `*_^&`, with length 8 to 32. A
        // 33-character password fails here.
        String check = "^[A-Za-z0-9*_^&]{8,32}$";
        String numCheck = "[0-9]+";
        String lowerCharCheck = "[a-z]+";
        String upperCharCheck = "[A-Z]+";
        String specialCheck = "[*_^&]+";
        if (!password.matches(check)) {
            throw new RuntimeException("must contains number,a-z,A-Z and *_^&");
        }

        Pattern p1 = Pattern.compile(numCheck);
        Pattern p2 = Pattern.compile(lowerCharCheck);
        Pattern p3 = Pattern.compile(upperCharCheck);
        Pattern p4 = Pattern.compile(specialCheck);

        // Each pattern uses find(), so it only needs one occurrence of its class anywhere in the
        // password.
        if (p1.matcher(password).find() && p2.matcher(password).find() && p3.matcher(password).find() && p4.matcher(password).find()) {
            return true;
        }

        throw new RuntimeException("must contains number,a-z,A-Z and *_^&");
    }

    @RequestMapping("/createUserKey")
    public Map createUserKey(String cipherSuit, String password) throws Exception {
        // step decided to execute or not
        if (step < 1) {
            throw new RuntimeException("you have to input account name");
        }

        if (!checkPassword(password)) {
            throw new RuntimeException("password is too simple");
        }

        //create pkcs8 key
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        KeyPair keyPair = null;
        // A null cipherSuit throws NullPointerException here, which becomes a 500 through the
        // global handler.
        if (cipherSuit.equals("ec")) {
            keyPair = generateKeyService.generateEncryptedEcPrivateKey(password, true, byteArrayOutputStream);
        } else if (cipherSuit.equals("sm")) {
            keyPair = generateKeyService.generateEncryptedSmPrivateKey(password, true, byteArrayOutputStream);
        } else {
            throw new RuntimeException("unrecognized algo");
        }
        // The step is advanced only after key generation succeeds, so a failed call leaves the
        // wizard where it was.
        step = 2;
        this.userKey = keyPair.getPrivate();
        this.recoveryKey = keyPair.getPrivate();
        this.pub = generateKeyService.getPublicKeyString(keyPair);
        this.userPassword = password;

        Map<String, Object> res = new HashMap<String, Object>();
        // The encrypted key was written to the buffer by the service; toString decodes it with the
        // platform default charset.
        res.put("privateKey", byteArrayOutputStream.toString());
        res.put("pub", this.pub);
        return res;
    }

    @RequestMapping("/createTlsKey")
    public Map createTlsKey(String tlsAlgo, String password) throws Exception {
        // Requires a signing key first, so the TLS key can never be created before the account and
        // user key.
        if (step < 2) {
            throw new RuntimeException("you have to generate signature key");
        }
        if (!checkPassword(password)) {
            throw new RuntimeException("password is too simple");
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        KeyPair keyPair = null;
        if (tlsAlgo.equals("rsa")) {
            keyPair = generateKeyService.generateEncryptedRsaPrivateKey(password, true, byteArrayOutputStream);
        } else if (tlsAlgo.equals("ec")) {
            keyPair = generateKeyService.generateEncryptedEcPrivateKey(password, true, byteArrayOutputStream);
        } else {
            throw new RuntimeException("unrecognized algo");
        }
        byte[] csrBytes;
        if (tlsAlgo.equals("rsa")) {
            // The CSR signature algorithm must match the key type: RSA keys sign with
            // SHA256WithRSA, EC keys with SHA256WITHECDSA.
            csrBytes = generateKeyService.generateCSR("SHA256WithRSA", keyPair);
        } else {
            csrBytes = generateKeyService.generateCSR("SHA256WITHECDSA", keyPair);
        }

        step = 3;
        // The CSR is stored so getPanorama can return it later without regenerating it.
        this.csr = new String(csrBytes);
        this.tlsKey = keyPair.getPrivate();
        this.tlsPassword = password;
        Map<String, Object> res = new HashMap<String, Object>();
        res.put("privateKey", byteArrayOutputStream.toString());
        res.put("csr", new String(csrBytes));
        return res;
    }

    @RequestMapping("/panorama")
    public Map getPanorama() throws Exception {
        // Only reachable after all three earlier steps in this session.
        if (step < 3) {
            throw new RuntimeException("you have something unfinished");
        }
        Map<String, Object> res = new HashMap<String, Object>();
        res.put("account", this.account);
        //get pkcs8 key
        ByteArrayOutputStream userKeyStream = new ByteArrayOutputStream();
        // Re-encrypts the stored in-memory key with the stored password, rather than returning the
        // text sent earlier.
        generateKeyService.writePkcs8(this.userKey, this.userPassword, userKeyStream);
        res.put("userPassword", this.userPassword);
        res.put("userKey", userKeyStream.toString());
        res.put("pub", this.pub);
        //get tlskey
        ByteArrayOutputStream tlsKeyStream = new ByteArrayOutputStream();
        generateKeyService.writePkcs8(this.tlsKey, this.tlsPassword, tlsKeyStream);
        res.put("tlsPassword", this.tlsPassword);
        res.put("tlsKey", tlsKeyStream.toString());
        res.put("csr", this.csr);
        return res;
    }
}
