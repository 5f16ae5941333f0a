/*
 * Shows the stored invoice verification history as a list and lets the user open one record or
 * select and delete several. onCreate starts a background thread that loads the records through
 * the DAO and posts message 10 to the handler. The handler calls BindData on the UI thread, which
 * builds a ListViewAdapter and attaches the click listeners. A long press switches to selection
 * mode, which is tracked by the adapter's isLongClick flag, its isSelected array, longclickindex
 * and the title text; the toolbar buttons then select all, delete, or leave that mode. A normal
 * click passes the invoice code and number to InvoiceCheckResultViewActivity.
 */
package com.syrotro.smartinvoice.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.bean.android.InvoiceDataBean;
import com.syrotro.smartinvoice.dao.InvoiceDataDao;
import com.syrotro.smartinvoice.ui.interfaces.BaseActivity;
import com.syrotro.xutils.ViewUtils;
import com.syrotro.xutils.view.annotation.ViewInject;
import com.syrotro.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InvoiceCheckHistoryListActivity extends BaseActivity {
	// 定义ListView
	ListView lv_invoiceList;
	// 定义列表项数据集合
	List<InvoiceDataBean> listdata;
	// 定义ListView适配器
	private ListViewAdapter adapter = null;
	//点击行标
	private int longclickindex = -1;
	// 消息处理类
	private Handler handler = new Handler() {
		// Runs on the thread that created the activity, so BindData can touch views. Message 10 is
		// the only code this handler checks, and initListView's loader thread is what sends it. If
		// listdata is still null after loading, the handler only hides the spinner.
		@Override
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 10) {
				if (listdata != null){
					// 绑定集合数据
					BindData();
				}else{
					//隐藏等待进度条
					pb_wait.setVisibility(View.GONE);
				}
			}
		}
	};
	//发票dao
	private InvoiceDataDao invoicedao;
	//等待进度条
	@ViewInject(R.id.pb_wait)
	private ProgressBar pb_wait;
	@ViewInject(R.id.tv_top_common_menu_title)
	private TextView tvTopCommonMenuTitle;
	@ViewInject(R.id.ll_toolbar)
	private LinearLayout ll_toolbar;
	@ViewInject(R.id.tv_return)
	private TextView tv_return;
	@ViewInject(R.id.tv_delete)
	private TextView tv_delete;
	@ViewInject(R.id.tv_edit)
	private TextView tv_edit;
	@ViewInject(R.id.tv_selectall)
	private TextView tv_selectall;
	/**
	 * Row maps produced by ToMapList from listdata; the whole list is reassigned on every rebind
	 * and after each delete.
	 */
	List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载Activity对应的布局文件
		setContentView(R.layout.activity_invoice_check_history_list);
		// 绑定字段属性与类
		ViewUtils.inject(this);
		//实例化发票dao
		invoicedao = new InvoiceDataDao(this, false);
		tv_return.setVisibility(View.VISIBLE);
		tvTopCommonMenuTitle.setText("验真历史");
		// 初始化listview表格
		initListView();
	}

	/**
	 * 返回按钮事件：选择模式下退出选择，否则关闭界面
	 */
	@OnClick(R.id.tv_return)
	public void tvReturnClick(View v) {
		// The title text doubles as the mode flag: in selection mode it reads 已选择(n), so this
		// branch clears every check, hides the toolbar and restores the back label and icon.
		// Otherwise the screen closes.
		if (tvTopCommonMenuTitle.getText().toString().contains("已选择")) {
			tvTopCommonMenuTitle.setText("验真历史");
			ll_toolbar.setVisibility(View.GONE);
			tv_return.setText("返回");
			tv_return.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.icon_back), null,
					null, null);
			for (int i = 0; i < adapter.isSelected.length; i++)
				adapter.isSelected[i] = false;
			adapter.notifyDataSetChanged();
			// Re-attaching the adapter discards recycled row views, so every row is redrawn
			// through getView with the cleared flags.
			lv_invoiceList.setAdapter(adapter);
			adapter.isLongClick = false;
			// Reset so getView no longer forces the long-pressed row to show as checked.
			longclickindex = -1;
		} else {
			finish();
		}
	}
	
	/**
	 * 全选事件
	 * @param v
	 */
	@OnClick(R.id.tv_selectall)
	public void tvSelectAllClick(View v) {
		//选中textview
		TextView selectall = (TextView)v;
		// Cleared first because getView draws the long-pressed row as checked whatever its flag
		// says, so cancelling select-all would otherwise leave that row checked.
		longclickindex = -1;
		// The button's own label decides the direction: 全选 marks every row, and any other label
		// clears every row. The label and icon then flip to the opposite action.
		if (selectall.getText().equals("全选")) {
			selectall.setText("取消全选");
			selectall.setCompoundDrawablesWithIntrinsicBounds(
					null, getResources().getDrawable(R.drawable.icon_selected), 
					null, null);
			//全选事件
			for (int i = 0; i < adapter.isSelected.length; i++)
				adapter.isSelected[i] = true;
			adapter.notifyDataSetChanged();
			lv_invoiceList.setAdapter(adapter);
		} else {
			selectall.setText("全选");
			selectall.setCompoundDrawablesWithIntrinsicBounds(
					null, getResources().getDrawable(R.drawable.icon_unselected), 
					null, null);
			//取消全选事件
			for (int i = 0; i < adapter.isSelected.length; i++)
				adapter.isSelected[i] = false;
			adapter.notifyDataSetChanged();
			lv_invoiceList.setAdapter(adapter);
		}
	}
	
	/**
	 * 删除事件
	 * @param v
	 */
	@OnClick(R.id.tv_delete)
	public void tvDeleteClick(View v) {
		//如果一个都没选择则提示信息
		if(adapter.getSelectCount() == 0){
			// With nothing selected, only a notice is shown and no DAO call is made.
			ShowMsg(1, "提示", "请选择需要删除的记录", null, null);
		}else{
			// Indices in isSelected match adapter rows, so each checked index is resolved to its
			// row map and turned into a bean carrying id, invoice code and number for the DAO
			// delete. For example, flags [true,false,true] delete rows 0 and 2.
			for (int i = 0; i < adapter.isSelected.length; i++) {
				//是否勾选
				if (adapter.isSelected[i]) {
					@SuppressWarnings("unchecked")
					Map<String, Object> item = (Map<String, Object>) adapter.getItem(i);
					//取id
					String id = item.get("id").toString();
					//取发票代码
					String invoiceCode = item.get("invoiceCode").toString();
					//取发票号码
					String invoiceNumber = item.get("invoiceNumber").toString();
					//构造发票对象
					InvoiceDataBean bean = new InvoiceDataBean();
					bean.setId(id);
					bean.setInvoiceCode(invoiceCode);
					bean.setInvoiceNumber(invoiceNumber);
					//执行删除
					invoicedao.Delete(bean);
				}
			}
			//重新查询数据
			listdata = invoicedao.getInvoiceData();
			//重新绑定数据
			data = invoicedao.ToMapList(listdata);
			// BindData builds a fresh adapter sized to the reloaded list, so all its flags start
			// false and the old indices are dropped.
			BindData();
			// The new adapter stays in selection mode, with no row selected.
			adapter.isLongClick = true;
			longclickindex = -1;
			// The new adapter has no checked rows, so this shows 已选择(0).
			tvTopCommonMenuTitle.setText(String.format("已选择(%s)", adapter.getSelectCount()));
			ShowMsg(1, "提示", "删除成功！", null, null);
		}
	}
	
	/**
	 * 初始化listview表格
	 */
	private void initListView() {
		//显示等待进度条
		pb_wait.setVisibility(View.VISIBLE);
		// 数据获取线程
		Thread th = new Thread(new Runnable() {
			// Runs the DAO query off the UI thread and touches no view. listdata is written here
			// and read by the handler once the message arrives.
			@Override
			public void run() {
				//查询发票列表
				listdata = invoicedao.getInvoiceData();
				//实例化Message
				Message msg = new Message();
				// 10 is the code handleMessage checks; the result travels through the shared
				// listdata field, not msg.obj.
				msg.what = 10;
				msg.obj = null;
				//线程发送消息,由handler处理
				handler.sendMessage(msg);
			}
		});
		//开启线程
		th.start();
	}

	/**
	 * 定义BindData()部分用于数据绑定工作
	 */
	private void BindData() {
		//转换为Map<String, Object>
		data = invoicedao.ToMapList(listdata);
		// 创建SimpleAdapter适配器对象
		adapter = new ListViewAdapter(this, data,
				R.layout.invoice_listview_item,
				// 对应于Map与布局文件中的组件
				// Map
				new String[] { "invoiceImage",	"disValidateDateTime", "invoiceCode", "invoiceNumber", "adscriptionTerra" },
				// XML
				new int[] { R.id.iv_invoiceimg, R.id.tv_validate_date, R.id.tv_invoice_code, R.id.tv_invoice_number,
						R.id.tv_invoice_adscription_terra });

		// 找到ListView对应组件
		lv_invoiceList = (ListView) findViewById(R.id.lv_invoiceList);
		// 为ListView设置装配器对象
		lv_invoiceList.setAdapter(adapter);
		// 列表项点击事件监听器
		AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
			// Behaviour depends on the mode. In selection mode a tap toggles that row's flag and
			// icon directly on the visible view and refreshes the count in the title; otherwise it
			// opens the detail screen for that record.
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				if(adapter.isLongClick){
					//选中背景
					ImageView iv_select = (ImageView) view.findViewById(R.id.iv_select);
					//获取数组标志
					boolean isselect = adapter.isSelected[position];
					if(isselect){
						iv_select.setImageDrawable((getResources().getDrawable(R.drawable.icon_unselected)));
						adapter.isSelected[position] = false;
						// The long-press index is cleared too, or getView would still draw this
						// row as checked when it is redrawn.
						longclickindex = -1;
					}
					else{
						iv_select.setImageDrawable(getResources().getDrawable(R.drawable.icon_selected));
						adapter.isSelected[position] = true;
					}
					tvTopCommonMenuTitle.setText(String.format("已选择(%s)", adapter.getSelectCount()));
				}else{
					// 通过adapterView.getItemAtPosition(position)方法获得指定项的内容
					@SuppressWarnings("unchecked")
					Map<String, Object> item = (Map<String, Object>) adapterView
							.getItemAtPosition(position);
					// The detail screen looks up the record by these two values only.
					String invoiceCode = item.get("invoiceCode").toString();
					String invoiceNumber = item.get("invoiceNumber").toString();
					Intent intent = new Intent(
							InvoiceCheckHistoryListActivity.this,
							InvoiceCheckResultViewActivity.class);
					intent.putExtra("invoiceCode", invoiceCode);
					intent.putExtra("invoiceNumber", invoiceNumber);
					startActivity(intent);
				}
			}
		};
		// 为lv_invoiceList添加列表项事件监听器
		lv_invoiceList.setOnItemClickListener(itemClick);
		//为lv_invoiceList添加列表项长按事件监听器
		lv_invoiceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView,
					View view, int position, long id) {
				// Enters selection mode: shows the toolbar, swaps the back button for an icon with
				// no text, and checks the pressed row.
				adapter.isLongClick = true;
				ll_toolbar.setVisibility(View.VISIBLE);
				tv_return.setText("");
				tv_return.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.delete), null,
						null, null);
				tvTopCommonMenuTitle.setText("已选择(1)");
				longclickindex = position;
				adapter.isSelected[longclickindex] = true;
				// 重新设置适配器以显示选中框
				lv_invoiceList.setAdapter(adapter);
				// Returning true consumes the press, so the ordinary click listener does not also
				// fire and toggle the row straight back.
				return true;
			}
		});
		//隐藏等待进度条
		pb_wait.setVisibility(View.GONE);
		//设置高度自动适应内容
		setListViewHeightBasedOnChildren(lv_invoiceList);
	}
	
	/**
	 * 继承原simpleadapterlistview类
	 */
	public class ListViewAdapter extends SimpleAdapter {
		/**
		 * This empty list is kept when a constructor receives null data, so getCount and the
		 * sizing of isSelected still work.
		 */
		protected List<? extends Map<String, ?>> data = new ArrayList<Map<String, ?>>();
		protected Context context;
		protected LayoutInflater layoutInflater;
		protected int layoutResID;
		/**
		 * One flag per row, indexed by list position. Its length is fixed at construction to the
		 * data size, so a changed list needs a new adapter.
		 */
		protected boolean[] isSelected;
		protected int itemResID;
		/**
		 * True while in selection mode; getView then shows each row's check icon.
		 */
		protected boolean isLongClick = false;
		
		/**
		 * Same as the other constructor but also stores itemResID; every flag starts false.
		 */
		public ListViewAdapter(int itemResID, Context context,
                List<? extends Map<String, ?>> data, int resource, String[] from,
                int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
			layoutInflater = LayoutInflater.from(context);
			layoutResID = resource;
			this.itemResID = itemResID;
			if (data!=null){
				this.data = data;
			}
			isSelected = new boolean[this.data.size()];  
			for(int i = 0; i < this.data.size(); i++) {
                isSelected[i] = false;  
            }  
		}
		
		public ListViewAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource, String[] from,
                int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
			layoutInflater = LayoutInflater.from(context);
			layoutResID = resource;
			if (data!=null){
				this.data = data;
			}
			isSelected = new boolean[this.data.size()];  
			for(int i = 0; i < this.data.size(); i++) {
                isSelected[i] = false;  
            }  
		}

		/**
		 * Counts the true flags; for example, [true,false,true] gives 2. Used for the 已选择(n) title
		 * and for the empty-selection check before deleting.
		 */
		public int getSelectCount() {
            int count = 0;
            for(int i = 0; i < isSelected.length; i++) {
                if(isSelected[i]) {
                	count++;
                }
            }
            return count;
          }

		@Override
		public int getCount() {
			return data != null ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		/**
		 * The row position doubles as the id.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Returns null for a negative position or a null list instead of calling get.
		 */
		public Object getItemAtPosition(int position) {
			return data != null && position >= 0 ? data.get(position) : null;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// SimpleAdapter inflates or reuses the row and binds the mapped fields, and then the
			// image and check icon are set here from the row map.
			View view=super.getView(position, convertView, parent);
			if(view!=null){
				//转实体类
				@SuppressWarnings("unchecked")
				Map<String, Object> bean = (Map<String, Object>)getItem(position);
				ImageView invoiceimg = (ImageView) view.findViewById(R.id.iv_invoiceimg);
				// Stored image bytes are decoded into the thumbnail, and a missing image shows the
				// success icon. An empty array leaves the view as it is.
				if (bean.get("invoiceImage") != null) {
					byte[] bytearray = (byte[]) bean.get("invoiceImage");
					if (bytearray != null && bytearray.length > 0) {
						Bitmap bitmap = BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);
						invoiceimg.setImageDrawable(new BitmapDrawable(bitmap));
					}
				}else{
					invoiceimg.setImageDrawable(getResources().getDrawable(R.drawable.success));
				}
				// In selection mode a row counts as checked if its flag is set or it is the row
				// that was long-pressed.
				if(isLongClick){
					ImageView iv_select = (ImageView) view.findViewById(R.id.iv_select);
					iv_select.setVisibility(View.VISIBLE);
					//点击后也要变色
					if (position == longclickindex || isSelected[position]) {
						iv_select.setImageDrawable(getResources().getDrawable(R.drawable.icon_selected));
					} else {
						iv_select.setImageDrawable(getResources().getDrawable(R.drawable.icon_unselected));
					}
				}
			}
			return view;
		}
	}
	
}
