/*
 * Shows a package purchase screen: onCreate injects the views and builds the DAOs, then Init
 * fetches the package list on a background thread and posts the raw JSON to the main-thread
 * handler as message 1. The handler parses it into list, fills the four price cards by matching
 * each entry's name, then preselects the ll_month card and the ll_zhifubao option. Clicking a
 * package card highlights it and calls OrderDetail with a fixed index, which sets currentCombo and
 * the order summary, while the payment cards set payType. btn_pay checks both selections before
 * responding.
 */
package com.syrotro.smartinvoice.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.bean.android.AccreditComboType;
import com.syrotro.smartinvoice.dao.HttpUserDao;
import com.syrotro.smartinvoice.dao.LocalMainActivityDao;
import com.syrotro.smartinvoice.ui.interfaces.BaseActivity;
import com.syrotro.xutils.ViewUtils;
import com.syrotro.xutils.util.JSONUtil;
import com.syrotro.xutils.view.annotation.ViewInject;
import com.syrotro.xutils.view.annotation.event.OnClick;

import java.math.BigDecimal;
import java.util.List;

/**
 * 支付页面 Activity
 */
public class PayOrderActivity extends BaseActivity {

    //数据交互
    private LocalMainActivityDao dao;
    /**
     * Built with the server URL resource and used only from the background thread in Init.
     */
    private HttpUserDao httpUserDao;

    //控件
    @ViewInject(value = R.id.tv_return)
    private TextView tv_return;
    @ViewInject(value = R.id.tv_top_common_menu_title)
    private TextView tvTopCommonMenuTitle;

    @ViewInject(value = R.id.ll_month)
    private LinearLayout ll_month;
    @ViewInject(value = R.id.ll_season)
    private LinearLayout ll_season;
    @ViewInject(value = R.id.ll_halfyear)
    private LinearLayout ll_halfyear;
    @ViewInject(value = R.id.ll_year)
    private LinearLayout ll_year;
    @ViewInject(value = R.id.ll_zhifubao)
    private LinearLayout ll_zhifubao;
    @ViewInject(value = R.id.ll_wx)
    private LinearLayout ll_wx;

    @ViewInject(value = R.id.tv_month_rebate)
    private TextView tv_month_rebate;
    @ViewInject(value = R.id.tv_month_rebateprice)
    private TextView tv_month_rebateprice;
    @ViewInject(value = R.id.tv_month_price)
    private TextView tv_month_price;

    @ViewInject(value = R.id.tv_season_rebate)
    private TextView tv_season_rebate;
    @ViewInject(value = R.id.tv_season_rebateprice)
    private TextView tv_season_rebateprice;
    @ViewInject(value = R.id.tv_season_price)
    private TextView tv_season_price;

    @ViewInject(value = R.id.tv_halfyear_rebate)
    private TextView tv_halfyear_rebate;
    @ViewInject(value = R.id.tv_halfyear_rebateprice)
    private TextView tv_halfyear_rebateprice;
    @ViewInject(value = R.id.tv_halfyear_price)
    private TextView tv_halfyear_price;

    @ViewInject(value = R.id.tv_year_rebate)
    private TextView tv_year_rebate;
    @ViewInject(value = R.id.tv_year_rebateprice)
    private TextView tv_year_rebateprice;
    @ViewInject(value = R.id.tv_year_price)
    private TextView tv_year_price;


    @ViewInject(value = R.id.tv_order_original_cost)
    private TextView tv_order_original_cost;
    @ViewInject(value = R.id.tv_order_favourable)
    private TextView tv_order_favourable;
    @ViewInject(value = R.id.tv_order_handle)
    private TextView tv_order_handle;

    //数据交互对象
    private List<AccreditComboType> list;

    /**
     * Stays null until OrderDetail runs with a non-empty list; btn_pay refuses to go on while it
     * is null.
     */
    private AccreditComboType currentCombo;

