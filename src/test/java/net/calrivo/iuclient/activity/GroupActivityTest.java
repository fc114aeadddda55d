/*
 * Drives GroupActivity against the StubServer: creating, renaming, refusing a blank name for and
 * deleting a custom group; the tag, city and schedule tabs; the toasts shown for an account with
 * nothing to list; returning a chosen group's receivers to the caller; and importing contact
 * groups. open() logs in and builds the activity. rows() renders every adapter row as "name
 * (count)" into a set so row order does not matter, and the tests compare that set with server and
 * local database state.
 */
package net.calrivo.iuclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.calrivo.iuclient.AppTestCase;
import net.calrivo.iuclient.R;
import net.calrivo.iuclient.data.DBAdapter;
import net.calrivo.iuclient.entity.CareObject;
import net.calrivo.iuclient.entity.Group;
import net.calrivo.iuclient.stub.ContactsProviderStub;
import net.calrivo.iuclient.util.ContactBook;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import iU.GroupName;

public class GroupActivityTest extends AppTestCase {

	/**
	 * Fixed at class load and placed in care 1's record, which is what puts care 1 on today's
	 * schedule row in tabsListByTagCityAndSchedule.
	 */
	static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());
	/** An account with one care object, no groups and no tags. */
	static final String NEW_USER = "13700000000";

	@Override
	protected String records() {
		// Care 1 and care 2 share the tag 同事, and care 2 also has 朋友; its entry with prefix 0 adds
		// no row. The city tab's expected rows show that 010 and 021 each map to a named city,
		// while 0999 and an empty code both count as 未设置城市. Care 3 has no phone.
		String c = "care|" + ACCOUNT + "|";
		return RECORDS
				+ c + "1|张伟||0|" + TODAY + "||0|010|0|13900000001::1;13900000011::2|1:同事\n"
				+ c + "2|李娜||0|||0|0999|0|13900000002::1|1:朋友;1:同事;0:领导\n"
				+ c + "3|王芳||0|||0||0||\n"
				+ c + "12|赵强||0|||0|021|0|13900000012::1|\n"
				+ "group|" + ACCOUNT + "|5|老同事|1,,3,12,44\n" // 44 is no care object
				+ "account|" + NEW_USER + "|" + NEW_USER + "|" + PASSWORD + "|小红|0|0|0\n"
				+ "care|" + NEW_USER + "|20|孙丽||0|||0|010|0|13900000020::1|\n";
	}

	GroupActivity open() {
		saveAccount(ACCOUNT, PASSWORD);
		login();
		GroupActivity activity = Robolectric.buildActivity(GroupActivity.class).setup().get();
		// Setup alone leaves the activity's posted loads queued, so the looper is drained before
		// returning.
		idle();
		return activity;
	}

	/** The rows as the list shows them: "name (count)". */
	static Set<String> rows(GroupActivity activity) {
		Set<String> rows = new HashSet<String>();
		ListView list = activity.listView;
		// A null adapter gives an empty set. Each view is requested without a convertView, so
		// every row is built fresh, and the cast relies on the adapter producing TextViews.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return rows;
	}

	static void nameDialog(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void longPress(GroupActivity activity, int position, int option) {
		ListView list = activity.listView;
		// Calls the long-click listener directly with a null view and the position as id, then
		// picks an option from the item dialog it opens.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		idle();
	}

	GroupName serverGroup(String name) {
		// Iterates the account's groups while holding the records' lock.
		synchronized (server.records()) {
			for (GroupName g : server.records().account(ACCOUNT).groups.values()) {
				if (g.groupName.equals(name)) return g;
			}
		}
		return null;
	}

	String localIds(int id) {
		for (Group g : new DBAdapter(app).groupList()) {
			if (g.getId() == id) return g.getIds();
		}
		return null;
	}

	@Test
	public void groupIsCreatedRenamedAndDeleted() {
		GroupActivity activity = open();
		((ViewGroup) activity.findViewById(R.id.navigation)).getChildAt(2).performClick(); // 新建分组
		nameDialog("家人");
		GroupName created = serverGroup("家人");
		// A newly created group starts with an empty id list in the local database.
		assertEquals("", localIds(created.groupId));
		// "老同事 (3)" counts only ids 1, 3 and 12 from "1,,3,12,44": the blank entry and id 44 are
		// dropped.
		assertEquals(new HashSet<String>(Arrays.asList("老同事 (3)", "家人 (0)")), rows(activity));

		// Assumes the new group is the second row in the list.
		longPress(activity, 1, 0); // 重命名分组
		nameDialog("亲人");
		assertEquals("亲人", serverGroup("亲人").groupName);
		// Renaming keeps the same group id.
		assertEquals(created.groupId, serverGroup("亲人").groupId);
		assertTrue(rows(activity).contains("亲人 (0)"));

		longPress(activity, 1, 0);
		// A name of only spaces is refused with a toast, and the group keeps its old name.
		nameDialog("  ");
		assertEquals("请输入正确的分组名称", ShadowToast.getTextOfLatestToast());
		assertTrue(rows(activity).contains("亲人 (0)"));

		longPress(activity, 1, 1); // 删除分组
		assertEquals(null, serverGroup("亲人"));
		// Deleting removes the group both on the server and in the local database.
		assertEquals(null, localIds(created.groupId));
		assertEquals(new HashSet<String>(Arrays.asList("老同事 (3)")), rows(activity));
	}

	@Test
	public void tabsListByTagCityAndSchedule() {
		GroupActivity activity = open();
		activity.findViewById(R.id.group2).performClick();
		idle();
		// Tags with prefix 0 are not counted, so only the two tags with prefix 1 appear.
		assertEquals(new HashSet<String>(Arrays.asList("同事 (2)", "朋友 (1)")), rows(activity));
		activity.findViewById(R.id.group3).performClick();
		idle();
		assertEquals(new HashSet<String>(Arrays.asList("北京 (1)", "上海 (1)", "未设置城市 (2)")), rows(activity));
		activity.findViewById(R.id.group4).performClick();
		idle();
		Set<String> rows = rows(activity);
		// The schedule tab always lists ten rows, including 紧急, 错过 and 生日 at zero and today's date
		// counting care 1.
		assertEquals(10, rows.size());
		assertTrue(rows.containsAll(Arrays.asList("紧急 (0)", "错过 (0)", "生日 (0)")));
		assertTrue(rows.contains(new SimpleDateFormat("M月d日").format(new Date()) + " (1)"));
	}

	@Test
	public void tabWithNothingToListShowsNoRows() {
		// This account has one care object with city code 010 and no groups or tags.
		saveAccount(NEW_USER, PASSWORD);
		login();
		GroupActivity activity = Robolectric.buildActivity(GroupActivity.class).setup().get();
		idle();
		// With no groups, the default tab shows a toast as soon as it opens.
		assertEquals("您还没有创建分组,请点击菜单选项设置分组", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.group3).performClick();
		idle();
		assertEquals(new HashSet<String>(Arrays.asList("北京 (1)")), rows(activity));
		activity.findViewById(R.id.group2).performClick();
		idle();
		// The tag tab shows no rows and a toast of its own.
		assertEquals(new HashSet<String>(), rows(activity));
		assertEquals("您还没有关怀人设置特征,赶紧设置吧", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chosenGroupGoesBackToTheCaller() {
		GroupActivity activity = open();
		// Clicking a group opens the number chooser for a result instead of finishing.
		activity.listView.performItemClick(null, 0, 0);
		Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(CareObjectNumberChooseByGroupActivity.class.getName(), request.getComponent().getClassName());

		// A cancelled chooser leaves GroupActivity open.
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertFalse(activity.isFinishing());
		// The chooser is built from the same request intent, so it lists the clicked group's
		// members.
		CareObjectNumberChooseByGroupActivity chooser = Robolectric
				.buildActivity(CareObjectNumberChooseByGroupActivity.class, request).setup().get();
		List<CheckBox> boxes = chooser.boxes;
		assertEquals(2, boxes.size()); // 王芳 has no phone
		// Every box starts checked; unchecking the second leaves only the first member.
		assertTrue(boxes.get(0).isChecked() && boxes.get(1).isChecked());
		boxes.get(1).setChecked(false);
		chooser.navigation.getChildAt(2).performClick(); // 确定
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

		// Delivering the chooser's result makes GroupActivity finish and forward the receivers.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Object[] receivers = (Object[]) shadowOf(activity).getResultIntent().getSerializableExtra("receiver");
		assertEquals(1, receivers.length);
		assertEquals("张伟", ((CareObject) receivers[0]).getName());
		// The current phone is the number marked 1 in the record, not the second number.
		assertEquals("13900000001", ((CareObject) receivers[0]).getCurrentPhone());
	}

	@Test
	public void contactGroupIsImported() {
		ContactsProviderStub.register();
		long family = ContactsProviderStub.addGroup("家人");
		ContactsProviderStub.addGroup("球友");
		// The spaced "+86" number still matches care 12, and the second number of the next contact
		// matches care 1's second phone. The third contact's number belongs to no care object of
		// this account.
		ContactsProviderStub.addContact("强", new long[] { family }, "+86 139-0000-0012");
		ContactsProviderStub.addContact("伟", new long[] { family }, "13800138000", "13900000011");
		ContactsProviderStub.addContact("陌生人", new long[] { family }, "13700000000");
		// Reads the registered contacts into the app before the activity opens.
		new ContactBook().readAll(app, app);
		GroupActivity activity = open();

		shadowOf(activity).clickMenuItem(0); // 导入通讯录分组
		idle();
		GroupName imported = serverGroup("家人-通讯录");
		// The ids follow the order in which the contacts were added. The unmatched contact is left
		// out, and the empty contact group creates no group at all.
		assertEquals("12,1", imported.stakeholderIds); // id 1 is kept beside 12
		assertEquals("12,1", localIds(imported.groupId));
		assertEquals(null, serverGroup("球友-通讯录"));
		assertEquals(new HashSet<String>(Arrays.asList("老同事 (3)", "家人-通讯录 (2)")), rows(activity));
	}

	@Test
	public void importWithNoContactGroupsEndsOnTheCustomTab() {
		// The contacts provider is registered with no groups at all.
		ContactsProviderStub.register();
		GroupActivity activity = open();
		activity.findViewById(R.id.group2).performClick();
		idle();
		shadowOf(activity).clickMenuItem(0); // 导入通讯录分组
		idle();
		assertEquals("导入完成", ShadowToast.getTextOfLatestToast());
		// Importing nothing still toasts completion and leaves only the existing custom group
		// listed.
		assertEquals(new HashSet<String>(Arrays.asList("老同事 (3)")), rows(activity));
	}
}
