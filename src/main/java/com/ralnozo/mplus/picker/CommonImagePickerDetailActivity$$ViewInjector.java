/*
 * Binds CommonImagePickerDetailActivity's grid field for ButterKnife. inject looks up the required
 * view by id and casts it to GridView; ButterKnife reports the quoted field name if the view is
 * missing. reset clears the reference.
 */
package com.ralnozo.mplus.picker;

import android.view.View;
import android.widget.GridView;

import butterknife.ButterKnife;

import com.ralnozo.mplus.R;

public class CommonImagePickerDetailActivity$$ViewInjector<T extends CommonImagePickerDetailActivity> implements ButterKnife.Injector<T> {
  @Override
  public void inject(ButterKnife.Finder finder, T target, Object source) {
    target.commonImagePickerDetailGridView = (GridView) finder.castView((View) finder.findRequiredView(source, R.id.common_image_picker_detail_grid_view, "field 'commonImagePickerDetailGridView'"), R.id.common_image_picker_detail_grid_view, "field 'commonImagePickerDetailGridView'");
  }

  @Override
  public void reset(T target) {
    target.commonImagePickerDetailGridView = null;
  }
}
