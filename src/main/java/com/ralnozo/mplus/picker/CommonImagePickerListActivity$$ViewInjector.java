/*
 * Binds CommonImagePickerListActivity's album list field for ButterKnife. inject finds the
 * required view by id and casts it to ListView, and reset clears the reference.
 */
package com.ralnozo.mplus.picker;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.ralnozo.mplus.R;

public class CommonImagePickerListActivity$$ViewInjector<T extends CommonImagePickerListActivity> implements ButterKnife.Injector<T> {
  @Override
  public void inject(ButterKnife.Finder finder, T target, Object source) {
    target.mImagePickerListView = (ListView) finder.castView((View) finder.findRequiredView(source, R.id.common_image_picker_list_view, "field 'mImagePickerListView'"), R.id.common_image_picker_list_view, "field 'mImagePickerListView'");
  }

  @Override
  public void reset(T target) {
    target.mImagePickerListView = null;
  }
}
