package com.evrifen.antchain.baas.crypto;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Trust2CrtTest {

    @Test
    void printsTheCaCertificateOfATrustStoreAsPem(@TempDir Path dir) throws Exception {
        KeyPair keyPair = new GenerateKeyService().generateEncryptedRsaPrivateKey("Abcdef1_", true,
            new ByteArrayOutputStream());
        X500Name name = new X500Name("CN=test ca");
        Certificate ca = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
            BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keyPair.getPublic())
            .build(new JcaContentSignerBuilder("SHA256WithRSA").build(keyPair.getPrivate())));
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        store.setCertificateEntry("ca", ca);
        Path file = dir.resolve("truststore");
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            store.store(out, "mychain".toCharArray());
        }

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(printed));
        try {
            Trust2Crt.main(new String[] {file.toString()});
        } finally {
            System.setOut(stdout);
        }

        assertThat(printed.toString()).startsWith("-----BEGIN CERTIFICATE-----");
        assertThat(CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(printed.toByteArray()))).isEqualTo(ca);
    }
}
