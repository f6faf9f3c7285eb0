/*
 * Static logger that sends messages to Logcat and to logFile, each under its own threshold, plus a
 * crash recorder that appends device and stack details to a file on external storage. Every level
 * method checks both thresholds first and builds a tag from the calling frame only when at least
 * one of them will log. Thresholds and the file name are static state set by init and read by
 * every call without locking.
 */
package com.brasavel.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * log类
 */
public final class FileLogger {

    private static String logFileName = "filelog.txt";//日志文件名称
    /**
     * Thresholds are compared with the android.util.Log constants (VERBOSE 2 up to ASSERT 7): a
     * message is logged when its level is at least the threshold. The defaults send every level to
     * Logcat and none to logFile, since ERROR is 6, below 7.
     */
    public static  int fileLogLevel=7;
    public  static int logLevel=2;
    /**
     * When non-empty, this is prefixed to every tag, followed by a colon.
     */
    public  static String customTagPrefix = "";

    //格式化时间
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:sss ", Locale.CHINESE);

    private static PrintWriter mPrintWriter;
    
    public static void init(Context ctx,int logLevel,int fileLogLevel) {
        // Dots in the package name become underscores, so com.a.b gives com_a_b.txt.
        logFileName = ctx.getApplicationInfo().packageName.replace(".", "_") + ".txt";
        FileLogger.logLevel = logLevel;
        FileLogger.fileLogLevel = fileLogLevel;
    }

    public static void init(String filePath, int logLevel, int fileLogLevel) {
        // Only the part after the last slash is kept, so /sdcard/x/app.txt gives app.txt. With no
        // slash, lastIndexOf returns -1 and the whole string is kept.
        logFileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        FileLogger.logLevel = logLevel;
        FileLogger.fileLogLevel = fileLogLevel;
    }
    public static void d(String content) {
        // The outer check skips the stack walk when neither threshold allows DEBUG. For example,
        // with logLevel 4 and fileLogLevel 7 this call does nothing.
        if (logLevel <= Log.DEBUG || fileLogLevel<=Log.DEBUG) {
            String tag = generateTag(getCallerStackTraceElement());
            if(logLevel <= Log.DEBUG)
                Log.d(tag, content);
            if(fileLogLevel<=Log.DEBUG)
                logFile(Log.DEBUG, tag, content);
        }
    }

    public static void d(String content, Throwable tr) {
        if (logLevel <= Log.DEBUG || fileLogLevel<=Log.DEBUG) {
            String tag = generateTag(getCallerStackTraceElement());
            if(logLevel <= Log.DEBUG)
                Log.d(tag, content, tr);
            if(fileLogLevel<=Log.DEBUG)
                logFile(Log.DEBUG, tag, content, tr);
        }
    }

    public static void e(String content) {
        if (logLevel <= Log.ERROR || fileLogLevel <= Log.ERROR) {
            String tag = generateTag(getCallerStackTraceElement());
            if(logLevel <= Log.ERROR)
                Log.e(tag, content);
            if(fileLogLevel <= Log.ERROR)
                logFile(Log.ERROR, tag, content);
        }
    }

    public static void e(String content, Throwable tr) {
        if (logLevel <= Log.ERROR || fileLogLevel <= Log.ERROR) {
            String tag = generateTag(getCallerStackTraceElement());
            if(logLevel <= Log.ERROR)
                Log.e(tag, content, tr);
            if(fileLogLevel <= Log.ERROR)
                logFile(Log.ERROR, tag, content, tr);
        }
    }

    public static void i(String content) {
        if (logLevel <= Log.INFO || fileLogLevel <= Log.INFO) {
            String tag = generateTag(getCallerStackTraceElement());
            if(logLevel <= Log.INFO)
                Log.i(tag, content);
            if(fileLogLevel <= Log.INFO)
                logFile(Log.INFO, tag, content);
        }
    }

