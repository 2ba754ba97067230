/*
 * Binds the views of an H5Activity layout to its fields and clears them again. inject looks up
 * each id in source through the finder, casts the view to the field's type and assigns it. reset
 * sets the same five fields back to null so the activity no longer holds those views.
 */
package com.ralnozo.mplus.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ralnozo.mplus.R;
import com.ralnozo.mplus.view.MyWebView;

public class H5Activity$$ViewInjector<T extends H5Activity> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView fails when an id is absent from source, and castView fails when the view is
   * not of the field's type. The quoted field name is what those errors report.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    target.linearLayout = (LinearLayout) finder.castView((view = (View) finder.findRequiredView(source, R.id.ll_content, "field 'linearLayout'")), R.id.ll_content, "field 'linearLayout'");
    target.tv_title = (TextView) finder.castView((view = (View) finder.findRequiredView(source, R.id.tv_title, "field 'tv_title'")), R.id.tv_title, "field 'tv_title'");
    target.iv_back = (ImageView) finder.castView((view = (View) finder.findRequiredView(source, R.id.iv_back, "field 'iv_back'")), R.id.iv_back, "field 'iv_back'");
    target.wv_content = (MyWebView) finder.castView((view = (View) finder.findRequiredView(source, R.id.wv_content, "field 'wv_content'")), R.id.wv_content, "field 'wv_content'");
    target.title_background = (RelativeLayout) finder.castView((view = (View) finder.findRequiredView(source, R.id.title_rl, "field 'title_background'")), R.id.title_rl, "field 'title_background'");
  }

  @Override public void reset(T target) {
    target.linearLayout = null;
    target.tv_title = null;
    target.iv_back = null;
    target.wv_content = null;
    target.title_background = null;
  }
}
