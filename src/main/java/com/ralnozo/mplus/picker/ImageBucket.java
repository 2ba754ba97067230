/*
 * One album: its name, its images and a count field, which is set apart and not kept in step with
 * bucketList.
 */
package com.ralnozo.mplus.picker;

import java.util.ArrayList;

/**
 * 相册：同一文件夹下的图片
 */
public class ImageBucket {
    public int count;
    public String bucketName;
    public ArrayList<ImageItem> bucketList = new ArrayList<>();
}
