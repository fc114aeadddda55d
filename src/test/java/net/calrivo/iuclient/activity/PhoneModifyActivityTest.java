/*
 * Checks the phone-binding screen against the StubServer. A free number is confirmed in a dialog
 * and bound; the current number and malformed numbers are refused with toasts before any dialog
 * appears. A number owned by another account needs forced binding with an SMS code, and a server
 * outage during that flow only shows a toast. @Before logs in and opens the screen, submit types a
 * number and presses submit, and clickLatest presses a button on the newest dialog.
 */
package net.calrivo.iuclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import net.calrivo.iuclient.AppTestCase;
import net.calrivo.iuclient.R;
import net.calrivo.iuclient.util.Config;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PhoneModifyActivityTest extends AppTestCase {

	private static final String OTHER_PHONE = "13700000000";

	@Override
	protected String records() {
		// A second account already owns OTHER_PHONE, which is what leads to forced binding.
		return RECORDS + "account|other|" + OTHER_PHONE + "|pw|小红|0|0|0\n";
	}

	private PhoneModifyActivity bind;

	@Before
	public void openBindScreen() {
		saveAccount(ACCOUNT, PASSWORD);
		login();
		// The screen is built after login so that it reads the logged-in account's phone.
		bind = Robolectric.buildActivity(PhoneModifyActivity.class).setup().get();
	}

	private void submit(String phone) {
		bind.phoneEdt.setText(phone);
		bind.submitBtn.performClick();
		idle();
	}

	private static void clickLatest(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	private String stubPhone(String account) {
		synchronized (server.records()) {
			// Reads the account's phone while holding the records' lock.
			return server.records().accounts.get(account).phone;
		}
	}

	@Test
	public void newPhoneIsBound() {
		assertEquals(ACCOUNT, new Config(app).getUserPhone());
		submit("13911112222");
		assertEquals("您新绑定的电话号码：\n13911112222", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickLatest(DialogInterface.BUTTON_POSITIVE);

		assertEquals("绑定新手机成功", ShadowToast.getTextOfLatestToast());
		assertEquals("13911112222", new Config(app).getUserPhone());
		// The new number must reach both the local config and the server before the screen
		// finishes with RESULT_OK.
		assertEquals("13911112222", stubPhone(ACCOUNT));
		assertTrue(bind.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
	}

	@Test
	public void samePhoneAndMalformedNumbersAreRefused() {
		// The current number, a 10-digit number and an 11-digit number starting with 2 are each
		// refused with the matching toast.
		String[] phones = { ACCOUNT, "1390000000", "23900000000" };
		String[] toasts = { "当前绑定手机号码为" + ACCOUNT + ",请输入其他号码", "请输入正确手机号码", "请输入正确手机号码" };
		for (int i = 0; i < phones.length; i++) {
			submit(phones[i]);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
		// None of the refused numbers ever opened a dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(ACCOUNT, stubPhone(ACCOUNT));
		assertFalse(bind.isFinishing());
	}

	@Test
	public void phoneBoundElsewhereGoesThroughForcedBinding() {
		// The first pass enters a wrong code and the second the right one, so the retry shows that
		// a failed attempt leaves nothing in the way.
		for (boolean right : new boolean[] { false, true }) {
			submit(OTHER_PHONE);
			clickLatest(DialogInterface.BUTTON_POSITIVE); // 确认新号码
			assertEquals("是否进行强制绑定", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			clickLatest(DialogInterface.BUTTON_POSITIVE);
			// The code is read from the server's records after the forced-binding request has sent
			// it.
			String code = server.records().smsCode(OTHER_PHONE);
			AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) codeDialog.findViewById(R.id.forcesmset)).setText(right ? code : String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
			clickLatest(DialogInterface.BUTTON_POSITIVE);
			if (!right) {
				assertEquals("验证码有误", ShadowToast.getTextOfLatestToast());
				assertNull(server.records().smsCode(OTHER_PHONE)); // 服务器核对过, 验证码已用掉
				assertEquals(ACCOUNT, new Config(app).getUserPhone());
				assertEquals(OTHER_PHONE, stubPhone("other"));
				assertFalse(bind.isFinishing());
			}
		}
		assertEquals("绑定成功!", ShadowToast.getTextOfLatestToast());
		assertEquals(OTHER_PHONE, new Config(app).getUserPhone());
		assertEquals(OTHER_PHONE, stubPhone(ACCOUNT));
		// Forced binding clears the number from the account that owned it.
		assertEquals("", stubPhone("other"));
		assertTrue(bind.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
	}

	@Test
	public void serverDownDuringForcedBindingShowsANetworkProblem() {
		submit(OTHER_PHONE);
		clickLatest(DialogInterface.BUTTON_POSITIVE); // 确认新号码
		// The server is stopped only after the number is confirmed, so both server calls in the
		// forced-binding flow fail.
		server.stop();
		clickLatest(DialogInterface.BUTTON_POSITIVE); // 要验证码
		assertEquals("您的网络有些问题哦,请稍后再试", ShadowToast.getTextOfLatestToast());
		// Clears the first toast so the next assertion can only pass on a new one.
		ShadowToast.reset();
		clickLatest(DialogInterface.BUTTON_POSITIVE); // 强制绑定
		assertEquals("您的网络有些问题哦,请稍后再试", ShadowToast.getTextOfLatestToast());
		assertEquals(ACCOUNT, new Config(app).getUserPhone());
		assertFalse(bind.isFinishing());
	}
}
