/*
 * Process-wide holder of the click-event configs sent by the platform. setList replaces the list
 * and, once a Handler is bound, posts an empty message so the bound side scans and binds views
 * again. A list set before bindHandler posts nothing.
 */
package com.brarizo.mobile.analytics;

import android.os.Handler;

import com.brarizo.mobile.datatype.ConfigView;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存平台下发的点击事件配置，配置更新后通知界面重新绑定
 */
public class ListenerControl {
    private static ListenerControl listenerControl = new ListenerControl();

    private List<ConfigView> list = new ArrayList<ConfigView>();
    private Handler handler;

    public static ListenerControl getInstance() {
        return listenerControl;
    }

    public void bindHandler(Handler handler) {
        this.handler = handler;
    }

    public List<ConfigView> getList() {
        return list;
    }

    public void setList(List<ConfigView> list) {
        this.list = list;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage()); // 重新获取view并绑定
        }
    }
}
