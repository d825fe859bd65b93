/*
 * Stateless endpoints that generate a key pair and stream it back as a zip attachment. Each
 * request validates algorithm, password and flag combinations first, then writes the response: the
 * private key entry, followed by an optional CSR, public key or alternate-format key entry. Key
 * bytes are produced by GenerateKeyService into a memory buffer and copied into the current zip
 * entry. Password rules come from ClientController.checkPassword.
 */
package com.evrifen.antchain.baas.controllers;

import com.evrifen.antchain.baas.crypto.GenerateKeyService;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Unlike ClientController this is a singleton with no fields besides the service, so concurrent
 * requests share no state.
 */
@RestController
@RequestMapping("/api/crypto")
public class CryptoController {

    @Autowired
    private GenerateKeyService generateKeyService;

    /**
     * 生成私钥，csr，公钥
     * @param algo 私钥类型：rsa、ec、sm，默认rsa
     * @param password 私钥加密密码 密码要包含数字大小写字符&特殊符号*_^&且长度8-32位
     * @param generateCsr 是否生成csr，默认false
     * @param isPkcs8 是否生成pkcs8格式，默认true
     * @param generatePub 是否生成公钥，默认false
     * @param response zip打包返回密钥、csr和公钥
     */
    @RequestMapping("/generateKey")
    public void generateKey(String algo, String password, Boolean generateCsr, Boolean isPkcs8, Boolean generatePub, HttpServletResponse response) throws Exception {
        // Only this endpoint defaults a missing algo; the other two call algo.equals directly.
        if (algo == null) {
            algo = "rsa";
        }

        if (!"rsa".equals(algo) && !"ec".equals(algo) && !"sm".equals(algo)) {
            throw new RuntimeException("algo name not correct,only rsa,ec,sm");
        }

        if (password == null || "".equals(password)) {
            throw new RuntimeException("password cannot be null");
        }
        // Throws on failure rather than returning false, so the message comes from checkPassword.
        if (!ClientController.checkPassword(password)) {
            throw new RuntimeException("password is too simple");
        }

        // Null Boolean flags fall back to csr=false, pkcs8=true, pub=false before being unboxed in
        // the checks below.
        generateCsr = generateCsr == null ? false : generateCsr;
        isPkcs8 = isPkcs8 == null ? true : isPkcs8;
        generatePub = generatePub == null ? false : generatePub;

        // Together with the algo check: a CSR is allowed only for rsa and ec, a public key only
        // for ec and sm.
        if (algo.equals("sm") && generateCsr) {
            throw new RuntimeException("sm cannot generate csr");
        }
        if (algo.equals("rsa") && generatePub) {
            throw new RuntimeException("rsa cannot generate Pub");
        }

        response.setContentType("application/zip");
        response.setHeader("Content-disposition", "attachment; filename=\"key.zip\"");
        // All validation is done before the response stream is opened, so rejected requests reach
        // the error handler before any zip bytes are sent.
        ZipOutputStream zipOutputStream = new ZipOutputStream(response.getOutputStream());
        zipOutputStream.putNextEntry(new ZipEntry("client.key"));
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        KeyPair keyPair = null;
        if (algo.equals("rsa")) {
            keyPair = generateKeyService.generateEncryptedRsaPrivateKey(password, isPkcs8, byteArrayOutputStream);
        } else if (algo.equals("ec")) {
            keyPair = generateKeyService.generateEncryptedEcPrivateKey(password, isPkcs8, byteArrayOutputStream);
        } else if (algo.equals("sm")) {
            keyPair = generateKeyService.generateEncryptedSmPrivateKey(password, isPkcs8, byteArrayOutputStream);
        }

        // The key is generated into a buffer first, because the service writes to a stream and
        // returns the KeyPair needed for the CSR and public key below.
        zipOutputStream.write(byteArrayOutputStream.toByteArray());
        zipOutputStream.closeEntry();
        byteArrayOutputStream.close();

        // No closeEntry here: putNextEntry for pub.txt, or the closeEntry below, ends the CSR
        // entry.
        if (generateCsr) {
            zipOutputStream.putNextEntry(new ZipEntry("client.csr"));
            if (algo.equals("rsa")) {
                zipOutputStream.write(generateKeyService.generateCSR("SHA256WithRSA", keyPair));
            } else {
                zipOutputStream.write(generateKeyService.generateCSR("SHA256WITHECDSA", keyPair));
            }
        }

        // The public key text is written with the platform default charset.
        if (generatePub) {
            zipOutputStream.putNextEntry(new ZipEntry("pub.txt"));
            zipOutputStream.write(generateKeyService.getPublicKeyString(keyPair).getBytes());
        }
        // Ends whichever entry was opened last. If neither CSR nor public key was requested, no
        // entry is open at this point.
        zipOutputStream.closeEntry();
        zipOutputStream.close();
    }

