/*
 * Checks that launching MainActivity upgrades a newly created version 2 database, first when a
 * template already stored makes the upgrade script fail, then from an empty store. After the
 * upgrade leaves eight templates, each entry button is tapped. The test checks the started class
 * and its checktype extra, and that the target screen can be built from that intent.
 */
package com.syrotro.smartinvoice.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.bean.android.InvoiceTemplate;
import com.syrotro.smartinvoice.dao.InvoiceInfoDao;
import com.syrotro.smartinvoice.dao.LocalMainActivityDao;
import com.syrotro.smartinvoice.ui.interfaces.SmartInvoiceApplication;
import com.syrotro.xutils.DbUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher runs the database upgrade and leads to every screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherUpgradesTheDatabaseAndOpensEachScreen() {
		// a script whose statement fails (its first template is already stored) leaves none of its rows behind
		Context c = RuntimeEnvironment.getApplication();
		// The database is opened at version 2 with no upgrade listener and closed, then its files
		// are deleted before anything is stored.
		DbUtils.create(c, TemplateTest.DB.getParent(), TemplateTest.DB.getName(), 2, null).getDatabase().close();
		SQLiteDatabase.deleteDatabase(TemplateTest.DB);
		InvoiceTemplate stored = new InvoiceTemplate();
		// This id is the first template the script inserts, so the script's insert of it fails.
		stored.setId("C20D5221-8D6C-474B-86FD-11007A72196D");
		new InvoiceInfoDao(c, false).InsertOrUpdate(stored);
		Robolectric.buildActivity(MainActivity.class).setup();
		List<InvoiceTemplate> templates = new InvoiceInfoDao(c, false).GetAllInvoiceTemplate();
		// Only the template stored by hand is left, with no items, so none of the failed script's
		// rows were kept.
		assertEquals(1, templates.size());
		assertEquals(0, templates.get(0).getItemlist().size());

		// the Application has opened the database without an upgrade listener: the launcher still upgrades it
		DbUtils.create(c, TemplateTest.DB.getParent(), TemplateTest.DB.getName(), 2, null).getDatabase().close();
		SQLiteDatabase.deleteDatabase(TemplateTest.DB);
		((SmartInvoiceApplication) c).setUserDao(new LocalMainActivityDao(c, false));
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(8, new InvoiceInfoDao(c, false).GetAllInvoiceTemplate().size());

		// Each row holds the button id, the expected screen, and the expected checktype; -1
		// matches getIntExtra's default when the extra is absent.
		Object[][] entries = { { R.id.btn_camera_check, InvoiceTypeinCameraActivity.class, -1 },
				{ R.id.btn_voice_check, InvoiceTypeinCheckActivity.class, 2 },
				{ R.id.btn_hand_check, InvoiceTypeinCheckActivity.class, 3 },
				{ R.id.btn_history, InvoiceCheckHistoryListActivity.class, -1 },
				{ R.id.btn_pay_order, PayOrderActivity.class, -1 },
				{ R.id.btn_login, LoginActivity.class, -1 } };
		for (Object[] e : entries) {
			main.findViewById((Integer) e[0]).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(((Class<?>) e[1]).getName(), next.getComponent().getClassName());
			assertEquals(e[2], next.getIntExtra("checktype", -1));
			// Building each target from its intent checks that the screen starts with the extras
			// it was given.
			Robolectric.buildActivity((Class<? extends Activity>) e[1], next).setup();
		}
	}
}
