package com.evrifen.antchain.baas;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class BaasApplication {

    public static void main(String[] args) {
        SpringApplication.run(BaasApplication.class, args);
    }
}
