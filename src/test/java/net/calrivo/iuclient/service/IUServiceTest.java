/*
 * Tests for IUService. Its timer polls the server for reminders and turns them into notifications,
 * and tapping one routes through LoadActivity to a schedule tab. Destroying the service stops the
 * timer, a boot broadcast starts it, and a contacts change reloads the app's contact map.
 * TempData.pushType is static and shared between tests, so it is reset after each one.
 */
package net.calrivo.iuclient.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Set;

import net.calrivo.iuclient.AppTestCase;
import net.calrivo.iuclient.R;
import net.calrivo.iuclient.activity.LoadActivity;
import net.calrivo.iuclient.activity.ScheduleActivity;
import net.calrivo.iuclient.data.TempData;
import net.calrivo.iuclient.stub.ContactsProviderStub;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class IUServiceTest extends AppTestCase {

	@After
	public void resetPush() {
		TempData.pushType = 0;
	}

	@Test
	public void pollShowsRemindersThatOpenTheSchedule() throws InterruptedException {
		saveAccount(ACCOUNT, PASSWORD);
		login();
		server.records().addReminder(ACCOUNT, 2, "今天有 2 位联系人需要关怀");
		server.records().addReminder(ACCOUNT, 3, "本周有 1 位联系人过生日");
		Robolectric.buildService(IUService.class).create(); // 定时器立刻在后台轮询一次
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		// The timer polls on its own thread, so this waits up to 400 × 25 ms = 10 s for both
		// notifications. Each idle() runs what was posted to the main looper.
		for (int i = 0; i < 400 && shown.size() < 2; i++) {
			Thread.sleep(25);
			idle();
			shown = shadowOf(nm).getAllNotifications();
		}
		assertEquals(2, shown.size());
		String[] texts = { "今天有 2 位联系人需要关怀", "本周有 1 位联系人过生日" };
		for (int i = 0; i < 2; i++) {
			Notification n = shadowOf(nm).getNotification(i);
			assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
			assertEquals(texts[i], n.extras.getString(Notification.EXTRA_TEXT));
		}
		// The last reminder added, type 3, is what remains in pushType.
		assertEquals(3, TempData.pushType);

		// 点第一条通知: 打开 LoadActivity, 登陆后打开这条提醒所指的日程页签
		Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(LoadActivity.class.getName(), tap.getComponent().getClassName());
		LoadActivity load = Robolectric.buildActivity(LoadActivity.class, tap).setup().get();
		idle();
		Intent schedule = shadowOf(load).getNextStartedActivity();
		assertEquals(ScheduleActivity.class.getName(), schedule.getComponent().getClassName());
		// The tapped reminder was added with type 2 and opens the schedule with showIndex 2.
		// pushType is cleared back to 0 once it is used.
		assertEquals(2, schedule.getIntExtra("showIndex", 0));
		assertEquals(0, TempData.pushType);
	}

	@Test
	public void destroyStopsThePolling() throws InterruptedException {
		// Threads are captured before create() so the new java.util.Timer thread, named "Timer-"
		// by default, can be told apart.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ServiceController<IUService> service = Robolectric.buildService(IUService.class).create();
		Thread timer = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Timer-")) timer = t;
		}
		service.destroy();
		// Waits at most 2 s for the timer thread to end.
		timer.join(2000);
		assertFalse(timer.isAlive());
	}

	@Test
	public void bootStartsTheService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(IUService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void contactsChangeReloadsTheContactMap() {
		ContactsProviderStub.register();
		Robolectric.buildService(IUService.class).create();
		assertTrue(app.getContactMap().isEmpty());
		ContactsProviderStub.addContact("王五", null, "+86 139-0000-0009");
		idle();
		assertEquals(1, app.getContactMap().size());
		// The stored phone "+86 139-0000-0009" comes back without the country code and separators.
		assertEquals("13900000009", app.getContactMap().values().iterator().next().getPhone());
	}
}
