package com.evrifen.antchain.baas.config;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

import com.alipay.mychain.sdk.config.SslOption;
import org.junit.jupiter.api.Test;

class MychainClient10ConfigTest {

    @Test
    void builtConfigServesTheSdkNames() throws Exception {
        PrivateKey userKey = KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate();
        InputStream tlsKey = new ByteArrayInputStream(new byte[1]);
        SslOption option = MychainClient10Config.builder().account("bob").userKey(userKey)
            .tlsKey(tlsKey).tlsPassword("Abcdef1_").build();

        MychainClient10Config config = (MychainClient10Config) option;
        assertThat(config.getKeyStream()).isSameAs(tlsKey);
        assertThat(config.getKeyPassword()).isEqualTo("Abcdef1_");
        assertThat(config.getUserPrivateKey()).isSameAs(userKey);
        assertThat(config.getTrustStorePassword()).isEqualTo("mychain");
    }
}
