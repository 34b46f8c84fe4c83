package com.i2.dtov2.common;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Utils {

    // 创建线程池，线程以 threadName 命名
    public static ThreadPoolExecutor initPool(int corePoolSize, int maxPoolSize, int queueCapacity, String threadName) {
        return new ThreadPoolExecutor(corePoolSize, maxPoolSize, 60L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(queueCapacity), r -> new Thread(r, threadName));
    }
}
