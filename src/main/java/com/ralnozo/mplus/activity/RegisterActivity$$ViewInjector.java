/*
 * Binds the registration screen's views to the RegisterActivity fields of the same names and wires
 * three of those views to activity methods. inject looks up each view by id in source, casts it to
 * the field's declared type and stores it on target. The text-code button, agreement link and
 * register button also get click listeners that call getCode, Agreement and Register. reset later
 * sets every field it filled back to null, so the two methods assign and clear the same thirteen
 * fields.
 */
package com.ralnozo.mplus.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralnozo.mplus.R;

public class RegisterActivity$$ViewInjector<T extends com.ralnozo.mplus.activity.RegisterActivity> implements ButterKnife.Injector<T>{
    /**
     * Each lookup goes through findRequiredView, so a layout missing any of these ids makes
     * injection fail, with the quoted description naming the field in the error. castView then
     * converts the found View to the field's declared type. The view variable is reused and holds
     * the most recently found view, which is what the listener calls below are attached to.
     */
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.ll_content, "field 'linearLayout'");
        target.linearLayout = finder.castView(view, R.id.ll_content, "field 'linearLayout'");
        view = finder.findRequiredView(source, R.id.tv_title, "field 'tv_title'");
        target.tv_title = finder.castView(view, R.id.tv_title, "field 'tv_title'");
        view = finder.findRequiredView(source, R.id.iv_back, "field 'iv_back'");
        target.iv_back = finder.castView(view, R.id.iv_back, "field 'iv_back'");
        view = finder.findRequiredView(source, R.id.edit_phone, "field 'edit_phone'");
        target.edit_phone = finder.castView(view, R.id.edit_phone, "field 'edit_phone'");
        view = finder.findRequiredView(source, R.id.edit_code, "field 'edit_code'");
        target.edit_code = finder.castView(view, R.id.edit_code, "field 'edit_code'");
        view = finder.findRequiredView(source, R.id.edit_password, "field 'edit_password'");
        target.edit_password = finder.castView(view, R.id.edit_password, "field 'edit_password'");
        view = finder.findRequiredView(source, R.id.tv_getcode, "field 'tv_getcode' and method 'getCode'");
        target.tv_getcode = finder.castView(view, R.id.tv_getcode, "field 'tv_getcode'");
        // ButterKnife's DebouncingOnClickListener drops repeat clicks that arrive before the first
        // one has been handled, so a quick double tap triggers getCode only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.getCode();
            }
        });
        view = finder.findRequiredView(source, R.id.tv_agreement, "field 'tv_agreement' and method 'Agreement'");
        target.tv_agreement = finder.castView(view, R.id.tv_agreement, "field 'tv_agreement'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.Agreement();
            }
        });
        view = finder.findRequiredView(source, R.id.ck_isOk, "field 'ck_isOk'");
        target.ck_isOk = finder.castView(view, R.id.ck_isOk, "field 'ck_isOk'");
        view = finder.findRequiredView(source, R.id.iv_IsVisibile, "field 'iv_IsVisibile'");
        target.iv_IsVisibile = finder.castView(view, R.id.iv_IsVisibile, "field 'iv_IsVisibile'");
        view = finder.findRequiredView(source, R.id.btn_register, "field 'btn_register' and method 'Register'");
        target.btn_register = finder.castView(view, R.id.btn_register, "field 'btn_register'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.Register();
            }
        });
        view = finder.findRequiredView(source, R.id.title_rl, "field 'title_background'");
        target.title_background = finder.castView(view, R.id.title_rl, "field 'title_background'");
        view = finder.findRequiredView(source, R.id.invite_code, "field 'invite_code'");
        target.invite_code = finder.castView(view, R.id.invite_code, "field 'invite_code'");
    }

    /**
     * Clears exactly the fields that inject assigned. No click listener is removed here, so the
     * views keep their listeners for as long as they exist.
     */
    @Override public void reset(T target) {
        target.linearLayout = null;
        target.tv_title = null;
        target.iv_back = null;
        target.edit_phone = null;
        target.edit_code = null;
        target.edit_password = null;
        target.tv_getcode = null;
        target.tv_agreement = null;
        target.ck_isOk = null;
        target.iv_IsVisibile = null;
        target.btn_register = null;
        target.title_background = null;
        target.invite_code = null;
    }
}
