/*
 * Shows care objects grouped four ways: custom groups kept in the local database, tags, cities,
 * and schedule buckets, all built from the application's care-object map. The mode buttons set
 * groupFlag, and LoadGroupTask fills the parallel arrays groupNames and groupCareCount (plus
 * groupList, careObjectMapByTagOrCity or scheduleList), which the adapter shows and the click
 * handler indexes by row position. Custom groups can be created, renamed, deleted or imported from
 * phone contact groups; each change goes to the remote ICE service first and reaches the local
 * database, the in-memory lists and the stored "groupversion" only on success. Tapping a row opens
 * a chooser with the group's care objects, and its OK result is passed back as this activity's own
 * result.
 */
package net.calrivo.iuclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import iU.DelGroupInput;
import iU.DelGroupOutput;
import iU.GroupInput;
import iU.GroupMemberInput;
import iU.GroupMemberOutput;
import iU.GroupMemberes;
import iU.GroupOutput;
import iU.UpdateGroupNameInput;
import iU.UpdateGroupNameOutput;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.calrivo.iuclient.IuApp;
import net.calrivo.iuclient.R;
import net.calrivo.iuclient.data.DBAdapter;
import net.calrivo.iuclient.data.ICE;
import net.calrivo.iuclient.entity.CareObject;
import net.calrivo.iuclient.entity.CarePhone;
import net.calrivo.iuclient.entity.Group;
import net.calrivo.iuclient.util.Config;
import net.calrivo.iuclient.util.Constants;
import net.calrivo.iuclient.util.NetHelper;
import net.calrivo.iuclient.util.ScheduleShowService;
import net.calrivo.iuclient.util.SortUtil;
import net.calrivo.iuclient.util.Utils;
import net.calrivo.iuclient.util.entity.Contact;
import net.calrivo.iuclient.widget.Navigation;
import net.calrivo.iuclient.widget.adapter.GroupAdapter;

public class GroupActivity extends BaseActivity {

	ListView listView;
	/**
	 * Buttons for the four modes; group1 selects groupFlag 1, group2 selects 3, group3 selects 4
	 * and group4 selects 5.
	 */
	Button group1, group2, group3, group4;
	/**
	 * Filled only for custom groups (groupFlag 1), in the database's order, so row position
	 * doubles as an index into it.
	 */
	List<Group> groupList;
	/**
	 * Row labels; groupNames[i] and groupCareCount[i] describe row i, and both arrays are replaced
	 * together by every task that rebuilds them.
	 */
	String[] groupNames;
	int[] groupCareCount;// 每个分组中关怀人的数量
	int[] contactGroupId;
	/**
	 * Ten lists in the same order as the schedule row labels; built only when groupFlag is 5.
	 */
	List<List<CareObject>> scheduleList;
	/**
	 * Keyed by tag text in mode 3 or by city name in mode 4; the same field is rebuilt from
	 * scratch on each load of either mode.
	 */
	Map<String, ArrayList<CareObject>> careObjectMapByTagOrCity;

	GroupAdapter adapter;

	/**
	 * 1 is custom groups, 3 tags, 4 cities, 5 schedule; 2 only has a title case in updateView.
	 * Starting at 1 makes the first load show custom groups.
	 */
	int groupFlag = 1;
	/**
	 * Read from the launching intent (default 0) and handed unchanged to the chooser.
	 */
	int careflag;

	/**
	 * Each mode handler sets groupFlag, refreshes the navigation bar, then starts a new load; the
	 * selected button is highlighted only when that load finishes. group1 is also called with a
	 * null view from the options menu.
	 */
	public void group1(View v) {
		groupFlag = 1;
		updateView();
		new LoadGroupTask().execute();
	}

	public void group2(View v) {
		groupFlag = 3;
		updateView();
		new LoadGroupTask().execute();
	}

	public void group3(View v) {
		groupFlag = 4;
		updateView();
		new LoadGroupTask().execute();
	}

	public void group4(View v) {
		groupFlag = 5;
		updateView();
		new LoadGroupTask().execute();
	}

	@Override
	protected void build() {
		setContentView(R.layout.list_group);
		navigation = (Navigation) findViewById(R.id.navigation);
		listView = (ListView) findViewById(R.id.list);
		group1 = (Button) findViewById(R.id.group1);
		group2 = (Button) findViewById(R.id.group2);
		group3 = (Button) findViewById(R.id.group3);
		group4 = (Button) findViewById(R.id.group4);
		// A missing "careflag" extra yields 0.
		careflag = getIntent().getIntExtra("careflag", 0);
		super.build();
	}

