/*
 * Tests of the SMS preview screen in its three forms. records() seeds the account's care objects
 * and suggested messages, and device() logs in, installs the stub SMS store and radio, and creates
 * IUService. open() builds SMSActivity with the chosen receivers, clicks 预览 and starts the chosen
 * form with the intent SMSActivity recorded; preIntent is kept so the preview's result can be
 * handed back. send() presses the send button and answers one radio message per result code. Rows
 * are read back as "|"-joined texts, and outcomes are checked in the stub server's care log, the
 * SMS content store and the drafts table of iu.db.
 */
package net.calrivo.iuclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.calrivo.iuclient.AppTestCase;
import net.calrivo.iuclient.R;
import net.calrivo.iuclient.entity.CareObject;
import net.calrivo.iuclient.service.IUService;
import net.calrivo.iuclient.stub.SmsProviderStub;
import net.calrivo.iuclient.stub.SmsRadioStub;
import net.calrivo.iuclient.widget.dialog.ImageDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import iUEtp.ForwardMessageData110;

public class SMSPreActivityTest extends AppTestCase {

	/**
	 * Today as yyyyMMdd: the last-care date expected after a send, and an expiry that still counts
	 * as membership.
	 */
	static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

	SMSActivity sms;
	Intent preIntent;

	@Override
	protected String records() {
		// Each care line belongs to the account. Judging by the assertions, it holds id, name,
		// nickname, …, phone:city:…, and group:name. Care 12 has no phone, and ids 4–11 pad the
		// list to eleven receivers.
		String care = "care|" + ACCOUNT + "|";
		StringBuilder records = new StringBuilder(RECORDS)
				.append(care + "1|张伟|张总|30|20250110||0|010|0|13900000001:北京:1|1:同事\n")
				.append(care + "2|李娜|娜娜|7|20250110||0|021|0|13900000002:上海:1|1:朋友\n")
				.append(care + "3|王芳||7|20250110||0|020|0|13900000003:广州:1|0:客户\n")
				.append(care + "12|赵六||7|20250110||0|020|0||\n");
		// Numbers are 139000000 followed by 10+i, so i=4 gives 13900000014, distinct from the
		// three named receivers.
		for (int i = 4; i <= 11; i++) {
			records.append(care + i + "|友" + i + "||7|20250110||0|010|0|139000000" + (10 + i) + ":北京:1|\n");
		}
		// Message lines are id|text|group. The first suggestion for a receiver is the message of
		// its group (care 1 in 同事 gets message 3), and 换一条 moves on to message 1.
		return records.append("message|1|好久不见。|\nmessage|2|天冷添衣。|\nmessage|3|工作辛苦了。|同事\n")
				.append("message|4|一起吃饭吧!|朋友\nmessage|5|感谢支持。|客户\n").toString();
	}

	/** The device: logged in, SMS store, radio, and the push service created as the host does. */
	@Before
	public void device() throws Exception {
		saveAccount(ACCOUNT, PASSWORD);
		// The login must succeed first, since the send limits depend on the membership the server
		// reports.
		assertEquals("IULOGIN", login());
		Robolectric.setupContentProvider(SmsProviderStub.class, "sms");
		SmsRadioStub.install();
		// Starts each test with no multipart send recorded on the default SmsManager.
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		Robolectric.buildService(IUService.class).create();
	}

	/**
	 * The three preview forms that several tests run through alike.
	 */
	static final List<Class<? extends Activity>> FORMS = Arrays.asList(SMSPreActivity.class, SMSPreActivityBak.class, SMSPreActivityBak2.class);

	SMSPreActivity preview(long... ids) {
		return open(SMSPreActivity.class, ids).get();
	}

