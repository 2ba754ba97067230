/*
 * Binds the eight views of the password login layout to the matching fields of a
 * LoginPasswordFragment and clears them again. inject looks up each id under source and casts the
 * view to the field's type. reset nulls the same fields so the fragment holds no views once its
 * own view is gone.
 */
package com.ralnozo.mplus.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ralnozo.mplus.R;

// Generated code from Butter Knife. Do not modify!
public class LoginPasswordFragment$$ViewInjector<T extends com.ralnozo.mplus.activity.LoginPasswordFragment> implements ButterKnife.Injector<T> {
  /**
   * Each pair of lines is one binding. findRequiredView throws when the id is absent from source,
   * and the quoted text names the field in that message. castView then casts to the field's
   * declared type, so a layout with another widget class under that id fails here rather than
   * later.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.li_weixinlogin, "field 'li_weixinlogin'");
    target.li_weixinlogin = finder.castView(view, R.id.li_weixinlogin, "field 'li_weixinlogin'");
    view = finder.findRequiredView(source, R.id.edit_phone, "field 'edit_phone'");
    target.edit_phone = finder.castView(view, R.id.edit_phone, "field 'edit_phone'");
    view = finder.findRequiredView(source, R.id.edit_password, "field 'edit_password'");
    target.edit_password = finder.castView(view, R.id.edit_password, "field 'edit_password'");
    view = finder.findRequiredView(source, R.id.tv_register, "field 'tv_register'");
    target.tv_register = finder.castView(view, R.id.tv_register, "field 'tv_register'");
    view = finder.findRequiredView(source, R.id.tv_forget, "field 'tv_forget'");
    target.tv_forget = finder.castView(view, R.id.tv_forget, "field 'tv_forget'");
    view = finder.findRequiredView(source, R.id.btn_login, "field 'btn_login'");
    target.btn_login = finder.castView(view, R.id.btn_login, "field 'btn_login'");
    view = finder.findRequiredView(source, R.id.iv_IsVisibile, "field 'iv_IsVisibile'");
    target.iv_IsVisibile = finder.castView(view, R.id.iv_IsVisibile, "field 'iv_IsVisibile'");
    view = finder.findRequiredView(source, R.id.weixin_login, "field 'weixin_login'");
    target.weixin_login = finder.castView(view, R.id.weixin_login, "field 'weixin_login'");
  }

  /**
   * Nulls exactly the fields that inject set; inject attached no listeners, so nothing else needs
   * undoing.
   */
  @Override public void reset(T target) {
    target.li_weixinlogin = null;
    target.edit_phone = null;
    target.edit_password = null;
    target.tv_register = null;
    target.tv_forget = null;
    target.btn_login = null;
    target.iv_IsVisibile = null;
    target.weixin_login = null;
  }
}
