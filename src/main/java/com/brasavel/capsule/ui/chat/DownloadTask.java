/*
 * Runnable that downloads one chat message's media from its URL into the per-conversation
 * directory and records the local path and duration on the message bean. It then stores the bean
 * through AmrManager and removes the URL from AmrManager's download tasks. A failed download
 * leaves the path null, but the update and the removal still run.
 */
package com.brasavel.capsule.ui.chat;

import android.util.Log;

import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.utils.SilentRecord;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.Utility;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 文件下载
 */

public class DownloadTask implements Runnable {


    //传过来的数据
    private ChatMsgBean msgBean;

    public DownloadTask(ChatMsgBean msgBean){
        this.msgBean = msgBean;
    }

    /**
     * Returns the absolute path of the written file, or null if the file cannot be created or any
     * exception occurs while connecting or copying. An existing file with the same name is
     * overwritten, because FileOutputStream truncates it.
     */
    private String loadVoiceFile(String url, String dir, String filename) {
        File fvoiceDir = new File(dir);
        if (!fvoiceDir.exists()) {
            fvoiceDir.mkdirs();
        } else if (fvoiceDir.exists()) {
            if (fvoiceDir.isFile()) {
                fvoiceDir.deleteOnExit();
                fvoiceDir.mkdirs();
            }
        }
        File voiceFile = new File(fvoiceDir, filename);
        try {
            voiceFile.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("下载语聊文件，创建文件的时候报错："+e);
            Log.e("下载文件","下载语聊文件，创建文件的时候报错：111111 "+e.toString());
            return null;
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new URL(url).openConnection().getInputStream();
            outputStream = new FileOutputStream(voiceFile);
            // Copies in 1 KB chunks until read returns -1. The finally block closes both streams
            // on success and on failure alike.
            byte[] buffer = new byte[1024];
            int readLength;
            while ((readLength = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readLength);
            }
            return voiceFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("下载文件","下载语聊文件，创建文件的时候报错：2222 "+e.toString());
        } finally {
            closeSilent(inputStream);
            closeSilent(outputStream);
        }
        return null;
    }

    private void closeSilent(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {

        // The file name uses the raw sender id, while the directory uses processed ids.
        String filename = generateFileName(msgBean.getFrom(), msgBean.getMsgType(), msgBean.getMsgTime());
        String filePath = ChatDbFactory.generateFilePath(msgBean.getFrom(), msgBean.getTo());
        String msgPath = loadVoiceFile(msgBean.getUrl(),filePath, filename);
        // The path is set even when it is null, replacing any earlier value on the bean.
        msgBean.setPath(msgPath);
        if (!StringUtil.isEmpty(msgPath)) {
            // The duration is read from the saved file only after a successful download; otherwise
            // length keeps its previous value.
            int duration = Utility.getFileDuration(msgPath);
            msgBean.setLength(duration);
        }

        postResult();
        //不管成功失败，都要把这个下载的地址给去除掉，让下一个来
        removeTask();
    }

    /**
     * 根据要下载的是不是语音文件来判断，文件的类型
     * @param from
     * @param msgType
     * @param msgTime
     * @return
     */
    private String generateFileName(String from, int msgType, long msgTime) {
        // Message type 6 gets a .jpg extension and every other type gets .amr. The middle part is
        // generated from the message time, giving "<from>_<generated name>.jpg".
        if(msgType == 6){
            return String.format("%s_%s.jpg", from, new SilentRecord.DefaultAmrNameGenerator().generateName(msgTime));
        }
        return String.format("%s_%s.amr", from, new SilentRecord.DefaultAmrNameGenerator().generateName(msgTime));
    }

    private void postResult() {
        LogUtils.e("文件下载完成，更新数据库状态");
        Log.e("下载文件","文件下载完成 =========================");
        // Writes the path and length back through AmrManager for this message, whether or not the
        // download succeeded.
        AmrManager.getManager().updateInMessageById(App.appContext,msgBean);
    }

    private void removeTask() {
        AmrManager.getManager().removeDownloadTask(msgBean.getUrl());
    }

}
