/*
 * Static helpers that report memory figures in bytes and log them: available system memory from
 * ActivityManager, the app's maximum heap from the runtime, and total RAM read from /proc/meminfo.
 */
package com.jalravik.app.deco;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class HeapManager {
    /**
     * Also calls total_heapsize for the log line, which starts a separate process on each call.
     */
    public static long free_sysheap(Context context){
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager;

        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memInfo);

        long linuxHeap = memInfo.availMem;

        // Debug
        Log.e("debug","SystemTotalMemory:"+num2mem(total_heapsize()));
        Log.e("debug","Sytem HeapSize[Free]>" + num2mem(linuxHeap));
        
        return linuxHeap;
    }

    public static long max_appheap()
    {
        Runtime rt = Runtime.getRuntime();
        long appheap = rt.maxMemory(); 
        Log.e("debug","Application HeapSize[Max]"+num2mem(appheap));
        return appheap;
    }
    
    /**
     * Picks the largest unit that keeps the value below 1024 and truncates by integer division.
     * Example: 1536 gives 1KB and 3,000,000 gives 2MB.
     */
    private static String num2mem(long b) {
        String text = null;
        if (b < 1024) {
            text = b + "B";
        } else if (b/1024 < 1024) {
            text = b/1024 + "KB";
        } else if (b/1024/1024 < 1024) {
            text = b/1024/1024 + "MB";
        } else {
            text = b/1024/1024/1024 + "GB";
        }
        return text;
    }
    
    /**
     * Reads lines until one contains MemTotal:, strips every non-digit, and multiplies the
     * kilobyte count by 1024. Example: a line with 2048 kB gives 2097152. Returns 0 when no such
     * line exists or reading fails. The reader is closed and the process destroyed in every case.
     */
    public static long total_heapsize() {
        Process localProcess = null;
        BufferedReader localBufferedReader = null;
        long initial_value = 0;
        try {
            localProcess = Runtime.getRuntime().exec("cat /proc/meminfo");
            localBufferedReader = new BufferedReader(new InputStreamReader(
                    localProcess.getInputStream()),1024);
            String space = null;
            while((space = localBufferedReader.readLine())!=null){
                if (space.contains("MemTotal:"))
                    break;
            }
            // no MemTotal line found
            if (space == null)
                return initial_value;
            String total_size = space.replaceAll("\\D+", "");
            long init = Long.parseLong(total_size);
            initial_value = init*1024;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (localBufferedReader != null) {
                try {
                    localBufferedReader.close();
                } catch (IOException ignored) {
                }
            }
            if (localProcess != null)
                localProcess.destroy();
        }
        return initial_value;
    }
}
