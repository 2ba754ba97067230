/*
 * Second step of the single-image picker. It receives one album's images through the extras and
 * shows them in a grid. A tap returns the chosen image's path to the caller with RESULT_OK and
 * closes the screen.
 */
package com.ralnozo.mplus.picker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import butterknife.InjectView;

import com.ralnozo.mplus.R;
import com.ralnozo.mplus.adapter.ImageListGvAdapter;
import com.ralnozo.mplus.base.BaseActivity;
import com.ralnozo.mplus.base.SimpleBaseAdapter;

import java.util.List;

/**
 * 公共调用 照片选择器 单张
 */
public class
        CommonImagePickerDetailActivity extends BaseActivity {
    /**
     * Key holding the picked path; the list activity forwards this intent unchanged to its own
     * caller.
     */
    public static final String KEY_BUNDLE_RESULT_IMAGE_PATH = "KEY_BUNDLE_RESULT_IMAGE_PATH";

    @InjectView(R.id.common_image_picker_detail_grid_view)
    GridView commonImagePickerDetailGridView;

    private SimpleBaseAdapter<ImageItem> mGridViewAdapter = null;
    private List<ImageItem> mGridListData = null;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_common_image_picker_detail;
    }

    @Override
    protected void getBundleExtras(Bundle extras) {
        // Reads the bucketList that CommonImagePickerListActivity stored under this key for the
        // tapped album.
        mGridListData = extras.getParcelableArrayList(CommonImagePickerListActivity.KEY_BUNDLE_ALBUM_PATH);
        extras.getString(CommonImagePickerListActivity.KEY_BUNDLE_ALBUM_NAME);
    }

    @Override
    protected void initViewsAndEvents() {
        commonImagePickerDetailGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The grid position indexes mGridListData directly, so the adapter must show the
                // items in the same order as the list.
                intent.putExtra(KEY_BUNDLE_RESULT_IMAGE_PATH, mGridListData.get(position).getImagePath());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        mGridViewAdapter = new ImageListGvAdapter(this, mGridListData);
        commonImagePickerDetailGridView.setAdapter(mGridViewAdapter);
    }
}
