/*
 * Binds the eight views of the SMS login layout to LoginSMSFragment fields and wires the agreement
 * link. inject finds each id under source, failing if one is missing, and casts it to the field's
 * type. On tv_agreement it also sets a click listener that calls the target's Agreement method.
 * reset nulls the same eight fields.
 */
package com.ralnozo.mplus.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralnozo.mplus.R;

// Generated code from Butter Knife. Do not modify!
public class LoginSMSFragment$$ViewInjector<T extends com.ralnozo.mplus.activity.LoginSMSFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.li_weixinlogin, "field 'li_weixinlogin'");
    target.li_weixinlogin = finder.castView(view, R.id.li_weixinlogin, "field 'li_weixinlogin'");
    view = finder.findRequiredView(source, R.id.edit_phone, "field 'edit_phone'");
    target.edit_phone = finder.castView(view, R.id.edit_phone, "field 'edit_phone'");
    view = finder.findRequiredView(source, R.id.edit_code, "field 'edit_code'");
    target.edit_code = finder.castView(view, R.id.edit_code, "field 'edit_code'");
    view = finder.findRequiredView(source, R.id.tv_getcode, "field 'tv_getcode'");
    target.tv_getcode = finder.castView(view, R.id.tv_getcode, "field 'tv_getcode'");
    view = finder.findRequiredView(source, R.id.btn_login, "field 'btn_login'");
    target.btn_login = finder.castView(view, R.id.btn_login, "field 'btn_login'");
    // The message names both the field and the method because this one view backs a field binding
    // and a click handler.
    view = finder.findRequiredView(source, R.id.tv_agreement, "field 'tv_agreement' and method 'Agreement'");
    target.tv_agreement = finder.castView(view, R.id.tv_agreement, "field 'tv_agreement'");
    // Butter Knife's DebouncingOnClickListener drops immediate repeat taps, so a quick double tap
    // opens the agreement once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.Agreement();
        }
      });
    view = finder.findRequiredView(source, R.id.ck_isOk, "field 'ck_isOk'");
    target.ck_isOk = finder.castView(view, R.id.ck_isOk, "field 'ck_isOk'");
    view = finder.findRequiredView(source, R.id.weixin_login, "field 'weixin_login'");
    target.weixin_login = finder.castView(view, R.id.weixin_login, "field 'weixin_login'");
  }

  /**
   * Only the fields are cleared; the click listener set in inject stays on the view.
   */
  @Override public void reset(T target) {
    target.li_weixinlogin = null;
    target.edit_phone = null;
    target.edit_code = null;
    target.tv_getcode = null;
    target.btn_login = null;
    target.tv_agreement = null;
    target.ck_isOk = null;
    target.weixin_login = null;
  }
}
