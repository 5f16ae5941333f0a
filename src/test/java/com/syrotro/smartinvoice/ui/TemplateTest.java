/*
 * Robolectric tests for the template picker and its sorting helpers. freshDatabase deletes the app
 * database and reopens it through InvoiceInfoDao so the upgrade scripts store the templates again.
 * listSearchAndPick starts InvoiceTemplateActivity with the first stored template, then checks the
 * sorted list, the side-bar jump, spelling, initial and voice search, and the result of picking a
 * row. parserAndComparatorRules checks CharacterParser spellings, PinyinComparator order and
 * InvoiceTemplate equality without an activity.
 */
package com.syrotro.smartinvoice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.bean.android.InvoiceTemplate;
import com.syrotro.smartinvoice.dao.InvoiceInfoDao;
import com.syrotro.smartinvoice.dao.LocalMainActivityDao;
import com.syrotro.smartinvoice.ui.common.CharacterParser;
import com.syrotro.smartinvoice.ui.common.PinyinComparator;
import com.syrotro.smartinvoice.ui.common.SideBar;
import com.syrotro.smartinvoice.ui.common.SortModel;
import com.syrotro.smartinvoice.ui.interfaces.SmartInvoiceApplication;
import com.syrotro.xutils.DbUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The template picker over the templates the upgrade scripts store. */
@RunWith(RobolectricTestRunner.class)
public class TemplateTest {

	/**
	 * The app database file that freshDatabase deletes and reopens.
	 */
	static final File DB = new File("/data/data/com.syrotro.smartinvoice/databases/smartinvoice.db");

	/** Removes the database, then opens it as the launcher does, which runs the upgrade scripts. */
	static void freshDatabase() {
		Context c = RuntimeEnvironment.getApplication();
		DbUtils.create(c, DB.getParent(), DB.getName(), 2, null).getDatabase().close();
		SQLiteDatabase.deleteDatabase(DB);
		new InvoiceInfoDao(c, true);
		((SmartInvoiceApplication) c).setUserDao(new LocalMainActivityDao(c, false));
	}

	/**
	 * Collects template names in adapter order, which is the order the list shows. Each adapter
	 * item must be a SortModel, or the cast fails.
	 */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((SortModel) list.getAdapter().getItem(i)).getTemplateName());
		return names;
	}

	@Test
	public void listSearchAndPick() {
		freshDatabase();
		// The template passed in as "selectTemplate" is the first one the dao returns from the
		// rebuilt database.
		InvoiceTemplate first = new InvoiceInfoDao(RuntimeEnvironment.getApplication(), false).GetInvoiceTemplate();
		Activity a = Robolectric.buildActivity(InvoiceTemplateActivity.class,
				new Intent().putExtra("selectTemplate", first)).setup().get();
		ListView list = a.findViewById(R.id.lv_contacts);
		assertEquals(Arrays.asList("出租汽车发票", "机动车销售统一发票", "通用定额发票", "通用机打发票", "增值税电子普通发票",
				"增值税普通发票", "增值税普通发票（卷票）", "增值税专用发票"), names(list));

		// touching T on the side bar shows the letter and brings the first T template to the top
		SideBar sideBar = a.findViewById(R.id.sidrbar);
		// The touch lands at 19.5/27 of the bar's height. With 27 equal slots, that is the middle
		// of slot 19 counting from 0, and the test expects that slot to read T.
		sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, sideBar.getHeight() * 19.5f / 27, 0));
		// Runs the work the touch posted to the main looper before the assertions below read the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("T", ((TextView) a.findViewById(R.id.dialog)).getText().toString());
		// Two names come before the first T template, so the first T template starts at position
		// 2.
		assertEquals(2, list.getFirstVisiblePosition());

		EditText search = a.findViewById(R.id.et_search);
		// Initials also match: "zzspt" keeps only the two names that start with those letters.
		search.setText("zzspt");
		assertEquals(Arrays.asList("增值税普通发票", "增值税普通发票（卷票）"), names(list));
		search.setText("2");
		assertEquals(Arrays.asList("出租汽车发票", "通用定额发票", "通用机打发票"), names(list));
		// voice search: after the box is cleared, a second voice input fills it with its own words only
		CheckScreenInputTest.speak(a, R.id.ivvoice, "普通");
		assertEquals("普通", search.getText().toString());
		a.findViewById(R.id.ivClearText).performClick();
		CheckScreenInputTest.speak(a, R.id.ivvoice, "专用");
		assertEquals("专用", search.getText().toString());
		assertEquals(Arrays.asList("增值税专用发票"), names(list));
		search.setText("卷票");

		// The "卷票" filter leaves one row. Clicking it finishes the picker with result code 2 and
		// that template, including its four items.
		shadowOf(list).performItemClick(0);
		assertEquals(2, shadowOf(a).getResultCode());
		InvoiceTemplate picked = (InvoiceTemplate) shadowOf(a).getResultIntent().getSerializableExtra("selectTemplate");
		assertEquals("C20D5221-8D6C-474B-86FD-11007A72196D", picked.getId());
		assertEquals(4, picked.getItemlist().size());
	}

	@Test
	public void parserAndComparatorRules() {
		CharacterParser parser = CharacterParser.getInstance();
		assertEquals("zengzhishuifapiao", parser.getSelling("增值税发票"));
		assertEquals("zzsfp", parser.getFirstChat("增值税发票"));
		// characters other than Chinese are kept as they are
		assertEquals("A4zhi", parser.getSelling("A4纸"));
		assertEquals("A4z", parser.getFirstChat("A4纸"));

		List<SortModel> list = new ArrayList<SortModel>();
		// Each pair is a sort letter and a whole spelling. "#" goes after the letters, and entries
		// with the same letter are ordered by spelling, so tongyongdinge comes before
		// tongyongjida.
		for (String[] m : new String[][] { { "#", "123" }, { "T", "tongyongjida" }, { "Z", "zengzhishui" },
				{ "T", "tongyongdinge" } }) {
			SortModel model = new SortModel();
			model.sortLetters = m[0];
			model.sortToken.wholeSpell = m[1];
			list.add(model);
		}
		Collections.sort(list, new PinyinComparator());
		List<String> order = new ArrayList<String>();
		for (SortModel model : list)
			order.add(model.sortToken.wholeSpell);
		assertEquals(Arrays.asList("tongyongdinge", "tongyongjida", "zengzhishui", "123"), order);

		// templates are equal when name and id are, the fields of their hash codes
		InvoiceTemplate one = new InvoiceTemplate(), other = new InvoiceTemplate();
		one.setTemplateName("通用机打发票");
		other.setTemplateName("通用机打发票");
		one.setId("1");
		other.setId("2");
		// The names match but the ids differ, so the templates are unequal. Giving them the same
		// id below makes them equal.
		assertNotEquals(one, other);
		other.setId("1");
		assertEquals(one, other);
	}
}