    /**
     * 生成tls接入密钥对和csr zip打包
     * @param algo 私钥类型：rsa、ec
     * @param password 私钥加密密码
     * @param isPkcs8 是否生成pkcs8格式，默认true
     * @param response zip打包csr和密钥
     */
    @RequestMapping("/generateTlsKey")
    public void generateTlsKey(String algo, String password, Boolean isPkcs8, HttpServletResponse response) throws Exception {
        // Password is checked before algo, so a missing password is reported even when algo is
        // also invalid.
        if (password == null || "".equals(password)) {
            throw new RuntimeException("password cannot be null");
        }

        // No default is applied to algo here; a null algo throws NullPointerException, which
        // becomes a 500 through the global handler.
        if (algo.equals("sm")) {
            throw new RuntimeException("tls key cannot be sm");
        }
        if (!algo.equals("rsa") && !algo.equals("ec")) {
            throw new RuntimeException("algo name not correct,only rsa,ec");
        }

        if (!ClientController.checkPassword(password)) {
            throw new RuntimeException("password is too simple");
        }

        // Only this flag is defaulted; a TLS CSR is always produced.
        isPkcs8 = isPkcs8 == null ? true : isPkcs8;

        response.setContentType("application/zip");
        response.setHeader("Content-disposition", "attachment; filename=\"tlskey.zip\"");
        ZipOutputStream zipOutputStream = new ZipOutputStream(response.getOutputStream());
        zipOutputStream.putNextEntry(new ZipEntry("client.key"));
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        KeyPair keyPair = null;
        if (algo.equals("rsa")) {
            keyPair = generateKeyService.generateEncryptedRsaPrivateKey(password, isPkcs8, byteArrayOutputStream);
        } else if (algo.equals("ec")) {
            keyPair = generateKeyService.generateEncryptedEcPrivateKey(password, isPkcs8, byteArrayOutputStream);
        }

        zipOutputStream.write(byteArrayOutputStream.toByteArray());
        zipOutputStream.closeEntry();
        byteArrayOutputStream.close();

        // Every successful call yields exactly two entries, client.key and client.csr, with the
        // CSR algorithm chosen by key type.
        zipOutputStream.putNextEntry(new ZipEntry("client.csr"));
        if (algo.equals("rsa")) {
            zipOutputStream.write(generateKeyService.generateCSR("SHA256WithRSA", keyPair));
        } else {
            zipOutputStream.write(generateKeyService.generateCSR("SHA256WITHECDSA", keyPair));
        }
        zipOutputStream.closeEntry();
        zipOutputStream.close();
    }

    /**
     * 生成用户签名密钥和公钥 zip打包
     * @param algo 私钥类型：ec、sm
     * @param password 私钥加密密码
     * @param isPkcs8 是否生成pkcs8格式，默认true；为true时另附非pkcs8格式的私钥
     * @param response zip打包密钥和公钥
     */
    @RequestMapping("/generateUserKey")
    public void generateUserKey(String algo, String password, Boolean isPkcs8, HttpServletResponse response) throws Exception {
        if (password == null || "".equals(password)) {
            throw new RuntimeException("password cannot be null");
        }

        // User signing keys are limited to ec and sm, the reverse of the TLS rule that rejects sm.
        if (algo.equals("rsa")) {
            throw new RuntimeException("user key cannot be rsa");
        }
        if (!algo.equals("ec") && !algo.equals("sm")) {
            throw new RuntimeException("algo name not correct,only ec,sm");
        }

        if (!ClientController.checkPassword(password)) {
            throw new RuntimeException("password is too simple");
        }

        isPkcs8 = isPkcs8 == null ? true : isPkcs8;

        response.setContentType("application/zip");
        response.setHeader("Content-disposition", "attachment; filename=\"userkey.zip\"");
        ZipOutputStream zipOutputStream = new ZipOutputStream(response.getOutputStream());
        zipOutputStream.putNextEntry(new ZipEntry("user.key"));
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        KeyPair keyPair = null;
        if (algo.equals("ec")) {
            keyPair = generateKeyService.generateEncryptedEcPrivateKey(password, isPkcs8, byteArrayOutputStream);
        } else if (algo.equals("sm")) {
            keyPair = generateKeyService.generateEncryptedSmPrivateKey(password, isPkcs8, byteArrayOutputStream);
        }

        zipOutputStream.write(byteArrayOutputStream.toByteArray());
        zipOutputStream.closeEntry();
        byteArrayOutputStream.close();

        // With the default pkcs8=true the zip also gets the same private key re-encrypted with the
        // same password by writePkcs5. When the flag is false, only user.key is written.
        if (isPkcs8) {
            zipOutputStream.putNextEntry(new ZipEntry("user_nopkcs8.key"));
            ByteArrayOutputStream pkcs5Stream = new ByteArrayOutputStream();
            generateKeyService.writePkcs5(keyPair.getPrivate(), password, pkcs5Stream);
            zipOutputStream.write(pkcs5Stream.toByteArray());
            zipOutputStream.closeEntry();
            pkcs5Stream.close();
        }

        // The public key is always included for user keys, so the zip holds two or three entries.
        zipOutputStream.putNextEntry(new ZipEntry("pub.txt"));
        zipOutputStream.write(generateKeyService.getPublicKeyString(keyPair).getBytes());
        zipOutputStream.closeEntry();
        zipOutputStream.close();
    }
}
