/*
 * Lets the user pick a cinema: it locates the device, posts the coordinates to the cinema-cities
 * API, flattens the returned city groups into one list, preselects the city whose name contains
 * the located city (or else the first city), and lists that city's cinemas. The city popup reuses
 * the sorted list and SortAdapter built by the last successful load. Choosing a cinema saves its
 * codes and name through SPUtils before MainActivity opens. location() must run before
 * loadCinemaData(), because the load reads currentCity, lat and lon, which the location callback
 * fills; the refresh icon repeats the same chain.
 */
package com.ralnozo.mplus.activity;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnozo.mplus.Constants;
import com.ralnozo.mplus.MainActivity;
import com.ralnozo.mplus.R;
import com.ralnozo.mplus.adapter.CinemaAdapter;
import com.ralnozo.mplus.adapter.SortAdapter;
import com.ralnozo.mplus.api.Api;
import com.ralnozo.mplus.api.RequestUtils;
import com.ralnozo.mplus.base.BaseActivity;
import com.ralnozo.mplus.bean.Citys;
import com.ralnozo.mplus.listener.CallbackListener;
import com.ralnozo.mplus.utils.DownloadImageTask;
import com.ralnozo.mplus.utils.JSONUtils;
import com.ralnozo.mplus.utils.LocationHelper;
import com.ralnozo.mplus.utils.LocationService;
import com.ralnozo.mplus.utils.PinyinComparator;
import com.ralnozo.mplus.utils.SPUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 影院切换控制器
 */
public class SelectCityActivity extends BaseActivity implements View.OnClickListener {


