/*
 * Uploads local files to one bucket through a MinioClientExt held by a single lazily created
 * instance. An upload either blocks and returns the object URL, or runs on a bounded thread pool
 * and reports through MinioCallback. init must succeed once before any upload, because both upload
 * methods check the shared initialized flag and throw otherwise, and calling init after it has
 * succeeded throws. If init fails, its exception is printed and the flag stays false, so init can
 * be called again.
 */
package com.brasavel.minio.client;

import io.minio.MinioClientExt;
import io.minio.errors.InvalidArgumentException;

import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MinioClientImpl implements MinioClientApi {

    private static final String TAG = "MinioClientImpl";

    private MinioClientExt minioClient;

    private String bucketName;

    private final static int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Core threads are the CPU count minus one, kept between 2 and 4: 8 CPUs give 4 core and 17
     * maximum threads, and 1 CPU gives 2 and 3.
     */
    private final static int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    private final static int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private final static int KEEP_ALIVE_SECONDS = 30;

    private static final ThreadFactory S_THREAD_FACTORY = new ThreadFactory() {

        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "Minio Executors #" + mCount.getAndIncrement());
        }
    };

    /**
     * ThreadPoolExecutor adds threads beyond the core size only once this 128-slot queue is full.
     * Beyond the maximum thread count as well, execute throws RejectedExecutionException to the
     * caller of the asynchronous upload.
     */
    private static final BlockingQueue<Runnable> S_POOL_WORK_QUEUE = new LinkedBlockingQueue<Runnable>(128);

    private final Executor networkIO = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
            KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, S_POOL_WORK_QUEUE, S_THREAD_FACTORY);


    private MinioClientImpl() {
    }

    /**
     * The holder class is loaded on the first getClient call, so the single instance is created
     * lazily and thread-safely through class initialization.
     */
    private static class InstanceHolder {
        private static final MinioClientImpl INSTANCE = new MinioClientImpl();
        private static boolean initialized = false;
    }

    public static MinioClientImpl getClient() {
        return InstanceHolder.INSTANCE;
    }

    public void init(MinioConfig config) {
        if (InstanceHolder.initialized) {
            throw new RuntimeException("can not duplicated initialize !");
        }
        try {
            minioClient = new MinioClientExt(config.endpoint, config.accessKey, config.secretKey);
            if (config.traceOn) {
                if (config.traceFile == null) {
                    throw new IllegalArgumentException("missing parameter 'traceFile'");
                }
                // A trace file that does not exist yet is created by FileOutputStream; an existing
                // path must be a regular file.
                if (config.traceFile.exists() && !config.traceFile.isFile()) {
                    throw new InvalidArgumentException("'" + config.traceFile + "': not a regular file");
                }
                FileOutputStream out = new FileOutputStream(config.traceFile);
                minioClient.traceOn(out);
            }
            bucketName = config.bucketName;
            InstanceHolder.initialized = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkInitialize() {
        if (!InstanceHolder.initialized) {
            throw new RuntimeException("initialize first");
        }
    }

    @Override
    public String uploadFile(final String objectName, final String filePath) {
        checkInitialize();
        // A null or empty object name, or any failure while uploading or building the URL, yields
        // an empty string rather than an exception.
        if (objectName == null || "".equals(objectName)) {
            return "";
        }
        try {
            minioClient.putObject(bucketName, objectName, filePath);
            return minioClient.getObjectUrl(bucketName, objectName);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public void uploadFile(final String objectName, final String filePath, final MinioCallback callback) {
        checkInitialize();
        // An empty name is reported to the callback synchronously on the caller's thread;
        // otherwise the callback runs on a pool thread.
        if (objectName == null || "".equals(objectName)) {
            callback.onFailure(new InvalidArgumentException("null object name is not allowed"));
            return;
        }

        networkIO.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    minioClient.putObject(bucketName, objectName, filePath);
                    callback.onSuccess(minioClient.getObjectUrl(bucketName, objectName));
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e);
                }
            }
        });
    }

}
