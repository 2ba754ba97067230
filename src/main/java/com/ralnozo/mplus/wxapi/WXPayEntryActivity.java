/*
 * Receives WeChat payment results. A WeChat API for the app id is created in onCreate and handed
 * every incoming intent, including later ones through onNewIntent. onResp shows a toast for
 * success, cancel or failure, posts a pay-success event on EventBus only on success, and then
 * finishes the activity.
 */
package com.ralnozo.mplus.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnozo.mplus.Constants;
import com.ralnozo.mplus.bean.EventCenter;
import com.ralnozo.mplus.utils.ToastUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

/**
 * 微信支付结果
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent before the same API instance
        // from onCreate handles it.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                ToastUtil.show("支付成功");
                EventBus.getDefault().post(new EventCenter(Constants.EVENT_PAY_SUCCESS));
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                ToastUtil.show("支付取消");
            } else {
                ToastUtil.show("支付失败");
            }
        }
        // Finishes after every response, whether it is a payment or not, so each delivered result
        // closes the screen.
        finish();
    }
}
