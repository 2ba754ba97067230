/*
 * Shows a Weibo share screen for a ShareModel passed in the intent extras under the class name as
 * key, prefilling the editable text and the image. Tapping the right icon sends the edited text
 * through ShareSDKUtils.shareSina; each outcome is posted to the main-thread handler, forwarded to
 * MyPlatformActionListener, and then the screen finishes.
 */
package com.ralnozo.mplus.activity;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.InjectView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnozo.mplus.Constants;
import com.ralnozo.mplus.R;
import com.ralnozo.mplus.base.BaseActivity;
import com.ralnozo.mplus.bean.ShareModel;
import com.ralnozo.mplus.listener.MyPlatformActionListener;
import com.ralnozo.mplus.utils.ShareSDKUtils;
import com.ralnozo.mplus.utils.ToastUtil;

import java.util.HashMap;

public class ShareWeiBoActivity extends BaseActivity {
    @InjectView(R.id.ll_content)
    LinearLayout weibo_share_ll;


    @InjectView(R.id.et_text)
    EditText et_text;

    @InjectView(R.id.iv_img)
    ImageView iv_img;

    @InjectView(R.id.iv_right)
    ImageView iv_right;
    /**
     * Created during field initialisation on the main thread, so posted callbacks run on the main
     * thread.
     */
    private Handler handler = new Handler();
    private ShareModel model;


    private MyPlatformActionListener listener = new MyPlatformActionListener();

    @Override
    protected void initViewsAndEvents() {
        // The content background takes the theme colour, so Constants.thremColor must be a string
        // Color.parseColor accepts.
        weibo_share_ll.setBackgroundColor(Color.parseColor(Constants.thremColor));
        try {
            model = (ShareModel) getIntent().getExtras().getSerializable(ShareModel.class.getName());
        } catch (Exception e) {
            model = null;
        }
        // Missing extras, a missing ShareModel or another type: the screen shows a toast and closes.
        if (model == null) {
            ToastUtil.show("分享失败");
            finish();
            return;
        }
        et_text.setText(model.text);
        // Moves the cursor to the end of the prefilled text.
        et_text.setSelection(et_text.getText().length());

        // A non-empty image URL is loaded through ImageLoader; otherwise the local imagePath is
        // decoded, and if that file cannot be decoded the view gets no bitmap.
        if (model.imgUrl != null && model.imgUrl.length() != 0) {
            ImageLoader.getInstance().displayImage(model.imgUrl, iv_img);
        } else {
            iv_img.setImageBitmap(BitmapFactory.decodeFile(model.imagePath));
        }

        iv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Share();
            }
        });

    }

    private void Share() {

        // Removing the listener blocks a second share while one is running; the screen finishes on
        // complete, error and cancel, so it is never set again.
        iv_right.setOnClickListener(null);

        // The edited text goes to the share call in textSina, leaving model.text as it was.
        model.textSina = "" + et_text.getText().toString();

        new ShareSDKUtils().shareSina(this, model, new PlatformActionListener() {
            @Override
            public void onComplete(final Platform platform, final int i, final HashMap<String, Object> hashMap) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(platform, i, hashMap);
                        finish();
                    }
                });
            }

            @Override
            public void onError(final Platform platform, final int i, final Throwable throwable) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(platform, i, throwable);

                        finish();
                    }
                });
            }

            @Override
            public void onCancel(final Platform platform, final int i) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCancel(platform, i);
                        finish();
                    }
                });
            }
        });

    }

    @Override
    protected int getLayoutView() {
        return R.layout.dg_share_sina;
    }

    @Override
    protected void initData() {

    }
}