    public static void i(String content, Throwable tr) {
        if (logLevel <= Log.INFO || fileLogLevel <= Log.INFO) {
            String tag = generateTag(getCallerStackTraceElement());
            if(logLevel <= Log.INFO)
                Log.i(tag, content);
            if(fileLogLevel <= Log.INFO)
                logFile(Log.INFO, tag, content);
        }
    }

    public static void v(String content) {
        if (logLevel <= Log.VERBOSE || fileLogLevel <= Log.VERBOSE) {
            String tag =  generateTag(getCallerStackTraceElement());
            if(logLevel <= Log.VERBOSE)
                Log.v(tag, content);
            if(fileLogLevel <= Log.VERBOSE)
                logFile(Log.VERBOSE, tag, content);
        }
    }

    public static void v(String content, Throwable tr) {
        if (logLevel <= Log.VERBOSE|| fileLogLevel <= Log.VERBOSE) {
            String tag =  generateTag(getCallerStackTraceElement());
            if(logLevel <= Log.VERBOSE)
                Log.v(tag, content, tr);
            if(fileLogLevel <= Log.VERBOSE)
                logFile(Log.VERBOSE, tag, content, tr);
        }
    }

    public static void w(String content) {
        if (logLevel <= Log.WARN || fileLogLevel <= Log.WARN) {
            String tag =  generateTag(getCallerStackTraceElement());
            if(logLevel <= Log.WARN)
                Log.d(tag, content);
            if(fileLogLevel <= Log.WARN)
                logFile(Log.WARN, tag, content);
        }
    }

    public static void w(String content, Throwable tr) {
        if (logLevel <= Log.WARN || fileLogLevel <= Log.WARN) {
            String tag =  generateTag(getCallerStackTraceElement());
            if(logLevel <= Log.WARN)
                Log.d(tag, content, tr);
            if(fileLogLevel <= Log.WARN)
                logFile(Log.WARN, tag, content, tr);
        }
    }

    /**
     * Logs only the throwable: Logcat gets it through Log.w, and logFile gets empty text along
     * with it.
     */
    public static void w(Throwable tr) {
        if (logLevel <= Log.WARN || fileLogLevel <= Log.WARN) {
            String tag =  generateTag(getCallerStackTraceElement());
            if(logLevel <= Log.WARN)
                Log.w(tag, tr);
            if(fileLogLevel <= Log.WARN)
                logFile(Log.WARN, tag, tr);
        }

    }

    /**
     * Both short forms delegate to the four-argument logFile, passing a null throwable or empty
     * text.
     */
    private static void logFile(int level, String tag, String text) {
        logFile(level, tag, text, null);
    }

    private static void logFile(int level, String tag, Throwable tr) {
        logFile(level, tag, "", tr);
    }

    /**
     * Builds one line from the formatted timestamp, a lowercase level word, the tag and the text,
     * ending in a newline. Levels outside the five known ones get "unkown:".
     */
    private static void logFile(int level, String tag, String text, Throwable tr) {
        StringBuilder logBuilder = new StringBuilder();
        Date nowtime = Calendar.getInstance().getTime();
        logBuilder.append(DATE_FORMAT.format(nowtime));
        switch (level) {
            case Log.DEBUG:
                logBuilder.append("debug:");
                break;
            case Log.ERROR:
                logBuilder.append("error:");
                break;
            case Log.INFO:
                logBuilder.append("info:");
                break;
            case Log.VERBOSE:
                logBuilder.append("verbose:");
                break;
            case Log.WARN:
                logBuilder.append("warn:");
                break;
            default:
                logBuilder.append("unkown:");
                break;
        }

        logBuilder.append(" " + tag + "  " + text + "\n");

    }

    public static StackTraceElement getCallerStackTraceElement() {
        // Index 4 assumes exactly one public level method sits between this method and the user's
        // call. Calling it from any other depth, even directly, names a different frame.
        return Thread.currentThread().getStackTrace()[4];
    }

