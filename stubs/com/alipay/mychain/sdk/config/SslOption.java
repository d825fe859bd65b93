/*
 * Stand-in for the chain SDK's SslOption, which no registry here serves. The project only extends
 * it (config/MychainClient10Config) and calls none of its members, so it is a plain class.
 */
package com.alipay.mychain.sdk.config;

public class SslOption {
}
