/*
 * Runs a care schedule screen with ten tabs: urgent, missed, birthday, and seven day tabs running
 * from today onward. A separate button opens BirthdayActivity. Every resume starts the updataback
 * task, which builds the ten CareObject lists off the main thread through ScheduleShowService,
 * stores them in fields and renders the tab named by optionIndex in the SchedulePanel. optionIndex
 * starts from the "showIndex" intent extra and each tab click overwrites it, so a reload reopens
 * the last tab. chooseNumberStart begins a separate flow that settles one phone number per
 * recipient, asking by popup when a contact has several, and then hands the recipients to
 * SMSActivity.
 */
package net.calrivo.iuclient.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.calrivo.iuclient.IuApp;
import net.calrivo.iuclient.R;
import net.calrivo.iuclient.entity.CareObject;
import net.calrivo.iuclient.entity.CarePhone;
import net.calrivo.iuclient.util.NetHelper;
import net.calrivo.iuclient.util.ScheduleShowService;
import net.calrivo.iuclient.widget.Navigation;
import net.calrivo.iuclient.widget.OptionWindow;
import net.calrivo.iuclient.widget.view.panel.SchedulePanel;

public class ScheduleActivity extends BaseActivity {
	/**
	 * The eleven buttons that submenuSwitch and changeButtonState always handle together;
	 * scheduleBtn opens another screen rather than showing a tab.
	 */
	Button urgenBtn, missBtn, birthdayBtn, date1Btn, date2Btn, date3Btn,
			date4Btn, date5Btn, date6Btn, date7Btn, scheduleBtn;
	/**
	 * Formats the yyyyMMdd date string that onPostExecute passes to the panel; it is set in build,
	 * before any reload can finish.
	 */
	private SimpleDateFormat dateFormat;
	private Calendar calendar;

	/**
	 * One list per tab, replaced on each reload and read by the tab click handlers; they stay null
	 * until the first load completes, and onPreExecute makes the tabs unclickable during loading.
	 */
	ArrayList<CareObject> urgentList, missList, birthdayList, todayList,
			date2List, date3List, date4List, date5List, date6List, date7List;

	SchedulePanel schedulePanelView;

	/**
	 * State for the recipient phone walk: chooseNumberList holds the contacts still in the send,
	 * chooseNumberIndex the next one to resolve, and chooseNumberOverWarnStr one line per dropped
	 * contact; optionPop is the open number popup, which its own buttons dismiss.
	 */
	List<CareObject> chooseNumberList;
	int chooseNumberIndex;
	String chooseNumberOverWarnStr = "";
	PopupWindow warnWindowIgnore, optionPop = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void build() {
		setContentView(R.layout.schedule);
		navigation = (Navigation) findViewById(R.id.navigation);
		urgenBtn = (Button) findViewById(R.id.schedule_urgent_btn);
		missBtn = (Button) findViewById(R.id.schedule_miss_btn);
		birthdayBtn = (Button) findViewById(R.id.schedule_birthday_btn);
		date1Btn = (Button) findViewById(R.id.schedule_date1_btn);
		date2Btn = (Button) findViewById(R.id.schedule_date2_btn);
		date3Btn = (Button) findViewById(R.id.schedule_date3_btn);
		date4Btn = (Button) findViewById(R.id.schedule_date4_btn);
		date5Btn = (Button) findViewById(R.id.schedule_date5_btn);
		date6Btn = (Button) findViewById(R.id.schedule_date6_btn);
		date7Btn = (Button) findViewById(R.id.schedule_date7_btn);
		scheduleBtn = (Button) findViewById(R.id.schedule_schedule_btn);

		schedulePanelView = (SchedulePanel) findViewById(R.id.schedule_panel);

		// Labels the day buttons with month and day, from today through six days ahead;
		// Calendar.MONTH is zero-based, hence the +1, and add rolls over month and year ends, so
		// on 30 June the third button reads 7月2日.
		calendar = Calendar.getInstance();
		dateFormat = new SimpleDateFormat("yyyyMMdd");
		calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		date1Btn.setText((calendar.get(Calendar.MONTH) + 1) + "月"
				+ calendar.get(Calendar.DAY_OF_MONTH) + "日");
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		date2Btn.setText((calendar.get(Calendar.MONTH) + 1) + "月"
				+ calendar.get(Calendar.DAY_OF_MONTH) + "日");
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		date3Btn.setText((calendar.get(Calendar.MONTH) + 1) + "月"
				+ calendar.get(Calendar.DAY_OF_MONTH) + "日");
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		date4Btn.setText((calendar.get(Calendar.MONTH) + 1) + "月"
				+ calendar.get(Calendar.DAY_OF_MONTH) + "日");
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		date5Btn.setText((calendar.get(Calendar.MONTH) + 1) + "月"
				+ calendar.get(Calendar.DAY_OF_MONTH) + "日");
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		date6Btn.setText((calendar.get(Calendar.MONTH) + 1) + "月"
				+ calendar.get(Calendar.DAY_OF_MONTH) + "日");
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		date7Btn.setText((calendar.get(Calendar.MONTH) + 1) + "月"
				+ calendar.get(Calendar.DAY_OF_MONTH) + "日");
		calendar.add(Calendar.DAY_OF_MONTH, 1);

		schedulePanelView.setActivity(this);
		super.build();
	}

