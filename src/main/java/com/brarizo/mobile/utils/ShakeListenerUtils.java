/*
 * Watches accelerometer events and turns a burst of strong readings into a SHAKE_SUCCESS message
 * on the given handler. The message is sent only when ScreemShotUtils.isBackground and
 * isClockScreem are both false. count and lastTime carry the burst state between callbacks. The
 * vibrator is obtained only if the VIBRATE permission is granted, and startVibrator runs it for
 * 500 ms.
 */
package com.brarizo.mobile.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Vibrator;

import com.brarizo.mobile.analytics.AnalyticsControl;

/**
 * 震屏监听
 */
public class ShakeListenerUtils implements SensorEventListener {

	private Context context;
	private Handler handler = null;

	// 震动
	private Vibrator vibrator = null;
	/**
	 * Time of the first strong reading in the current burst, and how many strong readings have
	 * been counted so far.
	 */
	private long lastTime = 0;
	private int count = 0;

	public ShakeListenerUtils(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;

		// 有震动权限时获取振动器
		int permission = context.getPackageManager().checkPermission("android.permission.VIBRATE",
				context.getPackageName());
		if (permission == PackageManager.PERMISSION_GRANTED) {
			vibrator = (Vibrator) this.context
					.getSystemService(Context.VIBRATOR_SERVICE);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// 传感器信息改变时执行该方法
		Sensor sensor = event.sensor;
		float[] values = event.values;
		int sensorType = sensor.getType();
		switch (sensorType) {
		case Sensor.TYPE_ACCELEROMETER:
			// Android accelerometer values are in m/s², and gravity alone is about 9.8, so only a
			// reading above 16 on some axis counts as a shake.
			if ((Math.abs(values[0]) > 16)
					|| (Math.abs(values[1]) > 16)
					|| (Math.abs(values[2]) > 16)) {
				shake();
			}
			break;
		default:
			break;
		}

	}

	private void shake() {
		// The first strong reading records the time and sets count to 1, the second and third
		// raise it to 3, and the fourth reaches the final branch.
		if (count == 0) {
			lastTime = System.currentTimeMillis();
		} else if (count < 3) {
			count++;
			return;
		} else {
			long ct = System.currentTimeMillis();
			// The fourth reading must come within 10000 ms of the first for the message to be
			// sent.
			if (ct - lastTime < 10000) {
				if (handler != null) {
					if (!ScreemShotUtils.isBackground(context)
							&& !ScreemShotUtils.isClockScreem(context)) {
						handler.sendEmptyMessage(AnalyticsControl.SHAKE_SUCCESS);// 发送震屏消息
					}
				}
			}
			// The state is reset whether or not the message was sent, so a slow burst is dropped
			// and counting starts over.
			count = 0;
			lastTime = 0;
			return;

		}
		count++;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// 精确度变化时执行该方法
	}

	public void startVibrator() {
		if (vibrator != null) {
			vibrator.vibrate(500L);
		}
	}
}
