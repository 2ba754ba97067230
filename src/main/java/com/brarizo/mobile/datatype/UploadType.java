/*
 * One upload: the clickable views found on a screen plus its screenshot.
 */
package com.brarizo.mobile.datatype;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次上传的数据：可点击view列表和截图
 */
public class UploadType {
	public List<ClickViewType> list = new ArrayList<ClickViewType>();
	public Bitmap bitmap;
}
