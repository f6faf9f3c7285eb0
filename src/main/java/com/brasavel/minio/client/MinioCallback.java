/*
 * Receives an asynchronous upload's result: the object URL, or the exception.
 */
package com.brasavel.minio.client;

public interface MinioCallback {

    void onSuccess(String objectUrl);

    void onFailure(Exception e);
}
