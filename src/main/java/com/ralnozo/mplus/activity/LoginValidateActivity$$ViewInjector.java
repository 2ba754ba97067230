/*
 * Binds the twelve views of the password-reset screen onto the matching package-visible fields of
 * a LoginValidateActivity, and clears them again. ButterKnife calls inject with a Finder that
 * resolves each id against the source, meaning the activity or view it was given. The layout must
 * already be in place by then, since every lookup is required. reset sets the same fields back to
 * null so the target no longer holds those views.
 */
package com.ralnozo.mplus.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ralnozo.mplus.R;

/**
 * T is bounded by LoginValidateActivity, so the field assignments below also compile for any
 * subclass of it.
 */
public class LoginValidateActivity$$ViewInjector<T extends LoginValidateActivity> implements ButterKnife.Injector<T> {
  /**
   * Each pair looks the id up as required and then casts it to the field's declared type; the
   * quoted field text is what ButterKnife reports if the id is missing or the view has another
   * type.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ll_content, "field 'linearLayout'");
    target.linearLayout = (LinearLayout) finder.castView(view, R.id.ll_content, "field 'linearLayout'");
    view = finder.findRequiredView(source, R.id.iv_back, "field 'iv_back'");
    target.iv_back = (ImageView) finder.castView(view, R.id.iv_back, "field 'iv_back'");
    view = finder.findRequiredView(source, R.id.tv_title, "field 'tv_title'");
    target.tv_title = (TextView) finder.castView(view, R.id.tv_title, "field 'tv_title'");
    // Field and id names differ in places, as here (edit_phone goes into et_phone) and at the end
    // (title_rl into title_background), so changing either name means changing both the lookup and
    // the description.
    view = finder.findRequiredView(source, R.id.edit_phone, "field 'et_phone'");
    target.et_phone = (EditText) finder.castView(view, R.id.edit_phone, "field 'et_phone'");
    view = finder.findRequiredView(source, R.id.edit_code, "field 'et_code'");
    target.et_code = (EditText) finder.castView(view, R.id.edit_code, "field 'et_code'");
    view = finder.findRequiredView(source, R.id.edit_password, "field 'et_password'");
    target.et_password = (EditText) finder.castView(view, R.id.edit_password, "field 'et_password'");
    view = finder.findRequiredView(source, R.id.edit_password_confirm, "field 'et_password_confirm'");
    target.et_password_confirm = (EditText) finder.castView(view, R.id.edit_password_confirm, "field 'et_password_confirm'");
    view = finder.findRequiredView(source, R.id.tv_getcode, "field 'tv_getcode'");
    target.tv_getcode = (TextView) finder.castView(view, R.id.tv_getcode, "field 'tv_getcode'");
    view = finder.findRequiredView(source, R.id.tv_next, "field 'tv_next'");
    target.tv_next = (TextView) finder.castView(view, R.id.tv_next, "field 'tv_next'");
    view = finder.findRequiredView(source, R.id.iv_IsVisibile, "field 'iv_IsVisibile'");
    target.iv_IsVisibile = (ImageView) finder.castView(view, R.id.iv_IsVisibile, "field 'iv_IsVisibile'");
    view = finder.findRequiredView(source, R.id.iv_IsVisibile_confirm, "field 'iv_IsVisibile_confirm'");
    target.iv_IsVisibile_confirm = (ImageView) finder.castView(view, R.id.iv_IsVisibile_confirm, "field 'iv_IsVisibile_confirm'");
    view = finder.findRequiredView(source, R.id.title_rl, "field 'title_background'");
    target.title_background = (RelativeLayout) finder.castView(view, R.id.title_rl, "field 'title_background'");
  }

  /**
   * Nulls exactly the twelve fields that inject assigns, so a field added to inject needs a
   * matching line here.
   */
  @Override public void reset(T target) {
    target.linearLayout = null;
    target.iv_back = null;
    target.tv_title = null;
    target.et_phone = null;
    target.et_code = null;
    target.et_password = null;
    target.et_password_confirm = null;
    target.tv_getcode = null;
    target.tv_next = null;
    target.iv_IsVisibile = null;
    target.iv_IsVisibile_confirm = null;
    target.title_background = null;
  }
}
