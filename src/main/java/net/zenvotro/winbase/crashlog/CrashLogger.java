/*
 * Installs itself as the process-wide default uncaught-exception handler and turns a crash into
 * timestamped report and log files in the directory passed to install. handleCrash ends the
 * process at once unless allowExit was called first. Otherwise a new looper thread refreshes the
 * shared static file names and appends the report. It then either starts logcat, or zips the
 * report with the front and background log files and exits. With logcat, LogKillHandler fires one
 * second later on that thread's looper. It stops logcat, keeps only this process's lines, zips the
 * crash and logcat files, records the zip through WinStatUtils and exits.
 */
package net.zenvotro.winbase.crashlog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.ProcessKiller;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.winbase.util.ZipUtils;

public class CrashLogger implements Thread.UncaughtExceptionHandler {
	public static final String TAG = CrashLogger.class.getSimpleName();

	/**
	 * These three names are static and null until updateFileNames sets them from a single
	 * timestamp, so it must run before any method that builds a File from them.
	 */
	private static String logFileName;
	private static String crashFileName;
	private static String zipFileName;

	/**
	 * Created on the first getInstance call; later calls ignore their context and return the same
	 * object.
	 */
	private static CrashLogger instance;
	private boolean handlerInstalled;
	private boolean exitAllowed;
	private Context appContext;
	private File logDir;
	private Process logcatProcess;
	/**
	 * Time behind the current file-name suffix, passed to WinStatUtils as the start time of the
	 * duration event.
	 */
	private long lastTimestamp;

	private CrashLogger(Context context) {
		appContext = context.getApplicationContext();
		handlerInstalled = false;
		exitAllowed = false;
	}

	public synchronized static CrashLogger getInstance(Context context) {
		if (null == instance) {
			instance = new CrashLogger(context);
		}
		return instance;
	}

	/**
	 * Uses at most the first 100 frames. The first frame gives the throwing class and method
	 * followed by the exception's toString, and each later frame becomes an
	 * "at:Class.method(File:line)" line, every line ending in CRLF.
	 */
	private String buildCrashReport(Throwable ex) {
		StackTraceElement[] stackTrace = ex.getStackTrace();
		int length = stackTrace.length;
		int maxlength = 100;
		length = length > maxlength ? maxlength : length;
		StringBuilder report = new StringBuilder();
		report.append("Crash Begin: \r\n");
		if (stackTrace != null) {
			for (int i = 0; i < length; i++) {
				if (0 == i) {
					report.append("Exception in " + stackTrace[i].getClassName()
							+ " in " + stackTrace[i].getMethodName() + "\r\n");
					report.append(ex.toString());
					// 输出crashclass
					Pattern p = Pattern.compile("(\\{[^{}]*\\})+");
					Matcher m = p.matcher(ex.toString());
					while (m.find()) {
						Preferences.putString(appContext, "crashclass", m.group(1));
					}
				} else {
					report.append("  at:"
							+ stackTrace[i].getClassName()
							+ "."
							+ stackTrace[i].getMethodName()
							+ "("
							+ stackTrace[i].getFileName()
							+ ":"
							+ stackTrace[i].getLineNumber()
							+ ")"
					);
				}
				report.append("\r\n");
			}
		}
		report.append("Crash End. \r\n");
		return report.toString();
	}

	/**
	 * Rewrites the logcat file through a ".tmp" copy that holds only lines containing the process
	 * id as text, then deletes the original and renames the copy over it.
	 */
	private void clearLogFile() {
		Logger.debug(TAG, "begin clear the LOG file");
		int pid = android.os.Process.myPid();

		File logFile = new File(logDir, logFileName);
		if (logFile.exists()) {
			Logger.debug(TAG, "LOG file size before reduce: " + (logFile.length() / 1024) + "KB");
			File tmpFile = new File(logDir, logFileName + ".tmp");
			BufferedWriter bw;
			try {
				BufferedReader br = new BufferedReader(new FileReader(logFile));
				bw = new BufferedWriter(new FileWriter(tmpFile, true));
				for (String s = br.readLine(); s != null; s = br.readLine()) {
					// A plain substring test, so pid 123 also keeps a line that mentions 41230.
					if (s.contains(String.valueOf(pid))) {
						bw.write(s);
						bw.write("\r\n");
						bw.flush();
					}
				}
				bw.close();
				br.close();
			} catch (Exception e) {
				Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
			}

			// 删除旧的
			logFile.delete();
			// 更新新的，重命名
			tmpFile.renameTo(logFile);
		}
	}

	/**
	 * Must be called before a crash, or handleCrash exits without writing anything.
	 */
	public void allowExit() {
		exitAllowed = true;
	}

	/**
	 * Only the first call takes effect; later calls keep the first directory and do not reinstall
	 * the handler.
	 */
	public void install(File dir) {
		if (!handlerInstalled) {
			Thread.setDefaultUncaughtExceptionHandler(this);
			logDir = dir;
			handlerInstalled = true;
		}
	}

