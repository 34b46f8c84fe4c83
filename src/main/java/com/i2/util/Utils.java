package com.i2.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class Utils {

    // 读取配置文件
    public static Properties loadConf(String path) {
        Properties pps = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            pps.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return pps;
    }

    // 配置文件目录：工作目录下的 conf/
    public static String getConfPath() {
        return System.getProperty("user.dir") + File.separator + "conf" + File.separator;
    }
}
