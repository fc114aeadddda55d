/*
 * Tests of login syncing with the server. The care list is fetched again only when the server's
 * care version changes, and last-care times merge with the newer date winning. A care ignored
 * locally is sent back to the server, and an unreadable care file is flagged and fetched again.
 * day() gives yyyyMMdd dates relative to today.
 */
package net.calrivo.iuclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import iU.OneLastCareTime;

import net.calrivo.iuclient.AppTestCase;
import net.calrivo.iuclient.IuApp;
import net.calrivo.iuclient.data.CareObjectXMLDataHelper;
import net.calrivo.iuclient.entity.CareObject;
import net.calrivo.iuclient.stub.Records;

import org.junit.Test;

public class LoginTest extends AppTestCase {

	/**
	 * Kept separate so a test can load it again with a changed name, which bumps the care version.
	 */
	static final String CARE1 = "care|" + ACCOUNT + "|1|张伟|张总|30|20250110|0815|0|010|0|13900000001:北京:1|1:同事\n";

	static String day(int offset) {
		return LocalDate.now().plusDays(offset).format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	@Override
	protected String records() {
		return RECORDS + CARE1
				+ "care|" + ACCOUNT + "|2|李娜|娜娜|7|20250105|19900312|0|021|0|13900000002:上海:1|1:朋友\n"
				+ "caretime|" + ACCOUNT + "|1|" + day(-1) + "093000|0|\n"
				+ "caretime|" + ACCOUNT + "|2||1|" + day(-3) + "\n";
	}

	CareObject care(long id) {
		return app.getCareObjectMap(app).get(id);
	}

	void load(String text) throws IOException {
		server.records().load(new StringReader(text));
	}

	@Test
	public void onlyAChangedCareVersionRefetches() throws IOException {
		saveAccount(ACCOUNT, PASSWORD);
		assertEquals("IULOGIN", login());
		Records.Account a = server.records().account(ACCOUNT);
		// The name is changed in place under the records' lock instead of through load(), so careV
		// stays the same and the next login keeps the local name.
		synchronized (server.records()) {
			a.cares.get(1L).careName = "张大伟"; // 版本号不变
		}
		login();
		assertEquals("张伟", care(1).getName());

		load(CARE1.replace("张伟", "张小伟")); // 版本号变了
		login();
		assertEquals("张小伟", care(1).getName());
		assertEquals("张小伟", CareObjectXMLDataHelper.getInstance().read(app, app).get(1L).getName());
		assertEquals(a.careV, new Config(app).getString("careversion"));
	}

	@Test
	public void lastCareTimesMergeNewestFirst() throws IOException {
		saveAccount(ACCOUNT, PASSWORD);
		login();
		assertEquals(day(-1), care(1).getLastDate());
		assertFalse(care(1).isLastIsIgnor());
		assertEquals(day(-3), care(2).getLastDate());
		assertTrue(care(2).isLastIsIgnor());

		// 关怀人版本不变, 只有最后关怀时间变了: 合并进本地副本, 较新的日期为准
		load("caretime|" + ACCOUNT + "|1|" + day(-10) + "120000|0|\n"
				+ "caretime|" + ACCOUNT + "|2|" + day(0) + "080000|0|\n");
		login();
		assertEquals(day(-1), care(1).getLastDate());
		assertEquals(day(0), care(2).getLastDate());
		assertFalse(care(2).isLastIsIgnor());
		assertEquals(server.records().account(ACCOUNT).lastCareV, new Config(app).getString("lastcareversion"));
	}

	@Test
	public void ignoredLocalCareIsSentBack() {
		// The local copy, saved before the first login, carries today's date and the ignore flag.
		// This is newer than the server's yesterday, so login uploads it as ignoreFlag 1 with
		// today's date.
		CareObject local = new CareObject(1, "张伟", null, "张总", null, null, null, 30, "20250110", day(0), false, "0815", 0, "010");
		local.setLastIsIgnor(true);
		Map<Long, CareObject> map = new HashMap<Long, CareObject>();
		map.put(1L, local);
		CareObjectXMLDataHelper.getInstance().save(app, map, null, null, null);

		saveAccount(ACCOUNT, PASSWORD);
		login();
		synchronized (server.records()) {
			OneLastCareTime t = server.records().account(ACCOUNT).careTimes.get(1L);
			assertEquals(1, t.ignoreFlag);
			assertEquals(day(0), t.ignoreDate);
		}
		assertEquals(day(0), care(1).getLastDate());
		assertTrue(care(1).isLastIsIgnor());
	}

	@Test
	public void brokenCareFileIsRefetched() throws IOException {
		saveAccount(ACCOUNT, PASSWORD);
		login();
		// Truncated XML is written over the saved care file.
		try (OutputStream out = app.openFileOutput("careobject", Context.MODE_PRIVATE)) {
			out.write("<cares><care id=".getBytes());
		}
		assertTrue(new IuApp().getCareObjectMap(app).isEmpty());
		Config config = new Config(app);
		assertTrue(config.getBoolean("caredataError", false));

		// The next login clears caredataError and writes both cares back to the file and the map.
		login();
		assertFalse(config.getBoolean("caredataError", false));
		assertEquals(2, CareObjectXMLDataHelper.getInstance().read(app, app).size());
		assertEquals(2, app.getCareObjectMap(app).size());
	}
}
