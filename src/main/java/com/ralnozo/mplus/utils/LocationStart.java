/*
 * Starts a Baidu location request through LocationHelper; its callback keeps the resolved city in
 * a static field and persists coordinates, address parts and a success flag via SPUtils.
 */
package com.ralnozo.mplus.utils;

import android.app.Application;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

public class LocationStart {
	static double lon;// 经度
	static double lat;// 纬度
	static String currentCity;// 百度定位城市

	/**
	 * 百度定位
	 */
	public static void location(Application application) {
		LocationHelper.getInstance(application).startLocation(
				new BDLocationListener() {

					@Override
					public void onReceiveLocation(BDLocation location) {

						// Clears the success flag first, so a failed fix never leaves an earlier
						// "true" in place.
						SPUtils.put("locationSuccess", "false");

						// A fix counts as failed when it has no address or its city is null or
						// empty; lon and lat then keep their previous values.
						if (!location.hasAddr() || location.getCity() == null
								|| location.getCity().length() == 0) {
							currentCity = "定位失败";
							SPUtils.put("locationSuccess", "false");
						} else {
							currentCity = location.getCity();
							lon = location.getLongitude();
							lat = location.getLatitude();

							SPUtils.put("lon", lon);
							SPUtils.put("lat", lat);

							SPUtils.put("city", location.getAddress().city);
							SPUtils.put("country",
									location.getAddress().country);
							SPUtils.put("district",
									location.getAddress().district);
							SPUtils.put("province",
									location.getAddress().province);
							SPUtils.put("street", location.getAddress().street);
							SPUtils.put("streetNumber",
									location.getAddress().streetNumber);
							SPUtils.put("locationCity",
									location.getAddress().address);// 获取定位城市信息

							// Written last, after every address field has been put.
							SPUtils.put("locationSuccess", "true");

							L.i("lon:" + lon + ",lat:" + lat
									+ "locationCity"
									+ location.getAddress().address);

						}
					}
				});

	}
}
