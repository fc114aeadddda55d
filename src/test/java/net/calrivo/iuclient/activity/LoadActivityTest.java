/*
 * Runs LoadActivity against the StubServer to check start-up. A successful login starts IUService,
 * shows the full menu and keeps care objects, tags, groups, the rate and the data versions both in
 * memory and on disk. A wrong password or an unreachable server leaves one child in the layout and
 * shows a toast. With no stored account, the registration screen opens first, and a cancelled
 * registration finishes the activity.
 */
package net.calrivo.iuclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import java.util.List;
import java.util.Map;

import net.calrivo.iuclient.AppTestCase;
import net.calrivo.iuclient.data.CareObjectXMLDataHelper;
import net.calrivo.iuclient.data.DBAdapter;
import net.calrivo.iuclient.entity.CareObject;
import net.calrivo.iuclient.entity.Group;
import net.calrivo.iuclient.service.IUService;
import net.calrivo.iuclient.stub.Records;
import net.calrivo.iuclient.util.Config;
import net.calrivo.iuclient.util.entity.StakeholderTag;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class LoadActivityTest extends AppTestCase {

	@Override
	protected String records() {
		// Care 1 has two phones and two tags, and the caretime line supplies its last care date.
		// Group 5 holds both cares, and there is one tag type, one tag and one rate for RMB.
		return RECORDS
				+ "care|" + ACCOUNT + "|1|张伟|张总|30|20250110|0815|0|010|0|13900000001:北京:1;01062345678:北京:2|1:同事;1:朋友\n"
				+ "care|" + ACCOUNT + "|2|李娜|娜娜|7|20250105|19900312|0|021|0|13900000002:上海:1|1:朋友\n"
				+ "caretime|" + ACCOUNT + "|1|20250101093000|0|\n"
				+ "group|" + ACCOUNT + "|5|同事|1,2\n"
				+ "tagtype|1|关系|人际关系|0|\n"
				+ "tag|101|同事|一起工作的人|1|多聊工作\n"
				+ "rate|RMB|100\n";
	}

	LoadActivity start() {
		LoadActivity activity = Robolectric.buildActivity(LoadActivity.class).setup().get();
		// Drains the looper so the login task's result and the menu it builds are in place.
		idle();
		return activity;
	}

	@Test
	public void startLogsInAndKeepsTheAccountsData() {
		saveAccount(ACCOUNT, PASSWORD);
		LoadActivity activity = start();
		assertEquals(IUService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Six children after login, against one when login fails or no account is stored.
		assertEquals(6, activity.layout.getChildCount());
		assertEquals("日程关怀", ((Button) activity.layout.getChildAt(1)).getText().toString());

		Map<Long, CareObject> file = CareObjectXMLDataHelper.getInstance().read(app, app);
		// Runs the same checks on the in-memory map and on what CareObjectXMLDataHelper reads back
		// from the file, so the two copies must agree.
		for (Map<Long, CareObject> cares : List.of(app.getCareObjectMap(app), file)) {
			assertEquals(2, cares.size());
			CareObject co = cares.get(1L);
			assertEquals("张伟", co.getName());
			// The "1:同事;1:朋友" tag entries are joined with commas.
			assertEquals("同事,朋友", co.getTags());
			// The last date is the date part of the caretime record's timestamp, not any date
			// field on the care line.
			assertEquals("20250101", co.getLastDate());
			assertEquals(2, co.getPhones().size());
			assertEquals("01062345678", co.getPhones().get(1).getPhoneNumber());
			// The second phone entry keeps its type, 2.
			assertEquals(2, co.getPhones().get(1).getPhoneType());
		}
		List<StakeholderTag> tags = app.getTagList(app);
		assertEquals(2, tags.size());
		assertEquals("同事", tags.get(1).getName());
		List<Group> groups = new DBAdapter(app).groupList();
		assertEquals(1, groups.size());
		assertEquals("1,2", groups.get(0).getIds());
		// The rate is stored in the "ubrate" preferences under its currency key.
		assertEquals(100, app.getSharedPreferences("ubrate", Context.MODE_PRIVATE).getInt("RMB", 0));
		Config config = new Config(app);
		Records.Account a = server.records().account(ACCOUNT);
		// Each stored version must equal the one the server holds, which the app compares against
		// on later loads.
		assertEquals(a.careV, config.getString("careversion"));
		assertEquals(a.lastCareV, config.getString("lastcareversion"));
		assertEquals(a.groupV, config.getString("groupversion"));
		assertEquals(server.records().tagV, config.getString("tagversion"));
	}

	@Test
	public void failedLoginShowsWhyAndNoMenu() {
		saveAccount(ACCOUNT, "wrong");
		LoadActivity activity = start();
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(1, activity.layout.getChildCount());

		server.stop(); // 网络不通
		// The right password is restored here, so only the stopped server can explain the second
		// toast.
		saveAccount(ACCOUNT, PASSWORD);
		activity = start();
		assertEquals("您的网络有些问题哦,请稍后再试", ShadowToast.getTextOfLatestToast());
		assertEquals(1, activity.layout.getChildCount());
	}

	@Test
	public void withoutAccountRegistersFirst() {
		// With no account saved, start-up goes straight to registration and shows no menu.
		LoadActivity activity = start();
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult register = shadow.getNextStartedActivityForResult();
		assertEquals(RegisterByPhoneActivity.class.getName(), register.intent.getComponent().getClassName());
		assertEquals(1, activity.layout.getChildCount());

		saveAccount(ACCOUNT, PASSWORD); // 注册成功
		// The account is saved before RESULT_OK is delivered, as a registration would do; the
		// activity then logs in and shows the full menu.
		shadow.receiveResult(register.intent, Activity.RESULT_OK, new Intent());
		idle();
		assertEquals(6, activity.layout.getChildCount());

		// Clearing the config removes the account again, so the next start asks for registration.
		new Config(app).edit().clear().commit();
		activity = start();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing()); // 未注册，退出
	}
}
