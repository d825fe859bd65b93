/*
 * Generates password-encrypted private keys (SM2 curve, secp256k1 or 2048-bit RSA) and writes each
 * as PEM, in either OpenSSL's traditional encrypted format or encrypted PKCS#8. Each generate
 * method returns its key pair, so callers can then build a PEM certificate signing request or a
 * hex public key from it. The writers, the generators and generateCSR all rely on the Bouncy
 * Castle provider that the static block registers.
 */
package com.evrifen.antchain.baas.crypto;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.openssl.PEMEncryptor;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaMiscPEMGenerator;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.springframework.stereotype.Service;

@Service
public class GenerateKeyService {

    static {
        // Runs once per class load; the getInstance calls that name the "BC" provider would throw
        // NoSuchProviderException without it, and adding an already installed provider changes
        // nothing.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Produces a traditional OpenSSL PEM block whose headers carry the cipher name and IV, with
     * the body encrypted by AES-256-CBC under a key derived from the password.
     */
    public void writePkcs5(PrivateKey privateKey, String password, OutputStream outputStream)
        throws Exception {

        PemWriter pemWriter = new PemWriter(new OutputStreamWriter(outputStream));
        PEMEncryptor pemEncryptor = new JcePEMEncryptorBuilder("AES-256-CBC")
            .build(password.toCharArray());
        JcaMiscPEMGenerator gen = new JcaMiscPEMGenerator(privateKey, pemEncryptor);
        PemObject obj = gen.generate();
        pemWriter.writeObject(obj);
        // Closing the PEM writer flushes its buffered text and also closes the caller's stream, so
        // nothing more can be written to that stream afterwards.
        pemWriter.close();

    }

    /**
     * Produces an ENCRYPTED PRIVATE KEY PEM block holding the PKCS#8 key info, encrypted with
     * password-based 3DES keyed through SHA-1; like writePkcs5, it closes the caller's stream.
     */
    public void writePkcs8(PrivateKey privateKey, String password, OutputStream outputStream)
        throws Exception {
        PemWriter pemWriter = new PemWriter(new OutputStreamWriter(outputStream));
        JceOpenSSLPKCS8EncryptorBuilder encryptorBuilder = new JceOpenSSLPKCS8EncryptorBuilder(
            PKCS8Generator.PBE_SHA1_3DES);
        // The random source supplies the PBE salt, so encrypting the same key twice gives
        // different output.
        encryptorBuilder.setRandom(new SecureRandom());
        encryptorBuilder.setPassword(password.toCharArray());
        OutputEncryptor oe = encryptorBuilder.build();
        JcaPKCS8Generator gen = new JcaPKCS8Generator(privateKey, oe);
        pemWriter.writeObject(gen.generate());
        pemWriter.close();
    }

    public KeyPair generateEncryptedSmPrivateKey(String password, Boolean isPkcs8,
                                                 OutputStream outputStream) throws Exception {
        ECNamedCurveParameterSpec ecNamedCurveParameterSpec = ECNamedCurveTable
            .getParameterSpec("sm2p256v1");
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", "BC");
        keyPairGenerator.initialize(ecNamedCurveParameterSpec, new SecureRandom());

        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        // The Boolean flag is unboxed here, so a null isPkcs8 throws NullPointerException after
        // the key pair is generated but before anything is written.
        if (!isPkcs8) {
            writePkcs5(keyPair.getPrivate(), password, outputStream);
        } else {
            writePkcs8(keyPair.getPrivate(), password, outputStream);
        }

        return keyPair;
    }

    public KeyPair generateEncryptedEcPrivateKey(String password, Boolean isPkcs8,
                                                 OutputStream outputStream) throws Exception {
        ECNamedCurveParameterSpec ecParameterSpec = ECNamedCurveTable
            .getParameterSpec("secp256k1");
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("ECDSA", "BC");
        keyPairGenerator.initialize(ecParameterSpec, new SecureRandom());
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        if (!isPkcs8) {
            writePkcs5(keyPair.getPrivate(), password, outputStream);
        } else {
            writePkcs8(keyPair.getPrivate(), password, outputStream);
        }
        return keyPair;
    }

    public KeyPair generateEncryptedRsaPrivateKey(String password, Boolean isPkcs8,
                                                  OutputStream outputStream) throws Exception {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");
        // getPublicKeyString parses the private key as an EC key, so it does not apply to these
        // RSA pairs.
        keyPairGenerator.initialize(2048, new SecureRandom());
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        if (!isPkcs8) {
            writePkcs5(keyPair.getPrivate(), password, outputStream);
        } else {
            writePkcs8(keyPair.getPrivate(), password, outputStream);
        }
        return keyPair;
    }

    /**
     * Builds a PKCS#10 request with the fixed subject CN=client, signed by the pair's private key.
     * sigAlg must suit the key type, for example SHA256withECDSA for secp256k1 or SHA256withRSA
     * for RSA. The result is PEM text returned as bytes.
     */
    public byte[] generateCSR(String sigAlg, KeyPair keyPair) throws Exception {
        PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(
            new X500Principal("CN=client"), keyPair.getPublic());
        JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder(sigAlg);
        ContentSigner signer = csBuilder.build(keyPair.getPrivate());
        PKCS10CertificationRequest csr = p10Builder.build(signer);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        PemWriter pemWriter = new PemWriter(new OutputStreamWriter(byteArrayOutputStream));
        pemWriter.writeObject(new PemObject("CERTIFICATE REQUEST", csr.getEncoded()));
        // Closing before toByteArray flushes the writer's buffer; reading the bytes first could
        // return an empty or cut-off block.
        pemWriter.close();

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Reads the public point that is stored inside the SEC1 EC private key structure and returns
     * it as hex. For a 256-bit curve, a 65-byte uncompressed point becomes 64 bytes (X then Y),
     * which is 128 hex characters.
     */
    public String getPublicKeyString(KeyPair keyPair) throws Exception {
        PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(keyPair.getPrivate()
            .getEncoded());
        ECPrivateKey ecPrivateKey = ECPrivateKey.getInstance(privateKeyInfo.parsePrivateKey());
        byte[] originalBytes = ecPrivateKey.getPublicKey().getBytes();
        // drop the leading point-encoding byte
        byte[] transform = new byte[originalBytes.length - 1];
        System.arraycopy(originalBytes, 1, transform, 0, transform.length);
        return Hex.toHexString(transform);
    }

}
