/*
 * Application base that keeps a static reference to itself and, in the main process only, installs
 * a crash handler before running the onMainProcessCreate hook. The handler writes the throwable's
 * message and stack trace to a file named by the local time under StoragePaths.LOG_DIR, then hands
 * the crash to the previously installed handler. The start/stop pair drives the onStart/onStop
 * hooks, and a started flag keeps onStart from repeating.
 */
package com.lantavan.common;

import android.app.ActivityManager;
import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.lantavan.common.util.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BaseApplication extends MultiDexApplication {
    /**
     * Set in onCreate, so getInstance returns null if called before the application has been
     * created.
     */
    private static BaseApplication instance;

    private boolean started;

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * 全局CrashHandler
     */
    private final void setupCrashHandler() {
        if (isMainProcess()) {
            Thread.setDefaultUncaughtExceptionHandler(
                    new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));

            onMainProcessCreate();
        }
    }

    /**
     * The main process is the running process whose pid matches ours and whose name equals the
     * package name; secondary processes declared with names such as ":remote" fail the name check.
     */
    private boolean isMainProcess() {
        ActivityManager am =
                ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();

        for (ActivityManager.RunningAppProcessInfo info : infos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }

        return false;
    }

    private class CrashHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler defaultHandler;

        private CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
            this.defaultHandler = defaultHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            File logDir = new File(StoragePaths.LOG_DIR);

            if (!logDir.exists()) {
                logDir.mkdirs();
            }

            // Names the log file from the current local time down to the second, with no
            // extension.
            DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String fileName = df.format(new Date());

            try {
                PrintStream print = new PrintStream(logDir.getAbsolutePath() +
                        "/" + fileName);
                print.println(throwable.getMessage());
                throwable.printStackTrace(print);
                print.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Passing the crash on keeps the platform's or an earlier handler's reporting and
            // termination behaviour after the file is written.
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    protected void onMainProcessCreate() {
    }

    protected void onStop() {
    }

    protected void onStart() {
    }

    /**
     * The flag makes repeated calls cheap: onStart runs only on the first call after creation or
     * after stop().
     */
    public final void start() {
        if (!started) {
            started = true;
            onStart();
        }
    }

    /**
     * Clears the flag and calls onStop unconditionally, even if start() was never called.
     */
    public final void stop() {
        started = false;
        onStop();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        setupCrashHandler();
    }
}
