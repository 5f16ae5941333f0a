/*
 * Collects an invoice's code, number and extra query fields, and checks the invoice against the
 * bundled city table, a lookup service, or city pages driven in a WebView. Values can come from
 * typing, speech results, recognized items or a QR scan passed in by intent. Background threads
 * and page scripts report back through one Handler by message code: 20 delivers province JSON, 10
 * shows the verification image, 30 delivers a query result, and 40 posts through a local page.
 * These calls share mutable fields (province, city, selectInvoiceType, ValidateUrlIndex, paramStr,
 * extraHeaders, fieldMap, voiceMap). A submit needs province and selectInvoiceType, so message 20
 * and a spinner selection must come before it.
 */
package com.syrotro.smartinvoice.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.bean.InvoiceQRCodeBean;
import com.syrotro.smartinvoice.bean.android.CityBean;
import com.syrotro.smartinvoice.bean.android.InvoiceCheckReturn;
import com.syrotro.smartinvoice.bean.android.InvoiceDataBean;
import com.syrotro.smartinvoice.bean.android.InvoiceItemInfo;
import com.syrotro.smartinvoice.bean.android.InvoiceTemplate;
import com.syrotro.smartinvoice.bean.android.InvoiceTypeBean;
import com.syrotro.smartinvoice.bean.android.ProvinceBean;
import com.syrotro.smartinvoice.bean.android.RequestHeaderInfo;
import com.syrotro.smartinvoice.dao.HttpClients;
import com.syrotro.smartinvoice.dao.ICustomQuery;
import com.syrotro.smartinvoice.dao.ICustomQueryCallBack;
import com.syrotro.smartinvoice.dao.ICustomYZM;
import com.syrotro.smartinvoice.dao.IQueryResultCallBack;
import com.syrotro.smartinvoice.dao.IYZMHandler;
import com.syrotro.smartinvoice.dao.InvoiceDataDao;
import com.syrotro.smartinvoice.dao.QueryDefinition;
import com.syrotro.smartinvoice.dao.QueryResponse;
import com.syrotro.smartinvoice.ui.common.CalendarActivity;
import com.syrotro.smartinvoice.ui.common.CommonData;
import com.syrotro.smartinvoice.ui.common.WebAppInvoiceCheckInterface;
import com.syrotro.smartinvoice.ui.interfaces.BaseActivity;
import com.syrotro.smartinvoice.util.InvoiceQRCodeUtils;
import com.syrotro.xutils.ViewUtils;
import com.syrotro.xutils.util.DateUtils;
import com.syrotro.xutils.util.JSONUtil;
import com.syrotro.xutils.util.LogUtils;
import com.syrotro.xutils.util.OtherUtils;
import com.syrotro.xutils.view.annotation.ViewInject;
import com.syrotro.xutils.view.annotation.event.OnClick;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.CookieHandler;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Implementing RecognizerDialogListener lets iatDialog deliver speech text to onResults and its
 * end to onEnd.
 */
public class InvoiceTypeinCheckActivity extends BaseActivity implements RecognizerDialogListener{

	@ViewInject(R.id.tv_return)
	private TextView tv_return;
	
	@ViewInject(R.id.tv_edit)
	private TextView tv_edit;
	
	@ViewInject(R.id.tv_top_common_menu_title)
	private TextView tvTopCommonMenuTitle;
	
	@ViewInject(R.id.ll_speak)
	private LinearLayout ll_speak;
	
	@ViewInject(R.id.et_bill_code)
	private EditText et_bill_code;
	
	@ViewInject(R.id.et_bill_number)
	private EditText et_bill_number;
	
	@ViewInject(R.id.et_bill_authcode)
	private EditText etYZM;
	
	@ViewInject(R.id.ll_invoice_type)
	private LinearLayout ll_invoice_type;
	
	@ViewInject(R.id.iv_bill_authcode)
	private ImageView ivYZM;
	
	@ViewInject(R.id.btn_bill_submit)
	private Button btnbillsubmit;
	
	@ViewInject(R.id.sp_invoicetype)
	private Spinner spInvoiceType;
	
	@ViewInject(R.id.pb_wait)
	private ProgressBar pb_wait;
	
	@ViewInject(R.id.tv_invoice_ascription)
	private TextView tvInvoiceAscription;
	
	/**
	 * Holds one row per extra input field, built by CreateInputFieldCtrl for the selected invoice
	 * type.
	 */
	private LinearLayout ll_queryparam;
	
	/**
	 * Made visible by CreateInputFieldCtrl only when the type's field list has a verification-code
	 * entry.
	 */
	private LinearLayout ll_yzm;
	
	private ImageView ivSpeak;
	
	
	/**
	 * webView loads the bundled pages (yzm.html, submit.html or the city's own page) and is the
	 * window in which multi-step city queries run. webViewSource is shown only for "handler:"
	 * verification images.
	 */
	private WebView webView;
	private WebView webViewSource;
	
	
	private ArrayAdapter<InvoiceTypeBean> adapter;
	private PopupWindow popupWindow;
	private Bitmap bitmap=null;
	/**
	 * Items passed in by intent, each with a label (getShowText) and a decoded value. Their labels
	 * are matched by substring to fill code, number and amount.
	 */
	private ArrayList<InvoiceItemInfo> iteminfoList;
	private InvoiceTemplate selectInvoiceTemplate;
    /**
     * fieldMap maps field names to the dynamic EditTexts and is read by GetQueryParam. voiceMap
     * maps display labels to the same EditTexts and is read by onResults.
     */
    private HashMap fieldMap = new HashMap();
    private HashMap voiceMap = new HashMap();
    private List<ProvinceBean> provincelist = new ArrayList<ProvinceBean>();
    
    /**
     * province holds a one-city ProvinceBean parsed in message 20, and city is that single city.
     * Submit, LoadYzm and the handler read both.
     */
    private ProvinceBean province=null;
    private CityBean city=null;
    private InvoiceTypeBean selectInvoiceType = null;
    /**
     * Set from a scanned QR code in onActivityResult. onItemSelected reads it to restore the
     * amount when its code still matches the code field.
     */
    private InvoiceQRCodeBean qrcode=null;
    private Uri _uri=null;
    /**
     * Stops onPageFinished from reloading a foreign page more than once per posted step. Message
     * 40 clears it.
     */
    boolean isLoadUrl=false;
    /**
     * Current step in the comma-separated validate URL list. -1 means no step is running, submit
     * sets 0, onPageFinished advances it, and the code TextWatcher resets it.
     */
    int ValidateUrlIndex=-1;
    /**
     * Query text kept by message 30 between steps. onPageFinished appends it to the next step's
     * URL when leaving a local page.
     */
    String paramStr="";
    private Context context=null;
	private LinearLayout llBillMoney;
	
	private EditText etBillMoney;
	
