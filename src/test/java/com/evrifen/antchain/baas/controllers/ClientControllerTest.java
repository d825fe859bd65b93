package com.evrifen.antchain.baas.controllers;

import static com.evrifen.antchain.baas.controllers.CryptoControllerTest.csr;
import static com.evrifen.antchain.baas.controllers.CryptoControllerTest.decrypt;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class ClientControllerTest {

    @Autowired
    MockMvc mvc;

    MockHttpSession session = new MockHttpSession();

    @Test
    void setUpStepByStepThenPanorama() throws Exception {
        assertThat(step("/api/client/createAccount?account=bob")).containsEntry("info", "success");
        Map<String, Object> user = step("/api/client/createUserKey?cipherSuit=ec&password=Abcdef1_");
        Map<String, Object> tls = step("/api/client/createTlsKey?tlsAlgo=rsa&password=Xyz_1234");
        Map<String, Object> panorama = step("/api/client/panorama");

        assertThat(panorama).containsEntry("account", "bob").containsEntry("pub", user.get("pub"))
            .containsEntry("csr", tls.get("csr")).containsEntry("userPassword", "Abcdef1_")
            .containsEntry("tlsPassword", "Xyz_1234");
        assertThat(decrypt((String) panorama.get("userKey"), "Abcdef1_").getEncoded())
            .isEqualTo(decrypt((String) user.get("privateKey"), "Abcdef1_").getEncoded());
        assertThat(decrypt((String) panorama.get("tlsKey"), "Xyz_1234").getEncoded())
            .isEqualTo(decrypt((String) tls.get("privateKey"), "Xyz_1234").getEncoded());
        csr((String) panorama.get("csr"));
    }

    @Test
    void stepsOutOfOrderAreRefused() throws Exception {
        refused("/api/client/createUserKey?cipherSuit=ec&password=Abcdef1_", "you have to input account name");
        step("/api/client/createAccount?account=bob");
        refused("/api/client/createTlsKey?tlsAlgo=ec&password=Abcdef1_", "you have to generate signature key");
        refused("/api/client/createUserKey?cipherSuit=rsa&password=Abcdef1_", "unrecognized algo");
        refused("/api/client/createTlsKey?tlsAlgo=ec&password=Abcdef1_", "you have to generate signature key");
        step("/api/client/createUserKey?cipherSuit=sm&password=Abcdef1_");
        refused("/api/client/panorama", "you have something unfinished");
        step("/api/client/createTlsKey?tlsAlgo=ec&password=Abcdef1_");
        step("/api/client/createAccount?account=alice");
        refused("/api/client/panorama", "you have something unfinished");
        // another session starts from the beginning
        session = new MockHttpSession();
        refused("/api/client/panorama", "you have something unfinished");
    }

    Map<String, Object> step(String url) throws Exception {
        String body = mvc.perform(get(url).session(session)).andExpect(status().isOk())
            .andReturn().getResponse().getContentAsString();
        return new ObjectMapper().readValue(body, Map.class);
    }

    void refused(String url, String message) throws Exception {
        mvc.perform(get(url).session(session)).andExpect(status().isInternalServerError())
            .andExpect(jsonPath("$.errorMsg").value(message));
    }
}
