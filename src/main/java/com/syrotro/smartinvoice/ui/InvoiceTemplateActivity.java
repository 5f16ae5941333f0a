/*
 * Lets the user pick an invoice template from a pinyin-sorted, searchable list and hands the
 * choice back to the caller. onCreate injects the views. init then reads the incoming
 * "selectTemplate" extra, builds the list and adapter, wires the listeners and loads every
 * template from InvoiceInfoDao, tagging each with a sort letter and pinyin tokens. Typing, voice
 * input through the recognizer dialog, or the clear icon all change the search box, and its
 * watcher filters mAllInvoiceTemplateList into the adapter. Tapping a row returns that template
 * under the same "selectTemplate" key with result code 2.
 */
package com.syrotro.smartinvoice.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.bean.android.InvoiceTemplate;
import com.syrotro.smartinvoice.dao.InvoiceInfoDao;
import com.syrotro.smartinvoice.ui.common.CharacterParser;
import com.syrotro.smartinvoice.ui.common.PinyinComparator;
import com.syrotro.smartinvoice.ui.common.SideBar;
import com.syrotro.smartinvoice.ui.common.SortModel;
import com.syrotro.smartinvoice.ui.common.SortToken;
import com.syrotro.smartinvoice.ui.interfaces.BaseActivity;
import com.syrotro.xutils.ViewUtils;
import com.syrotro.xutils.view.annotation.ViewInject;
import com.syrotro.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class InvoiceTemplateActivity extends BaseActivity implements RecognizerDialogListener {

	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;
	/**
	 * Full unfiltered list. loadInvoiceTemplates replaces it with the loaded templates, and both
	 * search and the empty-box case read from it.
	 */
	private List<SortModel> mAllInvoiceTemplateList;
	private InvoiceTemplateSortAdapter adapter;

	@ViewInject(R.id.ivvoice)
	private ImageView ivVoice;
	@ViewInject(R.id.tv_top_common_menu_title)
	private TextView tvTopCommonMenuTitle;
	@ViewInject(R.id.tv_return)
	private TextView tv_return;

	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;

	private SideBar sideBar;
	private TextView dialog;
	ImageView ivClearText;
	EditText etSearch;
	ListView mListView;

	private RecognizerDialog iatDialog;

	InvoiceInfoDao dao = null;

	/**
	 * Text built up from partial speech results during one voice input.
	 */
	String speakword = "";

	/**
	 * Template passed in by the caller; the adapter receives it converted to a SortModel.
	 */
	InvoiceTemplate selecttemplate = null;

	String chReg="[\\u4E00-\\u9FA5]+";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invoice_template);
		ViewUtils.inject(this);

		init();

	}

	private void init() {

		// 创建识别对象，传入参数实现识别
		iatDialog = new RecognizerDialog(this, "appid=" + getString(R.string.app_id));
		// 设置监听接口
		iatDialog.setListener(this);

		// 标题
		tvTopCommonMenuTitle.setText(getResources().getString(R.string.title_activity_invoice_template));
		// 返回按钮
		tv_return.setVisibility(View.VISIBLE);

		// Must be read before initView, which passes it to the adapter.
		selecttemplate = (InvoiceTemplate)getIntent().getSerializableExtra("selectTemplate"); 
		
		// initView creates the adapter that initListener and loadInvoiceTemplates both use, so it
		// has to run first.
		initView();
		initListener();// 初始化监听器
		loadInvoiceTemplates();

	}

	public void showIatDialog() {
		// Each voice input starts from no words.
		speakword = "";
		String engine = "sms";
		String area = "";
		iatDialog.setEngine(engine, area, null);
		String rate = "rate16k";
		// rate is fixed at "rate16k", so only the 16 kHz branch sets the sample rate.
		if (rate.equals("rate8k"))
			iatDialog.setSampleRate(SpeechConfig.RATE.rate8k);
		else if (rate.equals("rate11k"))
			iatDialog.setSampleRate(SpeechConfig.RATE.rate11k);
		else if (rate.equals("rate16k"))
			iatDialog.setSampleRate(SpeechConfig.RATE.rate16k);
		else if (rate.equals("rate22k"))
			iatDialog.setSampleRate(SpeechConfig.RATE.rate22k);

		iatDialog.show();
	}

	@Override
	public void onEnd(SpeechError error) {

	}

	@Override
	public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
		StringBuilder resultString = new StringBuilder();

		for (RecognizerResult recognizerResult : results) {
			resultString.append(recognizerResult.text);
		}

		if (!isLast) {
					
			// Within one voice input each partial result is appended to the earlier text
			// with ASCII and full-width commas removed. The batch that arrives with isLast is not
			// appended; it only closes the dialog.
			speakword += resultString.toString().replace("，", "").replace(",", "");

			// Setting the text fires the search box watcher, so the list filters as speech
			// arrives. For example, the partials "增值，" and then "税" give "增值" and then "增值税".
			etSearch.setText(speakword);
		}

		if (isLast) {
			iatDialog.dismiss();
		}
	}

	@OnClick(R.id.ivvoice)
	public void ivVoiceOnClick(View v) {

		showIatDialog();
	}

	@OnClick(R.id.tv_return)
	public void tvReturnClick(View v) {
		finish();
	}


	
	/**
	 * 初始化清除、搜索、侧边栏和列表的监听器
	 */
	private void initListener() {
		ivClearText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etSearch.setText("");
			}
		});

		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable e) {
				String content = etSearch.getText().toString();
				if ("".equals(content)) {
					ivClearText.setVisibility(View.INVISIBLE);
				} else {
					ivClearText.setVisibility(View.VISIBLE);
				}
				// Non-empty text is filtered by search; an empty box restores the full list.
				if (content.length() > 0) {
					adapter.updateListView(search(content));
				} else {
					adapter.updateListView(mAllInvoiceTemplateList);
				}
				// Jumps back to the first row after each change so the filtered results start in
				// view.
				mListView.setSelection(0);
			}
		});

		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// Maps the touched letter to the first row of that section. A result of -1 means
				// no template has that letter, and the list is left where it is.
				final int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					// The focus and selection are posted to run later on the UI thread rather than
					// inside the touch callback.
					mListView.post(new Runnable() {
						@Override
						public void run() {
							mListView.requestFocusFromTouch();
							mListView.setSelection(position);
						}
					});
				}
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// 这里要利用adapter.getItem(position)来获取当前position所对应的对象
				SortModel selectItem = (SortModel) adapter.getItem(position);
				Intent intent = new Intent();
				// Converts the row back to an InvoiceTemplate; the caller reads it under the same
				// key it sent, with result code 2.
				intent.putExtra("selectTemplate", SortModel.SortModelToInvoiceTemplate(selectItem));
				setResult(2, intent);
				finish();
			}
		});

	}

	private void initView() {
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		ivClearText = (ImageView) findViewById(R.id.ivClearText);
		etSearch = (EditText) findViewById(R.id.et_search);

		mListView = (ListView) findViewById(R.id.lv_contacts);

		characterParser = CharacterParser.getInstance();

		mAllInvoiceTemplateList = new ArrayList<SortModel>();

		pinyinComparator = new PinyinComparator();

		// Sorts a list that is still empty here, so the adapter starts empty until
		// loadInvoiceTemplates fills it.
		Collections.sort(mAllInvoiceTemplateList, pinyinComparator);
		adapter = new InvoiceTemplateSortAdapter(this, mAllInvoiceTemplateList,SortModel.InvoiceTemplateToSortModel(selecttemplate));
		mListView.setAdapter(adapter);

	}

	private void loadInvoiceTemplates() {
		
		// A new list replaces the one the adapter was built with, and updateListView at the end
		// hands this one over.
		mAllInvoiceTemplateList = new ArrayList<SortModel>();
		
		dao = new InvoiceInfoDao(this,false);
		
		List<InvoiceTemplate> templatelist = dao.GetAllInvoiceTemplate();
		
		for (InvoiceTemplate item : templatelist) {
			SortModel sortModel = SortModel.InvoiceTemplateToSortModel(item);
			// The sort letter groups rows for the side bar and the comparator. The token carries
			// the initials and the full pinyin that search matches against.
			String sortLetters = getSortLetter(item.getTemplateName());
			sortModel.sortLetters = sortLetters;
			sortModel.sortToken = parseSortKey(item.getTemplateName());
			mAllInvoiceTemplateList.add(sortModel);
			// The list is re-sorted after each add, so it is in pinyin order once the loop ends;
			// with no templates it stays empty.
			Collections.sort(mAllInvoiceTemplateList, pinyinComparator);
		}
		
		adapter.updateListView(mAllInvoiceTemplateList);

	}
	
	/**
	 * Takes the first character of the name's full pinyin, upper-cased. A null name or a first
	 * character outside A–Z yields "#". For example, if getSelling returns "zengzhishui" the
	 * letter is "Z"; if it returns "2020" the letter is "#".
	 */
	private String getSortLetter(String name){
		String letter = "#";
		if(name != null){			
			String pinyin = characterParser.getSelling(name);			
			String sortString = pinyin.substring(0, 1).toUpperCase(Locale.CHINESE);
			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				letter = sortString.toUpperCase(Locale.CHINESE);
			}
		}
		return letter;
	}

	
	/**
	 * Upper-cased initials string from getFirstChat, or "" for a null name.
	 */
	private String getFirstLetter(String name){
		String letter = "";
		if(name != null){			
			String pinyin = characterParser.getFirstChat(name);			
			letter = pinyin.toUpperCase(Locale.CHINESE);
		}
		return letter;
	}
	
	/**
	 * Works like getSortLetter but on a ready sort key. A null or blank key gives null; otherwise
	 * the trimmed key's first character is upper-cased and returned if it is A–Z, else "#".
	 */
	private String getSortLetterBySortKey(String sortKey) {
		if (sortKey == null||sortKey.trim().equals("")) {
			return null;
		}

		String sortString = sortKey.trim().substring(0, 1).toUpperCase(Locale.CHINESE);

		// 正则表达式，判断首字母是否是英文字母
		if (sortString.matches("[A-Z]")) {
			return sortString.toUpperCase(Locale.CHINESE);
		} else {
			return "#";
		}
	}

	/**
	 * Returns a new list of matches from mAllInvoiceTemplateList, empty when nothing matches, and
	 * the contains check keeps each template only once. Input starting with a digit, "/" or "+" is
	 * matched against template codes; anything else is matched against names and pinyin.
	 */
	private List<SortModel> search(String str) {
		List<SortModel> filterList = new ArrayList<SortModel>();// 过滤后的list
		if (!str.matches("^([0-9]|[/+]).*")) { // 输入的不是数字，按名称和拼音搜索
			for (SortModel template : mAllInvoiceTemplateList) {
				// Case-insensitive substring match on the name, on the name with spaces removed,
				// on the initials (simpleSpell) or on the full pinyin (wholeSpell). For example,
				// "zz" matches a template whose simpleSpell is "ZZS".
				if((template.getTemplateName()!=null)&&(template.getTemplateName()!=null)&&(template.getTemplateName().toLowerCase(Locale.CHINESE).contains(str.toLowerCase(Locale.CHINESE))||template.getTemplateName().toLowerCase(Locale.CHINESE).replace(" ", "").contains(str.toLowerCase(Locale.CHINESE))||template.sortToken.simpleSpell.toLowerCase(Locale.CHINESE).contains(str.toLowerCase(Locale.CHINESE))||template.sortToken.wholeSpell.toLowerCase(Locale.CHINESE).contains(str.toLowerCase(Locale.CHINESE)))){
					if(!filterList.contains(template))
						filterList.add(template);					
				}					
			}
		} else {
			// 输入的是数字，去掉横线和空白后按模板代码搜索
			str = str.replaceAll("\\-|\\s", "");
			// For example, "1100-15 2" becomes "1100152", and every template whose code contains
			// that string is kept.
			for (SortModel template : mAllInvoiceTemplateList) {
				if((template.getTemplateCode()!=null)&&(template.getTemplateCode()!=null)&&template.getTemplateCode().contains(str)){
					if(!filterList.contains(template))
						filterList.add(template);
				}
			}
		}
		return filterList;
	}

	/**
	 * Builds the tokens that search matches against: simpleSpell holds the upper-cased initials
	 * and wholeSpell the full pinyin from getSelling.
	 */
	public SortToken parseSortKey(String name) {
		SortToken token = new SortToken();
		token.simpleSpell = getFirstLetter(name);
		token.wholeSpell = characterParser.getSelling(name);
		return token;
	}

}
