/*
 * Hands out the shared MinioClientImpl typed as MinioClientApi; init exists only on the
 * implementation.
 */
package com.brasavel.minio.client;

public class MinioClientFactory {

    public static MinioClientApi getClient() {
        return MinioClientImpl.getClient();
    }

}
