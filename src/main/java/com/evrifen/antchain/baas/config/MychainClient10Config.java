/*
 * Holds everything needed to connect and sign against a chain node: account name, signing key
 * material, TLS private key, certificate and trust store streams, and node addresses. Lombok
 * generates the field accessors and the builder class, while the explicit getters expose the TLS
 * fields under the names SslOption-style callers read.
 */
package com.evrifen.antchain.baas.config;

import com.alipay.mychain.sdk.config.SslOption;

import java.io.InputStream;
import java.security.PrivateKey;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一站式BaaS平台客户端配置参数
 *
 */
@Data
@NoArgsConstructor
@Builder
@AllArgsConstructor
public class MychainClient10Config extends SslOption{

    /**
     * 账户名
     */
    private String account;
    /**
     * 签名私钥
     */
    private PrivateKey userKey;
    /**
     * 恢复签名密钥
     */
    private InputStream recoverKey;
    /**
     * 签名密钥密码
     */
    private String userPassword;
    /**
     * TLS 通道接入私钥
     */
    private InputStream tlsKey;
    /**
     * TLS 通道接入私钥的密码
     */
    private String tlsPassword;
    /**
     * 节点 IP:端口 列表
     */
    private List<String> ipPorts;
    /**
     * TLS 通道接入证书
     */
    private InputStream certStream;
    /**
     * TLS 通道接入TrustStore
     */
    private InputStream trustStoreStream;

    /**
     * Returns the TLS access key stream, not the signing key; the signing key is reached through
     * getUserPrivateKey.
     */
    public InputStream getKeyStream() {
        return tlsKey;
    }

    /**
     * Pairs with getKeyStream: the password here decrypts tlsKey.
     */
    public String getKeyPassword() {
        return tlsPassword;
    }

    public PrivateKey getUserPrivateKey() {
        return userKey;
    }

    public InputStream getCertStream() {
        return certStream;
    }

    public InputStream getTrustStoreStream() {
        return trustStoreStream;
    }

    // truststore密码，固定值
    public String getTrustStorePassword() {
        // Constant rather than a field, so every trust store supplied through trustStoreStream
        // must have been saved with this password.
        return "mychain";
    }

    /**
     * Returns the Lombok-generated builder, so callers can set any subset of fields; unset fields
     * stay null.
     */
    public static MychainClient10ConfigBuilder builder() {
        return new MychainClient10ConfigBuilder();
    }
}
