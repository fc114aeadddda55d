/*
 * Tests for signing up. They cover phone registration launched by LoadActivity, forced binding
 * with an SMS code for a phone that is already registered, the rules that enable the next button,
 * a server that cannot be reached, and registration by account name. Each screen is started with
 * the intent the previous screen recorded, and its result is handed back through receiveResult so
 * the caller reacts as it would on a device. After each test, the outcome is checked in Config, in
 * the stub server's accounts and with a fresh login().
 */
package net.calrivo.iuclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import net.calrivo.iuclient.AppTestCase;
import net.calrivo.iuclient.R;
import net.calrivo.iuclient.stub.Records;
import net.calrivo.iuclient.util.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTestCase {

	/**
	 * Eleven digits and absent from the seeded records, so pressing next creates a new account.
	 */
	private static final String NEW_PHONE = "13911112222";

	private RegisterByPhoneActivity open() {
		return Robolectric.buildActivity(RegisterByPhoneActivity.class).setup().get();
	}

	/**
	 * Presses the given button on the most recently shown AlertDialog, then idles so any request
	 * it starts has finished.
	 */
	private static AlertDialog clickLatest(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		idle();
		return dialog;
	}

	/**
	 * Returns null for an account the stub server does not know, which several tests assert; the
	 * lock guards against the server thread.
	 */
	private Records.Account stubAccount(String who) {
		synchronized (server.records()) {
			return server.records().account(who);
		}
	}

	/** 下一步 shows the picture that says whether it may be pressed */
	private static boolean nextShows(RegisterByPhoneActivity a, int drawable) {
		// Two drawables loaded from the same resource share one ConstantState, so comparing them
		// tells the enabled image from the disabled one without comparing pixels.
		return a.next.getDrawable().getConstantState() == a.getDrawable(drawable).getConstantState();
	}

	@Test
	public void newUserRegistersByPhoneAndLogsIn() {
		LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
		// With no saved account, LoadActivity opens the phone registration screen for a result.
		ShadowActivity.IntentForResult started = shadowOf(load).getNextStartedActivityForResult();
		assertEquals(RegisterByPhoneActivity.class.getName(), started.intent.getComponent().getClassName());

		RegisterByPhoneActivity register = Robolectric.buildActivity(RegisterByPhoneActivity.class, started.intent).setup().get();
		register.phoneEdt.setText(NEW_PHONE);
		register.next.performClick();
		idle();

		Config config = new Config(app);
		assertEquals(NEW_PHONE, config.getUserAccount());
		// The password is made by the server, not typed in, so the test reads it from the stub
		// account to compare with the locally stored "psw".
		assertEquals(stubAccount(NEW_PHONE).password, config.getString("psw"));
		assertTrue(register.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

		// Handing RESULT_OK back makes LoadActivity log in with the new account and build its six
		// entries instead of finishing.
		shadowOf(load).receiveResult(started.intent, Activity.RESULT_OK, null);
		idle();
		assertEquals(6, load.layout.getChildCount()); // 登陆成功, 显示各功能入口
		assertFalse(load.isFinishing());
	}

	@Test
	public void registeredPhoneGoesThroughForcedBinding() {
		RegisterByPhoneActivity register = open();
		register.phoneEdt.setText(ACCOUNT);
		// The same screen is used twice: first a wrong code, which must leave everything as it
		// was, then the right one.
		for (boolean right : new boolean[] { false, true }) {
			register.next.performClick();
			idle();
			assertEquals("是否进行强制绑定", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			clickLatest(DialogInterface.BUTTON_POSITIVE);
			String code = server.records().smsCode(ACCOUNT);
			assertNotNull(code);
			AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) codeDialog.findViewById(R.id.forcesmset)).setText(right ? code : String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
			clickLatest(DialogInterface.BUTTON_POSITIVE);
			if (!right) {
				assertEquals("验证码有误", ShadowToast.getTextOfLatestToast());
				assertNull(server.records().smsCode(ACCOUNT)); // 服务器核对过, 验证码已用掉
				assertFalse(register.isFinishing());
				assertNull(new Config(app).getUserAccount());
			}
		}
		Config config = new Config(app);
		assertEquals(ACCOUNT, config.getUserAccount());
		assertEquals(ACCOUNT, config.getUserPhone());
		assertEquals(stubAccount(ACCOUNT).password, config.getString("psw"));
		// Forced binding replaces the account's password with a server-made one, so the seeded
		// password must no longer match.
		assertFalse(PASSWORD.equals(config.getString("psw")));
		assertTrue(register.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		// A fresh login() with the stored credentials must be accepted by the server.
		assertTrue(login().startsWith("IULOGIN"));
	}

	@Test
	public void nextNeedsElevenDigitsAndTheAgreement() {
		RegisterByPhoneActivity register = open();
		// Ten digits keep next disabled, and clicking it opens no dialog at all.
		register.phoneEdt.setText("1391111222");
		assertTrue(nextShows(register, R.drawable.next_button_disable));
		register.next.performClick();
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		register.phoneEdt.setText(NEW_PHONE);
		assertTrue(nextShows(register, R.drawable.next_button_enable));
		register.agree.performClick(); // 取消同意用户协议
		assertTrue(nextShows(register, R.drawable.next_button_disable));
		register.next.performClick();
		idle();
		// With the agreement unticked, an eleven-digit number still creates no account and the
		// screen stays open.
		assertNull(stubAccount(NEW_PHONE));
		assertFalse(register.isFinishing());
	}

	@Test
	public void serverDownShowsANetworkProblemAndLeavingQuits() {
		LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
		Intent intent = shadowOf(load).getNextStartedActivityForResult().intent;
		RegisterByPhoneActivity register = Robolectric.buildActivity(RegisterByPhoneActivity.class, intent).setup().get();
		// The server is stopped only after the screen is up, so it is the registration request
		// itself that fails.
		server.stop();
		register.phoneEdt.setText(NEW_PHONE);
		register.next.performClick();
		idle();
		assertEquals("您的网络有些问题哦,请稍后再试", ShadowToast.getTextOfLatestToast());
		assertFalse(register.isFinishing());
		assertNull(new Config(app).getUserAccount());

		shadowOf(load).receiveResult(intent, Activity.RESULT_CANCELED, null); // 没有注册就返回
		// A cancelled registration makes LoadActivity finish, since there is no account to
		// continue with.
		assertTrue(load.isFinishing());
	}

	@Test
	public void registerByAccountFromTheRegisterScreen() {
		RegisterByPhoneActivity register = open();
		// The account link starts RegisterByAccountActivity for a result.
		register.accountLink.performClick();
		ShadowActivity.IntentForResult started = shadowOf(register).getNextStartedActivityForResult();
		assertEquals(RegisterByAccountActivity.class.getName(), started.intent.getComponent().getClassName());

		RegisterByAccountActivity byAccount = Robolectric.buildActivity(RegisterByAccountActivity.class, started.intent).setup().get();
		byAccount.accountEdt.setText("zhangsan");
		byAccount.pswEdt.setText("pw1234");
		byAccount.submit.performClick();
		idle();

		assertEquals("pw1234", stubAccount("zhangsan").password);
		assertEquals("zhangsan", new Config(app).getUserAccount());
		assertEquals("pw1234", new Config(app).getString("psw"));
		assertTrue(byAccount.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(byAccount).getResultCode());

		// The phone screen forwards the account screen's RESULT_OK as its own result and finishes,
		// so LoadActivity sees a completed registration.
		shadowOf(register).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(register.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		assertTrue(login().startsWith("IULOGIN"));
	}

	@Test
	public void registerByAccountRefusesEmptyFieldsAndTakenNames() {
		RegisterByAccountActivity byAccount = Robolectric.buildActivity(RegisterByAccountActivity.class).setup().get();
		// The tries are an empty password, an account of only a space and an existing account. The
		// first two get the same toast, so a blank account counts as empty.
		String[][] tries = { { "lisi", "" }, { " ", "pw" }, { ACCOUNT, "pw" } };
		String[] toasts = { "请输入账号和密码", "请输入账号和密码", "该账号已存在" };
		for (int i = 0; i < tries.length; i++) {
			byAccount.accountEdt.setText(tries[i][0]);
			byAccount.pswEdt.setText(tries[i][1]);
			byAccount.submit.performClick();
			idle();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertFalse(byAccount.isFinishing());
		}
		// None of the refused tries may create an account, change the existing password or save a
		// login.
		assertNull(stubAccount("lisi"));
		assertEquals(PASSWORD, stubAccount(ACCOUNT).password);
		assertNull(new Config(app).getUserAccount());
	}
}
