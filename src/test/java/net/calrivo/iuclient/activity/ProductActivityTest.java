/*
 * Robolectric tests of the membership product screen, run against the stub server that AppTestCase
 * provides. records() seeds three products. open() saves the login, starts ProductActivity and
 * waits until its server calls finish. exchangeFirst() clicks the first listed product and
 * confirms its dialog. Tests then compare the title text, the "expdate" and "UB" values kept in
 * Config, and the stub account's ub (read under the records lock), and they check which stored
 * dates Config.checkAble accepts.
 */
package net.calrivo.iuclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import net.calrivo.iuclient.AppTestCase;
import net.calrivo.iuclient.util.Config;
import net.calrivo.iuclient.widget.view.item.ProductUbItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ProductActivityTest extends AppTestCase {

	/**
	 * Title prefix shown while the account has no membership; the tests append the balance line to
	 * it.
	 */
	private static final String NOT_MEMBER = "您还不是会员,赶快加入会员吧";

	@Override
	protected String records() {
		// Judging by the assertions, each product line reads id|name|price in U points|type|days:
		// the 1000-point type-1 product gives an expiry 30 days out, and the type-2 product is not
		// listed.
		return RECORDS + "product|1|月度会员|1000|1|30\nproduct|2|年度会员|10000|1|365\nproduct|3|金卡年度会员|20000|2|365\n";
	}

	private static String day(int plus) {
		// BASIC_ISO_DATE gives compact yyyyMMdd with no separators, the same form the tests expect
		// Config to hold under "expdate".
		return LocalDate.now().plusDays(plus).format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	private ProductActivity open() {
		saveAccount(ACCOUNT, PASSWORD);
		// setup() takes the activity through create, start and resume; idle() then lets the
		// product list and account status arrive before anything is asserted.
		ProductActivity product = Robolectric.buildActivity(ProductActivity.class).setup().get();
		idle();
		return product;
	}

	/** 点第一个产品 (月度会员, 1000 U点), 在对话框里点兑换 */
	private static AlertDialog exchangeFirst(ProductActivity product) {
		// The click opens an AlertDialog, which is taken as the latest one shown. Its positive
		// button starts the exchange, and idle() waits for the server round trip so the title and
		// Config are already updated.
		product.productLayout.getChildAt(0).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return dialog;
	}

	private static String text(View item, int child) {
		// Assumes item is a ViewGroup whose child at index child is a TextView; in the product
		// rows, child 0 holds the name and child 1 the price.
		return ((TextView) ((ViewGroup) item).getChildAt(child)).getText().toString();
	}

	private int stubUb() {
		// The lock is held because the stub server works on the same records object from its own
		// thread.
		synchronized (server.records()) {
			return server.records().account(ACCOUNT).ub;
		}
	}

	@Test
	public void listsMemberProductsAndStatus() {
		ProductActivity product = open();
		assertEquals(2, product.productLayout.getChildCount()); // 金卡产品 (类型 2) 不列出
		View first = product.productLayout.getChildAt(0);
		assertTrue(first instanceof ProductUbItem);
		assertEquals("月度会员", text(first, 0));
		// The price of 1000 U points is shown as 10U币, so one U币 is 100 U点.
		assertEquals("10U币", text(first, 1));
		assertEquals("年度会员", text(product.productLayout.getChildAt(1), 0));
		// A zero balance still prints both units, as "0U币0U点".
		assertEquals(NOT_MEMBER + "\n您的剩余U币:0U币0U点", product.title.getText().toString());
		assertFalse(Config.checkAble(app));
	}

	@Test
	public void exchangeWithoutUbIsRefused() {
		ProductActivity product = open();
		AlertDialog dialog = exchangeFirst(product);
		assertEquals("消耗10U币", shadowOf(dialog).getMessage().toString());
		assertEquals("您的UB不足,请充值", ShadowToast.getTextOfLatestToast());
		assertEquals(NOT_MEMBER + "\n您的剩余U币:0U币0U点", product.title.getText().toString());
		assertEquals("00000000", server.records().account(ACCOUNT).expDate);
	}

	@Test
	public void exchangeWithGivenUbMakesAMember() {
		// 1050 points shows as 10U币50U点. Paying 1000 leaves 50, which both the title and the stub
		// account must show afterwards.
		server.records().giveUb(ACCOUNT, 1050); // 价格 1000 U点, 余下 50 U点
		ProductActivity product = open();
		assertEquals(NOT_MEMBER + "\n您的剩余U币:10U币50U点", product.title.getText().toString());
		exchangeFirst(product);

		String end = day(30);
		// The title turns the compact date into year, month and day by slicing it at 0–4, 4–6 and
		// 6 to the end.
		assertEquals("您的会员到期日期:" + end.substring(0, 4) + "年" + end.substring(4, 6) + "月" + end.substring(6) + "日"
				+ "\n您是普通会员\n您的剩余U币:0U币50U点", product.title.getText().toString());
		assertEquals(end, new Config(app).getString("expdate"));
		assertTrue(Config.checkAble(app));
		assertEquals(50, stubUb());
	}

	@Test
	public void balanceEqualToThePricePassesAndServerRefusalIsShown() {
		server.records().giveUb(ACCOUNT, 1000);
		ProductActivity product = open();
		exchangeFirst(product);
		assertEquals(day(30), new Config(app).getString("expdate"));
		assertEquals(0, stubUb());

		// 本地记的余额还够, 服务器上已不够: 显示服务器的理由, 状态不变
		server.records().giveUb(ACCOUNT, 1000);
		// Reopening loads the regranted 1000 into the local "UB". Zeroing the server balance
		// afterwards means only the server can refuse the exchange, and the stored balance and
		// expiry must stay as they were.
		product = open();
		synchronized (server.records()) {
			server.records().account(ACCOUNT).ub = 0;
		}
		exchangeFirst(product);
		assertEquals("您的U币不足", ShadowToast.getTextOfLatestToast());
		assertEquals(day(30), new Config(app).getString("expdate"));
		assertEquals(1000, new Config(app).getInt("UB"));
	}

	@Test
	public void memberStatusIsShownAndStoredAsADate() {
		String end = day(100);
		// Type 2 makes a gold-card member, shown as 金卡会员 in the title; its expiry must be copied
		// into Config unchanged.
		server.records().setMember(ACCOUNT, 2, "金卡年度会员", end);
		ProductActivity product = open();
		assertTrue(product.title.getText().toString().contains("\n您是金卡会员\n"));
		assertEquals(end, new Config(app).getString("expdate"));
		assertTrue(Config.checkAble(app));
	}

	@Test
	public void payHistoryAndBuyDialogOpenTheirScreens() {
		ProductActivity product = open();
		// Child 2 of the navigation bar is the pay-history entry, and it must start
		// PayhistoryActivity.
		View function = product.navigation.getChildAt(2);
		assertEquals("支付历史", ((TextView) function).getText().toString());
		function.performClick();
		Intent started = shadowOf(product).getNextStartedActivity();
		assertEquals(PayhistoryActivity.class.getName(), started.getComponent().getClassName());
		PayhistoryActivity history = Robolectric.buildActivity(PayhistoryActivity.class, started).setup().get();
		assertEquals("支付历史", ((TextView) history.navigation.getChildAt(1)).getText().toString());

		// payDialog shows the given message; its positive button must start ProductActivity, the
		// screen where memberships are bought.
		AlertDialog buy = history.payDialog("非会员每次群发上限为10人");
		buy.show();
		buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(ProductActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void checkAbleNeedsADateFromToday() {
		// Yesterday is rejected, while today and tomorrow pass. A far-future date written with
		// Chinese separators is rejected because it is not compact, and null is rejected too.
		String[] values = { day(-1), day(0), day(1), "2099年01月01日", null };
		boolean[] able = { false, true, true, false, false };
		for (int i = 0; i < values.length; i++) {
			new Config(app).edit().putString("expdate", values[i]).commit();
			// String.valueOf makes the failure message read "null" for the missing value.
			assertEquals(String.valueOf(values[i]), able[i], Config.checkAble(app));
		}
	}
}
