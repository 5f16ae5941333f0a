package com.syrotro.smartinvoice.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.ui.common.SortModel;

import java.util.List;

/**
 * 发票模板列表，每个字母分组的第一行显示该字母，当前选中的模板打勾
 */
public class InvoiceTemplateSortAdapter extends BaseAdapter {

	private List<SortModel> list;
	private Context mContext;
	private SortModel selectTemplate;

	public InvoiceTemplateSortAdapter(Context mContext, List<SortModel> list, SortModel selectTemplate) {
		this.mContext = mContext;
		this.list = list;
		this.selectTemplate = selectTemplate;
	}

	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 */
	public void updateListView(List<SortModel> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		SortModel model = list.get(position);
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.invoice_template_item, null);
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.invoice_template_catalog);
			viewHolder.tvName = (TextView) view.findViewById(R.id.invoice_template_name);
			viewHolder.tvCode = (TextView) view.findViewById(R.id.invoice_template_code);
			viewHolder.ivSelected = (ImageView) view.findViewById(R.id.invoice_template_selected);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// 该分组的第一行显示字母标题
		if (position == getPositionForSection(model.sortLetters.charAt(0))) {
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(model.sortLetters);
		} else {
			viewHolder.tvLetter.setVisibility(View.GONE);
		}
		viewHolder.tvName.setText(model.getTemplateName());
		viewHolder.tvCode.setText(model.getTemplateCode());
		boolean selected = selectTemplate != null && selectTemplate.equals(model);
		viewHolder.ivSelected.setImageResource(selected ? R.drawable.icon_selected : R.drawable.icon_unselected);
		return view;
	}

	/**
	 * 首字母为section的第一个模板的位置，没有时返回-1
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			if (list.get(i).sortLetters.charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	final static class ViewHolder {
		TextView tvLetter;
		TextView tvName;
		TextView tvCode;
		ImageView ivSelected;
	}
}