    public static String generateTag(StackTraceElement caller) {
        String tag = "%s.%s(L:%d)";
        String callerClazzName = caller.getClassName();
        callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1);
        tag = String.format(tag, new Object[]{callerClazzName, caller.getMethodName(), caller.getLineNumber()});
        tag = TextUtils.isEmpty(customTagPrefix) ? tag : customTagPrefix + ":" + tag;
        return tag;
    }

    /**
     * 程序异常后记录错误异常到日志文件中
     * @param context
     * @param throwable
     */
    public static void recordCrashToFile(Context context, Throwable throwable){

    	StringBuffer sb = new StringBuffer();
        Context ctx = context.getApplicationContext();
        // 获取程序包名,以获取程序版本信息
        String packageName = ctx.getPackageName();
        // 获取程序的版本号
        String versionName = "";
        String version = "";
        // The whole report is built inside this try. If getPackageInfo or a later step throws,
        // only what was appended before the failure is written, possibly nothing.
        try {
            // 获取程序包信息
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            versionName = packageInfo.versionName;
            version = String.valueOf(packageInfo.versionCode);

            String  mGetMobileInfo = getMobileInfo();
            String strErrorInfo = getErrorInfo(throwable);
            // Long stack traces are cut to their first 3000 characters.
            if(strErrorInfo.length() > 3000)
                strErrorInfo = strErrorInfo.substring(0, 3000);
            sb.append("---------START-----------");
            sb.append(new Date().toString());
            sb.append("-------------\r\n");
            sb.append("\r\n");
            sb.append("versioninfo:");
            sb.append(versionName + "/" + version);
            sb.append("\r\n");
            sb.append("mobileInfo:");
            sb.append(mGetMobileInfo);
            sb.append("\r\n");
            sb.append("errorinfo:");
            sb.append(strErrorInfo);
            sb.append("\r\n---------END  -----------");
            sb.append(new Date().toString());
            sb.append("---------------------\r\n");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String path = "";
        FileWriter fileWriter = null;
        PrintWriter printWriter = null;
        // The crash file name is the package name with underscores plus _crashlog.txt, kept apart
        // from logFileName.
        String logFileName = context.getPackageName().replace(".", "_") + "_crashlog.txt";
        try
        {
            // A path is set only when external storage is mounted, under the storage root in
            // /Log/Crash/. Otherwise path keeps the literal "" and the method returns without
            // writing.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                String LOGDIR = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Log/Crash/";
                File dir = new File(LOGDIR);
                if(!dir.exists()){
                    dir.mkdirs();
                }
                path =  LOGDIR + logFileName;
            }

            if(path == "")
                return;

            File file = new File(path);
            if(!file.exists()){
                file.createNewFile();
            }
            // The file is opened in append mode, so each crash adds a START/END block after the
            // earlier ones.
            fileWriter = new FileWriter(file, true);
            printWriter = new PrintWriter(fileWriter);
            printWriter.print(sb.toString());
        } catch (Exception e) {

        }finally{
            // Any failure while writing is swallowed, and both writers are closed either way.
            if(printWriter != null)
                printWriter.close();
            if(fileWriter != null){
                try {
                    fileWriter.close();
                } catch (IOException e) {
                }
            }

        }

    }

    /**
     * Captures the full printStackTrace text, including causes, into a string.
     */
    private static String getErrorInfo(Throwable throwable) { Writer writer = new
            StringWriter(); PrintWriter pw = new PrintWriter(writer);
        throwable.printStackTrace(pw); pw.close();
        return writer.toString(); }

    // 构建错误信息
    private static String getMobileInfo() {
        StringBuffer sb = new StringBuffer();
        try {
            // 利用反射获取Build的所有属性
            Field[] fields = Build.class.getDeclaredFields();
            // Each declared field of Build is read as a static value and appended as a name=value
            // line. The first exception ends the loop, and the lines gathered so far are returned.
            for (Field field : fields) {
                // 暴力反射,获取私有的信息
                field.setAccessible(true);
                String name = field.getName();
                String value = field.get(null).toString();
                sb.append(name);
                sb.append("=");
                sb.append(value);
                sb.append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

}