	/** Opens SMSActivity with receivers from the schedule (each with its first phone), then 预览 in the given form. */
	<T extends Activity> ActivityController<T> open(Class<T> form, long... ids) {
		// Receivers come from the app's own care map, keyed by id; an id not in the records gives
		// null and fails at the phone check.
		Map<Long, CareObject> careMap = app.getCareObjectMap(app);
		CareObject[] receivers = new CareObject[ids.length];
		for (int i = 0; i < ids.length; i++) {
			receivers[i] = careMap.get(ids[i]);
			// A care object without phones, such as 12, gets no current phone; this is the
			// missing-number case.
			if (receivers[i].getPhones() != null) {
				receivers[i].setCurrentPhone(receivers[i].getPhones().get(0).getPhoneNumber());
			}
		}
		// The array is cast to Serializable so putExtra takes the Serializable overload and the
		// preview gets the same CareObject array type back.
		Intent intent = new Intent(app, SMSActivity.class).putExtra("receiver", (Serializable) receivers).putExtra("flag", 1);
		sms = Robolectric.buildActivity(SMSActivity.class, intent).setup().get();
		click(sms.getWindow().getDecorView(), "预览");
		preIntent = shadowOf(sms).getNextStartedActivityForResult().intent;
		// The same intent opens any of the forms, so every form is tested with identical input.
		ActivityController<T> activity = Robolectric.buildActivity(form, preIntent).setup();
		idle();
		return activity;
	}

	static void click(View root, String text) {
		View view = find(root, text);
		assertNotNull(text, view);
		view.performClick();
		idle();
	}

