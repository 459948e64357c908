/*
 * Robolectric tests of AcMain's login flow: the four tabs and the login dialog at start, and a
 * login that stores the credentials and a registration id and opens the device list for a result.
 * They also cover the alerts for an empty field and for wrong credentials, and logout bringing the
 * dialog back. fillLogin types into the dialog's two fields and presses its button; alertMessage
 * gives the shown alert's message, or null when none shows.
 */
package com.dradarel.guard2me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.EditText;

import com.dradarel.guard2me.R;
import com.dradarel.guard2me.core.Helper;
import com.dradarel.guard2me.model.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class LoginTest extends AppTestBase {

	private FrLogin fillLogin(AcMain main, String username, String password) {
		FrLogin login = fragment(main, FrLogin.tLogin);
		((EditText) login.getDialog().findViewById(R.id.frlogin_name)).setText(username);
		((EditText) login.getDialog().findViewById(R.id.frlogin_pass)).setText(password);
		login.getDialog().findViewById(R.id.frlogin_button).performClick();
		return login;
	}

	static String alertMessage(AcMain main) {
		AlertDialog alert = alert(main);
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	@Test
	public void startShowsFourTabsAndTheLoginDialog() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), AcMain.class);
		AcMain main = start(AcMain.class, launcher);

		ActionBar bar = main.getSupportActionBar();
		String[] tabs = new String[bar.getTabCount()];
		for (int i = 0; i < tabs.length; i++) {
			tabs[i] = bar.getTabAt(i).getText().toString();
		}
		assertEquals(Arrays.asList("Locate", "History", "Alerts", "Settings"), Arrays.asList(tabs));
		FrLogin login = fragment(main, FrLogin.tLogin);
		assertTrue(login.getDialog().isShowing());
		// In view order, the dialog's texts are the two empty fields and the button label.
		assertEquals(Arrays.asList("", "", "Log in"), texts(login.getDialog().getWindow().getDecorView()));
	}

	@Test
	public void loginStoresTheCredentialsAndOpensTheDeviceList() throws Exception {
		final AcMain main = start(AcMain.class, null);
		fillLogin(main, "demo", "secret");

		// The wait ends when AcMain asks for the device list, which only a successful login leads
		// to here.
		waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(AcCommon.ActivityType.DEVICE_LIST, next.getSerializableExtra(AcCommon.nActivityType));
		assertEquals("demo", Helper.getUsername());
		assertEquals("secret", Helper.getPassword());
		// A non-empty registration id shows that registration ran during the login.
		assertTrue(Helper.getGcmRegistrationId().length() > 0);
	}

	@Test
	public void anEmptyFieldOrWrongCredentialsShowAnAlert() throws Exception {
		final AcMain main = start(AcMain.class, null);
		// A single space counts as an empty password, and the registration id stays empty when the
		// check fails.
		fillLogin(main, "demo", " ");
		waitUntil(() -> alertMessage(main) != null);
		assertEquals(main.getString(R.string.err_emptycredentials), alertMessage(main));
		assertEquals("", Helper.getGcmRegistrationId());
		// The first alert is removed with commitNow, so it is gone at once and the next wait
		// cannot pass on its message.
		fragment(main, FrDialogAlert.tDialogAlert).getFragmentManager().beginTransaction()
				.remove(fragment(main, FrDialogAlert.tDialogAlert)).commitNow();

		fillLogin(main, "demo", "wrong");
		waitUntil(() -> alertMessage(main) != null);
		assertEquals(main.getString(R.string.err_wrongcredentials), alertMessage(main));
		// Rejected credentials leave no stored password.
		assertEquals(null, Helper.getPassword());
	}

	@Test
	public void logoutShowsTheLoginDialogAgain() throws Exception {
		loggedIn("1001", "Anna");
		final AcMain main = start(AcMain.class, null);
		clickMenu(main, R.id.menutrackinglive_logout);
		waitUntil(() -> fragment(main, FrLogin.tLogin) != null);
		assertNotNull(fragment(main, FrLogin.tLogin));
	}
}
