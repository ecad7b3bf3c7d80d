/*
 * Kills named processes that run under the same user as this app, using the output of the ps
 * command. killProcesses reads the ps output through a background reader thread and parses each
 * row into a UserInfo. It then looks up the user that owns the process named after the app's
 * package. Finally, it kills each process whose lowercased name equals one of the given strings
 * and whose user matches. A single instance is kept, built from the context passed to the first
 * getInstance call.
 */
package net.zenvotro.winbase.util;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.userinfo.UserInfo;

@SuppressLint("DefaultLocale")
public class ProcessKiller {

    
    //#region private fields
    
    private Context appContext;
    
    private static ProcessKiller instance;
    
    private static final String TAG = ProcessKiller.class.getSimpleName();
    
    //#endregion
    
    //#region private methods
    
    private ProcessKiller(Context context) {
        // Keeps the application context, so the singleton does not hold on to an activity.
        appContext = context.getApplicationContext();
    }
    
    /**遍历进程列表，通过进程名称找出进程拥有者。
     */
    private String findUserByName(String name, List<UserInfo> processes) {
        // Returns the user of the first process whose name matches, or null when none does.
        String user = null;
        for (final UserInfo p : processes) {
            if (p.name.equals(name)) {
                user = p.user;
                break;
            }
        }
        
        return user;
    }
    
    /**将原始的进程列表解析成用户信息的列表
     * @param lines 进程列表
     * @return 解析后的用户信息
     */
    private List<UserInfo> parseProcessList(List<String> lines) {
        List<UserInfo> processes = new ArrayList<UserInfo>();
        // Starts at 1 to skip the ps header row. Splitting on single spaces leaves empty strings
        // for runs of spaces, and these are dropped. Only rows with exactly 9 columns are kept;
        // for example, "u0_a5 1234 120 ... net.app" gives user u0_a5, pid 1234, ppid 120, with the
        // name taken from column 9.
        for (int i = 1; i < lines.size(); i++) {
            String[] in = lines.get(i).split(" ");
            List<String> info = new ArrayList<String>();
            for (String s : in) {
                if (!"".equals(s)) {
                    info.add(s);
                }
            }
            if (info.size() == 9) {
                UserInfo p = new UserInfo();
                p.user = info.get(0);
                p.pid = info.get(1);
                p.ppid = info.get(2);
                p.name = info.get(8);
                processes.add(p);
            }
        }

        return processes;
    }
    
    private List<String> readProcessList() {
        Process process = null;
        List<String> lines = new ArrayList<String>();
        
        try {
            // 得到进程的信息
            process = Runtime.getRuntime().exec("ps");
            // Stderr is drained on its own thread so that the child cannot block on a full error
            // pipe; its lines are discarded.
            StreamGobbler errorGobbler = new StreamGobbler(process
                    .getErrorStream());
            StreamGobbler outputGobbler = new StreamGobbler(process
                    .getInputStream(), lines);
            errorGobbler.start();
            outputGobbler.start();
            process.waitFor();
            // Joining the stdout reader ensures every line is in the list before it is returned.
            // On failure, whatever was read so far is returned.
            outputGobbler.join();
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        } finally {
            try {
                // process is still null when exec itself fails; the resulting exception is caught
                // and logged here.
                process.destroy();
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
        
        return lines;  
    }
    
    //#region private class
    
    private static class StreamGobbler extends Thread {  
        InputStream is;  
        List<String> lines;
        
        StreamGobbler(InputStream is) {  
            this.is = is;
        }  
        
        StreamGobbler(InputStream is, List<String> lines) {  
            this.is = is; 
            this.lines = lines;
        }  
        
        @Override
        public void run() {  
            try {  
                InputStreamReader isr = new InputStreamReader(is);  
                BufferedReader br = new BufferedReader(isr);  
                String line;  
                // Lines are collected only when a list was given; otherwise the stream is read and
                // dropped.
                while ((line = br.readLine()) != null) {
                    if(lines != null) {  
                        lines.add(line);  
                    }  
                }                      
            } catch (IOException e) {  
                Logger.timeTraceArgs(TAG, e.getMessage()); 
            }  
        }
    }  
    //#endregion
    
    //#endregion
    
    //#region public methods
    
    public static synchronized ProcessKiller getInstance(Context context) {
        if (instance == null) {
            instance = new ProcessKiller(context);
        }
        
        return instance;
    }
    
    //#endregion
    
    //#region methods
    
    public void killProcesses(String ...strings) {
        List<String> lines = readProcessList();
        List<UserInfo> processes = parseProcessList(lines);
        
        final String myProcessPath = appContext.getPackageName();
        
        // If no process carries the package name, myUser is null and equals never matches, so
        // nothing is killed.
        final String myUser = findUserByName(myProcessPath, processes);
        for (final UserInfo p : processes) {
            for (String str : strings) {
                // Process names are lowercased but the arguments are not, so an argument must be
                // lowercase to match. The app's own process is killed too if its name is given. A
                // non-numeric pid throws NumberFormatException out of the method.
                if(p.name.toLowerCase().equals(str) && p.user.equals(myUser)) {
                        android.os.Process.killProcess(Integer.parseInt(p.pid));
                }
            }
        }
    }
    
    //#endregion
    
   
}
