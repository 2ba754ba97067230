/*
 * First step of the image picker. An AsyncTask initialises ImagePickerHelper with the context on
 * the UI thread and gathers image buckets in the background. It then stores the list and installs
 * the adapter. Tapping an album sends its images and name to CommonImagePickerDetailActivity for a
 * result. A RESULT_OK reply is forwarded unchanged as this activity's result and the activity
 * finishes, so the caller gets the detail screen's image path directly.
 */
package com.ralnozo.mplus.picker;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.InjectView;

import com.ralnozo.mplus.R;
import com.ralnozo.mplus.adapter.ImageListAdapter;
import com.ralnozo.mplus.base.BaseActivity;
import com.ralnozo.mplus.base.SimpleBaseAdapter;

import java.util.List;

/**
 * 公共调用 照片选择器
 */
public class CommonImagePickerListActivity extends BaseActivity  {

    /**
     * 0xC8 is 200; onActivityResult matches it to recognise the detail screen's reply.
     */
    private static final int IMAGE_PICKER_DETAIL_REQUEST_CODE = 0xC8;

    public static final String KEY_BUNDLE_ALBUM_PATH = "KEY_BUNDLE_ALBUM_PATH";
    public static final String KEY_BUNDLE_ALBUM_NAME = "KEY_BUNDLE_ALBUM_NAME";
    @InjectView(R.id.common_image_picker_list_view)
    ListView mImagePickerListView;

    private SimpleBaseAdapter<ImageBucket> mListViewAdapter = null;
    private AsyncTask<Void, Void, List<ImageBucket>> mAlbumLoadTask = null;
    /**
     * Null until the load task finishes, and then it holds the same list the adapter shows.
     */
    List<ImageBucket> mImageBucketlist ;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_common_image_picker_list;
    }

    @Override
    protected void initViewsAndEvents() {
        mImagePickerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps that arrive before the albums load are ignored.
                if(mImageBucketlist == null) return;

                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList(KEY_BUNDLE_ALBUM_PATH, mImageBucketlist.get(position).bucketList);
                bundle.putString(KEY_BUNDLE_ALBUM_NAME, mImageBucketlist.get(position).bucketName);
                Intent intent = new Intent(CommonImagePickerListActivity.this, CommonImagePickerDetailActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, IMAGE_PICKER_DETAIL_REQUEST_CODE);
            }
        });
        mAlbumLoadTask = new AsyncTask<Void, Void, List<ImageBucket>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // onPreExecute runs on the UI thread before doInBackground, so the helper has its
                // context when the background query starts.
                ImagePickerHelper.getHelper().init(mContext);
            }

            @Override
            protected List<ImageBucket> doInBackground(Void... params) {
                return ImagePickerHelper.getHelper().getImagesBucketList();
            }

            @Override
            protected void onPostExecute(List<ImageBucket> result) {
                // The list is stored before the adapter is installed, so click positions index the
                // same data that is shown.
                mImageBucketlist = result;
                mListViewAdapter = new ImageListAdapter(CommonImagePickerListActivity.this, result);
                mImagePickerListView.setAdapter(mListViewAdapter);
            }
        };

        // Loading starts once, as soon as the views are set up; nothing runs the task again.
        mAlbumLoadTask.execute();

    }

    @Override
    protected void initData() {

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // AsyncTask skips onPostExecute after cancellation, so a destroyed activity's views are
        // never given an adapter.
        if (mAlbumLoadTask != null && !mAlbumLoadTask.isCancelled()) {
            mAlbumLoadTask.cancel(true);
            mAlbumLoadTask = null;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the user cancels or backs out of the detail screen, this activity stays open so
        // another album can be chosen.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case IMAGE_PICKER_DETAIL_REQUEST_CODE:
                 setResult(RESULT_OK, data);
                 finish();
                 break;
            default:
                break;
        }
    }

}
