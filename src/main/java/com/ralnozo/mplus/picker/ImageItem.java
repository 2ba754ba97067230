/*
 * Carries one image's file path between screens as a Parcelable, writing and reading that single
 * string.
 */
package com.ralnozo.mplus.picker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 相册中的一张图片
 */
public class ImageItem implements Parcelable {
    private String imagePath;

    public ImageItem(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        return imagePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imagePath);
    }

    /**
     * Parcel finds this through the name CREATOR, and it reads the path back in the same order
     * that writeToParcel wrote it.
     */
    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel source) {
            return new ImageItem(source.readString());
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
