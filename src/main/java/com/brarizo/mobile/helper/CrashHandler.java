/*
 * Installs itself as the process-wide default uncaught-exception handler and keeps the one it
 * replaced. On a crash it reports the error text and calls BfdAgent.onKillProcess, then passes the
 * exception to the previous handler so the normal crash path still runs. Nothing happens until
 * init is called.
 */
package com.brarizo.mobile.helper;

import android.content.Context;

import com.brarizo.mobile.BfdAgent;
import com.brarizo.mobile.utils.BFDUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	// 系统默认的UncaughtException处理类
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private Context context;

	/**
	 * 初始化
	 *
	 * @param ctx
	 */
	public void init(Context ctx) {
		this.context = ctx;

		// 获取系统默认的UncaughtException处理器
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// 设置该CrashHandler为程序的默认处理器
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * 当UncaughtException发生时会转入该重写的方法来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// onKillProcess runs first, before control passes to the handler that was installed
		// earlier.
		if (handleException(ex)) {
			BfdAgent.onKillProcess(context);
		}

		// Null when no default handler existed at init time; then nothing else is invoked here.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * 自定义错误处理,收集错误信息发送错误报告等操作均在此完成.
	 *
	 * @param ex
	 * @return true:如果处理了该异常信息;否则返回false.
	 */
	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return false;
		}

		// The text is reported only when non-null, but the method still returns true, so
		// onKillProcess runs for every non-null throwable.
		String sException = BFDUtils.getErrorStr(ex);
		if (sException != null) {
			BfdAgent.onReportError(context, sException);
		}

		return true;
	}
}
