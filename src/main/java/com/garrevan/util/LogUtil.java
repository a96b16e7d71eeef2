/*
 * Gates logcat output and optional file logging behind process-wide static switches. enableLog
 * decides whether anything is logged and sets the minimum priority. setLogPath has to be called
 * before any line can reach a file, because writeToFile is only reached while logFile is non-null.
 * Every caller in the process shares these settings.
 */
package com.garrevan.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtil {
    private static boolean isDebug = false;
    private static boolean isWriteExtSD = false;
    private static int level = Log.VERBOSE;
    private static File logFile = null;

    //开启日志，level为android.util.Log的优先级，低于它的日志丢弃
    public static void enableLog(boolean isDebug, boolean isWriteExtSD, int level) {
        LogUtil.isDebug = isDebug;
        LogUtil.isWriteExtSD = isWriteExtSD;
        LogUtil.level = level;
    }

    //日志文件：应用外部存储目录下的path
    public static void setLogPath(Context cxt, String path) {
        logFile = new File(cxt.getExternalFilesDir(null), path);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, isWriteExtSD);
    }

    //writeFile为true时无论isWriteExtSD都写入文件
    public static void d(String tag, String msg, boolean writeFile) {
        log(Log.DEBUG, tag, msg, writeFile);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg, isWriteExtSD);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg, isWriteExtSD);
    }

    private static void log(int priority, String tag, String msg, boolean writeFile) {
        // Example: with level Log.ERROR (6), a d() call at DEBUG (3) is dropped and an e() call
        // passes.
        if (!isDebug || priority < level) {
            return;
        }
        // A null message becomes the text "null" before it reaches logcat or the file.
        msg = String.valueOf(msg);
        Log.println(priority, tag, msg);
        if (writeFile && logFile != null) {
            writeToFile(tag + ": " + msg);
        }
    }

    //追加写入日志文件
    private static synchronized void writeToFile(String line) {
        File dir = logFile.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // Append mode keeps earlier lines. A failed write is only reported to logcat, and that
        // line is lost.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(time + " " + line + "\n");
        } catch (IOException e) {
            Log.e("LogUtil", "write log file failed: " + e.getMessage());
        }
    }
}