	private static final int PHOTO_CAPTURE=17;
	private static final int PHOTO_RESULT=18;
	private static final int VOICE_RECOGNITION_REQUEST_CODE=1234;
	private RecognizerDialog iatDialog;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ViewUtils.inject, because injection resolves views from
        // it.
        setContentView(R.layout.fragment_invoicetypein_check);
        ViewUtils.inject(this);
        tv_return.setVisibility(View.VISIBLE);
        // Defaults to 1. Modes 1 and 2 share the same setup apart from the title: speech dialog,
        // help button, and the items and template from the intent. Mode 3 hides speech and help,
        // and any other value changes nothing here.
        int checktype = getIntent().getIntExtra("checktype", 1);
        context = this;
        if(checktype==1||checktype==2)
        {
        	 if(checktype==1)
	           	tvTopCommonMenuTitle.setText(getResources().getString(R.string.title_activity_invoice_camera));
        	 else
        	 {
        		 tvTopCommonMenuTitle.setText(getResources().getString(R.string.title_activity_invoice_voice));
        		 
        	 }
        	 // The recognizer is created only in modes 1 and 2, so showIatDialog and onResults
        	 // rely on this branch having run.
        	 iatDialog = new RecognizerDialog(this, "appid="+getString(R.string.app_id));
        	 iatDialog.setListener(this);
        	 ll_speak.setVisibility(View.VISIBLE);
        	 tv_edit.setVisibility(View.VISIBLE);
        	 tv_edit.setBackgroundResource(R.drawable.btn_comback);
        	 tv_edit.setCompoundDrawablesWithIntrinsicBounds(null, this.getResources().getDrawable(R.drawable.icon_info), null, null);
	         Serializable list = getIntent().getSerializableExtra("iteminfoList");
	         // Takes the bitmap from the static CommonData holder, not from the intent.
	         bitmap = CommonData.bitmap;
	         Serializable template = getIntent().getSerializableExtra("selectTemplate");
	         if(list!=null)
	         {
	        	 iteminfoList=(ArrayList<InvoiceItemInfo>)list;
	         }
	         if(template!=null)
	         {
	        	 this.selectInvoiceTemplate=(InvoiceTemplate)template;
	         }
        }
        else if(checktype==3)
        {
        	tvTopCommonMenuTitle.setText(getResources().getString(R.string.title_activity_invoice_handwork));
        	 tv_edit.setVisibility(View.GONE);
        	 ll_speak.setVisibility(View.GONE);
        
	      }
        et_bill_code=(EditText)findViewById(R.id.et_bill_code);
        et_bill_code.clearFocus();
        
