/*
 * A plain holder of public fields with no checks and only Java's default values (null, false);
 * callers set each field directly.
 */
package com.brasavel.minio.client;

import java.io.File;

/**
 * Settings of the object store client given to MinioClientImpl.init: the store's address, its
 * keys, the bucket that receives the uploads, and an optional file that traces every request.
 */
public class MinioConfig {

    public String endpoint;
    public String accessKey;
    public String secretKey;
    public String bucketName;
    public boolean traceOn;
    public File traceFile;
}
