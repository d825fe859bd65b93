/*
 * Loads a JKS keystore, takes the certificate stored under the alias "ca" and renders it as a PEM
 * CERTIFICATE block. main prints the block to standard output, and each trust2ca overload builds
 * it into a new byte buffer instead. The two overloads differ only in whether the keystore arrives
 * as a stream or as bytes already held in a buffer.
 */
package com.evrifen.antchain.baas.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

import java.util.Base64;

public class Trust2Crt {
    public static void main(String[] args) throws Exception{
        KeyStore jksKeystore = KeyStore.getInstance("JKS");
        // The first argument, when given, is the keystore path; otherwise a fixed default path is
        // used. The keystore password is fixed in code.
        jksKeystore.load(new FileInputStream(args.length > 0 ? args[0] : "/Users/example/Downloads/trustCa6"), "mychain".toCharArray());

        // getCertificate returns null when the alias is absent, and getEncoded then throws
        // NullPointerException.
        Certificate certificate = jksKeystore.getCertificate("ca");
        // The MIME encoder breaks the Base64 into lines of at most 76 characters separated by
        // CRLF, so the body spans several lines between the markers.
        String b64 = Base64.getMimeEncoder().encodeToString(certificate.getEncoded());
        System.out.println("-----BEGIN CERTIFICATE-----");
        System.out.println(b64);
        System.out.println("-----END CERTIFICATE-----");
    }

    private ByteArrayOutputStream trust2ca(InputStream inputStream) throws  Exception{
        KeyStore jksKeystore = KeyStore.getInstance("JKS");
        jksKeystore.load(inputStream, "mychain".toCharArray());

        Certificate certificate = jksKeystore.getCertificate("ca");
        String b64 = Base64.getMimeEncoder().encodeToString(certificate.getEncoded());
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        byteArrayOutputStream.write("-----BEGIN CERTIFICATE-----\n".getBytes());
        byteArrayOutputStream.write(b64.getBytes());
        byteArrayOutputStream.write("\n".getBytes());
        byteArrayOutputStream.write("-----END CERTIFICATE-----\n".getBytes());
        return byteArrayOutputStream;
    }

    private ByteArrayOutputStream trust2ca(ByteArrayOutputStream outputStream) throws  Exception{
        // Copies the buffer's bytes into an input stream so the keystore can load from them; the
        // argument buffer itself is left unchanged.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(outputStream.toByteArray());
        KeyStore jksKeystore = KeyStore.getInstance("JKS");
        jksKeystore.load(byteArrayInputStream, "mychain".toCharArray());

        Certificate certificate = jksKeystore.getCertificate("ca");
        String b64 = Base64.getMimeEncoder().encodeToString(certificate.getEncoded());
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        byteArrayOutputStream.write("-----BEGIN CERTIFICATE-----\n".getBytes());
        byteArrayOutputStream.write(b64.getBytes());
        byteArrayOutputStream.write("\n".getBytes());
        byteArrayOutputStream.write("-----END CERTIFICATE-----\n".getBytes());
        return byteArrayOutputStream;
    }
}
