/*
 * Debug screen for choosing the server base address and a yes/no flag, which are stored through
 * SPUtils under "url" and "isOne". initData reads the saved values into the static url and isOne
 * fields and preselects the spinners. urlAdapter lists the built-in addresses, then the saved
 * address when it is not one of them, then a final custom entry that reveals et_url. Pressing
 * tv_ok resolves the chosen address, saves both values and moves on to SelectCityActivity.
 */
package com.ralnozo.mplus.activity;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.InjectView;

import com.ralnozo.mplus.Constants;
import com.ralnozo.mplus.MainActivity;
import com.ralnozo.mplus.R;
import com.ralnozo.mplus.base.BaseActivity;
import com.ralnozo.mplus.utils.DensityUtils;
import com.ralnozo.mplus.utils.SPUtils;

public class DebugActivity extends BaseActivity {


    @InjectView(R.id.sp_url)
    Spinner sp_url;
    @InjectView(R.id.sp_isOne)
    Spinner sp_isOne;
    @InjectView(R.id.et_url)
    EditText et_url;
    @InjectView(R.id.line)
    View line;
    @InjectView(R.id.tv_ok)
    TextView tv_ok;
    @InjectView(R.id.iv_back)
    ImageView iv_back;
    @InjectView(R.id.tv_title)
    TextView  tv_title;
    @InjectView(R.id.title_rl)
    RelativeLayout title_background;

    /**
     * Built-in addresses; spinner positions below this array's length map straight to entries
     * here.
     */
    final static String[] URL_LIST = new String[]{
            "https://api1.service.example/",
            "https://api2.service.example/",
            "https://test2api2.service.example/app",
            "http://test2.api2.service.example:8080/app",
            "http://spare.api2.service.example:8080/app",
            "http://test.api2.service.example:8080/app",
            "http://dev.api2.service.example:8080/app",
    };
    /**
     * Position 0 of the flag spinner is stored as false and position 1 as true.
     */
    final static String[] IS_ONE = new String[]{
            "否",
            "是"
    };
    /**
     * Static and shared with urlAdapter: non-null only while the saved address is not in URL_LIST,
     * in which case the spinner gets an extra row for it.
     */
    static String url;
    static boolean isOne;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_debug;
    }

    @Override
    protected void initViewsAndEvents() {
        iv_back.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left2) );
        title_background.setBackgroundColor(Color.parseColor(Constants.thremColor));
        tv_title.setTextColor(Color.parseColor(Constants.titleTextColor));
        sp_isOne.setAdapter(isOneAdapter);
        sp_url.setAdapter(urlAdapter);
        sp_url.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the last row, the custom entry, shows the text field; choosing any other
                // row clears any typed address.
                if (position == urlAdapter.getCount() - 1) {
                    et_url.setVisibility(View.VISIBLE);
                } else {
                    et_url.setVisibility(View.GONE);
                    et_url.setText("");
                }
                // Choosing the first address forces the flag back to position 0, which is stored
                // as false.
                if(position == 0){
                    sp_isOne.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        sp_isOne.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == 1){
                    sp_url.getSelectedItemPosition();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedItemPosition = sp_url.getSelectedItemPosition();
                // With seven built-in entries, position 3 yields URL_LIST[3] and the last position
                // yields the typed text. The only other position is 7, which exists only when a
                // saved-address row is present, and it yields the static url.
                String newUrl = selectedItemPosition < URL_LIST.length ?
                        URL_LIST[selectedItemPosition] :
                        selectedItemPosition == urlAdapter.getCount() - 1 ?
                                et_url.getText().toString() :
                                url;
                boolean newIsOne = sp_isOne.getSelectedItemPosition() == 0 ? false : true;
                ((TextView) findViewById(R.id.tv_out)).setText("URL:" + newUrl);
                // Both values are written before leaving, so getUrl and getIsOne return them the
                // next time they are read.
                SPUtils.put("url", newUrl);
                SPUtils.put("isOne", newIsOne);
                startActivity(SelectCityActivity.class);
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        url = getUrl();
        isOne = getIsOne();
        // A saved address equal to a list entry selects that entry and clears url, so the adapter
        // drops the extra row. Otherwise the loop reaches its last index and selects position
        // URL_LIST.length, the saved-address row.
        if (url == null||url.length()==0) {
            sp_url.setSelection(0);
        } else {
            for (int i = 0; i < URL_LIST.length; i++) {
                if (URL_LIST[i].equals(url)) {
                    sp_url.setSelection(i);
                    url = null;
                    break;
                } else if (i == URL_LIST.length - 1){
                    sp_url.setSelection(URL_LIST.length);
                }

            }
        }
        if (isOne) {
            sp_isOne.setSelection(1);
        } else {
            sp_isOne.setSelection(0);
        }
    }


    private BaseAdapter urlAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Seven built-in entries give 8 rows without a saved address, with custom at 7. With a
            // saved address they give 9 rows: the saved address at 7 and custom at 8.
            return (url == null || url.length() == 0)?URL_LIST.length + 1:URL_LIST.length + 2;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = new TextView(DebugActivity.this);
            textView.setPadding(0, DensityUtils.dp2px(10), 0, DensityUtils.dp2px(10));
            // The last row is always the custom entry, the row before it shows url when that row
            // exists, and the remaining rows come from URL_LIST by position.
            if (position == getCount()-1) {
                textView.setText("自定义");
            } else if(getCount()==URL_LIST.length+2&&position==getCount()-2){
                textView.setText(url);
            }else{
                textView.setText(URL_LIST[position]);
            }
            return textView;
        }
    };
    private BaseAdapter isOneAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return IS_ONE.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = new TextView(DebugActivity.this);
            textView.setPadding(0, DensityUtils.dp2px(10), 0, DensityUtils.dp2px(10));
            textView.setText(IS_ONE[position]);
            return textView;
        }
    };

    private void goHome() {
        // The stored "h5isFirst" flag, true by default, selects SelectCityActivity instead of
        // MainActivity.
        boolean isFirst = (Boolean) SPUtils.get("h5isFirst", true);
        if (isFirst) {
            startActivityThenKill(SelectCityActivity.class);
        } else {
            startActivityThenKill(MainActivity.class);
        }
    }

    public static String getUrl() {
        // Without a stored value, the second built-in address is returned.
        return (String) SPUtils.get("url", URL_LIST[1]);
    }

    public static boolean getIsOne() {
        // Without a stored value, the flag defaults to false.
        return (Boolean) SPUtils.get("isOne", false);
    }

}
