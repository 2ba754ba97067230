/*
 * Binds each view of the activity's layout to a field of BindingPhoneActivity through ButterKnife,
 * and clears those fields again on reset. Every lookup is required, so inject only succeeds once
 * the layout is in place in source, and reset undoes exactly the fields inject set.
 */
package com.ralnozo.mplus.activity;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ralnozo.mplus.R;

public class BindingPhoneActivity$$ViewInjector<T extends com.ralnozo.mplus.activity.BindingPhoneActivity> implements ButterKnife.Injector<T> {
  /**
   * Each view is looked up by id and then cast to the field's declared type; findRequiredView
   * fails when the id is absent and castView fails when the view's class does not match, quoting
   * the field name in the message.
   */
  @Override public void inject(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ll_content, "field 'linearLayout'");
    target.linearLayout = finder.castView(view, R.id.ll_content, "field 'linearLayout'");
    view = finder.findRequiredView(source, R.id.iv_back, "field 'ivBack'");
    target.ivBack = finder.castView(view, R.id.iv_back, "field 'ivBack'");
    view = finder.findRequiredView(source, R.id.iv_title, "field 'iv_title'");
    target.iv_title = finder.castView(view, R.id.iv_title, "field 'iv_title'");
    view = finder.findRequiredView(source, R.id.edit_phone, "field 'edit_phone'");
    target.edit_phone = finder.castView(view, R.id.edit_phone, "field 'edit_phone'");
    view = finder.findRequiredView(source, R.id.tv_getcode, "field 'tv_getcode'");
    target.tv_getcode = finder.castView(view, R.id.tv_getcode, "field 'tv_getcode'");
    view = finder.findRequiredView(source, R.id.edit_code, "field 'edit_code'");
    target.edit_code = finder.castView(view, R.id.edit_code, "field 'edit_code'");
    view = finder.findRequiredView(source, R.id.ck_isOk, "field 'ck_isOk'");
    target.ck_isOk = finder.castView(view, R.id.ck_isOk, "field 'ck_isOk'");
    view = finder.findRequiredView(source, R.id.btn_bindphone, "field 'btnBindPhone'");
    target.btnBindPhone = finder.castView(view, R.id.btn_bindphone, "field 'btnBindPhone'");
    // The id title_rl fills the field named title_background, so id and field name differ here.
    view = finder.findRequiredView(source, R.id.title_rl, "field 'title_background'");
    target.title_background = finder.castView(view, R.id.title_rl, "field 'title_background'");
  }

  /**
   * Nulls the same nine fields inject filled, so the activity keeps no view references after
   * reset.
   */
  @Override public void reset(T target) {
    target.linearLayout = null;
    target.ivBack = null;
    target.iv_title = null;
    target.edit_phone = null;
    target.tv_getcode = null;
    target.edit_code = null;
    target.ck_isOk = null;
    target.btnBindPhone = null;
    target.title_background = null;
  }
}
