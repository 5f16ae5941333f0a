/*
 * Stores one user through LocalMainActivityDao, then checks that isLogin(true) with nobody logged
 * in sends HelpInfoActivity to LoginActivity. It drives the login form with an unknown name, a
 * wrong password and the right one, reading the toast and the Application's login user after each
 * attempt. Logging out is then checked through isLogin.
 */
package com.syrotro.smartinvoice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.syrotro.smartinvoice.R;
import com.syrotro.smartinvoice.bean.android.UserInfoBean;
import com.syrotro.smartinvoice.dao.LocalMainActivityDao;
import com.syrotro.smartinvoice.ui.interfaces.SmartInvoiceApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** isLogin leads to the login screen, which logs a stored user in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Fills both fields, then presses login, so each call is one full attempt.
	 */
	private void login(Activity a, String name, String password) {
		((EditText) a.findViewById(R.id.et_user_name)).setText(name);
		((EditText) a.findViewById(R.id.et_password)).setText(password);
		a.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void storedUserLogsInAndWrongOnesAreRefused() {
		TemplateTest.freshDatabase();
		UserInfoBean user = new UserInfoBean();
		user.setUserName("zhangsan");
		user.setPassword("secret1");
		new LocalMainActivityDao(RuntimeEnvironment.getApplication(), false).SaveUserInfo(user);

		// nobody logged in: isLogin(true) opens the login screen and closes the asking one
		HelpInfoActivity asking = Robolectric.buildActivity(HelpInfoActivity.class).setup().get();
		// isLogin(true) returns false, starts the login screen and finishes the asking activity.
		assertFalse(asking.isLogin(true));
		assertTrue(asking.isFinishing());
		Activity a = Robolectric.buildActivity(LoginActivity.class, shadowOf(asking).getNextStartedActivity()).setup().get();

		login(a, "lisi", "secret1");
		// An unknown name and a wrong password give different toasts. Neither closes the screen or
		// sets a login user.
		assertEquals(a.getString(R.string.login_no_user), ShadowToast.getTextOfLatestToast());
		login(a, "zhangsan", "wrong");
		assertEquals(a.getString(R.string.login_wrong_password), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertNull(((SmartInvoiceApplication) a.getApplication()).getLoginUserBean());

		login(a, "zhangsan", "secret1");
		// A correct login finishes the login screen.
		assertTrue(a.isFinishing());
		// the Application reloads the stored login user
		((SmartInvoiceApplication) a.getApplication()).setLoginUserBean(null);
		assertEquals("zhangsan", ((SmartInvoiceApplication) a.getApplication()).getLoginUserBean().getUserName());
		// logging out sticks
		asking.logOut();
		assertFalse(asking.isLogin());
	}
}
