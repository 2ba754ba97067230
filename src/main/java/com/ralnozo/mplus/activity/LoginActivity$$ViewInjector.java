/*
 * Binds the views of a LoginActivity layout to its fields and clears them again. inject resolves
 * each id from source through the finder, casts the view and assigns it to the matching field, and
 * reset nulls the same eight fields. Field names need not match the ids: back is bound from
 * iv_back and mWebView from wv.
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

public class LoginActivity$$ViewInjector<T extends LoginActivity> implements ButterKnife.Injector<T> {
  /**
   * Each lookup fails if the id is missing from source or if the view is not of the field's type.
   * The quoted field name identifies the failing binding in that error.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    target.linearLayout = (LinearLayout) finder.castView((view = (View) finder.findRequiredView(source, R.id.ll_content, "field 'linearLayout'")), R.id.ll_content, "field 'linearLayout'");
    target.tv_title_psd = (TextView) finder.castView((view = (View) finder.findRequiredView(source, R.id.tv_title_psd, "field 'tv_title_psd'")), R.id.tv_title_psd, "field 'tv_title_psd'");
    target.tv_title_sms = (TextView) finder.castView((view = (View) finder.findRequiredView(source, R.id.tv_title_sms, "field 'tv_title_sms'")), R.id.tv_title_sms, "field 'tv_title_sms'");
    target.tv_right = (TextView) finder.castView((view = (View) finder.findRequiredView(source, R.id.tv_right, "field 'tv_right'")), R.id.tv_right, "field 'tv_right'");
    target.tv_title = (TextView) finder.castView((view = (View) finder.findRequiredView(source, R.id.tv_title, "field 'tv_title'")), R.id.tv_title, "field 'tv_title'");
    target.back = (ImageView) finder.castView((view = (View) finder.findRequiredView(source, R.id.iv_back, "field 'back'")), R.id.iv_back, "field 'back'");
    target.mWebView = (MyWebView) finder.castView((view = (View) finder.findRequiredView(source, R.id.wv, "field 'mWebView'")), R.id.wv, "field 'mWebView'");
    target.title_background = (RelativeLayout) finder.castView((view = (View) finder.findRequiredView(source, R.id.title_rl, "field 'title_background'")), R.id.title_rl, "field 'title_background'");
  }

  /**
   * This must null every field that inject assigns, so each binding added above needs a matching
   * line here.
   */
  @Override public void reset(T target) {
    target.linearLayout = null;
    target.tv_title_psd = null;
    target.tv_title_sms = null;
    target.tv_right = null;
    target.tv_title = null;
    target.back = null;
    target.mWebView = null;
    target.title_background = null;
  }
}