	/**
	 * Tab numbers used throughout: 0 urgent, 1 miss, 2 birthday, 3 today, 4 to 9 the following six
	 * days; the same numbers key the reload task's result map.
	 */
	int optionIndex;

	@Override
	protected void updateView() {
		// -1 when the starting intent has no showIndex, which lets onPostExecute choose between
		// the urgent and today tabs by itself.
		optionIndex = getIntent().getIntExtra("showIndex", -1);
		super.updateView();
	}

	@Override
	protected void bind() {
		// Each tab handler records its tab number in optionIndex so a later reload reopens it,
		// highlights its button, and renders its list with a panel type code (1 urgent, 2 miss, 3
		// birthday, 0 for the day tabs) and a yyyyMMdd date.
		urgenBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				optionIndex = 0;
				submenuSwitch(urgenBtn);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				Calendar calendar = Calendar.getInstance();
				schedulePanelView.updateView(urgentList, 1,
						dateFormat.format(calendar.getTime()));
			}
		});
		missBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				optionIndex = 1;
				submenuSwitch(missBtn);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				Calendar calendar = Calendar.getInstance();
				schedulePanelView.updateView(missList, 2,
						dateFormat.format(calendar.getTime()));
			}
		});
		birthdayBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				optionIndex = 2;
				submenuSwitch(birthdayBtn);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				Calendar calendar = Calendar.getInstance();
				schedulePanelView.updateView(birthdayList, 3,
						dateFormat.format(calendar.getTime()));
			}
		});
		date1Btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				optionIndex = 3;
				submenuSwitch(date1Btn);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				Calendar calendar = Calendar.getInstance();
				schedulePanelView.updateView(todayList, 0,
						dateFormat.format(calendar.getTime()));
			}
		});
		date2Btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				optionIndex = 4;
				submenuSwitch(date2Btn);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				Calendar calendar = Calendar.getInstance();
				// Day tabs shift the date by their distance from today, one day here, up to six
				// for date7Btn.
				calendar.add(Calendar.DAY_OF_YEAR, 1);
				schedulePanelView.updateView(date2List, 0,
						dateFormat.format(calendar.getTime()));
			}
		});
		date3Btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				optionIndex = 5;
				submenuSwitch(date3Btn);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DAY_OF_YEAR, 2);
				schedulePanelView.updateView(date3List, 0,
						dateFormat.format(calendar.getTime()));
			}
		});
		date4Btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				optionIndex = 6;
				submenuSwitch(date4Btn);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DAY_OF_YEAR, 3);
				schedulePanelView.updateView(date4List, 0,
						dateFormat.format(calendar.getTime()));
			}
		});
		date5Btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				optionIndex = 7;
				submenuSwitch(date5Btn);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DAY_OF_YEAR, 4);
				schedulePanelView.updateView(date5List, 0,
						dateFormat.format(calendar.getTime()));
			}
		});
		date6Btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				optionIndex = 8;
				submenuSwitch(date6Btn);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DAY_OF_YEAR, 5);
				schedulePanelView.updateView(date6List, 0,
						dateFormat.format(calendar.getTime()));
			}
		});
		date7Btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				optionIndex = 9;
				submenuSwitch(date7Btn);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DAY_OF_YEAR, 6);
				schedulePanelView.updateView(date7List, 0,
						dateFormat.format(calendar.getTime()));
			}
		});

		// Not a tab: it opens BirthdayActivity and leaves the highlight and optionIndex as they
		// were.
		scheduleBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ScheduleActivity.this,
						BirthdayActivity.class));
			}
		});
		super.bind();
	}

	@Override
	protected void onResume() {
		// Each resume rebuilds every tab list, so changes made on another screen show on return; a
		// new task object is needed each time because an AsyncTask instance can execute only once.
		new updataback().execute();
		super.onResume();
	}

	/**
	 * 子菜单切换
	 */
	private void submenuSwitch(Button choose) {
		// Resets all eleven buttons to the normal background and white text, then gives the chosen
		// one the pressed background and black text, so only the chosen button looks selected.
		urgenBtn.setBackgroundResource(R.drawable.btn_schedule_submenu_nonrmal);
		urgenBtn.setTextColor(Color.WHITE);
		missBtn.setBackgroundResource(R.drawable.btn_schedule_submenu_nonrmal);
		missBtn.setTextColor(Color.WHITE);
		birthdayBtn
				.setBackgroundResource(R.drawable.btn_schedule_submenu_nonrmal);
		birthdayBtn.setTextColor(Color.WHITE);
		date1Btn.setBackgroundResource(R.drawable.btn_schedule_submenu_nonrmal);
		date1Btn.setTextColor(Color.WHITE);
		date2Btn.setBackgroundResource(R.drawable.btn_schedule_submenu_nonrmal);
		date2Btn.setTextColor(Color.WHITE);
		date3Btn.setBackgroundResource(R.drawable.btn_schedule_submenu_nonrmal);
		date3Btn.setTextColor(Color.WHITE);
		date4Btn.setBackgroundResource(R.drawable.btn_schedule_submenu_nonrmal);
		date4Btn.setTextColor(Color.WHITE);
		date5Btn.setBackgroundResource(R.drawable.btn_schedule_submenu_nonrmal);
		date5Btn.setTextColor(Color.WHITE);
		date6Btn.setBackgroundResource(R.drawable.btn_schedule_submenu_nonrmal);
		date6Btn.setTextColor(Color.WHITE);
		date7Btn.setBackgroundResource(R.drawable.btn_schedule_submenu_nonrmal);
		date7Btn.setTextColor(Color.WHITE);
		scheduleBtn
				.setBackgroundResource(R.drawable.btn_schedule_submenu_nonrmal);
		scheduleBtn.setTextColor(Color.WHITE);

		choose.setBackgroundResource(R.drawable.btn_schedule_submenu_pressed);
		choose.setTextColor(Color.BLACK);
	}

	/**
	 * Copies the contacts into chooseNumberList, reusing the existing list object when there is
	 * one, so later removals leave the caller's list alone, though setCurrentPhone still changes
	 * the shared CareObject items. It then resets the index and warnings and starts choosePhone. A
	 * null or empty list only shows a toast.
	 */
	public void chooseNumberStart(List<CareObject> list) {
		if (list != null && list.size() != 0) {
			if (chooseNumberList == null) {
				chooseNumberList = new ArrayList<CareObject>(list);
			} else {
				chooseNumberList.clear();
				chooseNumberList.addAll(list);
			}
			chooseNumberIndex = 0;
			chooseNumberOverWarnStr = "";
			choosePhone();
		} else {
			Toast.makeText(this, "没有收件人", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The reload task turns all eleven buttons off while loading and back on at the end, so no tab
	 * reads the lists mid-reload.
	 */
	private void changeButtonState(boolean is) {
		urgenBtn.setClickable(is);
		missBtn.setClickable(is);
		birthdayBtn.setClickable(is);
		date1Btn.setClickable(is);
		date2Btn.setClickable(is);
		date3Btn.setClickable(is);
		date4Btn.setClickable(is);
		date5Btn.setClickable(is);
		date6Btn.setClickable(is);
		date7Btn.setClickable(is);
		scheduleBtn.setClickable(is);
	}

	/**
	 * Walks chooseNumberList from chooseNumberIndex onward by recursion: a one-number contact is
	 * set and passed without asking, and a contact with several numbers pauses the walk on a popup
	 * whose buttons resume it. Example: for [A with no phone, B with one, C with two], A is
	 * removed (list [B, C], index 0), B is set and the index moves to 1, then C's two numbers and
	 * a skip button pop up; picking one makes index 2 equal to size 2, so chooseNumberOver runs
	 * with A's warning pending.
	 */
	private void choosePhone() {
		// Reaching the end, including a list that removals have emptied, finishes the flow.
		if (chooseNumberIndex == chooseNumberList.size()) {
			chooseNumberOver();
		} else {
			final CareObject care = chooseNumberList.get(chooseNumberIndex);
			final List<CarePhone> phoneList = care.getPhones();
			// A contact with no phones gets a warning line and is taken out of this care, as the
			// skip button does; the next contact moves into chooseNumberIndex.
			if (phoneList == null || phoneList.size() == 0) {
				chooseNumberOverWarnStr = chooseNumberOverWarnStr
						+ "\n"
						+ care.getName()
						+ "没有手机号码将不在本次关怀";
				chooseNumberList.remove(chooseNumberIndex);
				choosePhone();
			} else {
				if (phoneList.size() == 1) {
					care.setCurrentPhone(phoneList.get(0).getPhoneNumber());
					++chooseNumberIndex;
					choosePhone();
				} else {
					// Options before index phoneArray.length get number handlers, the option at
					// that index gets the skip handler, and the loop stops there, so any later
					// option gets no listener.
					OptionWindow numberWindow = new OptionWindow(this);
					String[] phoneArray = new String[phoneList.size()];
					for (int i = 0; i < phoneArray.length; ++i) {
						phoneArray[i] = phoneList.get(i).getPhoneNumber();
					}
					List<Button> options = numberWindow.updateView(
							care.getName() + "有多个电话号码",
							"跳过", phoneArray, 1);
					for (int i = 0, len = options.size(); i < len; ++i) {
						if (i == phoneArray.length) {
							options.get(i).setOnClickListener(
									new OnClickListener() {
										@Override
										public void onClick(View v) {
											// Skip removes the contact instead of advancing, so
											// the next contact slides into chooseNumberIndex.
											chooseNumberList
													.remove(chooseNumberIndex);
											chooseNumberOverWarnStr = chooseNumberOverWarnStr
													+ "\n"
													+ care.getName()
													+ "将不在本次关怀";
											optionPop.dismiss();
											choosePhone();
										}
									});
							break;
						} else {
							options.get(i).setOnClickListener(
									new OnClickListener() {
										@Override
										public void onClick(View v) {
											// The number is read from the clicked button's text,
											// not from phoneList.
											String number = ((Button) v)
													.getText().toString();
											chooseNumberList
													.get(chooseNumberIndex)
													.setCurrentPhone(number);
											optionPop.dismiss();
											++chooseNumberIndex;
											choosePhone();
										}
									});
						}
					}
					// optionPop is assigned after the listeners are set but before any can fire;
					// the listeners dismiss the popup through this field.
					optionPop = optionShow(numberWindow);// 展示窗口
				}
			}
		}
	}

	/**
	 * With no dropped contacts, the recipients go straight to SMSActivity as a CareObject array
	 * extra with flag 2. Otherwise a dialog lists every dropped contact, and only its confirm
	 * button sends, while cancel ends the flow with nothing sent. The array is empty when every
	 * contact was dropped.
	 */
	private void chooseNumberOver() {
		if (chooseNumberOverWarnStr.equals("")) {
			Intent intent = new Intent(this, SMSActivity.class);
			// The cast to Serializable selects the putExtra(String, Serializable) overload for the
			// array.
			intent.putExtra("receiver", (Serializable) chooseNumberList
					.toArray(new CareObject[chooseNumberList.size()]));
			intent.putExtra("flag", 2);
			startActivity(intent);
		} else {
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage(chooseNumberOverWarnStr)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											ScheduleActivity.this,
											SMSActivity.class);
									intent.putExtra("receiver",
											(Serializable) chooseNumberList
													.toArray(new CareObject[chooseNumberList
															.size()]));
									intent.putExtra("flag", 2);
									startActivity(intent);
								}
							})
					.setNegativeButton("取消", null).show();
		}
	}

	/**
	 * Reload task: onPreExecute shows the panel's loading state and locks the buttons,
	 * doInBackground builds the lists, and onPostExecute stores them, renders a tab, sets up the
	 * navigation bar and unlocks.
	 */
	class updataback extends
			AsyncTask<Void, Void, HashMap<Integer, ArrayList<CareObject>>> {
		@Override
		protected void onPreExecute() {
			schedulePanelView.nulijiazai(true);
			changeButtonState(false);
			super.onPreExecute();
		}

		@Override
		protected HashMap<Integer, ArrayList<CareObject>> doInBackground(
				Void... params) {
			// Runs off the main thread; the map keys 0 to 9 are the same tab numbers as
			// optionIndex, so onPostExecute reads each list back by number.
			IuApp app = (IuApp) getApplication();
			ScheduleShowService scheduleShowService = new ScheduleShowService(
					app.getCareObjectMap(ScheduleActivity.this), true);
			urgentList = scheduleShowService.getUrgentList();
			missList = scheduleShowService.getMissList();
			birthdayList = scheduleShowService.getBirthdayList();
			todayList = scheduleShowService.getTodayList();
			date2List = scheduleShowService.getDate2List();
			date3List = scheduleShowService.getDate3List();
			date4List = scheduleShowService.getDate4List();
			date5List = scheduleShowService.getDate5List();
			date6List = scheduleShowService.getDate6List();
			date7List = scheduleShowService.getDate7List();
			HashMap<Integer, ArrayList<CareObject>> map = new HashMap<Integer, ArrayList<CareObject>>();
			map.put(0, urgentList);
			map.put(1, missList);
			map.put(2, birthdayList);
			map.put(3, todayList);
			map.put(4, date2List);
			map.put(5, date3List);
			map.put(6, date4List);
			map.put(7, date5List);
			map.put(8, date6List);
			map.put(9, date7List);
			return map;
		}

		@Override
		protected void onPostExecute(HashMap<Integer, ArrayList<CareObject>> result) {
			// The date each tab's click handler passes: today, or today plus one to six for date2 to date7.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_MONTH, Math.max(optionIndex - 3, 0));
			// The lists are stored again from the result on the main thread, replacing what
			// doInBackground assigned.
			urgentList = result.get(0);
			missList = result.get(1);
			birthdayList = result.get(2);
			todayList = result.get(3);
			date2List = result.get(4);
			date3List = result.get(5);
			date4List = result.get(6);
			date5List = result.get(7);
			date6List = result.get(8);
			date7List = result.get(9);
			// A known tab number reopens that tab, for example optionIndex 5 renders date3List
			// dated two days ahead, matching the date3 handler. Numbers above 9 fall to default,
			// which renders nothing and highlights no button.
			if (optionIndex >= 0) {
				switch (optionIndex) {
				case 0:
					schedulePanelView.updateView(urgentList, 1,
							dateFormat.format(calendar.getTime()));
					submenuSwitch(urgenBtn);
					break;
				case 1:
					schedulePanelView.updateView(missList, 2,
							dateFormat.format(calendar.getTime()));
					submenuSwitch(missBtn);
					break;
				case 2:
					schedulePanelView.updateView(birthdayList, 3,
							dateFormat.format(calendar.getTime()));
					submenuSwitch(birthdayBtn);
					break;
				case 3:
					schedulePanelView.updateView(todayList, 0,
							dateFormat.format(calendar.getTime()));
					submenuSwitch(date1Btn);
					break;
				case 4:
					schedulePanelView.updateView(date2List, 0,
							dateFormat.format(calendar.getTime()));
					submenuSwitch(date2Btn);
					break;
				case 5:
					schedulePanelView.updateView(date3List, 0,
							dateFormat.format(calendar.getTime()));
					submenuSwitch(date3Btn);
					break;
				case 6:
					schedulePanelView.updateView(date4List, 0,
							dateFormat.format(calendar.getTime()));
					submenuSwitch(date4Btn);
					break;
				case 7:
					schedulePanelView.updateView(date5List, 0,
							dateFormat.format(calendar.getTime()));
					submenuSwitch(date5Btn);
					break;
				case 8:
					schedulePanelView.updateView(date6List, 0,
							dateFormat.format(calendar.getTime()));
					submenuSwitch(date6Btn);
					break;
				case 9:
					schedulePanelView.updateView(date7List, 0,
							dateFormat.format(calendar.getTime()));
					submenuSwitch(date7Btn);
					break;
				default:
					break;
				}
			} else {
				// With no requested tab, the urgent tab opens when it has entries and today's tab
				// otherwise; calendar is today here because optionIndex is negative.
				if (urgentList.size() == 0) {
					schedulePanelView.updateView(todayList, 0,
							dateFormat.format(calendar.getTime()));
					submenuSwitch(date1Btn);
				} else {
					schedulePanelView.updateView(urgentList, 1,
							dateFormat.format(calendar.getTime()));
					submenuSwitch(urgenBtn);
				}
			}
			// flag 1 uses title, and any other value uses onlyTitle.
			if (flag == 1) {
				navigation.title("日程关怀");
			} else {
				navigation.onlyTitle("日程关怀");
			}
			// The history button opens CareLogForObjectActivity with flag 2 only when
			// NetHelper.state returns true; it is set again on every reload.
			navigation.function("关怀历史",
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (NetHelper.state(ScheduleActivity.this, true,
									null)) {
								Intent intent = new Intent(
										ScheduleActivity.this,
										CareLogForObjectActivity.class);
								intent.putExtra("flag", 2);
								startActivity(intent);
							}
						}
					});
			// The loading state ends and the buttons unlock only after rendering, so a click
			// cannot reach lists that are still being swapped.
			schedulePanelView.nulijiazai(false);
			changeButtonState(true);
			super.onPostExecute(result);
		}
	}
}
