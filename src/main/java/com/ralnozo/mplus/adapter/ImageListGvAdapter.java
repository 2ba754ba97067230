/*
 * Fills each grid cell of the image picker with one image's thumbnail, loaded from its local path
 * through Universal Image Loader with the shared display options.
 */
package com.ralnozo.mplus.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnozo.mplus.R;
import com.ralnozo.mplus.base.SimpleBaseAdapter;
import com.ralnozo.mplus.picker.ImageItem;
import com.ralnozo.mplus.utils.CommonUtils;
import com.ralnozo.mplus.utils.ImageLoaderHelper;

import java.util.List;

public class ImageListGvAdapter extends SimpleBaseAdapter<ImageItem> {

    public ImageListGvAdapter(Context context, List<ImageItem> datas) {
        super(context, datas);
    }

    @Override
    public int getItemResource() {
        return R.layout.item_common_image_picker;
    }

    @Override
    public void bindData(int position, View convertView, ViewHolder holder) {
        ImageView image = (ImageView) holder.findView(R.id.grid_item_common_image_picker_image);

        String file = mDatas.get(position).getImagePath();
        if (!CommonUtils.isEmpty(file)) {
            ImageLoader.getInstance().displayImage("file://" + file, image,
                    ImageLoaderHelper.getInstance(mContext).getDisplayOptions());
        }
    }


}