    /**
     * -1 means no payment option chosen yet; ll_zhifubao sets 0 and ll_wx sets 1.
     */
    private int payType=-1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_order);
        // Fills the @ViewInject fields from the layout just set, so it must come after
        // setContentView and before any view field is touched.
        ViewUtils.inject(this);
        dao=new LocalMainActivityDao(this,false);
        httpUserDao=new HttpUserDao(getResources().getString(R.string.serverurl));
        tv_return.setVisibility(View.VISIBLE);
        tvTopCommonMenuTitle.setText(getResources().getString(R.string.payorder));
        // Init uses both the injected views and httpUserDao, so it has to run after both are set.
        Init();
    }
    private void Init(){
        // Draws each original-price label struck through, next to the discounted price.
        tv_month_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        tv_season_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        tv_halfyear_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        tv_year_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        // The network call runs off the UI thread; its result comes back through handler so the
        // views are updated on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String combotype=httpUserDao.getCombotype();
                Message msg = new Message();
                msg.what = 1;
                msg.obj = combotype;
                handler.sendMessage(msg);
            }
        }).start();
    }


    @Override
    protected void onDestroy(){
        super.onDestroy();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }
    // ------------------------- 数据交互部分     Handler ------------------------------
    Handler handler = new Handler() {
        // Only what == 1, the package list result from Init, is handled; other codes fall through.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // The raw string is kept so that, if parsing fails, it can be shown as is in
                    // the catch block.
                    String resultGetComboType = msg.obj.toString();
                    try {
                        // A TypeToken keeps the generic List<AccreditComboType> type, which Gson
                        // needs to build the right element class.
                        list = JSONUtil.fromJson(resultGetComboType,
                                new TypeToken<List<AccreditComboType>>() {
                                }.getType());
                        // Cards are matched by combo name, not position; entries with any other
                        // name are ignored and their card keeps its layout text.
                        for (AccreditComboType comboType:list){
                            if (comboType.getComboName().equals("包月")){
                                // The rebate is a fraction shown as tenths: a rebate of 0.8 shows
                                // 8.0 followed by 折, and a price of 30 shows 24.0元 followed by /
                                // and the combo name.
                                tv_month_rebate.setText(String.valueOf(comboType.getComboRebate()*10)+"折");
                                tv_month_rebateprice.setText(String.valueOf(comboType.getComboPrice()*comboType.getComboRebate())+"元"+"/"+comboType.getComboName());
                                tv_month_price.setText("原价 "+String.valueOf(comboType.getComboPrice())+"元");
                            }
                            else if (comboType.getComboName().equals("包季")){
                                tv_season_rebate.setText(String.valueOf(comboType.getComboRebate()*10)+"折");
                                tv_season_rebateprice.setText(String.valueOf(comboType.getComboPrice()*comboType.getComboRebate())+"元"+"/"+comboType.getComboName());
                                tv_season_price.setText("原价 "+String.valueOf(comboType.getComboPrice())+"元");
                            }
                            else if (comboType.getComboName().equals("包半年")){
                                tv_halfyear_rebate.setText(String.valueOf(comboType.getComboRebate()*10)+"折");
                                tv_halfyear_rebateprice.setText(String.valueOf(comboType.getComboPrice()*comboType.getComboRebate())+"元"+"/"+comboType.getComboName());
                                tv_halfyear_price.setText("原价 "+String.valueOf(comboType.getComboPrice())+"元");
                            }
                            else if (comboType.getComboName().equals("包年")){
                                tv_year_rebate.setText(String.valueOf(comboType.getComboRebate()*10)+"折");
                                tv_year_rebateprice.setText(String.valueOf(comboType.getComboPrice()*comboType.getComboRebate())+"元"+"/"+comboType.getComboName());
                                tv_year_price.setText("原价 "+String.valueOf(comboType.getComboPrice())+"元");
                            }
                        }
                        // Calling the click handlers with null works because they ignore their
                        // View argument; this highlights the first package and payment option and
                        // fills the order summary.
                        ll_month(null);
                        ll_zhifubao(null);
                    } catch (Exception ee) {
                        // Any failure while parsing or filling the cards shows the server response
                        // in a dialog instead.
                        ShowMsg(1, "提示", resultGetComboType, null, null);
                    }
                    break;
            }
        }

    };

    // ------------------------事件触发部分-------------------------------
    /**
     * 返回操作
     */
    @OnClick(R.id.tv_return)
    public void tvReturnClick(View v) {
        // Closes this screen and returns to the one below it.
        finish();
    }
    /**
     * Picks the package by index into list, so the summary follows the list order, not the names
     * used to fill the cards; an index past the end throws.
     */
    private void OrderDetail(int position){
        // Before the list arrives, or when it is empty, a click changes only the highlight and
        // leaves currentCombo as it was.
        if (list==null || list.size()<=0){
            return;
        }
        currentCombo=list.get(position);
        tv_order_original_cost.setText(String.valueOf(currentCombo.getComboPrice()));
        // The discount is price × (1 − rebate) rounded away from zero to one decimal, so 4.95 and
        // 4.91 both become 5.0.
        float favourable=new BigDecimal(currentCombo.getComboPrice()*(1-currentCombo.getComboRebate())).setScale(1,BigDecimal.ROUND_UP).floatValue();
        tv_order_favourable.setText("-"+String.valueOf(favourable));
        // The amount payable is the unrounded price × rebate, so it need not equal the original
        // cost minus the rounded discount shown above.
        tv_order_handle.setText(String.valueOf(currentCombo.getComboPrice()*currentCombo.getComboRebate()));
    }
    @OnClick(R.id.ll_month)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void ll_month(View v) {
        // Each package handler resets all four cards to the plain border before selecting one, so
        // exactly one card is highlighted; @TargetApi marks setBackground as needing API 16.
        ll_month.setBackground(getResources().getDrawable(R.drawable.linearlayout_select_border));
        ll_season.setBackground(getResources().getDrawable(R.drawable.linearlayout_border));
        ll_halfyear.setBackground(getResources().getDrawable(R.drawable.linearlayout_border));
        ll_year.setBackground(getResources().getDrawable(R.drawable.linearlayout_border));
        OrderDetail(0);
    }
    @OnClick(R.id.ll_season)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void ll_season(View v) {
        ll_month.setBackground(getResources().getDrawable(R.drawable.linearlayout_border));
        ll_season.setBackground(getResources().getDrawable(R.drawable.linearlayout_select_border));
        ll_halfyear.setBackground(getResources().getDrawable(R.drawable.linearlayout_border));
        ll_year.setBackground(getResources().getDrawable(R.drawable.linearlayout_border));
        OrderDetail(1);
    }
    @OnClick(R.id.ll_halfyear)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void ll_halfyear(View v) {
        ll_month.setBackground(getResources().getDrawable(R.drawable.linearlayout_border));
        ll_season.setBackground(getResources().getDrawable(R.drawable.linearlayout_border));
        ll_halfyear.setBackground(getResources().getDrawable(R.drawable.linearlayout_select_border));
        ll_year.setBackground(getResources().getDrawable(R.drawable.linearlayout_border));
        OrderDetail(2);
    }

    @OnClick(R.id.ll_year)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void ll_year(View v) {
        ll_month.setBackground(getResources().getDrawable(R.drawable.linearlayout_border));
        ll_season.setBackground(getResources().getDrawable(R.drawable.linearlayout_border));
        ll_halfyear.setBackground(getResources().getDrawable(R.drawable.linearlayout_border));
        ll_year.setBackground(getResources().getDrawable(R.drawable.linearlayout_select_border));
        OrderDetail(3);
    }
    @OnClick(R.id.ll_zhifubao)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void ll_zhifubao(View v) {
        ll_zhifubao.setBackground(getResources().getDrawable(R.drawable.linearlayout_select_border));
        ll_wx.setBackground(getResources().getDrawable(R.drawable.linearlayout_border));
        // A value of 0 marks ll_zhifubao as chosen, which is enough for btn_pay to pass its
        // payment check.
        payType=0;
    }
    @OnClick(R.id.ll_wx)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void ll_wx(View v) {
        ll_wx.setBackground(getResources().getDrawable(R.drawable.linearlayout_select_border));
        ll_zhifubao.setBackground(getResources().getDrawable(R.drawable.linearlayout_border));
        // A value of 1 marks ll_wx as chosen.
        payType=1;
    }
    @OnClick(R.id.btn_pay)
    public void btn_pay(View v) {
        // The package is checked before the payment option, so with neither chosen only the
        // package prompt appears.
        if (currentCombo==null){
            ShowMsg(1, "提示", "请选择一个套餐!", null, null);
            return;
        }
        if (payType==-1){
            ShowMsg(1, "提示", "请选择一种支付方式!", null, null);
            return;
        }
        // With both chosen, only a notice is shown; no order or payment request is made.
        ShowMsg(1, "提示", "支付接口开发中...即将推出!", null, null);
    }
    // ------------------------工具部分-------------------------------
    private void goToActivity(Context context, Class<?> cls) {
        // Starts the target screen and finishes this one, so Back does not return here.
        Intent intent = new Intent(context, cls);
        startActivity(intent);
        finish();
    }
}
