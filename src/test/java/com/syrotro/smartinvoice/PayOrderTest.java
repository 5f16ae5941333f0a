/*
 * Opens PayOrderActivity against StubServer and waits until the plans from the accredit service
 * fill the price and discount texts. It then checks the order lines for the year plan, and that
 * paying after choosing ll_wx only shows a notice dialog.
 */
package com.syrotro.smartinvoice;

import static com.syrotro.smartinvoice.ManualCheckTest.text;
import static com.syrotro.smartinvoice.ManualCheckTest.until;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;

import com.syrotro.smartinvoice.ui.PayOrderActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The purchase screen against the accredit service's plans. */
@RunWith(RobolectricTestRunner.class)
public class PayOrderTest {

	@BeforeClass
	public static void startServer() throws Exception {
		stubs.server.StubServer.start();
	}

	@Test
	public void plansAndOrderLines() throws Exception {
		Activity a = Robolectric.buildActivity(PayOrderActivity.class).setup().get();
		// The order total starts at the month plan's price, so 24.0 showing means the plans have
		// loaded.
		until(() -> text(a, R.id.tv_order_handle).equals("24.0"));
		assertEquals("8.0折", text(a, R.id.tv_month_rebate));
		assertEquals("24.0元/包月", text(a, R.id.tv_month_rebateprice));
		assertEquals("原价 90.0元", text(a, R.id.tv_season_price));
		assertEquals("135.0元/包半年", text(a, R.id.tv_halfyear_rebateprice));
		assertEquals("7.5折", text(a, R.id.tv_year_rebate));

		a.findViewById(R.id.ll_year).performClick();
		// For the year plan the original price is 360.0. The 7.5 rate pays 75 %, so 360 × 0.25 =
		// 90.0 comes off and 270.0 remains.
		assertEquals("360.0", text(a, R.id.tv_order_original_cost));
		assertEquals("-90.0", text(a, R.id.tv_order_favourable));
		assertEquals("270.0", text(a, R.id.tv_order_handle));

		a.findViewById(R.id.ll_wx).performClick();
		a.findViewById(R.id.btn_pay).performClick();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("支付接口开发中...即将推出!", org.robolectric.Shadows.shadowOf(notice).getMessage().toString());
	}
}
