/*
 * Shows a per-receiver preview of care text messages, lets the user edit, remove or re-sign each
 * one, and then sends them one after another while storing them in the phone's SMS provider. The
 * texts come either from a ForwardMessageData110 template passed in the intent or from candidate
 * messages fetched by ThemLikeTask. SendSmsTask, sendReceiver and sendHandler form a loop over the
 * shared field index: one send per receiver, advanced by the send-result broadcast. When index
 * passes the last receiver, CareLogTask uploads the records gathered in dataForServer. The
 * parallel arrays receivers, text, smsState, selfNicknames, messages and indexs are all matched by
 * position and must be kept the same length.
 */
package net.calrivo.iuclient.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import iU.MessageTeId;
import iU.MessageWeb;
import iU.RecmoposeStakeholderNknameOutput;
import iU.ThemLikeMessage;
import iU.ThemLikeMessageInput;
import iU.ThemLikeMessageInputSeq;
import iU.ThemLikeMessageOutput;

import iUEtp.CareObjectTagOutput110;
import iUEtp.ForwardMessageData110;
import iUEtp.ForwardMessageInput110;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Pattern;

import net.calrivo.iuclient.IuApp;
import net.calrivo.iuclient.R;
import net.calrivo.iuclient.data.CareObjectXMLDataHelper;
import net.calrivo.iuclient.data.DBAdapter;
import net.calrivo.iuclient.data.ICE;
import net.calrivo.iuclient.entity.CareObject;
import net.calrivo.iuclient.entity.PhoneSms;
import net.calrivo.iuclient.service.IUService;
import net.calrivo.iuclient.util.Config;
import net.calrivo.iuclient.util.Convert;
import net.calrivo.iuclient.util.NetHelper;
import net.calrivo.iuclient.util.PhonebookConstant;
import net.calrivo.iuclient.util.entity.StakeholderTag;
import net.calrivo.iuclient.widget.Navigation;
import net.calrivo.iuclient.widget.OptionWindow;
import net.calrivo.iuclient.widget.adapter.SMSPreAdapter;
import net.calrivo.iuclient.widget.dialog.ImageDialog;
import net.calrivo.iuclient.widget.view.panel.NickPanel;

/**
 * 短信预览
 * @attribute nowStr{用于记录时间}
 * @attribute selfNicknames{用于记录每条短信使用的落款}
 * */
public class SMSPreActivityBak2 extends BaseActivity {

