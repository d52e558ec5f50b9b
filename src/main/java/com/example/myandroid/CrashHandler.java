package com.example.myandroid;

import android.util.Log;

/**
 * On an uncaught exception, writes the exception, its cause chain and stack traces to a "crash"
 * file, closes it, and shuts the app down.
 */
final class CrashHandler implements Thread.UncaughtExceptionHandler {
	final CellTracker ct;

	CrashHandler(CellTracker host) {ct = host;}

	@Override
	public final void uncaughtException(Thread t, Throwable e){
		// Errors while writing the report are only logged, so that shutdown is still reached.
		try {
			ct.openCrashFile("crash");

			/* Collect information on crash for the crash file */
			ct.writeCrashString("CellTracker " + ct.versionInfo() +"\n\n");
			Throwable cause = e;
			/* Get causes of crash recursively */
			while (cause != null) {
				if(cause == e)
					ct.writeCrashString("Unhandled exception: ");
				else
					ct.writeCrashString("Caused by: ");
				ct.writeCrashString(cause+ "\n\n");
				/* Get full text to be added to crash message */
				StackTraceElement[] stackTraceElements = cause.getStackTrace();
				for (StackTraceElement stackTraceElement : stackTraceElements)
					ct.writeCrashString(stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber() + ">> " + stackTraceElement.getMethodName() + "()\n");
				ct.writeCrashString("\n");
				cause = cause.getCause();
			}
			ct.closeCrashFile();
		} catch (Exception eh) {
			Log.e("Unhandled exception", "Exception" + eh);
		}

		if (CellTracker.cellWriteEnabled && ct.cellStream != null)	ct.writeCellString("// Uncaught Exception " + e + " wrote to " + ct.crashFileName+"\n");

		// Runs after the report attempt whether or not it succeeded.
		ct.exitApp(null, UpdateReason.EXIT);
	}
}