	/**
	 * Appends rather than overwrites, so two crash reports within the same second land in one
	 * file; write errors are only logged.
	 */
	public void writeCrashReport(File dir, Throwable ex) {
		File crashFile = new File(dir, crashFileName);
		BufferedWriter bw;
		String crashReport = buildCrashReport(ex);
		Logger.error(TAG, crashReport);
		try {
			bw = new BufferedWriter(new FileWriter(crashFile, true));
			bw.write(crashReport);
			bw.flush();
			bw.close();
		} catch (Exception e1) {
			Logger.error(TAG, e1.toString());
		}
	}

	public void handleCrash(final Throwable ex) {
		if (ex != null) {
			if (!exitAllowed) {
				System.exit(0);
			}

			// 发现异常信息，启动新的线程来处理并exit
			new Thread() {
				@Override
				public void run() {
					// Prepares a looper so that the handler created in startLogcat binds to this
					// thread; the loop below then keeps the thread alive until that delayed
					// message exits the process.
					Looper.prepare();

					if (Logger.isLogcatEnabled()) {
						updateFileNames();
						writeCrashReport(logDir, ex);
						startLogcat(logDir);
					} else {
						updateFileNames();
						writeCrashReport(logDir, ex);
						Logger.flushFile();
						packAndUploadLogs(true);
						// logcat未开启时，在此处退出
						System.exit(0);
					}

					Looper.loop();
				}
			}.start();
		}
	}

	/**
	 * For a non-crash pack it zips the crash and logcat files and deletes both. For a crash pack
	 * it zips the crash file with log_front.txt and log_background.txt and deletes only the crash
	 * file. Both paths then record the zip path.
	 */
	public void packAndUploadLogs(boolean isCrash) {
		File zipFile = null;
		
		if (!isCrash) {
			zipFile = new File(logDir, zipFileName);
			File crashFile = new File(logDir, crashFileName);
			File logFile = new File(logDir, logFileName);
			try {
				ZipUtils.zipFiles(zipFile, null, crashFile, logFile);
				crashFile.delete();
				logFile.delete();
			} catch (Exception e) {
				Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
			}
		} else {
			zipFile = new File(logDir, zipFileName);
			File crashFile = new File(logDir, crashFileName);
			File logFileFront = new File(logDir, "log_front.txt");
			File logFileBackground = new File(logDir, "log_background.txt");
			try {
				ZipUtils.zipFiles(zipFile, null, crashFile, logFileFront, logFileBackground);
				crashFile.delete();
			} catch (Exception e) {
				Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
			}
		}

		// Uses the same lock as updateFileNames, so lastTimestamp is not read while the names are
		// being changed.
		synchronized (CrashLogger.this) {
			WinStatUtils.addDurationEvent(appContext, zipFile.getAbsolutePath(), lastTimestamp);
		}
	}

	/**
	 * All three names share one 14-digit yyyyMMddHHmmss suffix, giving LOG<suffix>.txt,
	 * crash<suffix>.txt and zip<suffix>.zip; two calls within the same second yield identical
	 * names.
	 */
	public synchronized void updateFileNames() {
		lastTimestamp = System.currentTimeMillis();
		String suffix = TimeUtils.formatTime(lastTimestamp, "yyyyMMddHHmmss");
		logFileName = "LOG" + suffix + ".txt";
		crashFileName = "crash" + suffix + ".txt";
		zipFileName = "zip" + suffix + ".zip";
	}

	/**
	 * Runs "logcat -f <logFileName> -v time" with dir as the working directory, so the relative
	 * file name resolves inside dir, and gives logcat one second before the kill handler runs.
	 */
	public void startLogcat(File dir) {
		// 抓取logcat日志启动命令
		List<String> cmdList = new ArrayList<String>();
		cmdList.add("logcat");
		cmdList.add("-f");
		cmdList.add(logFileName);
		cmdList.add("-v");
		cmdList.add("time");
		try {
			logcatProcess = Runtime.getRuntime().exec(
					cmdList.toArray(new String[cmdList.size()]), null, dir);
			new LogKillHandler(appContext, this, logcatProcess).sendEmptyMessageDelayed(0, 1000);		
		} catch (IOException e) {
			Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
		}
	}

	/**
	 * Holds the logger and process weakly so that the pending message does not keep them
	 * reachable; it runs on the looper of the thread that created it.
	 */
	private static class LogKillHandler extends Handler {
		private WeakReference<CrashLogger> crashLoggerRef;
		private WeakReference<Process> processRef;
		private Context context;

		public LogKillHandler(Context context, CrashLogger crashLogger, Process logcatProcess) {
			this.context = context;
			crashLoggerRef = new WeakReference<CrashLogger>(crashLogger);
			processRef = new WeakReference<Process>(logcatProcess);
		}

		@Override
		public void handleMessage(Message msg) {
			CrashLogger crashLogger = crashLoggerRef.get();
			Process logcatProcess = processRef.get();

			if (null != logcatProcess) {
				logcatProcess.destroy();

				// kill all logcat processes
				ProcessKiller killer = ProcessKiller.getInstance(this.context);
				killer.killProcesses("logcat","ps");
			}

			// The cleanup, packing and exit happen only if the logger is still reachable.
			if (null != crashLogger) {
				// 删除无效的logcat记录
				crashLogger.clearLogFile();
				crashLogger.packAndUploadLogs(false);
				
				System.exit(0);
			}
		}
	}

	/**
	 * Delegates to handleCrash; the thread argument is not used.
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		handleCrash(e);
	}

}