        webView = (WebView)findViewById(R.id.webView);
        webViewSource=(WebView)findViewById(R.id.QRwebView);
        et_bill_number=(EditText)findViewById(R.id.et_bill_number);
        etYZM=(EditText)findViewById(R.id.et_bill_authcode);
        ivYZM=(ImageView)findViewById(R.id.iv_bill_authcode);
        btnbillsubmit=(Button)findViewById(R.id.btn_bill_submit);
        spInvoiceType=(Spinner)findViewById(R.id.sp_invoicetype);
        ll_queryparam = (LinearLayout)findViewById(R.id.ll_queryparam);
        ll_yzm=(LinearLayout)findViewById(R.id.ll_yzm);
        tvInvoiceAscription=(TextView)findViewById(R.id.tv_invoice_ascription);
        ivSpeak=(ImageView)findViewById(R.id.iv_speak);
        // The province table must be parsed before BindOrcData, because a filled code may start
        // the lookup at once.
        provincelist = LoadProvince();
        BindEvent();
        // Runs last so that the listeners and provincelist already exist when recognized values
        // are copied in.
        BindOrcData();
    }
    @OnClick(R.id.tv_return)
    public void tvReturnClick(View v)
    {
    	this.finish();
    }
    
    @OnClick(R.id.tv_edit)
    public void tvEditOnClick(View v)
    {
    	// Exceptions from opening the help screen are only logged.
    	try
        {
	        Intent intent = new Intent(this,HelpInfoActivity.class);
	        startActivity(intent);
        }
        catch(Exception ex)
        {
        	LogUtils.e(ex.toString());
        }
    }
    
    @Override
	public void onEnd(SpeechError err) {

	}
    @Override
	public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
		// Joins the text of this batch of results, then adds it to speakword, which builds up
		// across calls until the last batch.
		StringBuilder builder = new StringBuilder();
		for (RecognizerResult recognizerResult : results) {
			builder.append(recognizerResult.text);
		}


		// Drops full-width and half-width commas and the full stop. A period is removed only when
		// no digit follows it, so "12.50" keeps its decimal point.
		speakword=speakword+builder.toString().replace("，", "").replace(",", "").replaceAll("\\.(?!\\d)", "").replace("。","");
		
		// Parses while more results are expected, or at the end once the collected text is longer
		// than one character.
		if(!isLast||speakword.length()>1)
		{
			// Each keyword check cuts a fixed count from the start of the whole collected text,
			// which assumes the phrase opens with the keyword. For example, "发票代码123456789012"
			// gives substring(4) = "123456789012". More than one keyword can match and fill
			// several fields.
			if(speakword.contains("发票代码"))
			{
				String value=speakword.substring(4);
				et_bill_code.setFocusable(true);
				et_bill_code.setFocusableInTouchMode(true);
				et_bill_code.requestFocus();
				et_bill_code.setText(value);
			}
			if(speakword.contains("发票号码"))
			{
				String value=speakword.substring(4);
				et_bill_number.setFocusable(true);
				et_bill_number.setFocusableInTouchMode(true);
				et_bill_number.requestFocus();
				et_bill_number.setText(value);
			}
			if(speakword.contains("验证码"))
			{
				String value=speakword.substring(3);
				etYZM.setFocusable(true);
				etYZM.setFocusableInTouchMode(true);
				etYZM.requestFocus();
				etYZM.setText(value);
			}
			if(speakword.contains("开票金额"))
			{
				// Extra fields exist only if CreateInputFieldCtrl built them for the current type.
				// A missing label returns null, and that keyword is then ignored.
				EditText et=(EditText)voiceMap.get("开票金额");
				if(et!=null)
				{
					String value=speakword.substring(4);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.setText(value);
				}
			}
			if(speakword.contains("纳税人识别号"))
			{
				EditText et=(EditText)voiceMap.get("纳税人识别号");
				if(et!=null)
				{
					String value=speakword.substring(6);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.setText(value);
				}
			}
			if(speakword.contains("开票单位"))
			{
				EditText et=(EditText)voiceMap.get("开票单位");
				if(et!=null)
				{
					String value=speakword.substring(4);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.setText(value);
				}
			}
			if(speakword.contains("发票密码"))
			{
				EditText et=(EditText)voiceMap.get("发票密码");
				if(et!=null)
				{
					String value=speakword.substring(4);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.setText(value);
				}
			}
			if(speakword.contains("机打票号"))
			{
				EditText et=(EditText)voiceMap.get("机打票号");
				if(et!=null)
				{
					String value=speakword.substring(4);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.setText(value);
				}
			}
			if(speakword.contains("查询码"))
			{
				EditText et=(EditText)voiceMap.get("查询码");
				if(et!=null)
				{
					String value=speakword.substring(3);
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					et.setText(value);
				}
			}
		}
		// Clears the collected text on the final batch so the next dialog session starts empty,
		// then closes the dialog.
		if(isLast)
		{
			speakword = "";
			iatDialog.dismiss();
		}

	}
    public void showIatDialog() {
    	// Engine "sms" with no accent. The rate is a local constant, so of the branches below only
    	// the 16 kHz one runs.
    	String language="sms";
    	String accent="";
		iatDialog.setEngine(language, accent, null);

		String rate="rate16k";
		if(rate.equals("rate8k")){
			iatDialog.setSampleRate(SpeechConfig.RATE.rate8k);
		}else if(rate.equals("rate11k")){
			iatDialog.setSampleRate(SpeechConfig.RATE.rate11k);
		}else if(rate.equals("rate16k")){
			iatDialog.setSampleRate(SpeechConfig.RATE.rate16k);
		}else if(rate.equals("rate22k")){
			iatDialog.setSampleRate(SpeechConfig.RATE.rate22k);
		}
		iatDialog.show();
	}
    String speakword="";

    public void BindEvent()
    {
    
    	// The focus listener has an empty body. The code lookup starts from textWatcher,
    	// BindOrcData and the scan result, which call etBillCodeOnFocusChange(null,false)
    	// themselves.
    	et_bill_code.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}});
    	et_bill_code.addTextChangedListener(textWatcher);
    	ivYZM.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ivBillAuthCodeOnClick(v);
			}
		});
    	btnbillsubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnBillSubmtOnClick(v);
			}
		});
    	ivSpeak.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showIatDialog();
			}
		});
    }
    
    public void BindOrcData()
    {
    	// Copies recognized values into the fixed fields by label substring. If several items
    	// match, the last one wins.
    	if(iteminfoList!=null&&iteminfoList.size()>0)
        {
        	for(InvoiceItemInfo item : iteminfoList)
    		{
        		if( item.getShowText().contains("发票代码") )
        		{
        			
        			et_bill_code.setText(item.getDecodeValue());
        		}
        		if( item.getShowText().contains("发票号码") )
        		{
        			et_bill_number.setText(item.getDecodeValue());	
        			et_bill_number.setFocusable(true);
					et_bill_number.setFocusableInTouchMode(true);
					et_bill_number.requestFocus();
					et_bill_number.requestFocusFromTouch();
					// Starts the province lookup as soon as a number is found, and again after the
					// loop. Repeated calls each post a new message 20.
					etBillCodeOnFocusChange(null,false);
        		}
        		// When called from onCreate, no extra fields exist yet, so etBillMoney is null
        		// here. The amount is copied later in the spinner's onItemSelected.
        		if(item.getShowText().contains("开票金额")&&etBillMoney!=null)
				{
						etBillMoney.setText(item.getDecodeValue());
				}
    		}
        	etBillCodeOnFocusChange(null,false);
        }
    }
    
    private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			// && binds tighter than ||, so this fires on any 10-character code, or on a
			// 12-character code starting with 1 or 2. For example, "144031900111" triggers the
			// lookup and "344031900111" does not.
			if (s.length() >= 10) {
				String tempstr = s.toString().substring(0, 1);
				if ((tempstr.equals("1") || tempstr.equals("2"))&& s.length() == 12 || s.length() == 10) {
					
					  // A new code cancels any multi-step query in progress before the lookup runs
					  // again.
					  ValidateUrlIndex=-1;
					etBillCodeOnFocusChange(null,false);
				}
			}
		}
    };
    
    /**
     * Clears every WebView cookie, stores the given cookie string for validateurl, and then syncs
     * it to storage.
     */
    public void synCookies(Context context, String cookies,String validateurl) {
    	CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeAllCookie();
        cookieManager.setCookie(validateurl, cookies);
        
        CookieSyncManager.getInstance().sync();
    }
    
    /**
     * Installs a new java.net.CookieManager as the process-wide default handler so the connection
     * records Set-Cookie headers. It then returns the stored cookies, or an empty list when an
     * IOException occurs.
     */
    public List<HttpCookie> getWebSiteCookie(String host) {


    	
        List<HttpCookie> cookies=new ArrayList<HttpCookie>();
        try {

            java.net.CookieManager manager = new java.net.CookieManager();
            CookieHandler.setDefault(manager);

            URL url = new URL(host);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            urlConnection.getOutputStream();

          CookieStore cookieJar =  manager.getCookieStore();
           cookies =  cookieJar.getCookies();


        } catch (IOException e) {
            e.printStackTrace();
        }

        return cookies;

    }
    
    
     /**
      * Used by Html.fromHtml to download an image from its URL on the calling thread. It returns
      * null when that fails, and the bounds are set to the image's natural size so the image is
      * drawn at that size.
      */
     final Html.ImageGetter imageGetter = new Html.ImageGetter() {

            @Override
            public Drawable getDrawable(String source) {

                Drawable drawable = null;
                try {
                    URL url = new URL(source);
                            drawable =  Drawable.createFromStream(url.openStream(), ""); // 获取网路图片
               } catch (Exception e) {
                     e.printStackTrace();
                       return null;
               }
             drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight());
               return drawable;
           }
       };
     
     
    private Handler handler2 = new Handler(){
    	@SuppressLint("NewApi") public void handleMessage(Message msg){
        	super.handleMessage(msg);
        }
    };
    
    
    /**
     * Holds Referer and Cookie from message 40. Later steps add Content-Type and Accept when
     * leaving a local page.
     */
    Map<String,String> extraHeaders;
    
	/**
	 * Created while the activity is built on the main thread, so every message code is handled on
	 * the UI thread even when it is sent from a worker.
	 */
	private Handler handler = new Handler(){
        @SuppressLint("NewApi") public void handleMessage(Message msg){
        	super.handleMessage(msg);
        	// Verification image ready. For form cities using validate URLs the image lives in
        	// webView, so the bitmap, which is null on that path, is not shown. Otherwise ivYZM
        	// shows the bitmap, which is also null if the fetch failed.
        	if(msg.what==10)
        	{
        		Bitmap yzmbitmap = (Bitmap)msg.obj;
        		if(province.getCity().get(0).getUseValidateUrl().equals("1")&&selectInvoiceType.getRequestType().equals("form"))
        		{
        			ivYZM.setVisibility(View.GONE);
        			webView.setVisibility(View.VISIBLE);
        			webViewSource.setVisibility(View.GONE);
        		}
        		else
        		{
        			ivYZM.setVisibility(View.VISIBLE);
        			webView.setVisibility(View.GONE);
        			webViewSource.setVisibility(View.GONE);
        			ivYZM.setImageBitmap(yzmbitmap);
        		}
        		pb_wait.setVisibility(View.GONE);
        	}
        	if(msg.what==20)
        	{
        		String provinceJson = (String) msg.obj;
        		// Input not starting with "{" counts as a failed lookup, for example the empty
        		// string sent when the preseek request throws. The code field is made editable
        		// again and loading stops.
        		if(!provinceJson.startsWith("{"))
        		{
        			et_bill_code.setFocusable(true);
        			et_bill_code.setFocusableInTouchMode(true);
        			pb_wait.setVisibility(View.GONE);
        			return;
        		}
        		
        		province =  JSONUtil.fromJson(provinceJson, new TypeToken<ProvinceBean>(){}.getType());
        		// Both the local and remote lookups give a province with exactly one city, so the
        		// first entry is the city for this code.
        		city = province.getCity().get(0);
        		
        		tvInvoiceAscription.setText(province.getProvinceName()+"  "+city.getCityName());
        		
        		
        		List<InvoiceTypeBean> itList = city.getInvoiceType();
        		// The first invoice type becomes the default before any spinner callback, so
        		// submit has a type even if the user never touches the spinner.
        		if(itList.size()>0)
        			selectInvoiceType = itList.get(0);
        		adapter = new ArrayAdapter<InvoiceTypeBean>(context,android.R.layout.simple_spinner_item,itList);
        		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        		spInvoiceType.setAdapter(adapter);
        		for(int j=0;j<adapter.getCount();j++)
        		{
        			InvoiceTypeBean item = adapter.getItem(j);
        			// A template whose name contains "电子" preselects the spinner entry named
        			// "电子发票" and restyles the selected view to match onItemSelected.
        			if(selectInvoiceTemplate!=null
        					&&selectInvoiceTemplate.getTemplateName().contains("电子")&&item.getInvoiceTypeName().equals("电子发票"))
        			{
        				spInvoiceType.setSelection(j,true);
        				TextView tv = (TextView)spInvoiceType.getSelectedView();
        				tv.setTextColor(getResources().getColor(R.color.black));//设置颜色  
        				tv.setTextSize(16); 
        			}
        		}
        		
        		// The Spinner reports the selected position to this listener after layout, so the
        		// fields for the initial type are built without a tap.
        		spInvoiceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						if( view != null)
		                {
							selectInvoiceType = adapter.getItem(position);
							TextView tv = (TextView)view;
							tv.setTextColor(getResources().getColor(R.color.black));//设置颜色  
		    				tv.setTextSize(16); 
			                // Rebuilding the fields replaces etBillMoney. The amount is then
			                // restored from the QR code (only if its code equals the current
			                // code), and recognized items are applied after it, so they take
			                // precedence.
			                CreateInputFieldCtrl(selectInvoiceType);
			                if(qrcode!=null&&etBillMoney!=null&&qrcode.getCode().equals(et_bill_code.getText().toString()))
			                	etBillMoney.setText(String.valueOf(qrcode.getPrice()));
			                if(iteminfoList!=null)
			            	{
			            		for(InvoiceItemInfo item : iteminfoList)
			            		{
			            			if( item.getShowText().contains("开票金额")&&etBillMoney!=null )
			                		{
			                			etBillMoney.setText(item.getDecodeValue());
			                		}
			            			
			            			
			            		}
			            	}
		                }

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					
					}}); 
        		pb_wait.setVisibility(View.GONE);
        	}
        	if(msg.what==30)
        	{
        		String queryResult = (String) msg.obj;
    			
    			// Decides whether this result is final. It is final when the city does not use
    			// validate URLs, there are fewer than two steps, the last step has been reached,
    			// or the type is not "form". Otherwise the result feeds the next step.
    			String[] ValidateUrlArray = selectInvoiceType.getValidateUrl().split(",");
        		if(!city.getUseValidateUrl().equals("1")||ValidateUrlArray.length<2||ValidateUrlIndex>=ValidateUrlArray.length - 1||!selectInvoiceType.getRequestType().equals("form"))
        		{
        			Intent intent = new Intent(InvoiceTypeinCheckActivity.this, InvoiceTypeinResultActivity.class);
        			if(queryResult.startsWith("{"))
        			{
        				// JSON results have their list and cell tag names rewritten and the
        				// success phrase replaced before parsing into InvoiceCheckReturn. Other
        				// text goes to the result screen as raw HTML.
        				queryResult=queryResult.replace("ul", "div").replace("li", "p").replace("td", "font").replace("查询成功", "您查询的发票存在");
        				InvoiceCheckReturn result =JSONUtil.fromJson(queryResult, new TypeToken<InvoiceCheckReturn>(){}.getType());
        				intent.putExtra("result",result);
        			}
        			else
        			{
        				intent.putExtra("htmlresult",queryResult);
        			}
        			intent.putExtra("adscriptionTerra", tvInvoiceAscription.getText().toString());
        			intent.putExtra("iteminfoList", iteminfoList);
        			intent.putExtra("invoicebean", bean);
        			startActivity(intent);
        			// Reloads the verification image after launching the result screen, because
        			// the previous value is spent.
        			LoadYzm();
        			pb_wait.setVisibility(View.GONE);
        		}
        		else
        		{
        			if(!city.getLocalSubmitHtml().equals(""))
        			{
        				// The intermediate result is kept as paramStr. Reloading the city's local
        				// page lets onPageFinished load the next step URL with it appended.
        				paramStr=queryResult;
        				webView.loadUrl("file:///android_asset/"+city.getLocalSubmitHtml());
        			}
        		}
        	}
        	if(msg.what==40)
        	{
        		// A new post starts, so a foreign page may again be reloaded once in
        		// onPageFinished.
        		isLoadUrl=false;
        		RequestHeaderInfo header = (RequestHeaderInfo)msg.obj;
				extraHeaders = new HashMap<String, String>();
				extraHeaders.put("Referer", header.getReferer());
				extraHeaders.put("Cookie", header.getCookie());
				// The page's chaxun script receives the URL (with "|" parameters) that submit
				// built.
				webView.loadUrl("javascript:chaxun('"+ header.getPosturl()+"')");
        	}
        }
    };
    
    //绑定webView
    public void BindWebView(String yzmurl)
    {
    	// A non-empty image URL loads yzm.html or the city page to show the image. An empty one
    	// loads submit.html or the city page hidden, for form queries with no verification image.
    	if(yzmurl!=null&&!yzmurl.equals(""))
    	{
    		
    		
    		if(city.getLocalSubmitHtml().equals(""))	
    				webView.loadUrl("file:///android_asset/yzm.html");
    		else
    				webView.loadUrl("file:///android_asset/"+city.getLocalSubmitHtml());
    	}
    	else
    	{
    		webView.setVisibility(View.INVISIBLE);
    		if(city.getLocalSubmitHtml().equals(""))			
    			webView.loadUrl("file:///android_asset/submit.html");
    		else
    			webView.loadUrl("file:///android_asset/"+city.getLocalSubmitHtml());
    		
    	}
    	final String tempyzmurl=yzmurl;
    	WebSettings setting = webView.getSettings();
    	setting.setDefaultTextEncodingName("UTF-8");
    	webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    	// Page scripts reach Java through the "InvoiceCheck" object, whose results go to handler
    	// as the message codes above.
    	WebAppInvoiceCheckInterface webapp = new WebAppInvoiceCheckInterface(context);
    	webapp.setHandler(handler);
    	webView.addJavascriptInterface(webapp, "InvoiceCheck");
    	// A desktop user agent is set both here and again before extraction scripts run.
    	setting.setUserAgentString("Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2062.120 Safari/537.36 Gecko/20100101 Firefox/40.0");
    	setting.setJavaScriptEnabled(true);
    	webView.requestFocus();
        
        webView.setWebViewClient(new WebViewClient() { 
        	
        	 @SuppressLint("SetJavaScriptEnabled") 
	            @Override 
        	 	public void onPageFinished(WebView view, String url) { 
        		 	
        			super.onPageFinished(view, url);
        			if(selectInvoiceType!=null)
        			{
        			// A step entry may carry "|" after its URL. Only the part before it is
        			// compared with the finished page URL.
        			String[] ValidateUrlArray = selectInvoiceType.getValidateUrl().split(",");
	        	    if(!url.equals("")&&!url.contains("yzm.html")&&url.startsWith("http"))
	        	    {
	        	    	// A finished remote page that is not the current step's URL is reloaded
	        	    	// once (isLoadUrl). Otherwise the extraction script for this step runs on
	        	    	// it.
	        	    	if(!isLoadUrl&&ValidateUrlIndex>=0&&!url.equals(ValidateUrlArray[ValidateUrlIndex].split("\\|")[0]))
	        	    	{
	        	    		view.loadUrl(url);
	        	    		isLoadUrl=true;
	        	    	}
	        	    	else
	        	    	{
			        	    	final WebAppInvoiceCheckInterface webinterface = new WebAppInvoiceCheckInterface(context);
			        	    	webinterface.setHandler(handler);
			        	    	ValueCallback<String> resultback = new ValueCallback<String>() {
			        	    		@Override
			        	    		public void onReceiveValue(String s) {
			        	    			// evaluateJavascript returns its value JSON-encoded, so
			        	    			// parsing it as a String removes the quotes and escapes. A
			        	    			// script returning abc arrives as "\"abc\"" and is passed
			        	    			// on as abc.
			        	    			webinterface.GetQueryResult(JSONUtil.fromJson(s, String.class));
			        	    		}
			        	    	};
			                	view.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2062.120 Safari/537.36 Gecko/20100101 Firefox/40.0");
			                	view.getSettings().setJavaScriptEnabled(true);
			                	view.getSettings().setDefaultTextEncodingName("UTF-8");
			                	view.requestFocus();
			                	
			                	String htmlnode = selectInvoiceType.getInvoiceResultHtmlNode();
			                	// Extraction scripts are ";"-separated and one per step, indexed
			                	// by ValidateUrlIndex. An entry of "null" skips extraction for
			                	// that step, and a single entry is used for every step.
			                	String[] arrNode=htmlnode.split(";");
			                	if(arrNode.length>1){
			                		if(!arrNode[ValidateUrlIndex].equals("null"))
			                			view.evaluateJavascript(arrNode[ValidateUrlIndex], resultback);
			                	}
				        		else
				        			view.evaluateJavascript(htmlnode, resultback);
	        	    	}
        	    	}
        		    // Each page finish moves to the next step while steps remain. With ValidateUrl
        		    // "a,b,c" and index 0, the index becomes 1 and b loads. Leaving a local page
        		    // adds paramStr and form headers to the request.
        		    if(ValidateUrlIndex>=0&&ValidateUrlIndex<ValidateUrlArray.length - 1)
            		{
            			ValidateUrlIndex++;
            			if(url.contains("submit.html")||url.contains("yzm.html"))
            			{
            				extraHeaders.put("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            				extraHeaders.put("Accept", "text/html;charset=UTF-8");
            				webView.loadUrl(ValidateUrlArray[ValidateUrlIndex]+paramStr,extraHeaders);
            			}
            			else
            			{
            				webView.loadUrl(ValidateUrlArray[ValidateUrlIndex]);
            			}
            		}else if(!tempyzmurl.equals("")&&url.contains("yzm.html"))
	            	{
	            		webView.loadUrl("javascript:chageCode('"+tempyzmurl+"')");
	            	}
        		    else if(url.contains("submit.html")&&!city.getOfficialUrl().equals(""))
	            	{
	            		webView.loadUrl("javascript:getcookie('"+city.getOfficialUrl()+"')");
	            		
	            	}
        			}
	            }
	        @Override 
	            public void onReceivedHttpAuthRequest (WebView view, 
	                                          HttpAuthHandler handler, 
	                                          String host, 
	                                          String realm) {
	                super.onReceivedHttpAuthRequest(view, handler, host, realm); 
	            }
        	@Override
            public void onReceivedSslError(WebView view,
                    SslErrorHandler handler, SslError error) {
                 // Any SSL error cancels the load, so pages with certificate problems never
                 // finish.
                 handler.cancel();
            }
            @Override 
            public void onPageStarted(WebView view, String url, Bitmap favicon) { 
                super.onPageStarted(view, url, favicon); 
                // The InvoiceCheck bridge is removed whenever a page outside the bundled assets
                // starts loading.
                if(!url.startsWith("file:///android_asset/"))
                	view.removeJavascriptInterface("InvoiceCheck");
                if(!tempyzmurl.equals(""))
            		if(url.contains("yzm.html"))
            			webView.loadUrl("javascript:chageCode('"+tempyzmurl+"')");
            } 
            

            @Override 
            public boolean shouldOverrideUrlLoading(WebView view, String url) { 
            	// Returning true stops every link navigation started inside the page. The page
            	// keeps its place and only re-runs chageCode when an image URL is set. Loads
            	// started by loadUrl do not pass through here.
            	if(!tempyzmurl.equals(""))
        			webView.loadUrl("javascript:chageCode('"+tempyzmurl+"')");
                return true; 
            } 
        }); 
        // On KitKat and later the image URL is also pushed by evaluateJavascript straight after
        // the load starts, and its result is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String script = String.format("javascript:chageCode('"+yzmurl+"')");
            webView.evaluateJavascript(script,
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });

        }
    }
    
   
    
    public List<ProvinceBean> LoadProvince()
    {
    	List<ProvinceBean> list = new ArrayList<ProvinceBean>();
    	// Reads the bundled city JSON one byte at a time into memory and decodes it with the
    	// platform default charset. An IOException is printed and whatever was read so far is
    	// parsed.
    	InputStream is = getResources().openRawResource(R.raw.newcityjson);
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	try {
    					for (int i = is.read (); i != -1; i = is.read ())
    					{
    					baos.write (i);
    					}
    					is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	   String provinces = baos.toString();

       return JSONUtil.fromJson(provinces, new TypeToken<List<ProvinceBean>>(){}.getType());
       

    }
    /**
     * Holds the code, number and cached id of the current check. It is recreated by each submit
     * and sent to the result screen by message 30.
     */
    private InvoiceDataBean bean = new InvoiceDataBean();
    //获取验证码
    private void LoadYzm()
    {
    	
    	pb_wait.setVisibility(View.VISIBLE);
		// The random value defeats caching of the image: "&r=" or "?t=" and similar are chosen by
		// whether the URL already has a query. For example, "img?id=1" becomes "img?id=1&r=<n>".
		Random rand = new Random(); 
    	final long r=rand.nextLong(); 
    	
    	final String invoicetype=selectInvoiceType.getInvoiceTypeId();
    	// This local city shadows the field, but both come from the first city of province.
    	final CityBean city = province.getCity().get(0);
    	final String citycode=city.getCityCode();
    	final String useValidateUrl = city.getUseValidateUrl();
    	final String yzmUrl=selectInvoiceType.getYzmUrl();
    	final String requestType = selectInvoiceType.getRequestType();
    	// A "handler:" prefix hands image display to a class named after the colon.
    	if(yzmUrl!=null&&yzmUrl.startsWith("handler:"))
    	{
			DisplayByYZM(selectInvoiceType.getInvoiceTypeId(),yzmUrl,selectInvoiceType.getValidateUrl());
    	}
    	else if(useValidateUrl!=null&&useValidateUrl.equals("1")&&requestType.equals("form"))
    	{
    		if(!yzmUrl.equals(""))
    		{
    				if(yzmUrl.contains("?"))
    					BindWebView(String.format(yzmUrl+"&r=%s",r));
    				else
    					BindWebView(String.format(yzmUrl+"?r=%s",r));
    		}
    		Message msg = new Message();
			msg.what = 10;
			msg.obj = null;
			handler.sendMessage(msg);
    	}
        else
        {
    		// All other image fetches run on a worker thread and end with message 10, whose bitmap
    		// is null if anything throws.
    		new Thread(new Runnable(){
    			@Override
    			public void run() {
    				Bitmap yzmbitmap=null;
    				try
    				{
    					HttpClients http = new HttpClients(InvoiceTypeinCheckActivity.this);
    					QueryDefinition queryDef = new QueryDefinition();
    					queryDef.setMethod("GET");
    					queryDef.setResponseType("IMAGE");
    					
    					String queryUrl=String.format("http://invoice-service.example/seekUrlAction.do?querytype=yzm&cityid=%s&invoiceTypeId=%s&rand=%s",citycode,invoicetype,r);
    					if(useValidateUrl!=null&&useValidateUrl.equals("1")&&requestType.equals("http"))
    		        	{
    						// For http cities, a yzmUrl containing the dao package name is treated
    						// as an ICustomYZM class name. Other URLs are fetched directly with
    						// the city's QuerySpecification as referer.
    						if(yzmUrl.contains("com.syrotro.smartinvoice.dao"))
    		    				yzmbitmap = GetYZM(yzmUrl);
    		    			else
    		    			{
    		    				if(yzmUrl.contains("?"))
    		    					queryUrl=String.format(yzmUrl+"&t=%s",r);
    		    				else
    		    					queryUrl=String.format(yzmUrl+"?t=%s",r);
    		    				queryDef.setReferer(city.getQuerySpecification());
    		    				QueryResponse qr = http.doGet(queryUrl,queryDef);
    		    				yzmbitmap = (Bitmap)qr.GetResult();
    		    			}
    		        			
    		        	}
    		        	else
    		        	{
    		        		QueryResponse qr = http.doGet(queryUrl,queryDef);
							yzmbitmap = (Bitmap)qr.GetResult();
    		        	}
    						
    					
    				}catch(Exception ex)
    				{
    					
    				}
    				
    				Message msg = new Message();
    				msg.what = 10;
    				msg.obj = yzmbitmap;
    				handler.sendMessage(msg);
    				
    			}
    		}).start();
        }
    }
    
    public void CreateInputFieldCtrl(final InvoiceTypeBean invoiceTypeBean)
    {

        // Field entries are ";"-separated, as "label#name#maxLength#type" plus "#format" for
        // dates. For example, "开票金额#kpje#12#double" builds a row "开票金额:" limited to 12 decimal
        // characters and registers it as etBillMoney.
        String inputfield = invoiceTypeBean.getInputFields();
        ll_invoice_type.setVisibility(View.VISIBLE);
        // Old rows are removed, but fieldMap and voiceMap keep their earlier entries, because put
        // only overwrites matching keys.
        ll_queryparam.removeAllViews();
        ll_yzm.setVisibility(View.INVISIBLE);
        String[] inputfieldArray= inputfield.split(";");

        // Any mention of a verification field fetches a new image. Otherwise form cities using
        // validate URLs still need the hidden submit page, so they load webView with an empty
        // image URL.
        if(inputfield.contains("验证码")||inputfield.contains("yzm"))
        {
        	LoadYzm();
        }
        else
        {
        	String requestType = selectInvoiceType.getRequestType();
        	if(city.getUseValidateUrl().equals("1")&&requestType.equals("form"))
        	{
        		BindWebView("");
        	}
        }
        for(int i=0;i<inputfieldArray.length;i++)
        {
        	String displayName=inputfieldArray[i].split("#")[0];
        	final String fieldName=inputfieldArray[i].split("#")[1];
        	String fieldLength=inputfieldArray[i].split("#")[2];
        	String fieldType=inputfieldArray[i].split("#")[3];
            // Code and number have fixed inputs on the screen, so they get no generated row.
            // Verification entries only reveal ll_yzm.
            if(!(displayName.equals("发票代码")||displayName.equals("发票号码")))
            {
            	if(!(displayName.contains("验证码") || fieldName.contains("yzm")))
            	{
		        	LinearLayout ll = new LinearLayout(context);
		            // Each row is 40dp high, and the label and input share the width 1:3.
		            int height_px=OtherUtils.dip2px(context, 40);
		            
		            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		            		LinearLayout.LayoutParams.FILL_PARENT, height_px);
		            params.setMargins(0, 0, 5, 0);
		            ll.setLayoutParams(params);
		            
		            ll.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		            LinearLayout.LayoutParams layoutParams_txt = new LinearLayout.LayoutParams(
		                    0,
		                    LinearLayout.LayoutParams.WRAP_CONTENT,
		                    1);
		            TextView tv =new TextView(context);
		            tv.setText(displayName+":");
		            tv.setTextColor(Color.parseColor("#ff768693"));
		            tv.setTextSize(16);
		            tv.setLayoutParams(layoutParams_txt);
		            
		            ll.addView(tv);
		            
		            LinearLayout.LayoutParams layoutParams_value = new LinearLayout.LayoutParams(
		                    0,
		                    LinearLayout.LayoutParams.WRAP_CONTENT,
		                    3);
		        	LayoutInflater li = this.getLayoutInflater();
		        	EditText et = (EditText)li.inflate(R.layout.edittextview, null);
		        	et.setBackgroundDrawable(getResources().getDrawable(R.drawable.line));
		            et.setEms(10);
		            et.setGravity(Gravity.BOTTOM);
		            et.setMinHeight(40);
		            et.setTextSize(16);
		            // An empty length sets no limit. A non-numeric length makes parseInt throw a
		            // NumberFormatException.
		            if(!fieldLength.equals(""))
		            {
		            	int maxlen = Integer.parseInt(fieldLength);
		            	InputFilter[] filters={new InputFilter.LengthFilter(maxlen)};  
		            	et.setFilters(filters);
		            }
		            if(fieldType.equals("int"))
		            {
		            	et.setInputType(InputType.TYPE_CLASS_NUMBER);
		            }
		            else if(fieldType.equals("string"))
		            {
		            	et.setInputType(InputType.TYPE_CLASS_TEXT);
		            }
		            else if(fieldType.equals("double"))
		            {
		            	et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		            }
		            else if(fieldType.equals("date"))
		            {
		            	// Date fields cannot be focused, so the keyboard never opens. A tap opens
		            	// CalendarActivity with a generated view id, and onActivityResult uses
		            	// that id to find which field gets the chosen date.
		            	final String format = inputfieldArray[i].split("#")[4];
		            	final int etid=View.generateViewId();
		            	et.setId(etid);
		            	et.setFocusable(false);
		            	et.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context,CalendarActivity.class);
								// Formatting today as yyyy/MM/dd and parsing it back with
								// Date.parse gives local midnight in milliseconds, which drops the
								// time of day.
								intent.putExtra("time", Date.parse(DateUtils.formatDate(DateUtils.getCurDate(), "yyyy/MM/dd")));
								intent.putExtra("sourcectrlid", etid);
								intent.putExtra("format", format);
				                startActivityForResult(intent,30);

							}
						});
		            }
		
		            et.setLayoutParams(layoutParams_value);
		            ll.addView(et);
		            
		            ll_queryparam.addView(ll);
		            
		            if(displayName.equals("开票金额"))
		            {
		            	etBillMoney = et;
		            }
		            
		            fieldMap.put(fieldName, et);
		            voiceMap.put(displayName, et);
            	}
            	else
            	{
            		ll_yzm.setVisibility(View.VISIBLE);
            	}
            }
        }

        if(ll_queryparam.getChildCount()>0)
        {
            ll_queryparam.setVisibility(View.VISIBLE);
        }
    }
    
    private String formatDate(long time, String format) {
		// A null or empty format falls back to yyyy-MM-dd.
		return DateUtils.formatDate(time, format == null || format.equals("")?"yyyy-MM-dd":format);
	}
    public void ivBillAuthCodeOnClick(View v)
    {
    	// Shows progress before reloading the image. The image request hides it again through
    	// message 10.
    	pb_wait.setVisibility(View.VISIBLE);
    	LoadYzm();
    }
    public void etBillCodeOnFocusChange(View v, boolean hasFocus)
    {
    	try
    	{
    		if (!hasFocus)
            {
    			// The lookup needs a non-empty code of more than five characters and runs only
    			// when hasFocus is false. Each caller passes false.
    			boolean result = (et_bill_code.getText() != null) & !et_bill_code.getText().toString().equals("") && et_bill_code.getText().length() > 5;
    			if(result)
    			{
    				pb_wait.setVisibility(View.VISIBLE);
    				CityBean citydata=null;
    				ProvinceBean provincedata = null;
    				final String fpdm=et_bill_code.getText().toString();
    				if(provincelist!=null&&provincelist.size()>0)
            		{
                        
            			// For a 10-character code, the province is its first two characters and
            			// the city is "1" plus its first four. Otherwise the province is the 2nd
            			// and 3rd characters and the city is the first five. For example,
            			// "3100151320" gives province 31 and city 13100, and "144031900111" gives
            			// 44 and 14403.
            			String privprovinceCode="";
            			if(fpdm.length()==10)
            				privprovinceCode=fpdm.substring(0, 2);
            			else
            				privprovinceCode=fpdm.substring(1,3);
                        
                        String citycode="";
                        if(fpdm.length()==10)
            				citycode="1"+fpdm.substring(0,4);
            			else
            				citycode=fpdm.substring(0,5);
                		boolean isfind=false;
                		// Stops at the first province whose city list holds the derived city code.
                		for(int i=0;i<provincelist.size()&&isfind==false;i++)
                		{
                			ProvinceBean item = provincelist.get(i);
                			if(item.getProvinceCode()!=null&&item.getProvinceCode().equals(privprovinceCode))
                			{
                				for(int j=0;j<item.getCity().size();j++)
                				{
                					CityBean city = item.getCity().get(j);
                					if(city.getCityCode().equals(citycode))
                					{
                						provincedata=item;
                						citydata=city;
                						isfind=true;
                						break;
                					}
                				}
                			}
                		}
    				}
    				// A city that was found and is open is answered locally by sending JSON
    				// through message 20. A closed city shows a toast and then falls through to
    				// the remote lookup, the same as an unknown code.
    				if(checkCityData(citydata))
					{
    					ProvinceBean province = new ProvinceBean();
    					province.setProvinceCode(provincedata.getProvinceCode());
    					province.setProvinceName(provincedata.getProvinceName());
    					province.setFlag(provincedata.getFlag());
    					// A city with no invoice types takes its types, URLs, query specification
    					// and submit page from the province's first city (prefix "1") or second
    					// city (prefix "2"). It takes useValidateUrl from that city only when the
    					// value is "1".
    					if(citydata.getInvoiceType().size()==0)
    					{
    						String prefix = citydata.getCityCode().substring(0,1);
    						if(prefix.equals("1"))
    						{
    							CityBean firstcity = provincedata.getCity().get(0);
    							citydata.setInvoiceType(firstcity.getInvoiceType());
    							citydata.setOfficialUrl(firstcity.getOfficialUrl());
    							citydata.setQuerySpecification(firstcity.getQuerySpecification());
    							citydata.setLocalSubmitHtml(firstcity.getLocalSubmitHtml());
    							if(firstcity.getUseValidateUrl().equals("1"))
    								citydata.setUseValidateUrl("1");
    						}
    						else if(prefix.equals("2"))
    						{
    							CityBean secondcity = provincedata.getCity().get(1);
    							citydata.setInvoiceType(secondcity.getInvoiceType());
    							citydata.setOfficialUrl(secondcity.getOfficialUrl());
    							citydata.setQuerySpecification(secondcity.getQuerySpecification());
    							citydata.setLocalSubmitHtml(secondcity.getLocalSubmitHtml());
    							if(secondcity.getUseValidateUrl().equals("1"))
    								citydata.setUseValidateUrl("1");
    						}
    					}
    					List<CityBean> citylist = new ArrayList<CityBean>();
    					citylist.add(citydata);
    					province.setCity(citylist);
    					Message msg = new Message();
    		    		msg.what=20;
    		    		// The result is serialized to JSON so that the local and remote answers
    		    		// both go through the same message 20 parsing.
    		    		msg.obj=JSONUtil.toJson(province);
    		    		handler.sendMessage(msg);
    					return;
					}
    				new Thread(new Runnable(){
    		    		@Override
    		    		public void run() {
    		    			String queryparam="";
    		    			try
    		    			{
    		    				HttpClients http = new HttpClients(InvoiceTypeinCheckActivity.this);
    		    				QueryDefinition queryDef = new QueryDefinition();
    		    				queryDef.setMethod("GET");
    		    				queryDef.setResponseType("TEXT");
    		    				// The preseek request uses flag 2 with "1"+four digits for
    		    				// 10-character codes, and flag 1 with five digits for 12-character
    		    				// codes. Other lengths send an empty city id with flag 1.
    		    				String invoiceTypeFlag = "1";
    		    				String cityid = "";
    		    				if(fpdm.length()==10)
                    			{
    		    					invoiceTypeFlag = "2";
    		    					cityid = "1"+fpdm.substring(0, 4);
                    			}
    		    				else if(fpdm.length()==12)
                    			{
    	    						invoiceTypeFlag = "1";
    	    						cityid = fpdm.substring(0, 5);
                    			}
    		    				QueryResponse qr = http.doGet("http://invoice-service.example/seekUrlAction.do?querytype=preseek&cityid="+cityid+"&invoiceTypeFlag="+invoiceTypeFlag,queryDef);
    		    				queryparam = (String)qr.GetResult();
    		    				
    		    			}catch(Exception ex)
    		    			{
    		    			}
    		    			// Message 20 is sent even on failure, carrying the empty string, so
    		    			// the handler can stop the progress bar.
    		    			Message msg = new Message();
    		    			msg.what=20;
    		    			msg.obj=queryparam;
    		    			handler.sendMessage(msg);
    		    			return;
    		    		}
    		    	}).start();
                }
            }
    	}
    	catch(Exception ex)
    	{
    		
    	}
    }
    
    private boolean checkCityData(CityBean data)
    {
    	boolean result=false;
    	
    	if(data!=null)
    	{
    		// A null city is rejected silently. Cities flagged "0" show a not-yet-open toast and
    		// are rejected.
    		if(data.getCityIsOpen().equals("0"))
    		{
    			Toast.makeText(context, "暂未开通"+data.getCityName()+"发票查询！", Toast.LENGTH_LONG).show();
    		}
    		else
    		{
    			result=true;
    		}
    	}
    	return result;
    }
    public void ivBillScanOnClick(View v)
    {
    	// Request code 20 starts the scanner. onActivityResult accepts its answer only with result
    	// code 40.
    	startActivityForResult(new Intent(this, com.google.zxing.client.android.CaptureActivity.class), 20);
    }
    public void btnBillSubmtOnClick(View v)
    {
    	bean = new InvoiceDataBean();
    	final String invoicecode = et_bill_code.getText().toString();
    	final String invoicenumber = et_bill_number.getText().toString();
    	// Both code and number are required, and submit does nothing without them.
    	if(invoicecode.equals("")||invoicenumber.equals(""))
    	{
    		return;
    	}
    	bean.setInvoiceCode(invoicecode);
    	bean.setInvoiceNumber(invoicenumber);
    	InvoiceDataDao dao = new InvoiceDataDao(context,false);
    	InvoiceDataBean invoicedata = dao.getInvoiceDataByCode(bean);
    	// A stored record for this code is reused: its saved validation data goes straight to
    	// message 30 without a network query. This needs a selected type because message 30 reads
    	// it.
    	if(invoicedata!=null&&!invoicedata.getInvoiceCode().equals("")&&selectInvoiceType!=null)
    	{
    		bean.setId(invoicedata.getId());
			Message msg = new Message();
			msg.what=30;
			msg.obj=invoicedata.getInvoiceValidateData();
			handler.sendMessage(msg);
    	}
    	else
    	{
	    	if(province==null||selectInvoiceType==null)
	    		return;
	    	pb_wait.setVisibility(View.VISIBLE);
	    	new Random(40); 
	    	
	    	final String queryStr=selectInvoiceType.getInputFields();
	    	// The parameters start with "&", which substring(1) removes. For example,
	    	// "&fpdm=1&fphm=2" becomes "fpdm=1&fphm=2".
	    	String queryParam = GetQueryParam(queryStr);
	    	
	    	final CityBean city = province.getCity().get(0);
	    	final String citycode=city.getCityCode();
	    	final String useValidateUrl = city.getUseValidateUrl();
	    	final String invoiceTypeID=selectInvoiceType.getInvoiceTypeId();
	    	final String param=queryParam.substring(1);
	    	if(useValidateUrl!=null&&useValidateUrl.equals("1"))
	    	{
	    		new Thread(new Runnable(){
	        		@Override
	        		public void run() {
	        			String ValidateUrl=selectInvoiceType.getValidateUrl();
	        			
	        			// Starts at the first step. The parameters join with "|" when the URL has
	        			// none yet, otherwise with "&". For example, "base" becomes
	        			// "base|fpdm=1&fphm=2".
	        			String[] ValidateUrlArray = ValidateUrl.split(",");
	        			if(ValidateUrlArray.length>0)
	        			{
	        				ValidateUrl=ValidateUrlArray[0];
	        				ValidateUrlIndex=0;
	        			}
	        			if(ValidateUrl.contains("|"))
	        				ValidateUrl=ValidateUrl+"&"+param;
	        			else
	        				ValidateUrl=ValidateUrl+"|"+param;
	        			
	        			String cookies ="";
	        			// http cities query synchronously on this worker through the configured
	        			// class. The result goes through the script-interface object, whose
	        			// handler is set to the activity's handler.
	        			if(selectInvoiceType.getRequestType().equals("http"))
	        			{
	        				String result = GetResultByCity(citycode,ValidateUrl,selectInvoiceType.getQueryClassName());
	        				WebAppInvoiceCheckInterface resultInvoike = new WebAppInvoiceCheckInterface(context);
	    					resultInvoike.setHandler(handler);
	    					resultInvoike.GetQueryResult(result);
	        			}
	        			else if(selectInvoiceType.getRequestType().equals("source"))
	        			{
	        				
	        				// source cities pass the invoice type id in the cityCode slot and get
	        				// their result later through finishQuery, not from the return value.
	        				String result = GetResultByCity(selectInvoiceType.getInvoiceTypeId(),ValidateUrl,selectInvoiceType.getQueryClassName(),new IQueryResultCallBack(){

								@Override
								public void finishQuery(
										String result) {
									WebAppInvoiceCheckInterface resultInvoike = new WebAppInvoiceCheckInterface(context);
			        				resultInvoike.setHandler(handler);
			        				resultInvoike.GetQueryResult(result);
								}});
	        			}
	        			else
	        			{
		        			// Form cities post from the local page through message 40. The header
		        			// carries an empty cookie and no referer is set here.
		        			RequestHeaderInfo header = new RequestHeaderInfo();
		        			header.setCookie(cookies);
		        			header.setPosturl(ValidateUrl);
	        				Message msg = new Message();
	        				msg.what=40;
	        				msg.obj=header;
	        				handler.sendMessage(msg);
	        			}
	        			
	        		}
	    		}).start();
	    	}
	    	else
	    	{
	    		new Thread(new Runnable(){
		    		@Override
		    		public void run() {
		    			try
		    			{
		    				HttpClients httpc = new HttpClients(InvoiceTypeinCheckActivity.this);
		    				QueryDefinition queryDef = new QueryDefinition();
		    				queryDef.setMethod("GET");
		    				queryDef.setResponseType("TEXT");
		    				// Cities without validate URLs query the lookup service. Errors become
		    				// "Error Response: ..." text, which does not start with "{", so the
		    				// result screen shows it as HTML.
		    				String url ="http://invoice-service.example/seekUrlAction.do?querytype=doseek";
		    				url = String.format("%s&cityid=%s&invoiceTypeId=%s&%s",url,citycode,invoiceTypeID,param);
		    				String result = httpc.doGet(url);
		    				Message msg = new Message();
		    				msg.what=30;
		    				msg.obj=result;
		    				handler.sendMessage(msg);
		    			}catch(Exception ex)
		    			{
		    				Message msg = new Message();
		    				msg.what=30;
		    				msg.obj="Error Response: "+ex.getMessage();
		    				handler.sendMessage(msg);
		    			}
		    		}
	    		}).start();
		    }
    	}
    }
    
    public void DisplayByYZM(String invoiceType,String yzmurl,String validateUrl)
    {
    	// The class name is the text after the first colon. For example, "handler:a.B" gives
    	// "a.B".
    	String handlerName = yzmurl.split("\\:")[1];
    	
    	ivYZM.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		webViewSource.setVisibility(View.VISIBLE);
		IYZMHandler cq=null;
    	try {
			// The class is built by reflection through a public constructor taking an Activity. A
			// failure is only printed.
			Class<?> handlerClass = Class.forName(handlerName);
			Class[] parameterTypes = {Activity.class};
			Constructor<?> constructor = handlerClass.getConstructor(parameterTypes);
            Object[] parameters = { this };   //参数列表
            cq = (IYZMHandler)constructor.newInstance(parameters);
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	// The handler's reported width and height are converted with px2dip before sizing
    	// webViewSource.
    	webViewSource.setLayoutParams(new LinearLayout.LayoutParams(
                px2dip(this,cq.getWidth()), px2dip(this,cq.getHeight())));
    	cq.DisplayYZM(validateUrl, invoiceType);
    }
    
    public int px2dip(Context context, float pxValue) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        // Divides by the screen density and rounds half up. At density 2.0, 301 px gives
        // (int)(150.5+0.5) = 151.
        return (int) (pxValue / scale + 0.5f);  
    }  
    
	public String GetResultByCity(String cityCode,String url,String queryClassName)
	{
		ICustomQuery cq=null;
		try {
			// Loads the query class by name through its Activity constructor and runs Query
			// synchronously on the caller's thread. Submit calls this from a worker.
			Class<?> queryClass = Class.forName(queryClassName);
			Class[] parameterTypes = {Activity.class};
			Constructor<?> constructor = queryClass.getConstructor(parameterTypes);
            Object[] parameters = { this };   //参数列表
            cq = (ICustomQuery)constructor.newInstance(parameters);
    		
    	} catch (Exception e) {
			e.printStackTrace();
		}
		return cq.Query(url,cityCode);
		
	}
	
	public Bitmap GetYZM(String yzmUrl)
	{
		ICustomYZM cq=null;
		try {
			// The URL string itself is used as the ICustomYZM class name.
			Class<?> yzmClass = Class.forName(yzmUrl);
			Class[] parameterTypes = {Activity.class};
			Constructor<?> constructor = yzmClass.getConstructor(parameterTypes);
            Object[] parameters = { this };   //参数列表
            cq = (ICustomYZM)constructor.newInstance(parameters);
    		
    	} catch (Exception e) {
			e.printStackTrace();
		}
		return cq.getYZM();
	}
	
	public String GetResultByCity(String cityCode,String url,String queryClassName,IQueryResultCallBack callBack)
	{
		String result="";
		
		ICustomQueryCallBack cq=null;
		try {
			Class<?> queryClass = Class.forName(queryClassName);
			Class[] parameterTypes = {Activity.class};
			Constructor<?> constructor = queryClass.getConstructor(parameterTypes);
            Object[] parameters = { this };   //参数列表
            cq = (ICustomQueryCallBack)constructor.newInstance(parameters);
    		
    	} catch (Exception e) {
			e.printStackTrace();
		}
		// The result arrives through callBack, so this method returns the empty string it started
		// with.
		cq.Query(url,cityCode,callBack);
		
		return result;
		
	}
	
	private String GetQueryParam(String queryStr)
	{
		String[] queryParamArray = queryStr.split(";");
		StringBuilder sb=new StringBuilder();
		for(int i=0;i<queryParamArray.length;i++)
		{
			String paramName=queryParamArray[i].split("#")[1];
			String displayName=queryParamArray[i].split("#")[0];
			// Parameter names are matched by substring, ignoring case. A name containing "dm" gets
			// the code, "hm" gets the number, and "yzm" gets the verification text. A dynamic
			// field with the same name is appended again from fieldMap.
			if(paramName.toLowerCase().contains("fpdm")||paramName.toLowerCase().contains("dm")||displayName.contains("发票代码"))
			{
				// For example, "发票代码#fpdm#12#string;发票号码#fphm#8#int" gives
				// "&fpdm=<code>&fphm=<number>", with values appended unencoded.
				sb.append("&"+paramName+"="+et_bill_code.getText().toString());
			}
			if(paramName.toLowerCase().contains("fphm")||paramName.toLowerCase().contains("hm")||displayName.contains("发票号码"))
			{
				sb.append("&"+paramName+"="+et_bill_number.getText().toString());
			}
			if(paramName.toLowerCase().contains("yzm")||displayName.contains("验证码"))
			{
				sb.append("&"+paramName+"="+etYZM.getText().toString());
			}
			EditText et = (EditText) fieldMap.get(paramName);
					
			if(et!=null)
			{
				sb.append("&"+paramName+"="+et.getText().toString());
			}

		}
		return sb.toString();
	}
	
	public String doOcr(Bitmap bitmap,String language)
	{
		
		TessBaseAPI baseApi = new TessBaseAPI();
		// Tesseract data is read from the app's external files directory for the given language.
		baseApi.init(getSDPath(), language);
		// Gives OCR a mutable ARGB_8888 copy, so the caller's bitmap is untouched. clear and end
		// then free the native engine.
		baseApi.setImage(bitmap.copy(Bitmap.Config.ARGB_8888, true));
		String text = baseApi.getUTF8Text();
		baseApi.clear();
		baseApi.end();
	    return text;
	}
	public String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		// The external files directory is used only when storage is mounted.
		if (sdCardExist) {
			sdDir = context.getExternalFilesDir(null);
		}
		return sdDir.toString();

	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // Fills code and number from a parsed QR code and starts the province lookup. An unparsable
	  // value gives null and changes nothing.
	  if(40==resultCode&&requestCode==20)
	  {
	      String value =data.getStringExtra("qrcodevalue");
	      qrcode = InvoiceQRCodeUtils.parseInvoiceQRCodeBean(value);
	      if(qrcode!=null)
	      {
	    	  et_bill_code.setText(qrcode.getCode());
	    	  et_bill_number.setText(qrcode.getNum());
	    	  et_bill_number.setFocusable(true);
				et_bill_number.setFocusableInTouchMode(true);
				et_bill_number.requestFocus();
				et_bill_number.requestFocusFromTouch();
				etBillCodeOnFocusChange(null,false);
	    	  // The amount is filled here only if the current type already has an amount field.
	    	  // Otherwise onItemSelected fills it from qrcode later.
	    	  if(etBillMoney!=null)
	    		  etBillMoney.setText(String.valueOf(qrcode.getPrice()));
	      }
	  }
	  if(Activity.RESULT_OK==resultCode&&requestCode==30)
	  {
		 String date =data.getStringExtra(CalendarActivity.selectDate);
		 // The date goes to the field whose generated id CalendarActivity echoes back.
		 int ctrlId=data.getIntExtra("sourcectrlid", 1);
		 EditText et=(EditText)findViewById(ctrlId);
		 et.setText(date);
	  }
	  super.onActivityResult(requestCode, resultCode, data);
	}  


}
