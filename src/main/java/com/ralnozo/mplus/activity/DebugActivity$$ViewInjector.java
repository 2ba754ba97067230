/*
 * Binds the eight views of DebugActivity's layout to its fields through ButterKnife and nulls them
 * on reset. Every lookup is required, so inject fails if any id is missing from source.
 */
package com.ralnozo.mplus.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ralnozo.mplus.R;

public class DebugActivity$$ViewInjector<T extends com.ralnozo.mplus.activity.DebugActivity> implements ButterKnife.Injector<T> {
  /**
   * Each field is found by id and cast to its declared type, with the quoted field name appearing
   * in any failure message.
   */
  @Override public void inject(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.sp_url, "field 'sp_url'");
    target.sp_url = finder.castView(view, R.id.sp_url, "field 'sp_url'");
    view = finder.findRequiredView(source, R.id.sp_isOne, "field 'sp_isOne'");
    target.sp_isOne = finder.castView(view, R.id.sp_isOne, "field 'sp_isOne'");
    view = finder.findRequiredView(source, R.id.et_url, "field 'et_url'");
    target.et_url = finder.castView(view, R.id.et_url, "field 'et_url'");
    view = finder.findRequiredView(source, R.id.line, "field 'line'");
    // The divider is kept as a plain View, so no cast is needed.
    target.line = view;
    view = finder.findRequiredView(source, R.id.tv_ok, "field 'tv_ok'");
    target.tv_ok = finder.castView(view, R.id.tv_ok, "field 'tv_ok'");
    view = finder.findRequiredView(source, R.id.iv_back, "field 'iv_back'");
    target.iv_back = finder.castView(view, R.id.iv_back, "field 'iv_back'");
    view = finder.findRequiredView(source, R.id.tv_title, "field 'tv_title'");
    target.tv_title = finder.castView(view, R.id.tv_title, "field 'tv_title'");
    // The layout id title_rl fills the field title_background.
    view = finder.findRequiredView(source, R.id.title_rl, "field 'title_background'");
    target.title_background = finder.castView(view, R.id.title_rl, "field 'title_background'");
  }

  /**
   * Clears the same fields inject set, leaving no view references in the activity.
   */
  @Override public void reset(T target) {
    target.sp_url = null;
    target.sp_isOne = null;
    target.et_url = null;
    target.line = null;
    target.tv_ok = null;
    target.iv_back = null;
    target.tv_title = null;
    target.title_background = null;
  }
}
