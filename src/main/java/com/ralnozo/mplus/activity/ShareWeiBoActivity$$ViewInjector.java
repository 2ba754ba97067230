/*
 * Binds the four views of ShareWeiBoActivity's layout to its fields by id; inject looks each id up
 * in source, failing through the finder when it is absent, and casts the view to the field's type,
 * while reset clears the same four fields.
 */
package com.ralnozo.mplus.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.ralnozo.mplus.R;

public class ShareWeiBoActivity$$ViewInjector<T extends ShareWeiBoActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ll_content, "field 'weibo_share_ll'");
    // The ll_content id fills the weibo_share_ll field.
    target.weibo_share_ll = (LinearLayout) finder.castView(view, R.id.ll_content, "field 'weibo_share_ll'");
    view = finder.findRequiredView(source, R.id.et_text, "field 'et_text'");
    target.et_text = (EditText) finder.castView(view, R.id.et_text, "field 'et_text'");
    view = finder.findRequiredView(source, R.id.iv_img, "field 'iv_img'");
    target.iv_img = (ImageView) finder.castView(view, R.id.iv_img, "field 'iv_img'");
    view = finder.findRequiredView(source, R.id.iv_right, "field 'iv_right'");
    target.iv_right = (ImageView) finder.castView(view, R.id.iv_right, "field 'iv_right'");
  }

  /**
   * After this the fields are null, so inject has to run again before they are used.
   */
  @Override public void reset(T target) {
    target.weibo_share_ll = null;
    target.et_text = null;
    target.iv_img = null;
    target.iv_right = null;
  }
}
