/*
 * Shows one SMS per recipient for review, lets the user edit, drop recipients, add or remove a
 * greeting prefix and a sign-off, and then sends the messages one recipient at a time through
 * SmsManager. Texts either arrive ready-made with a dataTemplate, or are fetched by ThemLikeTask
 * as a list of candidate messages per recipient. Sending is a loop: filter starts or resumes it,
 * send dispatches the message at index, sendReceiver records the outcome and advances index, and
 * sendHandler calls sendNext, which either sends again or ends in sendOver. All per-recipient
 * arrays share one position per recipient and must always be resized together.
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
import android.database.Cursor;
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
import android.view.KeyEvent;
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
import java.util.regex.Pattern;

import net.calrivo.iuclient.IuApp;
import net.calrivo.iuclient.R;
import net.calrivo.iuclient.data.CareObjectXMLDataHelper;
import net.calrivo.iuclient.data.DBAdapter;
import net.calrivo.iuclient.data.ICE;
import net.calrivo.iuclient.entity.CareObject;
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
 * Position i in receivers, text, smsState, receiverName, receiverNumber, selfNicknames, messages
 * and indexs always refers to the same recipient; removing a recipient rebuilds all of them
 * together.
 */
public class SMSPreActivity extends BaseActivity{
	
	ListView listview;
	SMSPreAdapter adapter;
	OptionWindow numberWindow;
	PopupWindow optionPop;
	
	AlertDialog smsStateDialog;
	CareObject[] receivers;
	/**
	 * Candidate messages per recipient from the server; stays null in template mode or until
	 * ThemLikeTask succeeds.
	 */
	public ThemLikeMessage[] messages;
	/**
	 * Per-recipient send status: 1 is set by a success broadcast, 2 by a failure broadcast or a
	 * missing number, and any other value counts as not sent.
	 */
	int[] smsState;
	/**
	 * Selects which candidate in messages[i].refreshMessageOutputImp is in use for recipient i;
	 * allocated as zeros, so the first candidate is used, and shared with the adapter.
	 */
	int[] indexs;

	
	Button option;
	Button useNickBtn;
	Button changeNickBtn;

	
	/**
	 * Filled by choosePhone when sending first starts; filter treats a null receiverName as
	 * "sending has not started yet".
	 */
	String[] receiverName;
	String[] receiverNumber;
	
	/**
	 * Final text per recipient, including the "nickname，" prefix when useNick is on and any
	 * sign-off appended at the end.
	 */
	String[] text;
	
	/**
	 * When non-null, texts came in the intent and each successful send clones this record; when
	 * null, ThemLikeTask supplies the messages.
	 */
	ForwardMessageData110 dataTemplate;
	/**
	 * Gets one record per successful send; CareLogTask uploads the list and then clears it.
	 */
	List<ForwardMessageData110> dataForServer;
	
	/**
	 * Day stamp (yyyyMMdd) taken when sending starts and stored as each reached recipient's last
	 * care date.
	 */
	String nowStr;
	
	boolean useNick;
	/**
	 * Sign-off per recipient, appended to the end of its text; a null array means no recipient has
	 * one.
	 */
	String[] selfNicknames;
	
	//短信用
    int index=0;
    SmsManager smsMgr;
    //发送状态
    public boolean isSend;
    //通知
	String action="calrivo.net";
	/**
	 * Created once in choosePhone; each send adds one entry per message part.
	 */
	ArrayList<PendingIntent> pi;
	
	/**
	 * Local draft key. filter deletes this draft once sending starts, and DraftTask replaces the
	 * key with the time stamp of the drafts it just saved.
	 */
	String draftTime;
	
	/**
	 * Set when leaving with the back key, so CareLogTask does not open its result dialog on a
	 * closing activity.
	 */
	boolean finish=false;
	/**
	 * Set when the loop stopped at the user's request; the next filter call then resumes with send
	 * at the current index.
	 */
	boolean successStop=false;
	
	
	int sendSuccessCount=0;
	boolean waiting=false;
	