	ListView listview;
	Button option, useNickBtn, changeNickBtn;
	PopupWindow optionPop;
	SMSPreAdapter adapter;
	/**
	 * Receivers of the messages; every other per-receiver array is indexed by the same position.
	 */
	CareObject[] receivers;
	/**
	 * text[i] is the message body for receivers[i]. selfNicknames[i] is the signature appended to
	 * the end of text[i], or null when that receiver has none.
	 */
	String[] text, selfNicknames;
	AlertDialog smsStateDialog;
	SmsManager smsMgr;
	PhoneSms[] smsArray;
	/**
	 * Sent-intents handed to sendMultipartTextMessage, one per message part.
	 */
	ArrayList<PendingIntent> pi;
	/**
	 * Position of the receiver being sent. Setup in SendSmsTask runs only while it is 0, and each
	 * send result advances it by one.
	 */
	int index;
	String action = "calrivo.net";
	/**
	 * smsState[i] is 0 before sending, 1 after a success broadcast and 2 after a failure or a
	 * missing number. indexs[i] selects which candidate in messages[i].refreshMessageOutputImp is
	 * in use.
	 */
	int[] smsState, indexs;
	/**
	 * useNick means each text starts with "nickname，". finish only suppresses the result dialog in
	 * CareLogTask.
	 */
	boolean finish = false, useNick, successStop = false;
	/**
	 * Number of success broadcasts received; CareLogTask reports it.
	 */
	int sendSuccessCount = 0;
	OptionWindow numberWindow;
	/**
	 * Records of successful sends, collected by sendReceiver and uploaded and then cleared by
	 * CareLogTask.
	 */
	List<ForwardMessageData110> dataForServer;
	/**
	 * When non-null, the texts came from the intent, and each record sent to the server is a clone
	 * of this template.
	 */
	ForwardMessageData110 dataTemplate;
	/**
	 * Names and numbers captured per receiver when a send run starts. They stay null until then.
	 */
	String[] receiverNumber, receiverName;
	String nowStr, draftTime;
	/**
	 * Each message posted here starts the next send, or ends the round when every receiver has
	 * been tried. Example: with 3 receivers, the third result sets index to 3, so index is reset
	 * to 0 and the care log is uploaded.
	 */
	Handler sendHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (index < smsArray.length) {
				new SendSmsTask().execute();
			} else {
				// 全部发完,重新从第一个开始下一轮,并云端保存关怀记录
				index = 0;
				new CareLogTask().execute();
			}
		}
	};
	Timer timer = null;
	/**
	 * Candidate messages per receiver returned by ThemLikeTask. The field is null in template
	 * mode.
	 */
	public ThemLikeMessage[] messages;
	public boolean isSend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The receiver only accepts broadcasts from senders holding IUService.SMS_PERMISSION.
		// onDestroy unregisters it.
		registerReceiver(sendReceiver, new IntentFilter(PhonebookConstant.ACTION_SEND_SMS_RESULT), IUService.SMS_PERMISSION, null);
		Intent intent = getIntent();
		receivers = Convert.objs2careobjs(intent.getSerializableExtra("receiver"));
		// Sized to the receivers and filled with zeros, meaning nothing has been sent yet.
		smsState = new int[receivers.length];
		text = intent.getStringArrayExtra("text");
		useNick = intent.getBooleanExtra("useNick", true);
		String selfNickname = intent.getStringExtra("selfNickname");
		// A single signature from the intent is copied to every receiver, so later per-receiver
		// changes start from the same value.
		if (selfNickname != null) {
			selfNicknames = new String[receivers.length];
			for (int i = 0; i < selfNicknames.length; i++) {
				selfNicknames[i] = selfNickname;
			}
		}
		dataTemplate = (ForwardMessageData110) intent.getSerializableExtra("datatemplate");
		draftTime = intent.getStringExtra("draftTime");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void build() {
		setContentView(R.layout.sms_pre);
		navigation = (Navigation) findViewById(R.id.navigation);
		listview = (ListView) findViewById(R.id.sms_pre_list);
		option = (Button) findViewById(R.id.sms_pre_option);
		useNickBtn = (Button) findViewById(R.id.nick_use);
		changeNickBtn = (Button) findViewById(R.id.nick_change);
		super.build();
	}

	@Override
	protected void updateView() {
		if (useNick) {
			useNickBtn.setText("取消昵称");
		} else {
			useNickBtn.setText("使用昵称");
		}
		// With only one receiver, a footer button promotes group sending. "看看效果" shows an image
		// dialog with an example.
		if (receivers.length == 1) {
			RelativeLayout layout = new RelativeLayout(this);
			layout.setGravity(Gravity.CENTER);
			layout.setPadding(30, 30, 30, 30);
			Button masstips = new Button(this);
			masstips.setTextColor(Color.WHITE);
			masstips.setBackgroundResource(R.drawable.btn_careobject);
			masstips.setText("昵称群发更精彩");
			masstips.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog dialog = new AlertDialog.Builder(
							SMSPreActivityBak2.this).setTitle("提示").setMessage(
									"尝试使用带昵称群发短信功能，会给您带来更多的便捷!").setPositiveButton("知道了", null).setNegativeButton("看看效果", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Drawable tips = getResources().getDrawable(R.drawable.massshow);
											new ImageDialog(SMSPreActivityBak2.this, null, tips).show();
										}
									}).show();
				}
			});
			layout.addView(masstips);
			listview.addFooterView(layout);
		}
		// In template mode the texts already came with the intent and the adapter is built at
		// once. Otherwise the adapter is created only after ThemLikeTask returns.
		if (dataTemplate != null) {
			adapter = new SMSPreAdapter(this, receivers, text, smsState);
			listview.setAdapter(adapter);
		} else {
			new ThemLikeTask().execute(receivers);
		}
		navigation.title("短信预览");
		navigation.function("保存草稿", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One 14-digit timestamp is shared by every draft entry saved in this click.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				String timeStr = dateFormat.format(new Date());
				if (dataTemplate != null) {
					MessageWeb[] draftStructs = new MessageWeb[receivers.length];
					for (int i = 0; i < draftStructs.length; i++) {
						draftStructs[i] = new MessageWeb(receivers[i].getStakeholderId(), timeStr, text[i], dataTemplate.messageId);
					}
					new DraftTask().execute(draftStructs);
				} else if (messages != null) {
					MessageWeb[] draftStructs = new MessageWeb[receivers.length];
					for (int i = 0; i < draftStructs.length; i++) {
						// In candidate mode, each draft refers to the message id of the candidate
						// currently selected for that receiver.
						draftStructs[i] = new MessageWeb(receivers[i].getStakeholderId(), timeStr, text[i], messages[i].refreshMessageOutputImp[indexs[i]].messageId);
					}
					new DraftTask().execute(draftStructs);
				} else {
					Toast.makeText(SMSPreActivityBak2.this, "没有可保存的信息内容", Toast.LENGTH_SHORT).show();
				}
			}
		});
		super.updateView();
	}

	@Override
	protected void bind() {
		option.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sending to more than 10 receivers needs Config.checkAble. For example, 11
				// receivers without it lead to a pay dialog and nothing is sent.
				if (receivers.length > 10 && !Config.checkAble(SMSPreActivityBak2.this)) {
					boolean isEtp = new Config(SMSPreActivityBak2.this).isEtp();
					if (isEtp) {
						payDialog();
					} else {
						payDialog("非高级会员每次群发上限为10人,点击购买体验更多精彩").show();
					}
				} else if (adapter != null) {
					if (useNick) {
						String needNick = null;
						for (int i = 0; i < receivers.length; i++) {
							CareObject careobject = receivers[i];
							String name = careobject.getName();
							String nick = careobject.getNikName();
							// Names longer than four characters with no nickname are collected.
							// They are joined with full-width commas for the warning, for example
							// "张三丰大侠，李四五六七".
							if (name.length() > 4 && (nick == null || nick.equals(""))) {
								if (needNick == null) {
									needNick = name;
								} else {
									needNick += "，" + name;
								}
							}
						}
						if (needNick != null) {
							new AlertDialog.Builder(SMSPreActivityBak2.this).setTitle("提示").setMessage(
									needNick + "未设置昵称,是否继续发送").setPositiveButton("发送", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,	int which) {
											new SendSmsTask().execute();
										}
									}).setNegativeButton("取消", null).show();
							// Returns so that SendSmsTask starts only if the user confirms.
							return;
						}
					}
					new SendSmsTask().execute();
				}
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog alert = new AlertDialog.Builder(
						SMSPreActivityBak2.this).setTitle("请选择").setItems(
								new String[] { "编辑发给"+ receivers[position].getName() + "的短信", "删除发给" + receivers[position].getName() + "的短信", "更换落款"},
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case 0:
											final EditText textEdt = new EditText(SMSPreActivityBak2.this);
											textEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
											textEdt.setText(text[position]);
											AlertDialog edtDialog = new AlertDialog.Builder(SMSPreActivityBak2.this).setTitle("编辑信息").setView(textEdt).setPositiveButton("确定", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,	int which) {
													final String str = textEdt.getText().toString().trim();
													if (useNick) {
														// The nickname is taken to be the text before the
														// first full-width comma. For example, editing
														// "小王，生日快乐" to "王哥，生日快乐" keeps the tail "，生日快乐", so
														// the user is asked whether to save "王哥" as the
														// nickname.
														int nicknameEnd1 = text[position].indexOf("，");
														int nicknameEnd2 = str.indexOf("，");
														if (nicknameEnd2 > 0 && nicknameEnd1 > 0 && text[position].substring(nicknameEnd1).equals(str.substring(nicknameEnd2))) {
															final String nickname1 = text[position].substring(0, nicknameEnd1);
															final String nickname2 = str.substring(0, nicknameEnd2);
															if (!nickname1.equals("") && !nickname2.equals("") && !nickname1.equals(nickname2)) {
																final CareObject care = receivers[position];
																new AlertDialog.Builder(SMSPreActivityBak2.this).setTitle("提示").setMessage(care.getName() + "的昵称是否保存为：" + nickname2)
																		.setPositiveButton("是", new DialogInterface.OnClickListener() {
																			@Override
																			public void onClick(DialogInterface dialog, int which) {
																				CareObject care = receivers[position];
																				care.setNikName(nickname2);
																				// Saving runs off the UI thread. It updates the
																				// shared care-object map and its XML file, then the
																				// server copy when NetHelper reports a connection.
																				new Thread() {
																					@Override
																					public void run() {
																						// 手机中的数据
																						CareObject care = receivers[position];
																						IuApp app = (IuApp) getApplication();
																						Map<Long, CareObject> careMap = app.getCareObjectMap(SMSPreActivityBak2.this);
																						careMap.get(care.getStakeholderId()).setNikName(nickname2);
																						CareObjectXMLDataHelper.getInstance().save(SMSPreActivityBak2.this, careMap, null, null, null);
																						// 云端的数据
																						if (NetHelper.state(SMSPreActivityBak2.this, false, null)) {
																							ICE ice = new ICE(SMSPreActivityBak2.this);
																							Config config = new Config(SMSPreActivityBak2.this);
																							ice.recomoposeStakeholderNkname(config.getUserAccount(), care.getStakeholderId(), care.getNikName());
																						}
																						super.run();
																					}
																				}.start();
																			}
																		}).setNegativeButton("否", null).show();
															}
														}
													}
													// The trimmed edit replaces the text whether or not
													// the nickname question is answered.
													text[position] = str;
													if (dataTemplate == null) {
														// Writes the edit into the selected candidate as
														// well, so the adapter's candidate data matches the
														// shown text.
														messages[position].refreshMessageOutputImp[indexs[position]].messageText = str;
													}
													adapter.notifyDataSetChanged();
												}
											}).setNegativeButton("取消", null).show();
											break;
										case 1:
											// At least one receiver must remain.
											if (receivers.length == 1) {
												Toast.makeText(SMSPreActivityBak2.this, "至少保留一个收件人", Toast.LENGTH_SHORT).show();
												break;
											}
											// Each parallel array is rebuilt one element shorter.
											// Entries before position are copied, and later ones
											// shift down by one.
											CareObject[] oldReceivers = receivers;
											String[] oldText = text;
											int[] oldState = smsState;
											String[] oldReceiverNumber = receiverNumber;
											String[] oldReceiverName = receiverName;
											String[] oldSelfNicknames = null;
											receivers = new CareObject[receivers.length - 1];
											text = new String[text.length - 1];
											smsState = new int[smsState.length - 1];
											// The number and name arrays exist only after a send
											// run has started.
											if (receiverNumber != null) {
												receiverNumber = new String[oldReceiverNumber.length - 1];
												receiverName = new String[oldReceiverName.length - 1];
											}
											if (selfNicknames != null) {
												oldSelfNicknames = selfNicknames;
												selfNicknames = new String[oldSelfNicknames.length - 1];
											}
											ThemLikeMessage[] oldMessages = null;
											int[] oldindexs = null;
											// Candidate arrays exist only in candidate mode.
											if (dataTemplate == null) {
												oldMessages = messages;
												oldindexs = indexs;
												messages = new ThemLikeMessage[oldMessages.length - 1];
												indexs = new int[oldindexs.length - 1];
											}
											for (int i = 0; i < receivers.length; i++) {
												if (i < position) {
													receivers[i] = oldReceivers[i];
													text[i] = oldText[i];
													smsState[i] = oldState[i];
													if (receiverNumber != null) {
														receiverNumber[i] = oldReceiverNumber[i];
														receiverName[i] = oldReceiverName[i];
													}
													if (dataTemplate == null) {
														messages[i] = oldMessages[i];
														indexs[i] = oldindexs[i];
													}
													if (oldSelfNicknames != null) {
														selfNicknames[i] = oldSelfNicknames[i];
													}
												} else {
													receivers[i] = oldReceivers[i + 1];
													text[i] = oldText[i + 1];
													smsState[i] = oldState[i + 1];
													if (receiverNumber != null) {
														receiverNumber[i] = oldReceiverNumber[i + 1];
														receiverName[i] = oldReceiverName[i + 1];
													}
													if (dataTemplate == null) {
														messages[i] = oldMessages[i + 1];
														indexs[i] = oldindexs[i + 1];
													}
													if (oldSelfNicknames != null) {
														selfNicknames[i] = oldSelfNicknames[i + 1];
													}
												}
											}
											// Keeps index pointing at the same next receiver. For
											// example, removing position 1 while index is 3 makes
											// index 2.
											if (index > position) {
												index--;
											}
											// The adapter is given the new arrays because the old
											// ones it held were replaced.
											adapter.updateDate(receivers, text, smsState);
											adapter.notifyDataSetChanged();
											break;
										case 2:
											Config config = new Config(SMSPreActivityBak2.this);
											final String nickStr = config.getUserNickName();
											if (nickStr != null && !nickStr.equals("")) {
												// The user's signatures are stored in one string
												// separated by "@@". A single one toggles directly;
												// several open a chooser.
												final String[] nickNames = nickStr.split("@@");
												if (nickNames.length == 1) {
													// The array is created lazily the first time a
													// signature is set for any receiver.
													if (selfNicknames == null) {
														selfNicknames = new String[receivers.length];
														selfNicknames[position] = nickNames[0];
														text[position] += nickNames[0];
													} else {
														if (selfNicknames[position] != null) {
															// Removes the signature from the end of the
															// message only.
															text[position] = text[position].replaceFirst(Pattern.quote(selfNicknames[position]) + "$", "");
															selfNicknames[position] = null;
														} else {
															selfNicknames[position] = nickNames[0];
															text[position] += nickNames[0];
														}
													}
													adapter.notifyDataSetChanged();
												} else {
													new AlertDialog.Builder(SMSPreActivityBak2.this).setTitle("选择落款").setItems(nickNames, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog,	int which) {
															// Any previous signature is removed from the end
															// before the chosen one is appended, so only one
															// stays on the text.
															if (selfNicknames == null) {
																selfNicknames = new String[receivers.length];
															} else {
																if (selfNicknames[position] != null) {
																	text[position] = text[position].replaceFirst(Pattern.quote(selfNicknames[position]) + "$", "");
																}
															}
															text[position] += nickNames[which];
															selfNicknames[position] = nickNames[which];
															adapter.notifyDataSetChanged();
														}
													}).show();
												}
											} else {
												Toast.makeText(SMSPreActivityBak2.this, "请先设置您的落款", Toast.LENGTH_SHORT).show();
											}
											break;
										}
									}
								}).setNegativeButton("取消", null).show();
			}
		});
		useNickBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label is set from the old flag, so it names the action that the next press
				// will perform.
				useNickBtn.setText(useNick ? "使用昵称" : "取消昵称");
				useNick = !useNick;
				// Before the texts arrive only the flag changes; ThemLikeTask applies it.
				if (adapter == null) {
					return;
				}
				// 文本缓存
				for (int i = 0; i < text.length; i++) {
					String nickItem;
					CareObject careobject = receivers[i];
					nickItem = careobject.getNikName();
					if (nickItem == null || nickItem.equals("")) {
						nickItem = careobject.getName();
					}
					if (useNick) {
						text[i] = nickItem + "，" + text[i];
					} else {
						text[i] = text[i].replaceFirst(Pattern.quote(nickItem + "，"), "");
					}
				}
				// 模板缓存
				if (dataTemplate == null) {
					for (int j = 0; j < messages.length; j++) {
						MessageTeId[] itemMessages = messages[j].refreshMessageOutputImp;
						String nickItem;
						CareObject careobject = receivers[j];
						nickItem = careobject.getNikName();
						if (nickItem == null || nickItem.equals("")) {
							nickItem = careobject.getName();
						}
						for (int k = 0; k < itemMessages.length; k++) {
							String msgItem = itemMessages[k].messageText;
							if (useNick) {
								msgItem = nickItem + "，" + msgItem;
							} else {
								msgItem = msgItem.replaceFirst(Pattern.quote(nickItem + "，"), "");
							}
							itemMessages[k].messageText = msgItem;
						}
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
		changeNickBtn.setOnClickListener(new View.OnClickListener() {
			// Kept as a field so the dismiss listener can read which nicknames the panel changed.
			NickPanel nickPanel;
			@Override
			public void onClick(View v) {
				AlertDialog dialog = new AlertDialog(SMSPreActivityBak2.this){
					@Override
					protected void onCreate(Bundle savedInstanceState) {
						nickPanel = new NickPanel(SMSPreActivityBak2.this, receivers, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dismiss();
								}
							});
						setContentView(nickPanel);
					}
					@Override
					public boolean onTouchEvent(MotionEvent event) {
						// Any touch on the dialog closes it, which triggers the save in the
						// dismiss listener.
						dismiss();
						return super.onTouchEvent(event);
					}
				};
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						IuApp app = (IuApp) getApplication();
						Map<Long, CareObject> careMap = app.getCareObjectMap(SMSPreActivityBak2.this);
						// Puts the receivers, with any nickname edits, back into the app-wide map
						// before it is written to disk.
						for (int i = 0; i < receivers.length; i++) {
							CareObject careObject = receivers[i];
							careMap.put(careObject.getStakeholderId(), careObject);
						}
						new Thread() {
							@Override
							public void run() {
								IuApp app = (IuApp) getApplication();
								CareObjectXMLDataHelper.getInstance().save(SMSPreActivityBak2.this, app.getCareObjectMap(SMSPreActivityBak2.this), null, null, null);
							}
						}.start();
						// Created on the UI thread so that the worker below can post failure
						// toasts to it.
						final Handler handler = new Handler();
						if (NetHelper.state(SMSPreActivityBak2.this, true, "您的网络有些问题哦,云端保存失败,建议在网络较好时重新设置")) {
							new Thread(){
								@Override
								public void run() {
									// Only the receivers flagged in nickState are sent to the
									// server. A null output or a false rst shows a toast for that
									// receiver.
									boolean[] nickState = nickPanel.getNickState();
									ICE ice = new ICE(SMSPreActivityBak2.this);
									for (int i = 0; i < nickState.length; i++) {
										if (nickState[i]) {
											final CareObject careObject = receivers[i];
											Config config = new Config(SMSPreActivityBak2.this);
											RecmoposeStakeholderNknameOutput output = ice.recomoposeStakeholderNkname(config.getUserAccount(), careObject.getStakeholderId(), careObject.getNikName());
											if (output == null || !output.rst) {
												handler.post(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(SMSPreActivityBak2.this, careObject.getName() + "昵称云端保存失败,建议在网络较好时重新设置", Toast.LENGTH_SHORT).show();
													}
												});
											}
										}
									}
								};
							}.start();
						}
						// The text prefixes are rewritten only when nicknames are in use and the
						// texts have loaded.
						if (useNick && adapter != null) {
							boolean[] nickState = nickPanel.getNickState();
							for (int i = 0; i < nickState.length; i++) {
								if (nickState[i]) {
									String nickStr = receivers[i].getNikName();
									if (nickStr == null || nickStr.equals("")) {
										nickStr = receivers[i].getName();
									}
									// Replaces everything before the first full-width comma with
									// the new nickname, so "小王，生日快乐" becomes "王哥，生日快乐"; a
									// text without one gets "王哥，" in front. Candidates
									// are rewritten the same way, so choosing another one keeps
									// the new prefix.
									text[i] = nickStr + "，" + text[i].substring(text[i].indexOf("，") + 1);
									if (dataTemplate == null) {
										MessageTeId[] itemMessages = messages[i].refreshMessageOutputImp;
										for (int k = 0; k < itemMessages.length; k++) {
											String msgItem = itemMessages[k].messageText;
											msgItem = nickStr + "，" + msgItem.substring(msgItem.indexOf("，") + 1);
											itemMessages[k].messageText = msgItem;
										}
									}
								}
							}
							adapter.notifyDataSetChanged();
						}
					}
				});
				dialog.show();
			}
		});
		super.bind();
	}

	private BroadcastReceiver sendReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The result broadcast is matched to a stored message by the id of its provider row.
			long smsId = intent.getLongExtra("smsId", 0);
			boolean result = intent.getBooleanExtra("result", false);
			if (result) {
				for (int i = 0; i < smsArray.length; i++) {
					PhoneSms sms = smsArray[i];
					if (sms.getId() == smsId) {
						sms.setType(2);
						// On success the receiver's state becomes 1, and a care record is built
						// for the upload.
						smsState[i] = 1;
						sendSuccessCount++;
						ForwardMessageData110 dataItem;
						// In candidate mode the record uses the selected candidate's message id
						// and the current time. In template mode it is a template clone with this
						// receiver's text and id.
						if (dataTemplate == null) {
							dataItem = new ForwardMessageData110(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()),
									messages[i].refreshMessageOutputImp[indexs[i]].messageId, text[i], 1, receivers[i].getStakeholderId(), false, 0);
						} else {
							dataItem = (ForwardMessageData110) dataTemplate.clone();
							dataItem.messageText = text[i];
							dataItem.receivedStakeholderId = receivers[i].getStakeholderId();
						}
						dataForServer.add(dataItem);
						// Advancing index and posting to sendHandler starts the send to the next
						// receiver.
						index++;
						sendHandler.sendMessage(new Message());
						break;
					}
				}
				adapter.notifyDataSetChanged();
			} else {
				for (int i = 0; i < smsArray.length; i++) {
					PhoneSms sms = smsArray[i];
					if (sms.getId() == smsId) {
						sms.setType(5);
						// A failure marks state 2, which CareLogTask lists by name. Sending then
						// continues with the next receiver.
						smsState[i] = 2;
						index++;
						sendHandler.sendMessage(new Message());
						break;
					}
				}
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	class ThemLikeTask extends AsyncTask<CareObject, Void, ThemLikeMessageOutput> {
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			// The progress dialog can be cancelled and is dismissed in onPostExecute.
			dialog = ProgressDialog.show(SMSPreActivityBak2.this, null, "正在找他们喜欢的信息...", true, true);
			super.onPreExecute();
		}

		@Override
		protected ThemLikeMessageOutput doInBackground(CareObject... params) {
			// The request holds one entry per receiver in receiver order, keyed by stakeholder id.
			ThemLikeMessageInputSeq input = new ThemLikeMessageInputSeq();
			Config config = new Config(SMSPreActivityBak2.this);
			input.userAccount = config.getUserAccount();
			ThemLikeMessageInput[] themLikeMessageInputIseq = new ThemLikeMessageInput[params.length];
			for (int i = 0; i < params.length; i++) {
				ThemLikeMessageInput input2 = new ThemLikeMessageInput(params[i].getStakeholderId());
				themLikeMessageInputIseq[i] = input2;
			}
			input.themLikeMessageInputIseq = themLikeMessageInputIseq;
			return new ICE(SMSPreActivityBak2.this).getThemLikeMessage(input);
		}

		@Override
		protected void onPostExecute(ThemLikeMessageOutput result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// When requestIsNull reports the result unusable, the activity closes.
			if (requestIsNull(result)) {
				finish();
			} else {
				if (result.rst) {
					// messages[i] is paired with receivers[i] and selfNicknames[i] by position,
					// while the nickname comes from the care map by the returned stakeholder id.
					messages = result.themLikeMessageISeq;
					// 判断是否使用昵称
					if (selfNicknames != null || useNick) {
						// 使用昵称
						Map<Long, CareObject> careMap = ((IuApp)getApplication()).getCareObjectMap(SMSPreActivityBak2.this);
						for (int i = 0; i < messages.length; i++) {
							MessageTeId[] messageForOne = messages[i].refreshMessageOutputImp;
							CareObject careobject = careMap.get(messages[i].stakeholderId);
							String nickStr = careobject.getNikName();
							if (nickStr == null || nickStr.equals("")) {
								nickStr = careobject.getName();
							}
							for (int j = 0; j < messageForOne.length; j++) {
								if (useNick) {
									messageForOne[j].messageText = nickStr + "，" + messageForOne[j].messageText;
								}
								if (selfNicknames != null) {
									MessageTeId id = messageForOne[j];
									String messageText = id.messageText;
									id.messageText = messageText += selfNicknames[i];
								}
							}
						}
					}
					// Each receiver starts with its first candidate, which matches indexs being
					// all zeros.
					text = new String[receivers.length];
					for (int i = 0; i < messages.length; i++) {
						text[i] = messages[i].refreshMessageOutputImp[0].messageText;
					}
					IuApp app = (IuApp) getApplication();
					Config config = new Config(SMSPreActivityBak2.this);
					String account = config.getUserAccount();
					List<StakeholderTag> tagList = app.getTagList(SMSPreActivityBak2.this);
					indexs = new int[receivers.length];
					adapter = new SMSPreAdapter(SMSPreActivityBak2.this, receivers, text, smsState, messages, indexs, account, tagList, useNick, selfNicknames);
					listview.setAdapter(adapter);
				} else {
					// On an rst failure the server's reason is shown and the adapter stays null,
					// so sending is blocked.
					Toast.makeText(SMSPreActivityBak2.this, result.reason, Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}
	}
	
	class SendSmsTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			// Dismisses any earlier sending or result dialog so that only one is shown.
			if (smsStateDialog != null && smsStateDialog.isShowing()) {
				smsStateDialog.dismiss();
			}
			smsStateDialog = ProgressDialog.show(SMSPreActivityBak2.this, null, "正在发送");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The run is set up once, when it starts at the first receiver.
			if (index > 0) {
				return null;
			}
			dataForServer = new ArrayList<ForwardMessageData110>();
			// nowStr holds the day as yyyyMMdd when the run starts.
			nowStr = new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis());
			receiverName = new String[receivers.length];
			receiverNumber = new String[receivers.length];
			// Takes the state array from the adapter so that the broadcast receiver and the
			// adapter update the same array.
			smsState = adapter.getState();
			for (int i = 0; i < receivers.length; i++) {
				CareObject careObject = receivers[i];
				receiverName[i] = careObject.getName();
				receiverNumber[i] = careObject.getCurrentPhone();
				Log.e("收件人", receiverName[i]);
			}
			// 草稿删除
			if (draftTime != null && !draftTime.equals("")) {
				new Thread() {
					@Override
					public void run() {
						DBAdapter dbAdapter = new DBAdapter(SMSPreActivityBak2.this);
						dbAdapter.draftDel(draftTime);
					}
				}.start();
			}
			// 短信记录创建
			Uri uri = Uri.parse("content://sms/");
			smsArray = new PhoneSms[receivers.length];
			ContentValues values = new ContentValues();
			ContentResolver cr = getContentResolver();
			smsMgr = SmsManager.getDefault();
			pi = new ArrayList<PendingIntent>();
			// Each text is inserted into the SMS provider as an outbox row before sending. The row
			// id later identifies the send-result broadcast.
			for (int j = 0; j < text.length; j++) {
				values.clear();
				values.put("date", System.currentTimeMillis());
				values.put("read", 0);
				values.put("type", PhonebookConstant.SMS_TYPE_OUTBOX);
				values.put("address", receiverNumber[j]);
				values.put("body", text[j]);
				Log.e("发送", receiverName[j]);
				Uri uriByInsert = cr.insert(uri, values);
				// If the insert returns no uri, the id is 0.
				long id = uriByInsert == null ? 0 : ContentUris.parseId(uriByInsert);
				smsArray[j] = new PhoneSms(id, 0, receiverNumber[j], System.currentTimeMillis(), 0, 0, 1, PhonebookConstant.SMS_STATUS_PENDING, PhonebookConstant.SMS_TYPE_OUTBOX, text[j]);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Only the message at position index is sent per run. The next one goes out by
			// executing SendSmsTask again, which sendHandler does once the previous receiver is
			// done, while receivers remain.
			PhoneSms sms = smsArray[index];
			// 没有号码的收件人记为发送失败,接着发下一个
			if (sms.getAddress() == null) {
				smsState[index] = 2;
				index++;
				sendHandler.sendMessage(new Message());
				adapter.notifyDataSetChanged();
				return;
			}
			// Long texts are split into parts, and each part gets a sent-intent carrying the row
			// id, the part count and "name<number>".
			ArrayList<String> strList = smsMgr.divideMessage(sms.getBody());
			for (int i = 0; i < strList.size(); i++) {
				Intent intent = new Intent(PhonebookConstant.ACTION_SEND_SMS);
				intent.putExtra("smsId", sms.getId());
				intent.putExtra("size", strList.size());
				String number = sms.getAddress();
				intent.putExtra("address", receiverName[index] + "<" + number + ">");
				// Because these intents differ only in extras, request code 0 with
				// FLAG_UPDATE_CURRENT returns the same PendingIntent each time, updated with the
				// latest extras.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(SMSPreActivityBak2.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				pi.add(pendingIntent);
			}
			// Only sent-intents are given; no delivery intents are requested.
			smsMgr.sendMultipartTextMessage(sms.getAddress(), null, strList, pi, null);
			super.onPostExecute(result);
		}
	}

	class DraftTask extends AsyncTask<MessageWeb, Void, Void> {
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(SMSPreActivityBak2.this, null, "正在保存...", true, true);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(MessageWeb... params) {
			DBAdapter dbAdapter = new DBAdapter(SMSPreActivityBak2.this);
			// The previous draftTime is passed to addDraft, and then this save's timestamp is
			// kept, so the next save passes that timestamp.
			dbAdapter.addDraft(params, draftTime);
			draftTime = params[0].sendTime;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			Toast.makeText(SMSPreActivityBak2.this, "草稿保存成功", Toast.LENGTH_SHORT).show();
			super.onPostExecute(result);
		}
	}

	class CareLogTask extends AsyncTask<Void, Void, CareObjectTagOutput110> {
		@Override
		protected void onPreExecute() {
			if (smsStateDialog != null && smsStateDialog.isShowing()) {
				smsStateDialog.dismiss();
			}
			smsStateDialog = ProgressDialog.show(SMSPreActivityBak2.this, null, "关怀记录正在云端保存...", true, true);
			super.onPreExecute();
		}

		@Override
		protected CareObjectTagOutput110 doInBackground(Void... params) {
			Config config = new Config(SMSPreActivityBak2.this);
			ForwardMessageInput110 forwardMessageInputI = new ForwardMessageInput110(config.getUserAccount(),
					dataForServer.toArray(new ForwardMessageData110[dataForServer.size()]));
			// Uploads every record collected this round in one call, with the user's enterprise
			// info, and then clears the list for the next round.
			CareObjectTagOutput110 output = new ICE(SMSPreActivityBak2.this).forwardMessage(forwardMessageInputI, config.getUserEtpInfo());
			dataForServer.clear();
			return output;
		}

		@Override
		protected void onPostExecute(CareObjectTagOutput110 result) {
			// Builds the summary. For example, states [1,2,2] with names A, B, C and a successful
			// upload give "B，C发送失败,本次关怀记录云端保存成功".
			int len = smsState.length;
			// 判断成功失败
			StringBuffer warnSb = null;
			for (int i = 0; i < len; i++) {
				if (smsState[i] == 2) {// 发送失败
					if (warnSb == null) {
						warnSb = new StringBuffer();
					} else {
						warnSb.append("，");
					}
					warnSb.append(receiverName[i]);
				}
			}
			// 判断发送结果
			if (warnSb == null) {
				warnSb = new StringBuffer("共成功关怀" + sendSuccessCount + "人,");
			} else {
				warnSb.append("发送失败,");
			}
			// A null result means the call returned nothing. A false rst appends the server's
			// reason.
			if (result == null) {
				warnSb.append("本次关怀记录云端保存失败");
			} else {
				if (!result.rst) {
					warnSb.append(result.reason);
				} else {
					warnSb.append("本次关怀记录云端保存成功");
				}
			}

			if (smsStateDialog != null && smsStateDialog.isShowing()) {
				smsStateDialog.dismiss();
			}
			// The result dialog is stored in smsStateDialog, so the next SendSmsTask dismisses it
			// if it is still showing.
			if (!finish) {
				smsStateDialog = new AlertDialog.Builder(SMSPreActivityBak2.this).setTitle("发送结果").setMessage(warnSb).setPositiveButton("确定", null).show();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onDestroy() {
		// Matches the registration done in onCreate.
		unregisterReceiver(sendReceiver);
		super.onDestroy();
	}
}
