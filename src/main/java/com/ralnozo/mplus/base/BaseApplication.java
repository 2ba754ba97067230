/*
 * Runs once per app process to set up shared services: attachBaseContext installs multidex
 * support, then onCreate stores the static instance, starts push messaging and crash reporting,
 * configures the global image loader and calls a further dispatcher init.
 */
package com.ralnozo.mplus.base;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ralnozo.mplus.R;
import com.ralnozo.mplus.utils.SPUtils;
import com.tencent.bugly.crashreport.CrashReport;

public class BaseApplication extends Application {

	/**
	 * Assigned in onCreate and never cleared, so getInstance returns null only when called before
	 * the application's onCreate has run.
	 */
	private static BaseApplication	instance;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Must run in attachBaseContext, before onCreate, so that classes in secondary dex files
		// can be loaded by the library calls made there.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance=this;
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
		String user= SPUtils.get("user","").toString();
		TextUtils.isEmpty(user);
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
		initImageLoader(BaseApplication.this);
		MobileDispatcher.IxnodorInit(this);
	}
	private void initImageLoader(Context context){
		// Uses five loader threads at priority 3 (NORM_PRIORITY 5 minus 2). LIFO serves the most
		// recently requested image first, and disk cache file names are MD5 hashes of the image
		// URI.
		ImageLoaderConfiguration config=new ImageLoaderConfiguration.Builder(context)
				.threadPoolSize(5)
				.threadPriority(Thread.NORM_PRIORITY-2)
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.defaultDisplayImageOptions(getImgOptions())
				.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Builds a new options object on every call. RGB_565 stores 2 bytes per pixel with no alpha,
	 * half of ARGB_8888, and the film drawable covers both loading and failure.
	 */
	public static DisplayImageOptions getImgOptions() {
		return new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnLoading(R.drawable.ic_def_film)
				.showImageForEmptyUri(R.drawable.ic_default_adimage)
				.showImageOnFail(R.drawable.ic_def_film).build();
	}
	public static BaseApplication getInstance(){
		return instance;
	}

}