	/**
	 * The intent extras are read before the superclass onCreate runs, so receivers, text and
	 * smsState are already set when it continues.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		// The permission argument limits delivery to senders that hold IUService.SMS_PERMISSION;
		// onDestroy unregisters this receiver.
		registerReceiver(sendReceiver, new IntentFilter(PhonebookConstant.ACTION_SEND_SMS_RESULT), IUService.SMS_PERMISSION, null);
		Intent intent = getIntent();
		// smsState starts as all zeros, one entry per recipient.
		receivers=Convert.objs2careobjs(intent.getSerializableExtra("receiver")); 
		smsState=new int[receivers.length];
		text=intent.getStringArrayExtra("text");
		useNick=intent.getBooleanExtra("useNick", true);
		String selfNickname=intent.getStringExtra("selfNickname");
		// A single sign-off from the caller is copied to every recipient, and ThemLikeTask later
		// appends it to every candidate.
		if(selfNickname!=null){
			selfNicknames=new String[receivers.length];
			for(int i=0;i<selfNicknames.length;i++){
				selfNicknames[i]=selfNickname;
			}
		}
		
		// A null template selects fetch mode, where text is rebuilt from the server's candidates.
		dataTemplate=(ForwardMessageData110) intent.getSerializableExtra("datatemplate");
		draftTime=intent.getStringExtra("draftTime");
		super.onCreate(savedInstanceState);
	}

	protected void build() {
		
		//总体
		setContentView(R.layout.sms_pre);
		//标题
		navigation=(Navigation) findViewById(R.id.navigation);
		//列表
		listview=(ListView) findViewById(R.id.sms_pre_list);
		//底部部分
		option=(Button) findViewById(R.id.sms_pre_option);

		useNickBtn=(Button) findViewById(R.id.nick_use);
		changeNickBtn=(Button) findViewById(R.id.nick_change);

		
		super.build();
	}

	protected void updateView() {
		if(useNick){
			useNickBtn.setText("取消昵称");
		}else{
			useNickBtn.setText("使用昵称");
		}
		
		// A lone recipient gets a footer button that promotes group sending. That footer row sits
		// at position receivers.length, which is why item clicks at or beyond that position are
		// ignored.
		if(receivers.length==1){
			RelativeLayout layout=new RelativeLayout(this);
			layout.setGravity(Gravity.CENTER);
			layout.setPadding(30, 30, 30, 30);
			
			Button masstips=new Button(this);
			masstips.setTextColor(Color.WHITE);
			masstips.setBackgroundResource(R.drawable.btn_careobject);
			masstips.setText("昵称群发更精彩");
			masstips.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					new AlertDialog.Builder(SMSPreActivity.this)
					.setTitle("提示")
					.setMessage("尝试使用带昵称群发短信功能，会给您带来更多的便捷!")
					.setPositiveButton("知道了",null)
					.setNegativeButton("看看效果",new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							Drawable tips=getResources().getDrawable(R.drawable.massshow);
							new ImageDialog(SMSPreActivity.this,null,tips).show();
						}
					}).show();
				}
			});
			
			layout.addView(masstips);
			
			listview.addFooterView(layout);
		}

		// In fetch mode the adapter stays null until ThemLikeTask finishes, so the handlers below
		// check adapter before they touch text.
		if(dataTemplate!=null){
			adapter=new SMSPreAdapter(SMSPreActivity.this, receivers, text,smsState);
			listview.setAdapter(adapter);
		}else{
			new ThemLikeTask().execute(receivers);
		}
		navigation.title("短信预览");
		
		// Saves a draft for every recipient under one shared yyyyMMddHHmmss stamp. In fetch mode
		// the message id comes from the chosen candidate: if indexs[2] is 1, recipient 2's draft
		// uses the id of messages[2]'s second candidate.
		navigation.function("保存草稿", new View.OnClickListener() {
			
			public void onClick(View v) {
				SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
				String timeStr=sdf.format(new Date());

				if(dataTemplate!=null){
					MessageWeb[] draftStructs=new MessageWeb[receivers.length];
					for(int i=0;i<draftStructs.length;i++){
						draftStructs[i]=new MessageWeb(receivers[i].getStakeholderId(),timeStr,text[i],dataTemplate.messageId);
					}
					new DraftTask().execute(draftStructs);
				}else if(messages!=null){
					MessageWeb[] draftStructs=new MessageWeb[receivers.length];
					for(int i=0;i<draftStructs.length;i++){
						draftStructs[i]=new MessageWeb(receivers[i].getStakeholderId(),timeStr,text[i],messages[i].refreshMessageOutputImp[indexs[i]].messageId);
					}
					new DraftTask().execute(draftStructs);
				}else{
					Toast.makeText(SMSPreActivity.this, "没有可保存的信息内容", Toast.LENGTH_SHORT).show();
				}
			}
		});
		super.updateView();
	}

	protected void bind() {
		option.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Sending to more than 10 recipients requires Config.checkAble. Otherwise a
				// purchase prompt appears, a different one for enterprise accounts, and nothing is
				// sent.
				if(receivers.length>10&&!Config.checkAble(SMSPreActivity.this)){
					boolean isEtp=new Config(SMSPreActivity.this).isEtp();
					if(isEtp){
						payDialog();
					}else{
						payDialog("非高级会员每次群发上限为10人,点击购买体验更多精彩").show();
					}
					
				}else{
					// With greetings on, recipients whose name is longer than four characters and
					// who have no nickname are listed, joined by a full-width comma, and the user
					// must confirm before sending. Shorter names are used directly as the
					// greeting.
					if(useNick){
						String needNick=null;
						for(int i=0;i<receivers.length;i++){
							CareObject careobject=receivers[i];
							String name=careobject.getName();
							String nick=careobject.getNikName();
							if(name.length()>4&&(nick==null||nick.equals(""))){
								if(needNick==null)needNick=name;
								else needNick+="，"+name;
							}
						}
						if(needNick!=null){
							new AlertDialog.Builder(SMSPreActivity.this)
							.setTitle("提示")
							.setMessage(needNick+"未设置昵称,是否继续发送")
							.setPositiveButton("发送", new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
									filter();
								}
							})
							.setNegativeButton("取消", null)
							.show();
						}else{
							filter();
						}
					}else{
						filter();
					}				
				}
				
			}
		});
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				//底部提示行不对应收件人
				if(position>=receivers.length)return;
				
				AlertDialog dialog=new AlertDialog.Builder(SMSPreActivity.this)
				.setTitle("请选择")
				.setItems(new String[]{"编辑发给"+receivers[position].getName()+"的短信","删除发给"+receivers[position].getName()+"的短信","更换落款"}, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							final EditText textEdt=new EditText(SMSPreActivity.this);
							textEdt.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
							textEdt.setText(text[position]);
							
							
							new AlertDialog.Builder(SMSPreActivity.this)
									.setTitle("编辑信息")
									.setView(textEdt)
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										
										public void onClick(DialogInterface dialog, int which) {
											final String newText=textEdt.getText().toString().trim();
											// The part of the text before the first full-width
											// comma is taken as the greeting. If only that part
											// changed, for example from "小王，生日快乐" to "王哥，生日快乐",
											// the user is offered to save "王哥" as the nickname.
											if(useNick){
												int nicknameEnd1=text[position].indexOf("，");
												int nicknameEnd2=newText.indexOf("，");
												if(nicknameEnd2>0&&nicknameEnd1>0&&text[position].substring(nicknameEnd1).equals(newText.substring(nicknameEnd2))){
													final String nickname1=text[position].substring(0, nicknameEnd1);
													final String nickname2=newText.substring(0, nicknameEnd2);
													if(!nickname1.equals("")&&!nickname2.equals("")&&!nickname1.equals(nickname2)){
														final CareObject care=receivers[position];
														new AlertDialog.Builder(SMSPreActivity.this)
																.setTitle("提示")
																.setMessage(care.getName()+"的昵称是否保存为："+nickname2)
																.setPositiveButton("是", new DialogInterface.OnClickListener() {
																	
																	public void onClick(DialogInterface dialog, int which) {
																		// The recipient in receivers is updated at once. The
																		// thread then updates the app's care map entry,
																		// writes the map to XML, and sends the nickname to
																		// the server only when NetHelper reports a network.
																		care.setNikName(nickname2);
																		new Thread(){
																			public void run() {
																				CareObject care=receivers[position];
																				IuApp app=(IuApp) getApplication();
																				Map<Long, CareObject> careMap=app.getCareObjectMap(SMSPreActivity.this);
																				careMap.get(care.getStakeholderId()).setNikName(nickname2);
																				CareObjectXMLDataHelper.getInstance().save(SMSPreActivity.this, careMap, null, null, null);
																				if(NetHelper.state(SMSPreActivity.this, false, null)){
																					ICE ice=new ICE(SMSPreActivity.this);
																					Config config=new Config(SMSPreActivity.this);
																					ice.recomoposeStakeholderNkname(config.getUserAccount(),care.getStakeholderId(),care.getNikName());
																				}
																				
																				super.run();
																			}
																		}.start();
																		
																		
																	}
																})
																.setNegativeButton("否", null)
																.show();
													}
												}
											}
											
											// The edited text is kept in every case. In fetch mode
											// the chosen candidate's messageText is overwritten as
											// well, so the record matches what the list shows.
											text[position]=newText;
											if(dataTemplate==null){
												messages[position].refreshMessageOutputImp[indexs[position]].messageText=newText;
											}
											adapter.notifyDataSetChanged();
										}
									}).setNegativeButton("取消", null).show();
							break;
							// 可以选择不再群发此人
						case 1:
							// The list must keep at least one recipient, which also keeps
							// DraftTask's params[0] valid.
							if(receivers.length==1){
								Toast.makeText(SMSPreActivity.this, "至少保留一个收件人", Toast.LENGTH_SHORT).show();
							}else{
								// Every parallel array is rebuilt one shorter: entries before
								// position are copied as they are, later ones move down by one.
								// Removing position 1 from [A,B,C] gives [A,C].
								CareObject[] oldReceivers=receivers;
								String[] oldText=text;
								int[] oldState=smsState;
								String[] oldReceiverNumber=receiverNumber;
								String[] oldReceiverName=receiverName;
								String[] oldSelfNicknames=null;
								
								receivers=new CareObject[oldReceivers.length-1];
								text=new String[oldText.length-1];
								smsState=new int[oldState.length-1];
								// receiverNumber and receiverName exist only after sending has
								// started.
								if(receiverNumber!=null){
									receiverNumber=new String[oldReceiverNumber.length-1];
									receiverName=new String[oldReceiverName.length-1];
								}
								if(selfNicknames!=null){
									oldSelfNicknames=selfNicknames;
									selfNicknames=new String[oldSelfNicknames.length-1];
								}
								
								ThemLikeMessage[] oldMessages=null;
								int[] oldindexs=null;
								// messages and indexs exist only in fetch mode.
								if(dataTemplate==null){
									oldMessages=messages;
									oldindexs=indexs;
									
									messages=new ThemLikeMessage[oldMessages.length-1];
									indexs=new int[oldindexs.length-1];
								}
								
								
								
								for(int i=0;i<receivers.length;i++){
									if(i<position){
										receivers[i]=oldReceivers[i];
										text[i]=oldText[i];
										smsState[i]=oldState[i];
										if(receiverNumber!=null){
											receiverNumber[i]=oldReceiverNumber[i];
											receiverName[i]=oldReceiverName[i];
										}
										if(dataTemplate==null){
											messages[i]=oldMessages[i];
											indexs[i]=oldindexs[i];
										} 
										if(oldSelfNicknames!=null){
											selfNicknames[i]=oldSelfNicknames[i];
										}
									}else{
										receivers[i]=oldReceivers[i+1];
										text[i]=oldText[i+1];
										smsState[i]=oldState[i+1];
										if(receiverNumber!=null){
											receiverNumber[i]=oldReceiverNumber[i+1];
											receiverName[i]=oldReceiverName[i+1];
										}
										if(dataTemplate==null){
											messages[i]=oldMessages[i+1];
											indexs[i]=oldindexs[i+1];
										}
										if(oldSelfNicknames!=null){
											selfNicknames[i]=oldSelfNicknames[i+1];
										}
									}
								}
								
								// Keeps index on the same next recipient when an earlier one is
								// removed: with index 3, removing position 1 makes index 2, which
								// is the recipient that was at 3.
								if(index>position){
									index--;
								} 
								// The adapter must be given the new arrays because the old ones
								// were replaced, not edited.
								adapter.updateDate(receivers, text,smsState);
								adapter.notifyDataSetChanged();
							}
							
							break;
							
						// The user's sign-offs are stored in Config as one string separated by
						// "@@".
						case 2:
							Config config=new Config(SMSPreActivity.this);
							String nickStr=config.getUserNickName();
							if(nickStr!=null&&!nickStr.equals("")){
								final String[] nickNames=nickStr.split("@@");
								
								// With a single sign-off the item works as a toggle: it appends
								// the sign-off if this recipient has none and removes it
								// otherwise. Removal uses a quoted pattern anchored at the end, so
								// only the trailing copy is cut.
								if(nickNames.length==1){
									if(selfNicknames==null){
										// Allocated on first use. Other positions stay null, which
										// means those recipients have no sign-off.
										selfNicknames=new String[receivers.length];
										selfNicknames[position]=nickNames[0];
										text[position]+=nickNames[0];
									}else if(selfNicknames[position]!=null){
										text[position]=text[position].replaceFirst(Pattern.quote(selfNicknames[position])+"$", "");
										selfNicknames[position]=null;
									}else{
										selfNicknames[position]=nickNames[0];
										text[position]+=nickNames[0];
									}
									adapter.notifyDataSetChanged();
								}else{
									// With several sign-offs the user picks one; any sign-off
									// already at the end of the text is removed before the chosen
									// one is appended.
									new AlertDialog.Builder(SMSPreActivity.this)
									.setTitle("选择落款")
									.setItems(nickNames, new DialogInterface.OnClickListener() {
										
										public void onClick(DialogInterface dialog, int which) {
											if(selfNicknames==null){
												selfNicknames=new String[receivers.length];
											}else if(selfNicknames[position]!=null){
												text[position]=text[position].replaceFirst(Pattern.quote(selfNicknames[position])+"$", "");
											}
											text[position]+=nickNames[which];
											selfNicknames[position]=nickNames[which];
											adapter.notifyDataSetChanged();
										}
									}).show();
									
								}
								
							}else{
								Toast.makeText(SMSPreActivity.this, "请先设置您的落款", Toast.LENGTH_SHORT).show();
							}
							
							break;
						}
					}
				})
				.setNegativeButton("取消", null)
				.show();
				
			}
		});
		useNickBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				//切换useNick后,给text和messages加上或去掉称呼前缀
				useNickBtn.setText(useNick?"使用昵称":"取消昵称");
				useNick=!useNick;
				// Before the adapter exists only the flag changes; ThemLikeTask applies the prefix
				// when it finishes.
				if(adapter==null)return;
				for(int i=0;i<text.length;i++){
					CareObject careobject=receivers[i];
					String nickItem=careobject.getNikName();
					if(nickItem==null||nickItem.equals("")){
						nickItem=careobject.getName();
					}
					// The prefix is the nickname, or the name when no nickname is set, followed by
					// a full-width comma. Removal strips the first exact match of that same
					// prefix.
					if(useNick)text[i]=nickItem+"，"+text[i];
					else{
						text[i]=text[i].replaceFirst(Pattern.quote(nickItem+"，"), "");
					}
				}
				
				
				// Every candidate gets the same change, so switching to another candidate keeps
				// the greeting in step.
				if(dataTemplate==null){
					for(int j=0;j<messages.length;j++){
						MessageTeId[] itemMessages=messages[j].refreshMessageOutputImp;
						
						CareObject careobject=receivers[j];
						String nickItem=careobject.getNikName();
						if(nickItem==null||nickItem.equals("")){
							nickItem=careobject.getName();
						}
						
						for(int k=0;k<itemMessages.length;k++){
							String msgItem=itemMessages[k].messageText;
							if(useNick)msgItem=nickItem+"，"+msgItem;
							else{
								msgItem=msgItem.replaceFirst(Pattern.quote(nickItem+"，"), "");
							}
							itemMessages[k].messageText=msgItem;
						}
					}
				}
				
				
				
				
				adapter.notifyDataSetChanged();
			}
		});
		
		changeNickBtn.setOnClickListener(new View.OnClickListener() {
			// Kept on the listener so the dismiss handler can ask the panel which recipients'
			// nicknames changed.
			NickPanel nickPanel;

			public void onClick(View v) {
				// The dialog builds the NickPanel over receivers in its own onCreate. Both the
				// panel's callback and any touch on the dialog dismiss it.
				AlertDialog dialog=new AlertDialog(SMSPreActivity.this){
					protected void onCreate(Bundle savedInstanceState) {
						nickPanel=new NickPanel(SMSPreActivity.this,receivers,new View.OnClickListener() {							
							public void onClick(View v) {
								dismiss();
							}
						});
						
						
						setContentView(nickPanel);
					}
					
					public boolean onTouchEvent(MotionEvent event) {
						dismiss();
						return super.onTouchEvent(event);
					}					
				};
				// On dismiss, every recipient is written back into the app's care map and the map
				// is saved on a background thread.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {					
					public void onDismiss(DialogInterface dialog) {
						IuApp app=(IuApp) getApplication();
						Map<Long, CareObject> careMap=app.getCareObjectMap(SMSPreActivity.this);//此变量用于接收数据，更新关系表
						for(int i=0;i<receivers.length;i++){
							CareObject careObject=receivers[i];
							careMap.put(careObject.getStakeholderId(), careObject);
						}	
						new Thread(){
							public void run() {	
								IuApp app=(IuApp) getApplication();
								CareObjectXMLDataHelper.getInstance().save(SMSPreActivity.this, app.getCareObjectMap(SMSPreActivity.this), null, null, null);
							};
						}.start();
						
						// Created on the UI thread, so toasts posted from the upload thread run on
						// the UI thread.
						final Handler handler=new Handler();
						
						// Nicknames go to the server only for recipients flagged by getNickState,
						// and only when NetHelper.state reports a usable network. Each failed
						// upload shows its own toast.
						if(NetHelper.state(SMSPreActivity.this, true, "您的网络有些问题哦,云端保存失败,建议在网络较好时重新设置")){
							new Thread(){
								public void run() {
									boolean[] nickState=nickPanel.getNickState();
									ICE ice=new ICE(SMSPreActivity.this);
									for(int i=0;i<nickState.length;i++){
										if(nickState[i]){
											final CareObject careObject=receivers[i];
											Config config=new Config(SMSPreActivity.this);
											final RecmoposeStakeholderNknameOutput output=ice.recomoposeStakeholderNkname(config.getUserAccount(),careObject.getStakeholderId(),careObject.getNikName());
											if(output==null||!output.rst){
												handler.post(new Runnable() {
													
													public void run() {
														Toast.makeText(SMSPreActivity.this, careObject.getName()+"昵称云端保存失败,建议在网络较好时重新设置", Toast.LENGTH_SHORT).show();
														
													}
												});
											}
										}
									}									
								}
							}.start();
						}


						
						// With greetings on, each flagged recipient keeps its text after the first
						// full-width comma and gets the new nickname in front: "小王，你好" with the
						// nickname 王哥 becomes "王哥，你好".
						if(useNick&&adapter!=null){
							final boolean[] nickState=nickPanel.getNickState();
							for(int i=0;i<nickState.length;i++){
								if(nickState[i]){
									String nickStr=receivers[i].getNikName();
									if(nickStr==null||nickStr.equals(""))nickStr=receivers[i].getName();
									
									text[i]=nickStr+"，"+text[i].substring(text[i].indexOf("，")+1);
									
									if(dataTemplate==null){
										MessageTeId[] itemMessages=messages[i].refreshMessageOutputImp;
										for(int j=0;j<itemMessages.length;j++){
											String msgItem=itemMessages[j].messageText;
											msgItem=nickStr+"，"+msgItem.substring(msgItem.indexOf("，")+1);
											itemMessages[j].messageText=msgItem;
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
	
	
	/**
	 * Starts, resumes or re-arms sending. On the first run it sets up the arrays and starts the
	 * loop through choosePhone. After a completed stop it calls send at the current index. If a
	 * stop was requested while a message was still in flight, it only sets isSend again and shows
	 * the status dialog, and that message's result broadcast keeps the loop going.
	 */
	public void filter(){
		// Without an adapter there are no texts to send yet.
		if(adapter==null)return;
		// The draft this screen was opened from is deleted once sending begins.
		if(draftTime!=null&&!draftTime.equals("")){
			new Thread(){
				public void run() {
					new DBAdapter(SMSPreActivity.this).draftDel(draftTime);
				};
			}.start();
		}
		if(receiverName==null){
			dataForServer=new ArrayList<ForwardMessageData110>();
            
            long nowTime=System.currentTimeMillis();  
            Date nowDate=new Date(nowTime);  
            SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
            nowStr=sdf.format(nowDate);
            
            receiverName=new String[receivers.length];
            receiverNumber=new String[receivers.length];
            // The state array is taken from the adapter and replaces the field, so both refer to
            // the same statuses from here on.
            smsState=adapter.getState();
            choosePhone(index);
		}else if(successStop){
			successStop=false;
			isSend=true;
			send();
		}else{
			isSend=true;
		
			if (smsStateDialog!= null&&smsStateDialog.isShowing()) smsStateDialog.dismiss();
	        smsStateDialog=new AlertDialog.Builder(SMSPreActivity.this)
			.setTitle("发送状态")
			.setMessage("正在发送给"+receiverName[index]+"...")
			.setPositiveButton("停止发送", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						if(index<text.length){
							Toast.makeText(SMSPreActivity.this, "正在停止...", Toast.LENGTH_SHORT).show();
							option.setText("继续发送");
							isSend=false;
						}
					}
			}).show();
			
			smsStateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if(keyCode==KeyEvent.KEYCODE_BACK){
						if(index<text.length){
							Toast.makeText(SMSPreActivity.this, "正在停止...", Toast.LENGTH_SHORT).show();
							option.setText("继续发送");
							isSend=false;
						}
					}
					return false;
				}
			});
		}
	}
	
	protected void onDestroy() {
		unregisterReceiver(sendReceiver);
		super.onDestroy();
	}
    
    /**
     * The back key returns the current recipients and the greeting choice to the caller as
     * RESULT_OK, and sets finish so no result dialog appears afterwards.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean state=true;
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		finish=true;
    		Intent intent = getIntent();
			intent.putExtra("receiver", receivers);
			intent.putExtra("useNick", useNick);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			state=super.onKeyDown(keyCode, event);
		}
		return state;
	};
	
	
	/**
	 * Fills names and numbers from the given position onward. The loop starts only when it is not
	 * already running; the SmsManager and the PendingIntent list are created at that point.
	 */
	private void choosePhone(int index){
        for(int i=index ;i<receivers.length;i++){
        	CareObject careObject=receivers[i];
            receiverName[i]=careObject.getName();
            receiverNumber[i]=careObject.getCurrentPhone();
        }
        
        if(!isSend){
        	isSend=true;
        	smsMgr = SmsManager.getDefault();
        	pi = new ArrayList<PendingIntent>();
        	send();
        }
      
    }
	
	/**
	 * Sends the message at index. It always replaces the status dialog, whose stop button or back
	 * key clears isSend; onKey returns false, so the dialog still handles back as usual.
	 */
	private void send(){
		if (smsStateDialog!= null&&smsStateDialog.isShowing()) smsStateDialog.dismiss();
        smsStateDialog=new AlertDialog.Builder(SMSPreActivity.this)
		.setTitle("发送状态")
		.setMessage("正在发送给"+receiverName[index]+"...")
		.setPositiveButton("停止发送", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					if(index<text.length){
						Toast.makeText(SMSPreActivity.this, "正在停止...", Toast.LENGTH_SHORT).show();
						option.setText("继续发送");
						isSend=false;
					}
				}
		}).show();
		
		smsStateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK){
					if(index<text.length){
						Toast.makeText(SMSPreActivity.this, "正在停止...", Toast.LENGTH_SHORT).show();
						option.setText("继续发送");
						isSend=false;
					}
				}
				return false;
			}
		});
        
        // When a number exists, a copy goes to the SMS provider as an unread outbox message. The
        // text is then split into parts, and every part gets a PendingIntent carrying the provider
        // id, this recipient's position, the part count and a "name<number>" address.
        if(receiverNumber[index]!=null){

        	Uri uri = Uri.parse("content://sms/");
        	 
        	  ContentResolver cr = getContentResolver();
        	 
        	  ContentValues values = new ContentValues();
        	 
        	  // 时间
        	  values.put("date", System.currentTimeMillis());
        	 
        	  // 阅读状态
        	  values.put("read", 0);
        	 
        	  // 短信类型 发件箱
        	  values.put("type", PhonebookConstant.SMS_TYPE_OUTBOX);
        	 
        	  // 发送短信的目的电话号码
        	  values.put("address", receiverNumber[index]);
        	 
        	  // 发送短信的内容
        	  values.put("body", text[index]);
        	 
        	  // 插入 发件箱
        	  Uri uriByInsert = cr.insert(uri, values);
        	  
        	  // Without an inserted row the id falls back to 0.
        	  long smsId = uriByInsert==null?0:ContentUris.parseId(uriByInsert);
            
            

        	  // Only logs the status and type columns of any inbox row with that id.
        	  Cursor cursor = cr.query(Uri.parse("content://sms/inbox"), new String[] { "status","type" }, "_id=" + smsId,
        	    null, null);
        	  
        	  while (cursor.moveToNext()) {
        		  
        	   Log.e("state", cursor.getString(0));
        	   
        	   Log.e("type", cursor.getString(1));
        	  
        	  }
        	  cursor.close();

        	String number=receiverNumber[index];
        	ArrayList<String> strList=smsMgr.divideMessage(text[index]);
        	
        	// The position is captured here because index moves on before results arrive.
        	int sendIndex=index;
        	for (int i = 0; i < strList.size(); i++) {
         		
         		Intent intent=new Intent(PhonebookConstant.ACTION_SEND_SMS);
            	intent.putExtra("smsId", smsId);
            	intent.putExtra("sendIndex", sendIndex);
            	intent.putExtra("size", strList.size());
            	intent.putExtra("address", receiverName[index]+"<"+number+">");
         		// With request code 0 and FLAG_UPDATE_CURRENT, each call returns the matching
         		// existing PendingIntent with its extras replaced by the latest ones.
         		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        		pi.add(pendingIntent);
        	}

        	// sendReceiver picks up the outcome from an ACTION_SEND_SMS_RESULT broadcast that
        	// carries sendIndex.
        	smsMgr.sendMultipartTextMessage(number, null, strList, pi, null);
        }else{
        	// A recipient without a number is marked failed and skipped; the loop continues
        	// through the handler, not by calling itself.
        	smsState[index]=2;
        	index++;
        	sendHandler.sendMessage(new Message());
        }
		
	}
	
	/**
	 * Runs when the loop ends, whether all recipients were reached or the user stopped it. It
	 * saves the care map locally with the current time stamp, and uploads the care log when a
	 * network is available, or else just closes the status dialog.
	 */
	private void sendOver(){
		//云端保存此次发送信息

		new Thread(){
			public void run() {
				IuApp app=(IuApp) getApplication();
				Map<Long, CareObject> careMap=app.getCareObjectMap(SMSPreActivity.this);
				CareObjectXMLDataHelper.getInstance().save(getApplicationContext(), careMap, null, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), null);	
			}
		}.start();
		
		if(NetHelper.state(SMSPreActivity.this, true, "您的网络有些问题哦,本次关怀记录云端保存失败")){
			new CareLogTask().execute();
		}else if(smsStateDialog!= null&&smsStateDialog.isShowing()){
			smsStateDialog.dismiss();
		}

		
		//发送完成
		if(index==receivers.length){
			option.setText("返回");
			option.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					boolean smsAllSuccess=true;
					for(int i=0;i<smsState.length;i++){
						if(smsState[i]!=1){
							smsAllSuccess=false;
							break;
						}
					}
					// The caller is told sendOver only when every recipient's state is 1.
					if(smsAllSuccess){
						Intent intent=getIntent();
						intent.putExtra("sendOver", true);
						setResult(RESULT_OK, intent);
					}
					
					SMSPreActivity.this.finish();
				}
			});
			
		}
	}
	
	/**
	 * Continues the loop while isSend is set and recipients remain. A stop still runs sendOver for
	 * what was sent so far, then marks successStop so filter can resume at index.
	 */
	private void sendNext(){
		if (isSend) {
			if (receiverName.length > index) {
				send();
			} else {
				Log.e("over", "发完了");
				sendOver();
			}
		}else{
			Log.e("over", "isSend==false");
			sendOver();
			successStop=true;
		}
		
		adapter.notifyDataSetChanged();
	}
	
	

	/**
	 * Each step arrives as a posted message, so the next send starts from the main looper and not
	 * inside the receiver or dialog callback.
	 */
	Handler sendHandler=new Handler(){
		public void handleMessage(Message msg) {
			sendNext();
		};
	};
	
	
	private BroadcastReceiver sendReceiver = new BroadcastReceiver() {  
	    public void onReceive(Context context, Intent intent) {  
	        boolean result=intent.getBooleanExtra("result", false);
	        int sendIndex=intent.getIntExtra("sendIndex", 0);
	        // Out-of-range positions are ignored, for example when recipients were removed after
	        // the message left.
	        if(sendIndex<0||sendIndex>=smsState.length||sendIndex>=receivers.length){
	        	return;
	        }
	        // On success the state becomes 1, the recipient's last care date becomes nowStr and it
	        // is marked not ignored, and the recipient is stored in the app's care map.
	        if(result){
	        	sendSuccessCount++;
	            smsState[sendIndex]=1;
	            adapter.notifyDataSetChanged();
	            
	            CareObject careObject=receivers[sendIndex];
	            careObject.setLastDate(nowStr);
	            careObject.setLastIsIgnor(false);
	            
	            IuApp app=(IuApp) getApplication();
	            Map<Long, CareObject> careMap=app.getCareObjectMap(SMSPreActivity.this);
	            careMap.put(careObject.getStakeholderId(), careObject);
	      
	            // Fetch mode builds a new record from the chosen candidate's id with the current
	            // time stamp; template mode clones the template and sets only the text and the
	            // recipient id.
	            if(dataTemplate==null){
	            	String currentTimeStr=new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		            
		            ForwardMessageData110 dataItem=new ForwardMessageData110(
		            		currentTimeStr,
		            		messages[sendIndex].refreshMessageOutputImp[indexs[sendIndex]].messageId,
		            		text[sendIndex],
		            		1,
		            		receivers[sendIndex].getStakeholderId(),
		            		false,
		            		0);
		            dataForServer.add(dataItem);
	            }else{
	            	ForwardMessageData110 dataItem =(ForwardMessageData110)dataTemplate.clone();
	            	dataItem.messageText=text[sendIndex];
	            	dataItem.receivedStakeholderId=receivers[sendIndex].getStakeholderId();
	            	dataForServer.add(dataItem);
	            }
	            
	        }else{
	            smsState[sendIndex]=2;
	            adapter.notifyDataSetChanged();
	        }


        	// index moves on once per broadcast, whatever sendIndex the broadcast carried, and the
        	// next step is then queued.
        	index++;
        	sendHandler.sendMessage(new Message());
        	
	    }  
	};
	
	
	/**
	 * Uploads the collected send records as a care log and then reports the outcome. The list is
	 * cleared after the upload, so a later resume only sends new records.
	 */
	class CareLogTask extends AsyncTask<Void, Void, CareObjectTagOutput110>{

		protected void onPreExecute() {
			if (smsStateDialog!= null&&smsStateDialog.isShowing()) smsStateDialog.dismiss();
			smsStateDialog= ProgressDialog.show(SMSPreActivity.this, null, "关怀记录正在云端保存...", true,true);
			super.onPreExecute();
		}
		
		protected CareObjectTagOutput110 doInBackground(Void... params) {
			Config config=new Config(SMSPreActivity.this);
			ForwardMessageInput110 forwardMessageInputI=new ForwardMessageInput110(config.getUserAccount(),dataForServer.toArray(new ForwardMessageData110[dataForServer.size()]));
			ICE ice=new ICE(SMSPreActivity.this);
			CareObjectTagOutput110 output=ice.forwardMessage(forwardMessageInputI,config.getUserEtpInfo());
			dataForServer.clear();
			return output;
		}
		
		/**
		 * The summary lists the names of recipients in state 2, or the success count when there
		 * are none, followed by the cloud save result: a failure message when there is no reply,
		 * the server's reason when rst is false, or a success message. Recipients still in state 0
		 * appear in neither part.
		 */
		protected void onPostExecute(CareObjectTagOutput110 result) {
			
			//提示发送失败的收件人以及本次关怀记录的云端保存结果
			StringBuffer warnSb = null;
			int len=smsState.length;
			for(int i=0;i<len;i++){
				if(smsState[i]==2){
					if(warnSb==null){
						warnSb=new StringBuffer();
					}else{
						warnSb.append("，");
					}
					warnSb.append(receiverName[i]);
				}
				
			}
			
			if(warnSb==null){
				warnSb=new StringBuffer("共成功关怀"+sendSuccessCount+"人,");
			}else{
				warnSb.append("发送失败,");
			}
			
			if(result==null){
				warnSb.append("本次关怀记录云端保存失败");
			}else if(!result.rst){
				warnSb.append(result.reason);
			}else{
				warnSb.append("本次关怀记录云端保存成功");
			}

			if (smsStateDialog!= null&&smsStateDialog.isShowing()) smsStateDialog.dismiss();
			// Skipped when the activity is closing because of the back key.
			if(!finish){
				smsStateDialog=new AlertDialog.Builder(SMSPreActivity.this)
				.setTitle("发送结果")
				.setMessage(warnSb)
				.setPositiveButton("确定", null)
				.show();
			}
			super.onPostExecute(result);
		}
		
	}
	
	
	/**
	 * Saves the current texts as local drafts, one per recipient.
	 */
	class DraftTask extends AsyncTask<MessageWeb, Void, Void>{
		ProgressDialog dialog;

		protected void onPreExecute() {
			dialog=ProgressDialog.show(SMSPreActivity.this, null, "正在保存...", true,true);
			super.onPreExecute();
		}
		
		protected Void doInBackground(MessageWeb... params) {
			// The previous key is passed with the new drafts. The new key is the first draft's
			// send time, which all drafts share because updateView stamps them at once.
			new DBAdapter(SMSPreActivity.this).addDraft(params,draftTime);
			draftTime=params[0].sendTime;
			return null;
		}
		
		protected void onPostExecute(Void result) {
			if(dialog!=null&&dialog.isShowing())dialog.dismiss();
			Toast.makeText(SMSPreActivity.this, "草稿保存成功", Toast.LENGTH_SHORT).show();
			super.onPostExecute(result);
		}
	}
	
	
	/**
	 * Asks the server for candidate messages for every recipient's stakeholder id and builds the
	 * list from the result.
	 */
	class ThemLikeTask extends AsyncTask<CareObject, Void, ThemLikeMessageOutput> {
		ProgressDialog dialog;

		protected void onPreExecute() {
			dialog=ProgressDialog.show(SMSPreActivity.this, null, "正在找他们喜欢的信息...", true,true);
			super.onPreExecute();
		}
		
		protected ThemLikeMessageOutput doInBackground(CareObject... params) {
			ThemLikeMessageInputSeq input=new ThemLikeMessageInputSeq();
			Config config=new Config(SMSPreActivity.this);
			input.userAccount=config.getUserAccount();

			ThemLikeMessageInput[] themLikeMessageInputIseq=new ThemLikeMessageInput[params.length];
			for(int i=0;i<params.length;i++){
				ThemLikeMessageInput itemInput=new ThemLikeMessageInput(params[i].getStakeholderId());
				themLikeMessageInputIseq[i]=itemInput;
			}
			
			input.themLikeMessageInputIseq=themLikeMessageInputIseq;
			
			ICE ice=new ICE(SMSPreActivity.this);
			return ice.getThemLikeMessage(input);
		}
		
		protected void onPostExecute(ThemLikeMessageOutput result) {
			if(dialog!=null&&dialog.isShowing())dialog.dismiss();
			// A reply that requestIsNull rejects closes the activity.
			if(requestIsNull(result)){
				finish();
			}else{
				if(result.rst){
					//确定消息数组
					messages=result.themLikeMessageISeq;
					
					// The greeting prefix and the sign-off go on every candidate. Care objects are
					// looked up in the app's map by the message's stakeholderId, while i also
					// indexes selfNicknames, so the messages are taken to follow the recipients'
					// order.
					if(selfNicknames!=null||useNick){
						Map<Long, CareObject> careMap=((IuApp) getApplication()).getCareObjectMap(SMSPreActivity.this);
						for(int i=0;i<messages.length;i++){
							MessageTeId[] messageForOne=messages[i].refreshMessageOutputImp;
							CareObject careobject=careMap.get(messages[i].stakeholderId);
							String nickStr=careobject.getNikName();
							if(nickStr==null||nickStr.equals(""))nickStr=careobject.getName();
							
							for(int j=0;j<messageForOne.length;j++){
								if(useNick)messageForOne[j].messageText=nickStr+"，"+messageForOne[j].messageText;
								if(selfNicknames!=null)messageForOne[j].messageText+=selfNicknames[i];
							}
						}
					}
					
					
					
					
					//确定固定文本
					text=new String[receivers.length];
					// Each text starts as the first candidate, matching the zeroed indexs built
					// below.
					for(int i=0;i<messages.length;i++){
						text[i]=messages[i].refreshMessageOutputImp[0].messageText;
					}
					
					
					
					
					
					IuApp app=(IuApp) getApplication();
					Config config=new Config(SMSPreActivity.this);
					String account=config.getUserAccount();
					List<StakeholderTag> tagList=app.getTagList(SMSPreActivity.this);
					//来生成列表
					indexs=new int[receivers.length];
					// Only this adapter gets messages and indexs, so switching candidates is
					// possible only in fetch mode.
					adapter=new SMSPreAdapter(SMSPreActivity.this, receivers, text,smsState, messages, indexs, account, tagList,useNick,selfNicknames);
					listview.setAdapter(adapter);
				}else{
					Toast.makeText(SMSPreActivity.this, result.reason, Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}
	}

}
