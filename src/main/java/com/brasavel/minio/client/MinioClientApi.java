package com.brasavel.minio.client;

/**
 * Uploads a local file to the object store under the given object name.
 */
public interface MinioClientApi {

    /**
     * 同步上传文件
     * @param objectName
     * @param filePath
     * @return 上传成功的Url
     */
    String uploadFile(String objectName, String filePath);

    /**
     * 异步上传文件,通过回调返回结果
     * @param objectName
     * @param filePath
     * @param callback
     */
    void uploadFile(String objectName, String filePath,MinioCallback callback);
}