    ListView lv_cinema;
    ImageView iv_logo;
    ImageView iv_refresh;
    TextView tv_city_loc;
    TextView tv_city_selected;
    LinearLayout linearLayout;
    View ll_city_selected;
    /**
     * Cities from every group of the last successful response, flattened and then sorted by
     * PinyinComparator; SortAdapter and the popup read this list.
     */
    private List<Citys.CitiesBean> citys = new ArrayList<>();
    LocationService locationService;
    String currentCity;
    /**
     * City whose cinemas are on screen, set by a load or by a popup choice; a cinema tap reads its
     * city code from here.
     */
    Citys.CitiesBean selectedCity;
    CinemaAdapter mCinemaAdapter;
    List<Citys.CitiesBean.CinemaListBean> cinemas = new ArrayList<>();
    /**
     * lon and lat stay 0.0 until a fix with an address arrives, and keep their last good values
     * after a failed fix.
     */
    double lon;
    double lat;
    private DisplayImageOptions options;
    PopupWindow popupWindow;
    /**
     * Assigned only by a successful load; until then it is null and the popup list shows no rows.
     */
    SortAdapter adapter;
    ScrollView sv;
    TextView tv_title;
    RelativeLayout title_background;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_select_city;
    }

    @Override
    protected void initViewsAndEvents() {
        linearLayout = (LinearLayout) findViewById(R.id.ll_content);
        // The theme picture is fetched for the content layout only when the theme colour differs
        // from the default value checked here.
        if (!Constants.thremColor.equals("f4523b"))
            new DownloadImageTask(linearLayout).execute(Constants.thremPicUrl);
        title_background = (RelativeLayout) findViewById(R.id.title_rl);
        title_background.setBackgroundColor(Color.parseColor(Constants.thremColor));
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setTextColor(Color.parseColor(Constants.titleTextColor));
        lv_cinema = (ListView) findViewById(R.id.lv_cinema);
        iv_logo = (ImageView) findViewById(R.id.iv_logo);
        iv_refresh = (ImageView) findViewById(R.id.iv_refresh);
        tv_city_loc = (TextView) findViewById(R.id.tv_city_loc);
        tv_city_selected = (TextView) findViewById(R.id.tv_city_selected);
        ll_city_selected = findViewById(R.id.ll_city_selected);
        sv = (ScrollView) findViewById(R.id.sv);
        sv.smoothScrollTo(0, 0);

        iv_refresh.setOnClickListener(this);
        tv_city_loc.setOnClickListener(this);
        ll_city_selected.setOnClickListener(this);
        findViewById(R.id.tv_debug).setOnClickListener(this);

        options = new DisplayImageOptions.Builder()
                .showStubImage(0)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();   //获取顶部LOGO图片
        // Logo URL stored under top_img, with an empty string as the default.
        String logoUrl = (String) SPUtils.get("top_img", "");

        ImageLoader.getInstance().displayImage(logoUrl, iv_logo, options);
        lv_cinema.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's current list, which a popup choice may have
                // replaced, so selectedCity must belong to that same list for the saved city code
                // to match.
                Citys.CitiesBean.CinemaListBean cinemaListBean = mCinemaAdapter.getItem(position);
                SPUtils.put("cinema_code", cinemaListBean.getCinemaCode());
                SPUtils.put("city_code", selectedCity.getCityCode());
                SPUtils.put("member_name", cinemaListBean.getCinemaName());
                Bundle bundle = new Bundle();
                bundle.putSerializable("cinema", cinemaListBean);
                // h5isFirst is cleared when a cinema is chosen and set again when the debug screen
                // is opened.
                SPUtils.put("h5isFirst", false);
                startActivityThenKill(MainActivity.class, bundle);
            }
        });
    }

    @Override
    protected void initData() {

        mCinemaAdapter = new CinemaAdapter(this, cinemas);
        lv_cinema.setAdapter(mCinemaAdapter);
        // Runs after the adapter is attached because the location callback ends in loadCinemaData,
        // whose success calls mCinemaAdapter.replaceAll.
        location();
    }

    //定位，获取经纬度
    private void location() {
        tv_city_loc.setText(R.string.locationing);
        showRefreshAnimation();//显示刷新动画

        LocationHelper.getInstance(getApplication()).startLocation(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                hideRefreshAnimation();
                // A fix counts only with an address and a non-empty city; otherwise currentCity
                // gets the failure text, and unless a city name contains that text the load falls
                // back to the first city.
                if (!location.hasAddr() || location.getCity() == null || location.getCity().length() == 0) {
                    currentCity = "定位失败";
                } else {
                    currentCity = location.getCity();
                    lon = location.getLongitude();
                    lat = location.getLatitude();
                }
                tv_city_loc.setText(currentCity);
                loadCinemaData();
            }
        });
    }

    // 加载城市影院数据
    private void loadCinemaData() {
        showProgressDialog();
        Map<String, String> params = new HashMap<>();
        params.put("movieCode", getString(R.string.movieCode));
        // With no fix yet, String.valueOf(0.0) sends "0.0" for both coordinates.
        params.put("lat", String.valueOf(lat));
        params.put("lon", String.valueOf(lon));
        // The host is read from the server setting on every request, so a changed server takes
        // effect on the next load.
        Api.setHost(DebugActivity.getUrl());
        RequestUtils.executeRequest(Api.GET_CINEMAS_CITIES, params, new CallbackListener() {
            @Override
            public void onSuccess(String responses) {
                dismissDialog();
                citys.clear();
                String selectedCityName = "";
                List<Citys.CitiesBean.CinemaListBean> tempCinema = new ArrayList<Citys.CitiesBean.CinemaListBean>();

                // The raw JSON is cached so the failure path can read the last good response.
                SPUtils.put("citylist", responses);
                List<Citys> lists = JSONUtils.string2Array2(responses, Citys.class);
                for (int i = 0; i < lists.size(); i++) {
                    for (int j = 0; j < lists.get(i).getCities().size(); j++) {
                        citys.add(lists.get(i).getCities().get(j));
                        // Every matching city overwrites the previous one and tempCinema is
                        // cleared first, so the last match wins: with cities A then AB and
                        // currentCity A, both names contain A and AB ends up selected with only
                        // its cinemas.
                        if (lists.get(i).getCities().get(j).getCityName().contains(currentCity)) {
                            selectedCity = lists.get(i).getCities().get(j);
                            selectedCityName = selectedCity.getCityName();
                            tempCinema.clear();
                            tempCinema.addAll(selectedCity.getCinemaList());
                        }
                    }
                }
                // When no name matched, the first city in response order is used; with an empty
                // response the name stays empty, the cinema list is cleared and selectedCity keeps
                // its earlier value.
                if (TextUtils.isEmpty(selectedCityName) && citys.size() > 0) {
                    selectedCity = citys.get(0);
                    selectedCityName = selectedCity.getCityName();
                    tempCinema.addAll(selectedCity.getCinemaList());
                }
                tv_city_selected.setText(selectedCityName);
                mCinemaAdapter.replaceAll(tempCinema);

                // Sorting happens after selection, so the fallback above picks by response order
                // rather than pinyin order.
                Collections.sort(citys, new PinyinComparator());
                adapter = new SortAdapter(SelectCityActivity.this, citys);
            }

            @Override
            public void onFailure(String error) {
                dismissDialog();
                // Reads back the response cached by the last successful load.
                String result = (String) SPUtils.get("citylist", "");
                if (result != null && result.length() > 0) {

                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_refresh: //刷新
                // Refresh repeats the locate-then-load chain, which also rebuilds the city list
                // and adapter.
                location();
                break;

            case R.id.ll_city_selected://切换城市
                initPopupWindow();
                break;
            case R.id.tv_debug:
                SPUtils.put("h5isFirst", true);
                startActivity(DebugActivity.class);
                break;
            default:
                break;
        }
    }

    private void showRefreshAnimation() {
        Animation refresh = AnimationUtils.loadAnimation(this, R.anim.refresh);
        iv_refresh.startAnimation(refresh);
    }

    private void hideRefreshAnimation() {
        if (iv_refresh != null) {
            iv_refresh.clearAnimation();
        }
    }

    private void initPopupWindow() {
        // Each opening inflates a new view and builds a new popup that replaces popupWindow, so
        // the close and item handlers dismiss the one now showing.
        View view = getLayoutInflater().inflate(R.layout.dialog_city, null);
        TextView tv_city_loc = (TextView) view.findViewById(R.id.tv_city);
        ListView lv_city = (ListView) view.findViewById(R.id.lv_city);
        View iv_close = view.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        lv_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps into the sorted citys list; this only changes the screen, and
                // the codes are saved when a cinema is then tapped.
                selectedCity = (Citys.CitiesBean) adapter.getItem(position);
                mCinemaAdapter.replaceAll(selectedCity.getCinemaList());
                tv_city_selected.setText(selectedCity.getCityName());

                popupWindow.dismiss();

            }
        });
        // This local view shadows the field and shows the located city, or the failure text,
        // inside the popup.
        tv_city_loc.setText(currentCity);
        lv_city.setAdapter(adapter);

        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A PopupWindow needs a non-null background to close on outside touches and the back key.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(rootView,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);//在底部显示
        // The whole activity window is dimmed to half opacity while the popup shows; the dismiss
        // listener sets it back to 1.
        backgroundAlpha(0.5f);
        popupWindow.setOnDismissListener(new popupDismissListener());
    }

    //设置窗口透明度
    public void backgroundAlpha(float bgAlpha) {
        // The alpha is set on the activity window's attributes, so it affects the whole screen and
        // not just one view.
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    // 关闭监听
    class popupDismissListener implements PopupWindow.OnDismissListener {
        @Override
        public void onDismiss() {
            backgroundAlpha(1f);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationService != null) {
            //退出时销毁定位
            locationService.stop();
        }
    }

}
