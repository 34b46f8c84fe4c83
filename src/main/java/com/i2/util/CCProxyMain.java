package com.i2.util;

public class CCProxyMain {

    public static void main(String[] args) {
        new CCProxyClient().register();
    }
}