	static View find(View view, String text) {
		// Depth-first search for the first view whose text equals text exactly; returns null when
		// nothing matches, which click turns into an assertion failure.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A view's texts joined by "|". */
	static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		List<String> texts = new ArrayList<String>();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.add(texts(((ViewGroup) view).getChildAt(i)));
		}
		// For a row this yields something like "name number|未发送|text|换一条".
		return String.join("|", texts);
	}

	/** What the preview shows in row i. */
	static String row(Activity activity, int i) {
		ListView list = activity.findViewById(R.id.sms_pre_list);
		// Asks the adapter for a fresh view at i, so the result reflects the current data rather
		// than what happens to be laid out.
		return texts(list.getAdapter().getView(i, null, list));
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** Clicks row position, then item of the option dialog (编辑, 删除, 更换落款). */
	static void option(Activity activity, int position, int item) {
		((ListView) activity.findViewById(R.id.sms_pre_list)).performItemClick(null, position, position);
		// The option dialog's items are 0 edit, 1 delete, 2 change signature.
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	/** 发送 pressed, then the radio answers each message with its result code; returns the numbers sent to. */
	List<String> send(Activity activity, int... results) throws Exception {
		// sms_pre_option is the send/stop button. Each SmsRadioStub.answer call delivers one
		// result and returns the number that message went to, or null when nothing is waiting.
		activity.findViewById(R.id.sms_pre_option).performClick();
		idle();
		List<String> numbers = new ArrayList<String>();
		for (int result : results) {
			numbers.add(SmsRadioStub.answer(app, result));
			idle();
		}
		return numbers;
	}

	List<ForwardMessageData110> careLog() {
		synchronized (server.records()) {
			// Copies the list under the lock so later writes by the server thread don't change
			// what the test reads.
			return new ArrayList<ForwardMessageData110>(server.records().account(ACCOUNT).careLog);
		}
	}

	@Test
	public void previewShowsSuggestedTextsWithNicknames() {
		SMSPreActivity activity = preview(1, 2, 3);
		assertNotNull(find(activity.navigation, "短信预览"));
		// The text is the nickname, a full-width comma, then the message; 王芳 has no nickname, so
		// the name stands in.
		assertEquals("张伟 13900000001|未发送|张总，工作辛苦了。|换一条", row(activity, 0));
		assertEquals("李娜 13900000002|未发送|娜娜，一起吃饭吧!|换一条", row(activity, 1));
		assertEquals("王芳 13900000003|未发送|王芳，感谢支持。|换一条", row(activity, 2));
		click(activity.listview.getAdapter().getView(2, null, activity.listview), "换一条");
		assertEquals("王芳 13900000003|未发送|王芳，好久不见。|换一条", row(activity, 2));
	}

	@Test
	public void oneReceiverGetsTheGroupSendingTipWithItsPicture() {
		SMSPreActivity activity = preview(3);
		// With one receiver, row 1 is the group-sending tip; its negative button opens an
		// ImageDialog, and clicking the row again must not raise a new AlertDialog.
		click(activity.listview.getAdapter().getView(1, null, activity.listview), "昵称群发更精彩");
		AlertDialog tip = dialog();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ImageDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		activity.listview.performItemClick(null, 1, 1);
		assertTrue(tip == dialog());
	}

	@Test
	public void sendSendsOneSmsPerReceiverAndRecordsTheCare() throws Exception {
		SMSPreActivity activity = preview(1, 2, 3);
		// All three OK results must mark every row 已发送 and set each care object's last date to
		// today.
		assertEquals("[13900000001, 13900000002, 13900000003]", send(activity, Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_OK).toString());
		for (int i = 0; i < 3; i++) {
			assertTrue(row(activity, i), row(activity, i).contains("|已发送|"));
			assertEquals(TODAY, app.getCareObjectMap(app).get((long) i + 1).getLastDate());
		}
		assertEquals("共成功关怀3人,本次关怀记录云端保存成功", shadowOf(dialog()).getMessage().toString());
		List<ForwardMessageData110> log = careLog();
		assertEquals(3, log.size());
		assertEquals("娜娜，一起吃饭吧!", log.get(1).messageText);
		assertEquals(2, log.get(1).receivedStakeholderId);
		// The stub SMS store must hold one sent copy per receiver.
		Cursor sent = app.getContentResolver().query(Uri.parse("content://sms/sent"), new String[] { "address", "body" }, null, null, null);
		assertEquals(3, sent.getCount());
		activity.option.performClick();
		assertTrue(activity.isFinishing());
		// Passing the preview's result back makes SMSActivity finish as well.
		shadowOf(sms).receiveResult(preIntent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		assertTrue(sms.isFinishing());
	}

	@Test
	public void editSignatureNicknameToggleAndDraft() throws Exception {
		SMSPreActivity activity = preview(1, 2, 3);
		View screen = activity.getWindow().getDecorView();
		option(activity, 0, 0);
		((EditText) shadowOf(dialog()).getView()).setText("张总，周末一起爬山。");
		press(DialogInterface.BUTTON_POSITIVE);
		// Changing the signature on row 1 appends the signature to that row's text only.
		option(activity, 1, 2);
		assertEquals("张伟 13900000001|未发送|张总，周末一起爬山。|换一条", row(activity, 0));
		assertEquals("李娜 13900000002|未发送|娜娜，一起吃饭吧!小明|换一条", row(activity, 1));
		// 取消昵称 strips the nickname and comma from every row, and 使用昵称 brings them back.
		click(screen, "取消昵称");
		assertEquals("张伟 13900000001|未发送|周末一起爬山。|换一条", row(activity, 0));
		assertEquals("李娜 13900000002|未发送|一起吃饭吧!小明|换一条", row(activity, 1));
		click(screen, "使用昵称");
		assertNotNull(find(screen, "取消昵称"));
		// Saved twice, the drafts table still holds one row per receiver: stakeholder id, message
		// id and the current text.
		click(screen, "保存草稿");
		click(screen, "保存草稿");
		assertEquals("草稿保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals("[1 3 张总，周末一起爬山。, 2 4 娜娜，一起吃饭吧!小明, 3 5 王芳，感谢支持。]", drafts());
		// Sending clears the drafts on a background thread, so the check polls.
		activity.option.performClick();
		assertEquals("[]", await("[]", this::drafts));
	}

	/** Waits up to 3 s for what a background thread of the activity does. */
	static String await(String expected, Callable<String> value) throws Exception {
		String actual = value.call();
		// At most 150 × 20 ms, about 3 s. The last value is returned even if it never matched, so
		// assertEquals reports what was actually there.
		for (int i = 0; i < 150 && !expected.equals(actual); i++) {
			Thread.sleep(20);
			actual = value.call();
		}
		return actual;
	}

	/** The drafts table: stakeholder id, message id and text of each row. */
	String drafts() {
		// Opened read-only straight from the database file, outside the app's own helpers.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("iu.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("SELECT stakeholder_id, message_id, message_text FROM drafts ORDER BY stakeholder_id", null);
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext()) {
			rows.add(cursor.getLong(0) + " " + cursor.getLong(1) + " " + cursor.getString(2));
		}
		db.close();
		return rows.toString();
	}

	@Test
	public void nicknamePanelChangesThePrefixAndTheServersNickname() throws Exception {
		SMSPreActivity activity = preview(1, 2, 3);
		click(activity.getWindow().getDecorView(), "修改昵称");
		View panel = dialog().getWindow().getDecorView();
		((EditText) find(panel, "张总")).setText("老张");
		click(panel, "关闭");
		assertEquals("张伟 13900000001|未发送|老张，工作辛苦了。|换一条", row(activity, 0));
		assertEquals("李娜 13900000002|未发送|娜娜，一起吃饭吧!|换一条", row(activity, 1));
		assertEquals("老张", app.getCareObjectMap(app).get(1L).getNikName());
		// The server's copy of the nickname is updated in the background, hence the wait.
		assertEquals("老张", await("老张", () -> {
			synchronized (server.records()) {
				return server.records().account(ACCOUNT).cares.get(1L).nikName;
			}
		}));
	}

	@Test
	public void removedReceiverLeavesTheOthersWithTheirOwnTexts() throws Exception {
		SMSPreActivity activity = preview(1, 2, 3);
		// Deleting row 1 must leave row 1 to the third receiver with its own suggestion, which 换一条
		// then moves to message 1.
		option(activity, 1, 1);
		assertEquals(2, activity.listview.getAdapter().getCount());
		click(activity.listview.getAdapter().getView(1, null, activity.listview), "换一条");
		assertEquals("王芳 13900000003|未发送|王芳，好久不见。|换一条", row(activity, 1));
		assertEquals("[13900000001, 13900000003]", send(activity, Activity.RESULT_OK, Activity.RESULT_OK).toString());
		List<ForwardMessageData110> log = careLog();
		assertEquals(2, log.size());
		assertEquals(3, log.get(1).receivedStakeholderId);
		assertEquals(1, log.get(1).messageId);
		assertEquals("王芳，好久不见。", log.get(1).messageText);
	}

	@Test
	public void radioErrorAndMissingNumberMarkFailedAndSendingMovesOn() throws Exception {
		// Receiver 12 has no number, so it is never handed to the radio and is marked failed. The
		// error result fails receiver 1, and only receiver 2 reaches the care log.
		SMSPreActivity activity = preview(12, 1, 2);
		assertEquals("[13900000001, 13900000002]", send(activity, SmsManager.RESULT_ERROR_GENERIC_FAILURE, Activity.RESULT_OK).toString());
		assertEquals("赵六|发送失败|赵六，好久不见。|换一条", row(activity, 0));
		assertTrue(row(activity, 1).contains("|发送失败|"));
		assertTrue(row(activity, 2).contains("|已发送|"));
		assertEquals("赵六，张伟发送失败,本次关怀记录云端保存成功", shadowOf(dialog()).getMessage().toString());
		assertEquals(1, careLog().size());
		assertEquals(2, careLog().get(0).receivedStakeholderId);
		activity.option.performClick();
		// With any failure, leaving the screen reports RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void stopThenContinueSendsTheRest() throws Exception {
		SMSPreActivity activity = preview(1, 2, 3);
		// Send, then the dialog's positive button, leaves the button reading 继续发送. The message
		// already with the radio still completes and is logged, but nothing further is queued
		// until sending continues.
		activity.option.performClick();
		idle();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("继续发送", activity.option.getText().toString());
		assertEquals("13900000001", SmsRadioStub.answer(app, Activity.RESULT_OK));
		idle();
		assertNull(SmsRadioStub.answer(app, Activity.RESULT_OK));
		assertEquals(1, careLog().size());
		assertEquals("[13900000002, 13900000003]", send(activity, Activity.RESULT_OK, Activity.RESULT_OK).toString());
		assertEquals(3, careLog().size());
		assertEquals("共成功关怀3人,本次关怀记录云端保存成功", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void elevenReceiversOnlyForMembers() throws Exception {
		// Eleven receivers exceed the limit of ten for non-members, so send opens a buying dialog
		// instead of texting.
		SMSPreActivity activity = preview(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
		activity.option.performClick();
		idle();
		assertEquals("非高级会员每次群发上限为10人,点击购买体验更多精彩", shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(ProductActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertNull(SmsRadioStub.answer(app, Activity.RESULT_OK));
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		// An expiry of yesterday still counts as no membership after login(), so a fresh buying
		// dialog appears.
		server.records().setMember(ACCOUNT, 1, "月度会员", new SimpleDateFormat("yyyyMMdd").format(day.getTime()));
		login();
		AlertDialog pay = dialog();
		activity.option.performClick();
		idle();
		assertTrue(pay != dialog());
		assertEquals("购买", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// An expiry of today counts, so send goes through to the radio.
		server.records().setMember(ACCOUNT, 1, "月度会员", TODAY);
		login();
		activity.option.performClick();
		idle();
		assertEquals("13900000001", SmsRadioStub.answer(app, Activity.RESULT_OK));
	}

	@Test
	public void backFromPreviewGivesSMSActivityTheReceiversAndNicknameChoice() {
		// With no receivers, 预览 only shows a toast.
		SMSActivity empty = Robolectric.buildActivity(SMSActivity.class).setup().get();
		click(empty.getWindow().getDecorView(), "预览");
		assertEquals("没有收件人", ShadowToast.getTextOfLatestToast());
		SMSPreActivity activity = preview(1, 2, 3);
		option(activity, 0, 1);
		click(activity.getWindow().getDecorView(), "取消昵称");
		// Back finishes the preview with the remaining receivers and the nickname choice, which
		// SMSActivity keeps for the next 预览.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		shadowOf(sms).receiveResult(preIntent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		assertEquals(2, sms.listView.getAdapter().getCount());
		click(sms.getWindow().getDecorView(), "预览");
		Intent again = shadowOf(sms).getNextStartedActivityForResult().intent;
		assertEquals(false, again.getBooleanExtra("useNick", true));
		// Row 0 was deleted, so the first receiver left is the original second one.
		assertEquals("李娜", ((CareObject[]) again.getSerializableExtra("receiver"))[0].getName());
	}

	/** The SMS store of a phone where the app is not the default SMS app: it keeps no copy. */
	public static class NoCopySmsStore extends SmsProviderStub {
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Returning null means no stored copy, which sending has to tolerate.
			return null;
		}
	}

	@Test
	public void sendsWhenTheSmsStoreKeepsNoCopy() throws Exception {
		Robolectric.setupContentProvider(NoCopySmsStore.class, "sms");
		for (Class<? extends Activity> form : Arrays.asList(SMSPreActivity.class, SMSPreActivityBak2.class)) {
			assertEquals("[13900000001]", send(open(form, 1, 2).get(), Activity.RESULT_OK).toString());
			// The message still goes to the radio; the toast only warns about the missing copy.
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("发送短信遇到问题"));
		}
	}

	@Test
	public void stopAndContinueBeforeTheFirstResultTextsEachOnce() throws Exception {
		SMSPreActivity activity = preview(1, 2);
		// Send with no answers, then stop before the first result arrives. Continuing must not
		// text the first receiver again: the store ends with exactly two messages.
		send(activity);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[13900000001, 13900000002]", send(activity, Activity.RESULT_OK, Activity.RESULT_OK).toString());
		assertEquals(2, app.getContentResolver().query(Uri.parse("content://sms"), null, null, null, null).getCount());
		assertEquals("共成功关怀2人,本次关怀记录云端保存成功", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void nicknameChangeAfterAnEditWithoutTheCommaPutsTheNicknameInFront() throws Exception {
		// An edited text without the comma gets the new nickname and a comma put in front when the
		// nickname changes.
		for (Class<? extends Activity> form : FORMS) {
			Activity activity = open(form, 1).get();
			option(activity, 0, 0);
			((EditText) shadowOf(dialog()).getView()).setText("周末一起爬山。");
			press(DialogInterface.BUTTON_POSITIVE);
			String nick = app.getCareObjectMap(app).get(1L).getNikName();
			click(activity.getWindow().getDecorView(), "修改昵称");
			View panel = dialog().getWindow().getDecorView();
			((EditText) find(panel, nick)).setText(nick + "哥");
			click(panel, "关闭");
			assertEquals(form.getName(), "张伟 13900000001|未发送|" + nick + "哥，周末一起爬山。|换一条", row(activity, 0));
		}
	}

	@Test
	public void beforeTheTextsArriveNicknameChangesWaitAndNothingIsSent() throws Exception {
		for (Class<? extends Activity> form : FORMS) {
			List<Runnable> loading = new ArrayList<Runnable>();
			// The text-loading task is queued instead of run; the direct executor is restored so
			// later tasks run inline.
			ShadowPausedAsyncTask.overrideExecutor(loading::add);
			Activity activity = open(form, 1, 2).get();
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			// Cancels the loading dialog so the screen can be used before the texts arrive.
			ShadowDialog.getLatestDialog().cancel();
			View screen = activity.getWindow().getDecorView();
			click(screen, "修改昵称");
			View panel = dialog().getWindow().getDecorView();
			((EditText) find(panel, app.getCareObjectMap(app).get(2L).getNikName())).setText("小娜" + form.getSimpleName());
			click(panel, "关闭");
			click(screen, "取消昵称");
			send(activity);
			// The queued load runs only now. The nickname removal and change made earlier must
			// still apply, and the send pressed before the texts arrived must have texted no one.
			loading.forEach(Runnable::run);
			idle();
			assertEquals(form.getName(), "李娜 13900000002|未发送|一起吃饭吧!|换一条", row(activity, 1));
			assertNull(SmsRadioStub.answer(app, Activity.RESULT_OK));
		}
	}

	@Test
	public void oldFormTextsEachOnceAndStopsWithTheScreen() throws Exception {
		ActivityController<SMSPreActivityBak> controller = open(SMSPreActivityBak.class, 1, 2);
		send(controller.get());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("13900000001", SmsRadioStub.answer(app, Activity.RESULT_OK));
		idle();
		// After stop and continue, the old form has nothing new for the radio, so the answer
		// returns null.
		assertEquals("[null]", send(controller.get(), Activity.RESULT_OK).toString());
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		controller.pause().stop().destroy();
		// The sleep and idle let any delayed sending work run; after the screen is destroyed, none
		// may reach the radio.
		Thread.sleep(2500);
		idle();
		assertNull(SmsRadioStub.answer(app, Activity.RESULT_OK));
	}

	@Test
	public void oldFormSendsToEveryReceiverInTurn() throws Exception {
		Activity activity = open(SMSPreActivityBak2.class, 12, 1, 2).get();
		assertEquals("[13900000001, 13900000002]", send(activity, Activity.RESULT_OK, Activity.RESULT_OK).toString());
		// Only receiver 12, which has no number, fails here, so both other receivers are logged.
		assertEquals("赵六发送失败,本次关怀记录云端保存成功", shadowOf(dialog()).getMessage().toString());
		assertEquals(2, careLog().size());
		// Of all dialogs shown, only the latest may still be showing.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertTrue(shown == dialog() || !shown.isShowing());
		}
	}
}
