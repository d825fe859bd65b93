package com.evrifen.antchain.baas.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class CryptoControllerTest {

    static final String PASSWORD = "Abcdef1_";

    @Autowired
    MockMvc mvc;

    @Test
    void generateKeyZipsEcKeyCsrAndPub() throws Exception {
        Map<String, String> zip = zip("/api/crypto/generateKey?algo=ec&generateCsr=true&generatePub=true");
        assertThat(zip).containsOnlyKeys("client.key", "client.csr", "pub.txt");
        assertThat(zip.get("client.key")).startsWith("-----BEGIN ENCRYPTED PRIVATE KEY-----");
        assertThat(decrypt(zip.get("client.key"), PASSWORD).getAlgorithm()).isIn("EC", "ECDSA");
        PKCS10CertificationRequest csr = csr(zip.get("client.csr"));
        byte[] point = csr.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        assertThat(zip.get("pub.txt")).isEqualTo(Hex.toHexString(point).substring(2));
    }

    @Test
    void generateKeyDefaultsToRsaAndWritesPkcs5WhenNotPkcs8() throws Exception {
        Map<String, String> zip = zip("/api/crypto/generateKey?isPkcs8=false");
        assertThat(zip).containsOnlyKeys("client.key");
        assertThat(zip.get("client.key")).startsWith("-----BEGIN RSA PRIVATE KEY-----").contains("ENCRYPTED");
        assertThat(decrypt(zip.get("client.key"), PASSWORD).getAlgorithm()).isEqualTo("RSA");
        assertThatThrownBy(() -> decrypt(zip.get("client.key"), "Wrong1_x")).isInstanceOf(Exception.class);
    }

    @Test
    void generateTlsKeyZipsKeyAndVerifiableCsr() throws Exception {
        Map<String, String> zip = zip("/api/crypto/generateTlsKey?algo=rsa");
        assertThat(zip).containsOnlyKeys("client.key", "client.csr");
        assertThat(decrypt(zip.get("client.key"), PASSWORD).getAlgorithm()).isEqualTo("RSA");
        csr(zip.get("client.csr"));
    }

    @Test
    void generateUserKeyZipsBothKeyFormsAndPub() throws Exception {
        Map<String, String> zip = zip("/api/crypto/generateUserKey?algo=sm");
        assertThat(zip).containsOnlyKeys("user.key", "user_nopkcs8.key", "pub.txt");
        PrivateKey pkcs8 = decrypt(zip.get("user.key"), PASSWORD);
        assertThat(decrypt(zip.get("user_nopkcs8.key"), PASSWORD).getEncoded()).isEqualTo(pkcs8.getEncoded());
        assertThat(zip.get("pub.txt")).hasSize(128);
    }

    @Test
    void refusedRequestsAnswer500WithErrorMsg() throws Exception {
        refused("/api/crypto/generateKey?algo=sm&generateCsr=true&password=" + PASSWORD, "sm cannot generate csr");
        refused("/api/crypto/generateKey?algo=rsa&generatePub=true&password=" + PASSWORD, "rsa cannot generate Pub");
        refused("/api/crypto/generateKey?algo=dsa&password=" + PASSWORD, "algo name not correct,only rsa,ec,sm");
        refused("/api/crypto/generateKey?algo=ec", "password cannot be null");
        refused("/api/crypto/generateTlsKey?algo=sm&password=" + PASSWORD, "tls key cannot be sm");
        refused("/api/crypto/generateUserKey?algo=rsa&password=" + PASSWORD, "user key cannot be rsa");
    }

    @Test
    void passwordRule() {
        assertThat(ClientController.checkPassword("Abcdef1_")).isTrue();
        assertThatThrownBy(() -> ClientController.checkPassword("Abcde1_")).hasMessage("password length too short");
        assertThatThrownBy(() -> ClientController.checkPassword(null)).hasMessage("password length too short");
        assertThatThrownBy(() -> ClientController.checkPassword("Abcdef1_" + "x".repeat(25)))
            .hasMessage("must contains number,a-z,A-Z and *_^&");
        assertThatThrownBy(() -> ClientController.checkPassword("Abcdef1_!"))
            .hasMessage("must contains number,a-z,A-Z and *_^&");
        for (String missingOne : new String[] {"abcdef1_", "ABCDEF1_", "Abcdefg_", "Abcdefg1"}) {
            assertThatThrownBy(() -> ClientController.checkPassword(missingOne))
                .hasMessage("must contains number,a-z,A-Z and *_^&");
        }
    }

    void refused(String url, String message) throws Exception {
        mvc.perform(get(url)).andExpect(status().isInternalServerError())
            .andExpect(jsonPath("$.errorMsg").value(message));
    }

    Map<String, String> zip(String url) throws Exception {
        byte[] body = mvc.perform(get(url + "&password=" + PASSWORD)).andExpect(status().isOk())
            .andReturn().getResponse().getContentAsByteArray();
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(body))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /** Opens an encrypted PKCS#8 or PKCS#5 PEM key with the password. */
    static PrivateKey decrypt(String pem, String password) throws Exception {
        Object parsed = new PEMParser(new StringReader(pem)).readObject();
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
        if (parsed instanceof PEMEncryptedKeyPair) {
            return converter.getKeyPair(((PEMEncryptedKeyPair) parsed)
                .decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(password.toCharArray()))).getPrivate();
        }
        PrivateKeyInfo info = ((PKCS8EncryptedPrivateKeyInfo) parsed).decryptPrivateKeyInfo(
            new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(password.toCharArray()));
        return converter.getPrivateKey(info);
    }

    /** Parses a PEM CSR and checks that its signature verifies with its own public key. */
    static PKCS10CertificationRequest csr(String pem) throws Exception {
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(new StringReader(pem)).readObject();
        assertThat(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC")
            .build(csr.getSubjectPublicKeyInfo()))).isTrue();
        return csr;
    }
}