	@Override
	protected void updateView() {
		// Only custom groups get a "新建分组" function button; it opens the name dialog with a null
		// name, which means create. Every other mode clears the function button.
		switch (groupFlag) {
		case 1:
			navigation.title("人脉分组");
			navigation.function("新建分组", new OnClickListener() {

				@Override
				public void onClick(View v) {
					creatNameDialog(null, 0);
				}
			});
			break;
		case 2:
			navigation.title("联系人分组");
			navigation.function(null, null);
			break;
		case 3:
			navigation.title("特征分组");
			navigation.function(null, null);
			break;
		case 4:
			navigation.title("城市分组");
			navigation.function(null, null);
			break;
		case 5:
			navigation.title("日程分组");
			navigation.function(null, null);
			break;
		default:
			navigation.function(null, null);
			break;
		}
		super.updateView();
	}

	@Override
	protected void bind() {
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The chooser receives the group, its care objects as a CareObject array under
				// "receiver", a source flag and careflag, whatever mode is active.
				Intent intent = new Intent(GroupActivity.this,
						CareObjectNumberChooseByGroupActivity.class);
				// Both stay null in the default branch, so "group" is then put as null.
				List<CareObject> careObjects = null;
				Group group = null;
				switch (groupFlag) {
				case 1:
					// Valid because in mode 1 the rows were built from groupList in the same
					// order.
					group = groupList.get(position);
					String ids = group.getIds();

					// ids is a comma-separated list of stakeholder ids. Empty segments and ids with no
					// loaded care object are dropped. If none resolve, the "receiver" extra is not set.
					if (ids != null && !ids.equals("")) {
						String[] idArray = ids.split(",");
						IuApp app = (IuApp) GroupActivity.this.getApplication();
						Map<Long, CareObject> careObjectMap = app
								.getCareObjectMap(GroupActivity.this);
						// Example: ids "5,,9" with only 9 loaded skips the empty segment and the
						// unknown 5, giving a one-element receiver array.
						for (int i = 0; i < idArray.length; i++) {
							if (TextUtils.isEmpty(idArray[i])) {
								continue;
							}
							CareObject careObject = careObjectMap.get(Long
									.valueOf(idArray[i]));
							if (careObject != null) {
								if (careObjects == null)
									careObjects = new ArrayList<CareObject>();
								careObjects.add(careObject);
							}
						}
					}
					if (careObjects != null)
						intent.putExtra("receiver",
								(Serializable) careObjects
										.toArray(new CareObject[careObjects
												.size()]));
					// Source flag for the chooser: 1 custom, 2 tag, 3 city, 4 schedule.
					intent.putExtra("flag", 1);
					break;
				case 3:
					// Tag rows have no database group, so a transient Group with id 0 is built
					// whose ids join the members' stakeholder ids, e.g. members 3 and 8 give
					// "3,8".
					String tag = groupNames[position];
					StringBuffer idsSb = new StringBuffer();
					careObjects = careObjectMapByTagOrCity.get(tag);
					if (careObjects != null) {
						int len = careObjects.size();
						for (int i = 0; i < len; i++) {
							CareObject co = careObjects.get(i);
							if (i > 0)
								idsSb.append(",");
							idsSb.append(co.getStakeholderId());
						}
					}
					group = new Group(0, tag, idsSb.toString());
					intent.putExtra("receiver", (Serializable) careObjects
							.toArray(new CareObject[careObjects.size()]));
					intent.putExtra("flag", 2);
					break;
				case 4:
					String city = groupNames[position];
					careObjects = careObjectMapByTagOrCity.get(city);
					// An empty city shows a toast and returns before any intent is started.
					if (careObjects == null || careObjects.size() == 0) {
						Toast.makeText(GroupActivity.this, "您选择的城市没有关怀人",
								Toast.LENGTH_SHORT).show();
						return;
					}
					StringBuffer cityGroupIdsSb = new StringBuffer();
					if (careObjects != null) {
						int len = careObjects.size();
						for (int i = 0; i < len; i++) {
							CareObject co = careObjects.get(i);
							if (i > 0)
								cityGroupIdsSb.append(",");
							cityGroupIdsSb.append(co.getStakeholderId());
						}
					}
					group = new Group(0, city, cityGroupIdsSb.toString());
					intent.putExtra("receiver", (Serializable) careObjects
							.toArray(new CareObject[careObjects.size()]));
					intent.putExtra("flag", 3);
					break;
				case 5:
					// Row order matches the labels: 0 urgent, 1 missed, 2 birthday, 3 to 9 today
					// and the following six days.
					careObjects = scheduleList.get(position);
					if (careObjects == null || careObjects.size() == 0) {
						Toast.makeText(GroupActivity.this, "您选择的日程没有关怀人",
								Toast.LENGTH_SHORT).show();
						return;
					}
					StringBuffer scheduleGroupIdsSb = new StringBuffer();
					if (careObjects != null) {
						int len = careObjects.size();
						for (int i = 0; i < len; i++) {
							CareObject co = careObjects.get(i);
							if (i > 0)
								scheduleGroupIdsSb.append(",");
							scheduleGroupIdsSb.append(co.getStakeholderId());
						}
					}
					group = new Group(0, groupNames[position],
							scheduleGroupIdsSb.toString());
					intent.putExtra("receiver", (Serializable) careObjects
							.toArray(new CareObject[careObjects.size()]));
					intent.putExtra("flag", 4);
					break;
				default:
					break;
				}
				intent.putExtra("group", group);
				intent.putExtra("careflag", careflag);
				// Request code 1 is the one onActivityResult acts on.
				startActivityForResult(intent, 1);
			}
		});

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only custom groups have the rename/delete menu; tag, city and schedule rows come
				// from care-object data and are not edited here.
				switch (groupFlag) {
				case 1:
					createOptionDialog(position);
					break;
				default:
					break;
				}

				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
		super.bind();
	}

	/**
	 * 创建输入名称对话框
	 * 
	 * @param oldname
	 *            原名称
	 * @param id
	 *            分组ID
	 */
	public void creatNameDialog(final String oldname, final int id) {
		// A non-null oldname prefills the field and turns the positive button into a rename of
		// group id; null means create.
		final EditText groupNameTextView = new EditText(this);
		if (oldname != null) {
			groupNameTextView.setText(oldname);
		}
		new AlertDialog.Builder(this)
				.setTitle("请输入分组名称")
				.setView(groupNameTextView)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = groupNameTextView.getText().toString()
								.trim();
						// The name is trimmed first, so input of only spaces is rejected with a
						// toast and no task runs.
						if (name.equals("")) {
							Toast.makeText(GroupActivity.this, "请输入正确的分组名称",
									Toast.LENGTH_SHORT).show();
						} else {
							// No task starts when NetHelper.state reports no network; the id is
							// sent as text and parsed back in RenameGroup.
							if (NetHelper.state(GroupActivity.this, true, null)) {
								if (oldname == null)
									new AddGroup().execute(name);
								else
									new RenameGroup().execute(name, String
											.valueOf(id));
							}
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 选项对话框
	 * 
	 * @param position
	 */
	public void createOptionDialog(final int position) {
		new AlertDialog.Builder(this).setItems(new String[] { "重命名分组",
				"删除分组" }, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The group is looked up when the option is picked, using the row position
				// captured on the long press.
				Group group = groupList.get(position);
				switch (which) {
				case 0:
					creatNameDialog(group.getName(), group.getId());
					break;
				case 1:
					if (NetHelper.state(GroupActivity.this, true, null))// 如果网络正常
						new DelGroupTask().execute(group.getId());
					break;
				default:
					break;
				}
			}
		}).show();
	}

	@Override
	protected void onResume() {
		// Runs on every resume, including the first start and the return from the chooser, so the
		// current mode is always reloaded.
		new LoadGroupTask().execute();
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single item needs no id; onOptionsItemSelected treats any selection as this import.
		menu.add("导入通讯录分组");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (NetHelper.state(this, true, null)) {
			// Switching to custom groups also starts a LoadGroupTask of its own, alongside the
			// import task started next.
			group1(null); // 导入的是自定义分组
			new LoadPhoneGroupTask().execute();
		}
		return true;
	}

	/** 分组中还对得上已载入关怀人的 id 个数, 空段不算, 与 LoadGroupTask 的计数相同 */
	int careCount(String ids) {
		int c = 0;
		if (ids != null) {
			Map<Long, CareObject> careObjectMap = ((IuApp) getApplication())
					.getCareObjectMap(this);
			// Example: "4,,9" with only 9 loaded gives 1; null ids give 0.
			for (String id : ids.split(",")) {
				if (!TextUtils.isEmpty(id) && careObjectMap.get(Long.valueOf(id)) != null)
					c++;
			}
		}
		return c;
	}

	/**
	 * Renames a custom group remotely, then locally; params are the new name and the group id as
	 * text.
	 */
	class RenameGroup extends AsyncTask<String, Void, UpdateGroupNameOutput> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(GroupActivity.this, null, "请稍后...",
					true, true);
			super.onPreExecute();
		}

		@Override
		protected UpdateGroupNameOutput doInBackground(String... params) {
			String name = params[0];
			int id = Integer.valueOf(params[1]);
			Config config = new Config(GroupActivity.this);
			String userAccount = config.getString("account");
			UpdateGroupNameInput input = new UpdateGroupNameInput(userAccount,
					id, name);
			ICE ice = new ICE(GroupActivity.this);
			// Local database, groupList, groupNames and the stored version change only when the
			// reply is non-null and rst is true.
			UpdateGroupNameOutput output = ice.updateGroupName(input);
			if (output != null && output.rst) {
				DBAdapter dbAdapter = new DBAdapter(GroupActivity.this);
				dbAdapter.groupRename(id, name);
				// Renaming keeps membership, so groupCareCount is left as is and only the matching
				// name entry is replaced.
				for (int i = 0; i < groupList.size(); i++) {
					Group group = groupList.get(i);
					if (group.getId() == id) {
						group.setName(name);
						groupNames[i] = name;
						break;
					}
				}
				Editor editor = new Config(GroupActivity.this).edit();
				editor.putString("groupversion", output.groupVersion);
				editor.commit();
			}
			return output;
		}

		@Override
		protected void onPostExecute(UpdateGroupNameOutput result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// On a reply with rst false the server's reason is shown and the list stays unchanged.
			if (!requestIsNull(result)) {
				if (result.rst) {
					adapter.setNames(groupNames);
					adapter.setNumbers(groupCareCount);
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(GroupActivity.this, result.reason,
							Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Rebuilds the row arrays for the groupFlag read when doInBackground runs, then refreshes the
	 * adapter and the mode button highlight on the UI thread.
	 */
	class LoadGroupTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(GroupActivity.this, null, "请稍后...");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			IuApp app = (IuApp) GroupActivity.this.getApplication();
			Map<Long, CareObject> careObjectMap = app
					.getCareObjectMap(GroupActivity.this);
			switch (groupFlag) {
			case 1:
				DBAdapter dbAdapter = new DBAdapter(GroupActivity.this);
				// When the database returns null, groupNames and groupCareCount keep their
				// previous arrays.
				groupList = dbAdapter.groupList();
				if (groupList != null) {
					int count = groupList.size();
					groupNames = new String[count];
					groupCareCount = new int[count];
					for (int i = 0; i < count; i++) {
						Group group = groupList.get(i);
						groupNames[i] = group.getName();
						String ids = group.getIds();
						// Groups with null or empty ids keep the default 0 from the new int array.
						if (ids != null && !ids.equals("")) {
							String[] idArray = ids.split(",");
							int c = 0;
							for (int j = 0; j < idArray.length; j++) {
								if (TextUtils.isEmpty(idArray[j])) {
									continue;
								}
								CareObject care = careObjectMap.get(Long
										.valueOf(idArray[j]));
								if (care != null)
									c++;
							}
							groupCareCount[i] = c;
						}
					}
				}
				break;
			case 3:// 特征分组
				// A care object with tags "a,b" is added to both lists, and one with "a,a" is
				// added to list a twice, so it counts twice there; empty tag segments are skipped.
				careObjectMapByTagOrCity = new HashMap<String, ArrayList<CareObject>>();
				Iterator<Entry<Long, CareObject>> iterator = careObjectMap
						.entrySet().iterator();
				while (iterator.hasNext()) {
					Entry<Long, CareObject> entry = iterator.next();
					CareObject careObject = entry.getValue();
					String tagsStr = careObject.getTags();
					if (tagsStr == null || tagsStr.equals(""))
						continue;
					String[] tags = careObject.getTags().split(",");
					int len = tags.length;
					for (int i = 0; i < len; i++) {
						String tag = tags[i];
						if (tag.equals(""))
							continue;
						ArrayList<CareObject> careObjectListByTag = careObjectMapByTagOrCity
								.get(tag);
						if (careObjectListByTag == null) {
							careObjectListByTag = new ArrayList<CareObject>();
							careObjectMapByTagOrCity.put(tag,
									careObjectListByTag);
						}
						careObjectListByTag.add(careObject);
					}
				}
				// Row order is the HashMap's iteration order; the click handler looks members up
				// by groupNames[position], so names and lists stay matched whatever that order is.
				Iterator<Entry<String, ArrayList<CareObject>>> iteratorByTag = careObjectMapByTagOrCity
						.entrySet().iterator();
				int count = careObjectMapByTagOrCity.size();
				groupNames = new String[count];
				groupCareCount = new int[count];
				int i = -1;
				while (iteratorByTag.hasNext()) {
					i++;
					Entry<String, ArrayList<CareObject>> entry = iteratorByTag
							.next();
					groupNames[i] = entry.getKey();
					groupCareCount[i] = entry.getValue().size();
				}
				break;
			case 4:// 城市分组
				careObjectMapByTagOrCity = new HashMap<String, ArrayList<CareObject>>();
				Iterator<CareObject> careIterator = careObjectMap.values()
						.iterator();
				while (careIterator.hasNext()) {
					CareObject careObject = careIterator.next();
					String city = null;
					// Every care object lands in exactly one city list: a missing code, or one
					// Utils.getCityIndexByCode cannot resolve, falls into "未设置城市"; otherwise the
					// two returned indexes select a name in Constants.CITY_NAME.
					String cityCode = careObject.getCityCode();
					if (cityCode != null && !cityCode.equals("")) {
						int[] cityIndex = Utils.getCityIndexByCode(cityCode);
						if (cityIndex != null) {
							city = Constants.CITY_NAME[cityIndex[0]][cityIndex[1]];
						} else {
							city = "未设置城市";
						}
					} else {
						city = "未设置城市";
					}

					ArrayList<CareObject> careObjects = careObjectMapByTagOrCity
							.get(city);
					if (careObjects == null) {
						careObjects = new ArrayList<CareObject>();
						careObjectMapByTagOrCity.put(city, careObjects);
					}
					careObjects.add(careObject);
				}
				Iterator<Entry<String, ArrayList<CareObject>>> iteratorByCity = careObjectMapByTagOrCity
						.entrySet().iterator();
				int cityGroupCount = careObjectMapByTagOrCity.size();
				groupNames = new String[cityGroupCount];
				groupCareCount = new int[cityGroupCount];
				int j = -1;
				while (iteratorByCity.hasNext()) {
					j++;
					Entry<String, ArrayList<CareObject>> entry = iteratorByCity
							.next();
					groupNames[j] = entry.getKey();
					groupCareCount[j] = entry.getValue().size();
				}
				break;
			case 5:// 日程分组
				// Schedule mode always has ten rows: three fixed buckets followed by seven dated
				// days.
				groupNames = new String[10];
				groupCareCount = new int[10];
				groupNames[0] = "紧急";
				groupNames[1] = "错过";
				groupNames[2] = "生日";
				Calendar calendar = Calendar.getInstance();
				// Calendar.MONTH is zero-based, hence the +1; add rolls over month ends, so
				// starting on March 30 gives 3月30日, 3月31日, 4月1日 and so on.
				for (int k = 3; k < 10; k++) {
					groupNames[k] = (calendar.get(Calendar.MONTH) + 1) + "月"
							+ calendar.get(Calendar.DATE) + "日";
					calendar.add(Calendar.DAY_OF_MONTH, 1);
				}

				scheduleList = new ArrayList<List<CareObject>>();
				ScheduleShowService scheduleShowService = new ScheduleShowService(
						app.getCareObjectMap(GroupActivity.this), true);
				// Lists are added in the same order as the labels above, so index k of
				// scheduleList belongs to row k.
				scheduleList.add(scheduleShowService.getUrgentList());
				scheduleList.add(scheduleShowService.getMissList());
				scheduleList.add(scheduleShowService.getBirthdayList());
				scheduleList.add(scheduleShowService.getTodayList());
				scheduleList.add(scheduleShowService.getDate2List());
				scheduleList.add(scheduleShowService.getDate3List());
				scheduleList.add(scheduleShowService.getDate4List());
				scheduleList.add(scheduleShowService.getDate5List());
				scheduleList.add(scheduleShowService.getDate6List());
				scheduleList.add(scheduleShowService.getDate7List());

				// Counts are the list sizes, so the badge equals the number of care objects the
				// chooser will receive.
				for (int k = 0; k < groupCareCount.length; k++) {
					groupCareCount[k] = scheduleList.get(k).size();
				}
				break;
			default:
				break;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			// When nothing is found, the list is emptied. A hint is shown only for custom groups
			// and tags.
			if (groupNames != null) {

				// The adapter is created on the first successful load and only refilled
				// afterwards.
				if (adapter == null) {
					adapter = new GroupAdapter(GroupActivity.this, groupNames,
							groupCareCount);
					listView.setAdapter(adapter);
				} else {
					adapter.setNames(groupNames);
					adapter.setNumbers(groupCareCount);
					adapter.notifyDataSetChanged();
				}
			}
			if (groupNames == null || groupNames.length == 0) {
				String msg = null;
				switch (groupFlag) {
				case 1:
					msg = "您还没有创建分组,请点击菜单选项设置分组";
					break;
				case 3:
					msg = "您还没有关怀人设置特征,赶紧设置吧";
					break;
				default:
					break;
				}
				if (msg != null) {
					Toast.makeText(GroupActivity.this, msg, Toast.LENGTH_LONG)
							.show();
				}
			}
			// All four buttons are reset before the one matching groupFlag is highlighted, so
			// exactly one mode appears selected after each load.
			group1.setBackgroundResource(R.drawable.btn_headline_care);
			group1.setTextColor(Color.BLACK);
			group2.setBackgroundResource(R.drawable.btn_headline_care);
			group2.setTextColor(Color.BLACK);
			group3.setBackgroundResource(R.drawable.btn_headline_care);
			group3.setTextColor(Color.BLACK);
			group4.setBackgroundResource(R.drawable.btn_headline_care);
			group4.setTextColor(Color.BLACK);
			switch (groupFlag) {
			case 1:
				group1.setBackgroundResource(R.drawable.btn_careobject);
				group1.setTextColor(Color.WHITE);
				break;
			case 3:
				group2.setBackgroundResource(R.drawable.btn_careobject);
				group2.setTextColor(Color.WHITE);
				break;
			case 4:
				group3.setBackgroundResource(R.drawable.btn_careobject);
				group3.setTextColor(Color.WHITE);
				break;
			case 5:
				group4.setBackgroundResource(R.drawable.btn_careobject);
				group4.setTextColor(Color.WHITE);
				break;
			default:
				break;
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * 新增分组任务
	 * 
	 */
	class AddGroup extends AsyncTask<String, Void, GroupOutput> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(GroupActivity.this, null, "请稍后...",
					true, true);
			super.onPreExecute();
		}

		@Override
		protected GroupOutput doInBackground(String... params) {
			Config config = new Config(GroupActivity.this);
			String userAccount = config.getString("account");
			// params[0] is the new group name.
			GroupInput input = new GroupInput(userAccount, params[0]);
			ICE ice = new ICE(GroupActivity.this);
			GroupOutput output = ice.addGroup(input); // 添加分组到云端
			if (output != null && output.rst) {
				DBAdapter dbAdapter = new DBAdapter(GroupActivity.this);
				dbAdapter.addGroup(output.groupId, params[0]);// 添加分组到本地
				// 分配数组空间
				if (groupList == null)
					groupList = new ArrayList<Group>();
				// The new group goes last with null ids, so its row appears at the end with a
				// count of 0.
				groupList.add(new Group(output.groupId, params[0], null));
				int count = groupList.size();
				groupNames = new String[count];
				groupCareCount = new int[count];
				// Counted as LoadGroupTask counts; a newly added group has null ids and shows 0.
				for (int i = 0; i < count; i++) {
					Group group = groupList.get(i);
					groupNames[i] = group.getName();
					String ids = group.getIds();
					groupCareCount[i] = careCount(ids);
				}
				// 保存本地分组版本
				Editor editor = new Config(GroupActivity.this).edit();
				editor.putString("groupversion", output.groupVersion);
				editor.commit();
			}
			return output;
		}

		protected void onPostExecute(GroupOutput result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (!requestIsNull(result)) {
				if (result.rst) {
					// The adapter can still be null here if no earlier load produced rows.
					if (adapter == null) {
						adapter = new GroupAdapter(GroupActivity.this,
								groupNames, groupCareCount);
						listView.setAdapter(adapter);
					} else {
						adapter.setNames(groupNames);
						adapter.setNumbers(groupCareCount);
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(GroupActivity.this, result.reason,
							Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		};
	}

	/**
	 * Deletes a custom group by id, remotely first and then from the database and groupList.
	 */
	class DelGroupTask extends AsyncTask<Integer, Void, DelGroupOutput> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(GroupActivity.this, null, "请稍后...",
					true, true);
			super.onPreExecute();
		}

		@Override
		protected DelGroupOutput doInBackground(Integer... params) {
			Config config = new Config(GroupActivity.this);
			String userAccount = config.getUserAccount();
			DelGroupInput input = new DelGroupInput(userAccount, params[0]);
			ICE ice = new ICE(GroupActivity.this);
			DelGroupOutput output = ice.delgroup(input);
			if (output != null && output.rst) {
				DBAdapter dbAdapter = new DBAdapter(GroupActivity.this);
				// The matching group is removed from groupList by id, then both row arrays are
				// rebuilt from what remains.
				dbAdapter.groupDel(params[0]);
				for (int i = 0; i < groupList.size(); i++) {
					Group group = groupList.get(i);
					if (group.getId() == params[0]) {
						groupList.remove(i);
						break;
					}
				}
				int count = groupList.size();
				groupNames = new String[count];
				groupCareCount = new int[count];
				for (int i = 0; i < count; i++) {
					Group group = groupList.get(i);
					groupNames[i] = group.getName();
					String ids = group.getIds();
					groupCareCount[i] = careCount(ids);
				}
				Editor editor = new Config(GroupActivity.this).edit();
				editor.putString("groupversion", output.groupVersion);
				editor.commit();
			}
			return output;
		}

		protected void onPostExecute(DelGroupOutput result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (!requestIsNull(result)) {
				if (result.rst) {
					// Delete is reached only from a long press on a shown row, so the adapter has
					// already been set.
					adapter.setNames(groupNames);
					adapter.setNumbers(groupCareCount);
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(GroupActivity.this, result.reason,
							Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		};
	}

	/**
	 * Copies each phone contact group as a custom group named "<title>-通讯录", keeping only members
	 * whose phone numbers match a loaded care object.
	 */
	class LoadPhoneGroupTask extends AsyncTask<Void, Void, Void> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(GroupActivity.this, null, "正在导入...",
					true, true);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			List<Long> idList = null;
			List<String> nameList = null;
			List<List<Long>> idsList = null;
			final ContentResolver contentResolver = getContentResolver();
			// One row per contact group, with its title and _ID; the three lists below grow in
			// step so index i describes the same group.
			Cursor cursor = contentResolver.query(
					ContactsContract.Groups.CONTENT_SUMMARY_URI, new String[] {
							Groups.TITLE, Groups._ID }, null, null, null);
			while (cursor.moveToNext()) {
				if (idList == null) {
					idList = new ArrayList<Long>();
					nameList = new ArrayList<String>();
					idsList = new ArrayList<List<Long>>();
				}
				String name = cursor.getString(0);
				nameList.add(name);
				Long id = cursor.getLong(1);
				idList.add(id);
				idsList.add(new ArrayList<Long>());
			}
			cursor.close();
			// With no contact groups nothing is created, but onPostExecute still reports the
			// import as done.
			if (idList == null) {
				return null;
			}
			for (int i = 0; i < idList.size(); i++) {
				// For each contact group, the membership data rows whose GROUP_ROW_ID equals its
				// id give the raw contact ids of its members.
				Cursor rawcontactOfGroup = contentResolver
						.query(ContactsContract.Data.CONTENT_URI,
								new String[] { Phone.RAW_CONTACT_ID },
								ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE
										+ " = '"
										+ ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
										+ "' AND "
										+ ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
										+ "=" + idList.get(i), null, null);
				List<Long> contactIdList = idsList.get(i);
				while (rawcontactOfGroup.moveToNext()) {
					contactIdList.add(rawcontactOfGroup.getLong(0));
				}
				rawcontactOfGroup.close();
			}
			IuApp app = (IuApp) GroupActivity.this.getApplication();
			Map<Long, CareObject> careObjectMap = app
					.getCareObjectMap(GroupActivity.this);
			List<CareObject> careObjectList = SortUtil
					.careObjectMap2careObjectList(careObjectMap);
			// Maps each care-object phone number to its stakeholder id; when two care objects
			// share a number, the one later in careObjectList wins.
			Map<String, Long> stakeholderIdMapByPhone = new HashMap<String, Long>();
			for (int i = 0; i < careObjectList.size(); i++) {
				CareObject careObject = careObjectList.get(i);
				List<CarePhone> carePhones = careObject.getPhones();
				if (carePhones != null)
					for (int j = 0; j < carePhones.size(); j++) {
						stakeholderIdMapByPhone.put(carePhones.get(j)
								.getPhoneNumber(), careObject.getStakeholderId());
					}
			}
			LinkedHashMap<Long, Contact> contactMap = app.getContactMap();
			List<Group> groupByPhone = new ArrayList<Group>();
			for (int i = 0; i < nameList.size(); i++) {
				Group group = new Group();
				group.setName(nameList.get(i) + "-通讯录");
				String ids = null;
				List<Long> contactIds = idsList.get(i);
				if (contactIds != null && contactIds.size() > 0) {
					for (int j = 0; j < contactIds.size(); j++) {
						Long contactId = contactIds.get(j);
						Contact contact = contactMap.get(contactId);
						if (contact != null) {
							String phoneStr = contact.getPhone();
							if (phoneStr != null) {
								// The contact's phone string is split on commas, and each part
								// must equal a care-object number exactly to match.
								String[] phoneNumbers = phoneStr.split(",");
								for (int k = 0; k < phoneNumbers.length; k++) {
									Long stakeholderId = stakeholderIdMapByPhone
											.get(phoneNumbers[k]);
									if (stakeholderId != null) {
										// Commas wrap both sides so only whole ids match: with ids
										// "12,3" and id 2, ",12,3," holds no ",2,", so 2 is
										// appended, while a plain indexOf would find the 2 in 12.
										if (ids == null)
											ids = String.valueOf(stakeholderId);
										else if (("," + ids + ",").indexOf(","
												+ stakeholderId + ",") < 0)
											ids += "," + stakeholderId;
									}
								}
							}
						}
					}
				}
				// ids stay null when no member matched, and such groups are skipped below.
				group.setIds(ids);
				groupByPhone.add(group);
			}
			ICE ice = new ICE(GroupActivity.this);
			DBAdapter dbAdapter = new DBAdapter(GroupActivity.this);
			Config config = new Config(GroupActivity.this);
			String userAccount = config.getString("account");
			Editor editor = new Config(GroupActivity.this).edit();
			for (int i = 0; i < groupByPhone.size(); i++) {
				Group group = groupByPhone.get(i);
				if (group.getIds() != null) {
					GroupInput input = new GroupInput(userAccount,
							group.getName());
					// Each group is added remotely, then locally with the returned id, and the
					// version is saved after each success.
					GroupOutput output = ice.addGroup(input); // 添加分组到云端
					if (output != null && output.rst) {
						dbAdapter.addGroup(output.groupId, group.getName());
						group.setId(output.groupId);
						editor.putString("groupversion", output.groupVersion);
						editor.commit();
						String idsStr = group.getIds();
						if (idsStr != null && !idsStr.equals("")) {
							String[] idsArray = idsStr.split(",");
							// All matched members go in one addGroupMember call; local membership
							// is written with groupCareChange only if that call succeeds,
							// otherwise the group stays with no local members.
							GroupMemberes[] groupMemberes = new GroupMemberes[idsArray.length];
							for (int j = 0; j < idsArray.length; j++) {
								groupMemberes[j] = new GroupMemberes(
										Integer.parseInt(idsArray[j]),
										group.getId());
							}
							GroupMemberInput memberInput = new GroupMemberInput(
									userAccount, groupMemberes);
							GroupMemberOutput memberOutput = ice
									.addGroupMember(memberInput);
							if (memberOutput != null && memberOutput.rst) {
								dbAdapter.groupCareChange(group.getId(),
										group.getIds());
								editor.putString("groupversion",memberOutput.groupVersion);
								editor.commit();
							}
						}
					}
				}
			}
			// Reloading from the database brings in every custom group, including earlier ones,
			// and counts are taken as LoadGroupTask takes them.
			groupList = dbAdapter.groupList();
			if (groupList != null) {
				int count = groupList.size();
				groupNames = new String[count];
				groupCareCount = new int[count];
				for (int i = 0; i < count; i++) {
					Group group = groupList.get(i);
					groupNames[i] = group.getName();
					String ids = group.getIds();
					groupCareCount[i] = careCount(ids);
				}
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// The completion toast appears whatever the outcome of each group, while the list is
			// refreshed only when at least one group exists.
			Toast.makeText(GroupActivity.this, "导入完成", Toast.LENGTH_LONG).show();
			if (groupNames != null && groupNames.length > 0) {
				if (adapter == null) {
					adapter = new GroupAdapter(GroupActivity.this, groupNames,
							groupCareCount);
					listView.setAdapter(adapter);
				} else {
					adapter.setNames(groupNames);
					adapter.setNumbers(groupCareCount);
					adapter.notifyDataSetChanged();
				}
			}
			super.onPostExecute(result);
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = getIntent();
				intent.putExtra("receiver",
						data.getSerializableExtra("receiver"));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
