/*
 * Shows one row per image folder in the picker, with a thumbnail taken from the folder's first
 * image and a title made of the folder name and its count in parentheses, such as "Camera(12)".
 * Rows come from the inherited data list and are drawn with the shared Universal Image Loader
 * display options.
 */
package com.ralnozo.mplus.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnozo.mplus.R;
import com.ralnozo.mplus.base.SimpleBaseAdapter;
import com.ralnozo.mplus.picker.ImageBucket;
import com.ralnozo.mplus.utils.CommonUtils;
import com.ralnozo.mplus.utils.ImageLoaderHelper;

import java.util.List;

public class ImageListAdapter extends SimpleBaseAdapter<ImageBucket> {

    public ImageListAdapter(Context context, List<ImageBucket> datas) {
        super(context, datas);
    }

    @Override
    public int getItemResource() {
        return R.layout.item_image_picker;
    }

    @Override
    public void bindData(int position, View convertView, ViewHolder holder) {
        ImageView image = (ImageView) holder.findView(R.id.list_item_common_image_picker_thumbnail);
        TextView title = (TextView) holder.findView(R.id.list_item_common_image_picker_title);

        ImageBucket date = mDatas.get(position);
        // bucketList must hold at least one item, or get(0) throws.
        String file = date.bucketList.get(0).getImagePath();
        if (!CommonUtils.isEmpty(file)) {
            ImageLoader.getInstance().displayImage("file://" + file, image,
                    ImageLoaderHelper.getInstance(mContext).getDisplayOptions());
        }
        int num = date.count;
        String bucketName = date.bucketName;
        if (!CommonUtils.isEmpty(bucketName)) {
            title.setText(bucketName + "(" + num + ")");
        }
    }


}
