/*
 * Before each test, three checks for one code with numbers 00000001 to 00000003 are saved.
 * InvoiceCheckHistoryListActivity is then opened and polled until its list has an adapter. The
 * tests tap, long-press and use the toolbar buttons. They check the title's selected count, the
 * list size and what InvoiceDataDao still holds. Outside selection mode a tap opens
 * InvoiceCheckResultViewActivity; inside it a tap toggles the row.
 */
package com.syrotro.smartinvoice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.bean.android.InvoiceDataBean;
import com.syrotro.smartinvoice.dao.InvoiceDataDao;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The history list, one check opened, selection and delete. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/**
	 * Set by saveChecks before each test.
	 */
	private Activity history;
	private ListView list;

	@Before
	public void saveChecks() throws Exception {
		TemplateTest.freshDatabase();
		InvoiceDataDao dao = new InvoiceDataDao(RuntimeEnvironment.getApplication(), false);
		for (String number : new String[] { "00000001", "00000002", "00000003" }) {
			InvoiceDataBean bean = new InvoiceDataBean();
			bean.setInvoiceCode("121011470101");
			bean.setInvoiceNumber(number);
			bean.setAdscriptionTerra("辽宁  沈阳市国税");
			bean.setValidateDateTime(System.currentTimeMillis());
			// The stored answer is HTML; the result view must show its text without the tags.
			bean.setInvoiceValidateData("<p>您查询的发票存在 " + number + "</p>");
			dao.Save(bean);
		}
		history = Robolectric.buildActivity(InvoiceCheckHistoryListActivity.class).setup().get();
		// Waits while the list or its adapter is missing, sleeping 50 ms and running main-looper
		// tasks each round, so work the activity posts can set the adapter.
		for (int i = 0; i < 50 && history.findViewById(R.id.lv_invoiceList) == null
				|| ((ListView) history.findViewById(R.id.lv_invoiceList)).getAdapter() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		list = history.findViewById(R.id.lv_invoiceList);
	}

	/**
	 * In selection mode the title carries the selected count, for example 已选择(1).
	 */
	private String title() {
		return ((TextView) history.findViewById(R.id.tv_top_common_menu_title)).getText().toString();
	}

	/**
	 * Idling after the click lets posted work finish before the caller asserts.
	 */
	private void click(int id) {
		history.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(int position) {
		// Measuring and laying out at 480 x 2000 gives the list real children. getView with no
		// convert view builds a fresh row to pass to performItemClick.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list.getAdapter().getView(position, null, list);
	}

	/** Holds a finger on the row past the long-press time, then lifts it. */
	private void longPress(int position) {
		// List children are indexed from the first visible position, so position 0 maps to child 0
		// only when nothing is scrolled.
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding past the long-press timeout lets the list's pending long-press callback fire
		// while the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 500));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listOpenSelectAndDelete() {
		assertEquals(3, list.getAdapter().getCount());

		// a tap opens the stored answer
		list.performItemClick(row(1), 1, 1);
		// The opened number is read from the intent because which record sits at row 1 depends on
		// the list's order.
		Intent open = shadowOf(history).getNextStartedActivity();
		Activity view = Robolectric.buildActivity(InvoiceCheckResultViewActivity.class, open).setup().get();
		String number = open.getStringExtra("invoiceNumber");
		assertEquals("您查询的发票存在 " + number,
				((TextView) view.findViewById(R.id.tv_invoice_hint)).getText().toString().trim());

		// a long press of the finger enters selection mode with that row selected; a single delete
		// leaves the others shown, still in selection mode with none selected
		longPress(0);
		assertEquals("已选择(1)", title());
		assertEquals(View.VISIBLE, history.findViewById(R.id.ll_toolbar).getVisibility());
		// Deleting the one long-pressed row leaves two rows in both the list and the database, and
		// the count drops to zero.
		click(R.id.tv_delete);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, new InvoiceDataDao(history, false).getInvoiceData().size());
		assertEquals("已选择(0)", title());
		// In selection mode a tap selects the row instead of opening it, so no activity is
		// started.
		list.performItemClick(row(0), 0, 0);
		assertEquals("已选择(1)", title());
		assertNull(shadowOf(history).getNextStartedActivity());

		// select all, delete: the list empties
		click(R.id.tv_selectall);
		click(R.id.tv_delete);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, new InvoiceDataDao(history, false).getInvoiceData().size());
	}

	@Test
	public void deleteWithNothingSelectedAsksToSelect() {
		// The long-click listener is called directly here rather than through touch events.
		list.getOnItemLongClickListener().onItemLongClick(list, row(2), 2, 0);
		// tapping the long-pressed row again unselects it
		list.performItemClick(row(2), 2, 2);
		assertEquals("已选择(0)", title());
		// With nothing selected, delete only shows the prompt, and all three rows remain.
		click(R.id.tv_delete);
		assertEquals("请选择需要删除的记录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(3, list.getAdapter().getCount());

		// the return button leaves selection mode
		click(R.id.tv_return);
		assertEquals("验真历史", title());
		assertEquals(View.GONE, history.findViewById(R.id.ll_toolbar).getVisibility());
		// Return leaves selection mode without finishing the activity.
		assertTrue(!history.isFinishing());
	}
}
