package com.i2.util;

import com.i2.dto.Constants;

import java.util.Properties;

public class SystemConfig {

    private static SystemConfig instance;
    private final Properties pps;

    private SystemConfig() {
        pps = Utils.loadConf(Utils.getConfPath() + Constants.SYSTEM_CONFIG_FILE);
    }

    public static synchronized SystemConfig getInstance() {
        if (instance == null) {
            instance = new SystemConfig();
        }
        return instance;
    }

    public String getConfigByKey(String key) {
        return pps.getProperty(key);
    }
}
