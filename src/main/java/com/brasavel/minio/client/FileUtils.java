/*
 * Static helpers for local files: recursive deletion, copying with optional overwrite, and moving
 * as a copy followed by deletion of the source. Deletion returns nothing and swallows exceptions,
 * logging each file's outcome instead, while copy and move return a boolean that is false on every
 * failure path. moveFile builds on copyFile and the path-based deleteFile, which hands the File to
 * the recursive overload.
 */
package com.brasavel.minio.client;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private static final String TAG = "FileUtils";


    /**
     * 删除指定文件或文件夹
     *
     * @param path 文件或文件夹路径
     */
    public static void deleteFile(String path) {
        // A null or empty path, or one that does not exist, is ignored; any exception raised
        // during deletion is dropped.
        if (TextUtils.isEmpty(path)) {
            return;
        } else {
            try {
                File file = new File(path);
                if (file.exists()) {
                    deleteFile(file);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 递归删除指定文件夹下的所有文件和文件夹
     *
     * @param file 文件或文件夹
     */
    public static void deleteFile(File file) {
        try {
            if (file.exists()) {
                if (file.isFile()) {// 判断是否为文件
                    Log.d(TAG, "删除文件[" + file.getPath() + "]" + (file.delete() ? "成功" : "失败"));
                } else if (file.isDirectory()) {
                    // Children are deleted first because File.delete removes a directory only when
                    // it is empty. listFiles gives null on an I/O error, and then the directory
                    // delete is simply attempted and its result logged.
                    File files[] = file.listFiles();
                    if (files != null && files.length != 0) {
                        for (File f : files) {// 删除所有文件
                            deleteFile(f);
                        }
                        Log.d(TAG, "删除文件夹[" + file.getPath() + "]" + (file.delete() ? "成功" : "失败"));// 删除所有文件后删除文件夹本身
                    } else {
                        Log.d(TAG, "删除文件夹[" + file.getPath() + "]" + (file.delete() ? "成功" : "失败")); //文件夹为空则直接删除文件夹
                    }
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * 复制文件
     *
     * @param sourcePath       源文件路径
     * @param targetPath       目标文件路径
     * @param coverExitingFile 存在时是否覆盖
     * @return 复制是否成功
     */
    public static boolean copyFile(String sourcePath, String targetPath, boolean coverExitingFile) {
        String rs;
        //要复制的文件目录
        File soureceFile = new File(sourcePath);
        if (!soureceFile.exists()) {
            rs = "源文件：" + sourcePath + "不存在！";
            return false;
        }
        if (!soureceFile.isFile()) {
            rs = "复制文件失败，源文件：" + sourcePath + "不是一个文件！";
            return false;
        }
        //要粘贴的文件目录
        File targetFile = new File(targetPath);

        // With coverExitingFile false, an existing target makes the copy fail at once; with true,
        // the target is deleted before writing, and FileOutputStream truncates it anyway if that
        // delete did not succeed.
        if (targetFile.exists()) {
            //存在时是否覆盖
            if (coverExitingFile) {
                File existFile = new File(targetPath);
                existFile.delete();
            } else {
                return false;
            }
        } else {
            //目标文件的上级目录不存在时创建
            if (!targetFile.getParentFile().exists() && !targetFile.getParentFile().mkdirs()) {
                return false;
            }
        }
        //以下为复制文件的代码
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(soureceFile);
            os = new FileOutputStream(targetFile);
            // 1K缓冲
            byte[] bt = new byte[1024];
            int temp;
            // Copies in chunks of up to 1024 bytes until read returns -1: a 2500-byte file is
            // written as 1024, 1024 and 452 bytes.
            while ((temp = is.read(bt)) != -1) {
                os.write(bt, 0, temp);
            }
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            // The output stream is closed before the input; errors while closing are ignored and
            // do not change the true result.
            try {
                if (os != null)
                    os.close();
                if (is != null)
                    is.close();
            } catch (IOException e) {
            }
        }
        return true;
    }

    /**
     * 剪切文件
     *
     * @param sourcePath       源文件路径
     * @param targetPath       目标文件路径
     * @param coverExitingFile 存在时是否覆盖
     * @return 剪切是否成功
     */
    public static boolean moveFile(String sourcePath, String targetPath, boolean coverExitingFile) {
        // The source is removed only after a successful copy; the return value reflects the copy
        // alone, since deleteFile reports no outcome.
        if (copyFile(sourcePath, targetPath, coverExitingFile)) {
            deleteFile(sourcePath);
            return true;
        }
        return false;
    }
}
