/*
 * Previews one SMS per receiver and lets the user edit, delete, sign and prefix each text with a
 * greeting nickname, then sends the texts one at a time and reports the outcome to the server.
 * Texts come either from the intent together with a ForwardMessageData110 template, or from
 * ThemLikeTask, which fetches several candidate messages per receiver. receivers, text, smsState,
 * receiverNumber, receiverName, selfNicknames, messages and indexs are parallel arrays indexed by
 * receiver position, so they must keep the same length. Sending runs filter, then choosePhone,
 * then send. SendReceiver writes each SMS result into smsState[index], and SendTask polls it every
 * two seconds and advances index. sendNext, on the main thread, then sends the next text or calls
 * sendOver, which saves care records locally and through CareLogTask.
 */
package net.calrivo.iuclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import java.util.TimerTask;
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
 * Expects the extras "receiver", "text", "useNick", "selfNickname", "datatemplate" and
 * "draftTime". On back it returns "receiver" and "useNick"; after a fully successful run, the 返回
 * button also returns "sendOver" set to true.
 */
public class SMSPreActivityBak extends BaseActivity{

	ListView listview;
	Button option,changeNickBtn,useNickBtn;
	
	/**
	 * Receivers in display and send order; its length sets the length of every other per-receiver
	 * array.
	 */
	CareObject[] receivers;
	
	SmsManager smsMgr;
	SendReceiver receiver;
	
	/**
	 * Text to send to each receiver, aligned by index with receivers; without a template it
	 * mirrors the chosen candidate in messages[i], greeting and signature included.
	 */
	String[] text;
	/**
	 * receiverNumber and receiverName stay null until filter starts the first run, and choosePhone
	 * fills them from index onwards; a null number makes send mark that receiver failed.
	 */
	String[] receiverNumber;
	String[] receiverName;
	
	/**
	 * Broadcast action shared by the PendingIntent handed to SmsManager and by the filter of
	 * SendReceiver, so the send result comes back to this activity.
	 */
	String action = "sms.example";
	ArrayList<PendingIntent> pi;
	
	/**
	 * When set, the texts come from the intent and each successful send clones this record for the
	 * server; when null, ThemLikeTask supplies messages and indexs.
	 */
	ForwardMessageData110 dataTemplate;
	/**
	 * Records of the successful sends, added by SendTask and uploaded and cleared by CareLogTask.
	 */
	List<ForwardMessageData110> dataForServer;
	AlertDialog smsStateDialog;
	
	/**
	 * finish is set on back, so CareLogTask shows no result dialog on a closing screen.
	 * successStop is set once sendOver has wound up a stopped run, which makes the next filter
	 * call restart the timer.
	 */
	boolean finish=false,successStop = false;
	/**
	 * True while sending should go on; the stop button and the back key in the status dialog set
	 * it false, and sendNext checks it before moving to the next receiver.
	 */
	public boolean isSend;
	/**
	 * Day stamp (yyyyMMdd) of the run, written as the last date into each receiver sent
	 * successfully.
	 */
	String nowStr;
	SMSPreAdapter adapter;

	/**当前处于第几个收信人之下,下标从0开始*/
	int index;
	/**
	 * sendSuccessCount counts receivers whose SMS reported success and is shown by CareLogTask.
	 * indexs[i] is the position in messages[i].refreshMessageOutputImp of the candidate chosen for
	 * receiver i; drafts and server records take their messageId from it.
	 */
	int sendSuccessCount=0,indexs[];

    /**
     * Signature appended to each receiver's text, or null where that receiver has none; the array
     * itself is null until the intent gives a signature or one is chosen in the item menu.
     */
    String[] selfNicknames;
	boolean waiting = false;
	
	/**
	 * Drives SendTask; it is cancelled by sendOver, by SendTask once index has passed the last
	 * receiver, and in onDestroy.
	 */
	Timer timer = null;
	/**发送状态:0-未发送,1-发送成功,2-发送失败*/
	int[] smsState;
	
	/**
	 * Candidate messages per receiver, as returned by ThemLikeTask; null while that request runs
	 * and when a template is used.
	 */
	public ThemLikeMessage[] messages;
	OptionWindow numberWindow;
    PopupWindow optionPop;

    /**
     * Whether each text starts with "nickname，"; where the nickname is empty, the receiver's name
     * is used instead.
     */
    boolean useNick;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras are read before super.onCreate, so every field they set is in place before
		// anything super.onCreate goes on to run.
		Intent intent = getIntent();
		receivers = Convert.objs2careobjs(intent.getSerializableExtra("receiver"));
		// Every state starts at 0, unsent.
		smsState = new int[receivers.length];
		
		text = intent.getStringArrayExtra("text");

        useNick = intent.getBooleanExtra("useNick",true);
        String selfNickname = intent.getStringExtra("selfNickname");
        if(selfNickname!=null) {
            //需要自己的昵称
            selfNicknames = new String[receivers.length];
            for(int i=0;i<selfNicknames.length;i++) {
                selfNicknames[i] = selfNickname;
            }
        }
		dataTemplate = (ForwardMessageData110) intent.getSerializableExtra("datatemplate");
		draftTime = intent.getStringExtra("draftTime");

		super.onCreate(savedInstanceState);
	}



    /**
     * Inflates the layout and looks up the views that updateView and bind work on.
     */
    protected void build() {
		setContentView(R.layout.sms_pre);
        navigation = (Navigation)findViewById(R.id.navigation);
		listview = (ListView) findViewById(R.id.sms_pre_list);
		option = (Button) findViewById(R.id.sms_pre_option);
        useNickBtn = (Button)findViewById(R.id.nick_use);
        changeNickBtn = (Button)findViewById(R.id.nick_change);
		super.build();
	}

	
	/**
	 * Names the stored draft this preview belongs to; filter deletes that draft once sending
	 * starts, and DraftTask replaces the value with the time of the newly saved draft.
	 */
	String draftTime;
	@Override
	protected void updateView() {
        // The label shows the action a tap would take: 取消昵称 (drop nicknames) while they are on,
        // 使用昵称 (use nicknames) while they are off.
        if(useNick) {
            useNickBtn.setText("取消昵称");
        } else {
            useNickBtn.setText("使用昵称");
        }
		// With a single receiver, a footer button is added that explains mass sending with
		// nicknames and can show an example image.
		if(receivers.length == 1) {
			RelativeLayout layout = new RelativeLayout(this);
			layout.setGravity(Gravity.CENTER);
			layout.setPadding(30, 30, 30, 30);
			Button masstips = new Button(this);
			masstips.setTextColor(Color.WHITE);
			masstips.setBackgroundResource(R.drawable.btn_careobject);
            masstips.setText("昵称群发更精彩");
			masstips.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					new Builder(SMSPreActivityBak.this)
					.setTitle("提示")
					.setMessage("尝试使用带昵称群发短信功能，会给您带来更多的便捷!")
					.setPositiveButton("知道了", null)
					.setNegativeButton("看看效果",new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Drawable tips = SMSPreActivityBak.this.getResources().getDrawable(R.drawable.massshow);
							new ImageDialog(SMSPreActivityBak.this,null, tips).show();
						}
						
					}).show();
				}
				
			});
			layout.addView(masstips);
			listview.addFooterView(layout);
		}
		
		// With a template, the texts from the intent are shown at once; otherwise ThemLikeTask
		// loads the candidates and builds the adapter when it returns.
		if(dataTemplate!=null) {
			adapter = new SMSPreAdapter(this,receivers,text,smsState);
			listview.setAdapter(adapter);
		} else {	
			new ThemLikeTask().execute(receivers);
		}
		navigation.title("短信预览");
		navigation.function("保存草稿", new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The same yyyyMMddHHmmss stamp goes into every row of this save, and DraftTask
				// keeps it as draftTime.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				String timeStr = dateFormat.format(new Date());
				if(dataTemplate!=null) {
					MessageWeb[] draftStructs = new MessageWeb[receivers.length];
					for(int i=0;i<draftStructs.length;i++){
						draftStructs[i] = new MessageWeb(receivers[i].getStakeholderId(),
								timeStr, text[i], dataTemplate.messageId);
					}
					new DraftTask().execute(draftStructs);
				} else if (messages!=null) {
					// Reached only once ThemLikeTask has set messages; before that, the toast
					// below is shown and nothing is saved.
					MessageWeb[] draftStructs = new MessageWeb[receivers.length];
					for(int i=0;i<draftStructs.length;i++){
						// The messageId comes from the candidate currently chosen for receiver i
						// through indexs[i].
						draftStructs[i] = new MessageWeb(receivers[i].getStakeholderId(),
								timeStr, text[i], messages[i].refreshMessageOutputImp[indexs[i]].messageId);
					}
					new DraftTask().execute(draftStructs);
				} else {
					Toast.makeText(SMSPreActivityBak.this, "没有可保存的信息内容", Toast.LENGTH_SHORT).show();
				}
			}
			
		});
		super.updateView();
	}
	
	@Override
	protected void bind() {
		
		option.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Up to 10 receivers may always be sent to; above that, Config.checkAble must
				// allow it, or else a purchase dialog is shown.
				if(receivers.length<=10 || Config.checkAble(SMSPreActivityBak.this)) {
                    boolean name = false;
                    if(useNick) {
                        String names = null;
                        for (int i = 0; i < receivers.length; i++) {
                            CareObject careobject = receivers[i];
                            String name1 = careobject.getName();
                            String nick = careobject.getNikName();
                            // A receiver is named in the warning when its name is longer than four
                            // characters and no nickname is set, since that name would then be
                            // used as the greeting. For example, a five-character name with an
                            // empty nickname is listed, while a three-character one is not.
                            if (name1.length() > 4 && (nick == null || nick.equals(""))) {
                                if (names == null) {
                                    names = name1;
                                } else {
                                    names = names + "，" + name1;
                                }
                            }
                        }
                        if (names != null) {
                            new AlertDialog.Builder(SMSPreActivityBak.this)
                                    .setTitle("提示")
                                    .setMessage(names + "未设置昵称,是否继续发送")
                                    .setPositiveButton("发送", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            filter();
                                        }
                                    })
                                    .setNegativeButton("取消", null)
                                    .show();
                            // Marks that the dialog took over, so filter runs only if the user
                            // picks 发送 there.
                            name = true;
                        }
                    }
                    if(!name) {
                        filter();
                    }
				} else {
					// Enterprise accounts get payDialog without arguments; others get the one
					// stating the ten-receiver limit.
					boolean isEtp = new Config(SMSPreActivityBak.this).isEtp();
					if(isEtp) {
						payDialog();
					}
					else {
						payDialog("非高级会员每次群发上限为10人,点击购买体验更多精彩").show();
					}
				}
			}
		});
		
		listview.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Each row offers editing, deleting and changing the signature for that receiver.
				new AlertDialog.Builder(SMSPreActivityBak.this)
				.setTitle("请选择")
				.setItems(new String[]{"编辑发给"+receivers[position].getName()+"的短信",
						"删除发给"+receivers[position].getName()+"的短信",
						"更换落款"
				}, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						switch(which){
						case 0:
							final EditText textEdt = new EditText(SMSPreActivityBak.this);
							textEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
							textEdt.setText(text[position]);
							new AlertDialog.Builder(SMSPreActivityBak.this)
							.setTitle("编辑信息")
							.setView(textEdt)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String str = textEdt.getText().toString().trim();
                                    //昵称检测
                                    if(useNick) {
                                        // With nicknames on, the greeting is the part before the
                                        // first "，". If only that part changed, the user is
                                        // offered to store the new greeting as the receiver's
                                        // nickname. For example, "A，生日快乐" edited to "B，生日快乐" keeps
                                        // the tail "，生日快乐", so the dialog asks to save B.
                                        int nicknameEnd1 = text[position].indexOf("，");
                                        int nicknameEnd2 = str.indexOf("，");
                                        //need nickname
                                        if(nicknameEnd2>0&&nicknameEnd1>0) {
                                            String s = text[position].substring(nicknameEnd1);
                                            String s1 = str.substring(nicknameEnd2);
                                            if(s.equals(s1)) {
                                                String nickname1 = text[position].substring(0,nicknameEnd1);
                                                String nickname2 = str.substring(0,nicknameEnd2);
                                                if(!nickname1.equals("")&&!nickname2.equals("")) {
                                                    if(!nickname1.equals(nickname2)) {
                                                        final CareObject care = receivers[position];
                                                        new AlertDialog.Builder(SMSPreActivityBak.this)
                                                                .setTitle("提示")
                                                                .setMessage(care.getName()+"的昵称是否保存为："+nickname2)
                                                                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        // The nickname is set on the shown receiver at once;
                                                                        // a background thread then updates the app's care
                                                                        // map entry, the stored XML and, with a network, the
                                                                        // server.
                                                                        CareObject care = receivers[position];
                                                                        care.setNikName(nickname2);
                                                                        new Thread() {
                                                                            @Override
                                                                            public void run() {
                                                                                CareObject care = receivers[position];
                                                                                IuApp app = (IuApp)getApplication();
                                                                                Map<Long,CareObject> careMap = app.getCareObjectMap(SMSPreActivityBak.this);
                                                                                // Expects the care map to hold an entry for this
                                                                                // stakeholder id.
                                                                                careMap.get(care.getStakeholderId()).setNikName(nickname2);
                                                                                CareObjectXMLDataHelper.getInstance().save(SMSPreActivityBak.this, careMap,null,null,null);
                                                                                // The server is called only when NetHelper.state
                                                                                // reports a usable network.
                                                                                if(NetHelper.state(SMSPreActivityBak.this,false,null)) {
                                                                                    ICE ice = new ICE(SMSPreActivityBak.this);
                                                                                    Config config = new Config(SMSPreActivityBak.this);
                                                                                    ice.recomoposeStakeholderNkname(config.getUserAccount(),care.getStakeholderId(),care.getNikName());
                                                                                }
                                                                                super.run();
                                                                            }
                                                                        }.start();
                                                                    }
                                                                })
                                                                .setNegativeButton("否",null)
                                                                .show();
                                                    }
                                                }
                                            }
                                        }
                                    }
									// The edited text is stored whatever the answer to the
									// nickname question, since that dialog returns at once.
									text[position] = str;
									// The chosen candidate in messages is changed too, so it
									// matches text[position].
									if(dataTemplate==null){
										messages[position].refreshMessageOutputImp[indexs[position]].messageText = str;
									}
									adapter.notifyDataSetChanged();
								}
							}).setNegativeButton("取消", null).show();
							break;
						case 1:
							// The list keeps at least one receiver.
							if(receivers.length==1) {
								Toast.makeText(SMSPreActivityBak.this, "至少保留一个收件人", Toast.LENGTH_SHORT).show();
							} else {
								// Every per-receiver array is rebuilt one shorter: entries before
								// position are copied unchanged, and entries after it move down by
								// one.
								CareObject[] oldReceivers = receivers;
								String[] oldText = text;
								int[] oldState = smsState;
								String[] oldReceiverNumber = receiverNumber;
								String[] oldReceiverName = receiverName;
								String[] oldSelfNicknames = null;
					
								receivers = new CareObject[oldReceivers.length-1];
								text = new String[oldText.length-1];
								smsState = new int[oldState.length-1];
								// receiverNumber and receiverName exist only once filter has
								// started a run; selfNicknames, messages and indexs are rebuilt
								// only when they were set up.
								if(receiverNumber!=null) {
									receiverNumber = new String[oldReceiverNumber.length-1]; 
									receiverName = new String[oldReceiverName.length-1];
								}

                                if(selfNicknames!=null) {
                                    oldSelfNicknames = selfNicknames;
                                    selfNicknames = new String[oldSelfNicknames.length-1];
                                }

								ThemLikeMessage[] oldMessages=null;
								int[] oldindexs = null;
								if(dataTemplate==null){
									oldMessages = messages;
									oldindexs = indexs;
									messages = new ThemLikeMessage[oldMessages.length-1];
									indexs = new int[oldindexs.length-1];
								}
								
								for(int i=0;i<receivers.length;i++) {
									if(i<position) {
										receivers[i] = oldReceivers[i];
										text[i] = oldText[i];
										smsState[i] = oldState[i];
										if(receiverNumber!=null) {
											receiverNumber[i] = oldReceiverNumber[i];
											receiverName[i] = oldReceiverName[i];
										}
										if(dataTemplate==null){
											messages[i] = oldMessages[i];
											indexs[i] = oldindexs[i];
										}
                                        if(oldSelfNicknames!=null) {
                                            selfNicknames[i] = oldSelfNicknames[i];
                                        }
									} else {
										receivers[i] = oldReceivers[i+1];
										text[i] = oldText[i+1];
										smsState[i] = oldState[i+1];
										if(receiverNumber!=null) {
											receiverNumber[i] = oldReceiverNumber[i+1];
											receiverName[i] = oldReceiverName[i+1];
										}
										if(dataTemplate==null){
											messages[i] = oldMessages[i+1];
											indexs[i] = oldindexs[i+1];
										}
                                        if(oldSelfNicknames!=null) {
                                            selfNicknames[i] = oldSelfNicknames[i+1];
                                        }
									}
								}
								// Keeps index on the same receiver. For example, with receivers A,
								// B and C, index 2 on C and A deleted, index becomes 1, which is
								// C's new place.
								if(index>position) {
									index--;
								}
								// The adapter gets the new arrays, since the old ones it held are
								// no longer updated.
								adapter.updateDate(receivers,text,smsState);
								adapter.notifyDataSetChanged();
							}
							break;
						case 2:
                            String nickStr = new Config(SMSPreActivityBak.this).getUserNickName();
                            if(nickStr != null && !nickStr.equals("")) {
                                // The user's signatures are stored as one string joined by "@@".
                                final String[] nickNames = nickStr.split("@@");
                                // With one signature, the item toggles it: a receiver without a
                                // signature gets it appended, and one with a signature has it
                                // removed.
                                if(nickNames.length==1) {
                                    if(selfNicknames == null) {
                                        selfNicknames = new String[receivers.length];
                                        selfNicknames[position] = nickNames[0];
                                        // The signature is appended directly, with no separator.
                                        text[position]+= nickNames[0];
                                    } else {
                                        if(selfNicknames[position]!=null) {
                                            // Only the trailing signature is stripped, not the same
                                            // words inside the message.
                                            text[position] = text[position].replaceFirst(Pattern.quote(selfNicknames[position])+"$","");
                                            // Clearing the entry makes the next tap append the
                                            // signature again.
                                            selfNicknames[position] = null;
                                        } else {
                                            selfNicknames[position] = nickNames[0];
                                            text[position]+= nickNames[0];
                                        }
                                    }
                                    adapter.notifyDataSetChanged();
                                } else {
                                    // With several signatures the user picks one; a signature
                                    // already at the end of the text is removed before the new one
                                    // is appended.
                                    new AlertDialog.Builder(SMSPreActivityBak.this)
                                            .setTitle("选择落款")
                                            .setItems(nickNames,new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (selfNicknames == null) {
                                                        selfNicknames = new String[receivers.length];
                                                    } else {
                                                        if (selfNicknames[position] != null) {
                                                            text[position] = text[position].replaceFirst(Pattern.quote(selfNicknames[position])+"$","");
                                                        }
                                                    }
                                                    text[position] += nickNames[which];
                                                    selfNicknames[position] = nickNames[which];
                                                    adapter.notifyDataSetChanged();
                                                }
                                            })
                                            .show();
                                }
                            } else {
                                Toast.makeText(SMSPreActivityBak.this,"请先设置您的落款",Toast.LENGTH_SHORT).show();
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
                // The label is set from the old flag, so after the flip it shows the opposite
                // action.
                useNickBtn.setText(useNick?"使用昵称":"取消昵称");
                useNick = !useNick;
                // Before the texts arrive only the setting changes; ThemLikeTask applies it.
                if(adapter==null) {
                    return;
                }
                // Each text gets "nickname，" put in front, or has its first occurrence of
                // "nickname，" removed; the nickname falls back to the name.
                for(int i=0;i<text.length;i++) {
                    CareObject careobject = receivers[i];
                    String nickItem = careobject.getNikName();
                    if(nickItem==null||nickItem.equals("")) {
                        nickItem = careobject.getName();
                    }
                    if(useNick) {
                        text[i] = nickItem + "，" + text[i];
                    } else {
                        text[i] = text[i].replaceFirst(Pattern.quote(nickItem+ "，"), "");
                    }
                }
                // Every candidate of every receiver changes the same way, so all candidates, not
                // only the chosen one, follow the setting.
                if(dataTemplate==null) {
                    for(int j=0;j<messages.length;j++) {
                        MessageTeId[] itemMessages = messages[j].refreshMessageOutputImp;
                        CareObject careobject = receivers[j];
                        String nickItem = careobject.getNikName();
                        if(nickItem==null||nickItem.equals("")) {
                            nickItem = careobject.getName();
                        }
                        for(int k=0;k<itemMessages.length;k++) {
                            String msgItem = itemMessages[k].messageText;
                            if(useNick) {
                                msgItem = nickItem+ "，" + msgItem;
                            } else {
                                msgItem = msgItem.replaceFirst(Pattern.quote(nickItem+ "，"), "");
                            }
                            itemMessages[k].messageText = msgItem;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });

        changeNickBtn.setOnClickListener(new View.OnClickListener() {
            // Kept from the dialog's onCreate, so the dismiss listener can read the panel's flags
            // for each receiver.
            NickPanel nickPanel;
            @Override
            public void onClick(View v) {
                // The dialog's content is a NickPanel over the receivers; its own button and any
                // touch event reaching the dialog both dismiss it.
                AlertDialog dialog = new AlertDialog(SMSPreActivityBak.this) {
                    @Override
                    protected void onCreate(Bundle savedInstanceState) {
                        nickPanel = new NickPanel(SMSPreActivityBak.this,receivers,new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismiss();
                            }
                        });
                        setContentView(nickPanel);
                    }

                    @Override
                    public boolean onTouchEvent(MotionEvent event) {
                        dismiss();
                        return super.onTouchEvent(event);
                    }
                };
                // On dismiss, the edited receivers are written back into the app's care map by
                // stakeholder id, and the map is saved in the background.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        IuApp app = (IuApp)getApplication();
                        Map<Long,CareObject> careMap = app.getCareObjectMap(SMSPreActivityBak.this);
                        for(int i=0;i< receivers.length;i++) {
                            CareObject careObject = receivers[i];
                            careMap.put(careObject.getStakeholderId(),careObject);
                        }
                        new Thread() {
                            @Override
                            public void run() {
                                IuApp app = (IuApp)getApplication();
                                CareObjectXMLDataHelper.getInstance().save(SMSPreActivityBak.this, app.getCareObjectMap(SMSPreActivityBak.this),null,null,null);
                            }
                        }.start();

                        // Created here on the main thread, so the failure toasts posted from the
                        // worker thread run on the main thread.
                        final Handler handler = new Handler();
                        if(NetHelper.state(SMSPreActivityBak.this,true,"您的网络有些问题哦,云端保存失败,建议在网络较好时重新设置")) {
                            new Thread() {
                                @Override
                                public void run() {
                                    // Only receivers flagged by the panel are sent to the server,
                                    // and a null or failed answer gets a toast naming that
                                    // receiver.
                                    boolean[] nickState = nickPanel.getNickState();
                                    ICE ice = new ICE(SMSPreActivityBak.this);
                                    for(int j=0;j<nickState.length;j++) {
                                        if(nickState[j]) {
                                            final CareObject careObject = receivers[j];
                                            Config config = new Config(SMSPreActivityBak.this);
                                            RecmoposeStakeholderNknameOutput output = ice.recomoposeStakeholderNkname(config.getUserAccount(),careObject.getStakeholderId(), careObject.getNikName());
                                            if(output==null || !output.rst) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(SMSPreActivityBak.this,careObject.getName()+"昵称云端保存失败,建议在网络较好时重新设置",Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }.start();
                        }
                        // Only flagged receivers have their greeting rewritten, and only while
                        // nicknames are on and the texts are loaded.
                        if(useNick&&adapter!=null) {
                            boolean[] nickState = nickPanel.getNickState();

                            for(int j=0;j<nickState.length;j++) {
                                if(nickState[j]) {
                                    String nickStr = receivers[j].getNikName();
                                    if(nickStr == null || nickStr.equals("")) {
                                        nickStr= receivers[j].getName();
                                    }
                                    // Replaces the greeting name, everything before the first "，",
                                    // with the new nickname; a text without "，" gets "nickname，"
                                    // put in front, as useNick does.
                                    text[j] = nickStr + "，" + text[j].substring(text[j].indexOf("，")+1);
                                    // Every candidate of that receiver gets the same greeting
                                    // change; for example, "A，生日快乐" with the new nickname B
                                    // becomes "B，生日快乐".
                                    if(dataTemplate==null) {
                                        MessageTeId[] itemMessages = messages[j].refreshMessageOutputImp;
                                        for(int k=0;k<itemMessages.length;k++) {
                                            String msgItem = itemMessages[k].messageText;
                                            msgItem = nickStr + "，" + msgItem.substring(msgItem.indexOf("，")+1);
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
	
	/**
	 * 筛选要发给的收件人,有之前的收件人就不再发了
	 */
	public void filter() {
		// Nothing is sent before the texts and the adapter exist.
		if(adapter==null) {
			return;
		}
		// The draft this preview came from, or was saved as, is deleted in the background once
		// sending starts.
		if(draftTime!=null&&!draftTime.equals("")) {
			new Thread() {
				@Override
				public void run() {
					new DBAdapter(SMSPreActivityBak.this).draftDel(draftTime);
				}
			}.start();
		}
		// receiverName is null only before the first send, so this branch sets up a fresh run. Any
		// later call resumes from index without rebuilding the arrays.
		if(receiverName==null) {
			dataForServer = new ArrayList<ForwardMessageData110>();
			// Day stamp written as the last date into each receiver sent successfully.
			nowStr = new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis());
			
			receiverName = new String[receivers.length];
			receiverNumber = new String[receivers.length];
				
			// smsState is replaced by the adapter's state array before any state is written.
			smsState = adapter.getState();
			
			// The run starts at index, which no send has moved yet.
			choosePhone(index);
		} else {
			//非第一次过来,为的是继续发送
			if(!this.successStop) {
				//不是成功后按钮变化而触发的,是停止的时候触发的,那么允许继续
				this.isSend = true;
                // No SMS is sent here: while the stopped run's timer is still polling, setting
                // isSend back to true lets sendNext go on to the next receiver.
                if(smsStateDialog!=null&&smsStateDialog.isShowing()) {
                    smsStateDialog.dismiss();
                }
                smsStateDialog = new AlertDialog.Builder(this)
                        .setTitle("发送状态")
                        .setMessage("正在发送给"+receiverName[index]+"...")
                        .setPositiveButton("停止发送", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(index<text.length) {
                                    Toast.makeText(SMSPreActivityBak.this, "正在停止...", Toast.LENGTH_SHORT).show();
                                    option.setText("继续发送");
                                    isSend = false;
                                }
                            }

                        }).show();
                smsStateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if(keyCode==KeyEvent.KEYCODE_BACK) {
                            if(index<text.length) {
                                Toast.makeText(SMSPreActivityBak.this, "正在停止...", Toast.LENGTH_SHORT).show();
                                option.setText("继续发送");
                                isSend = false;
                            }
                        }
                        return false;
                    }
                });
			} else {
                // Reached after sendOver has ended a stopped run and cancelled its timer: a new
                // timer and a send to the current index restart the run.
                successStop = false;
				//已经发送待返回,改变发送按钮状态后的操作,重新开始
				this.isSend = true;
				timer = new Timer(true);
				timer.schedule(new SendTask(), 2000, 2000);
				send();
			}
		}
    }
	
	@Override
	protected void onDestroy() {
		// receiver is registered only once a run has started.
		if(receiver !=null) {
			unregisterReceiver(receiver); 
		}
		// Stops the polling, so nothing more is sent once the screen is gone.
		if(timer!=null) {
			timer.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returns = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Tells CareLogTask not to open its result dialog on a closing screen.
			finish = true;
			Intent intent = getIntent();
			// The receivers, with any edited nicknames and deletions, and the nickname setting go
			// back to the caller.
			intent.putExtra("receiver",receivers);
            intent.putExtra("useNick",useNick);
			setResult(RESULT_OK,intent);
			finish();
		}
        else { 
        	returns = super.onKeyDown(keyCode, event);
		}
        return returns;
	}
	
	/**
	 * 选择手机号码
	 * @param phoneIndex 从第几个receivers的下标开始的
	 */
	private void choosePhone(int phoneIndex) {
		
		// Names and numbers are filled from phoneIndex on; send marks a receiver failed when
		// getCurrentPhone gave no number.
		for(int i=phoneIndex;i<receivers.length;i++) {
			CareObject careObject = receivers[i];
			receiverName[i] = careObject.getName();
			receiverNumber[i] = careObject.getCurrentPhone();
		}
		// Set-up is skipped while isSend is already true.
		if(!isSend) {
			isSend = true;
			receiver = new SendReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(action);
			// The receiver accepts broadcasts only from senders holding IUService.SMS_PERMISSION.
			registerReceiver(receiver, filter, IUService.SMS_PERMISSION, null);
			smsMgr = SmsManager.getDefault();
			// A single PendingIntent for the action; the list is passed as the sent intents for
			// the divided message.
			pi = new ArrayList<PendingIntent>();
			pi.add(PendingIntent.getBroadcast(SMSPreActivityBak.this, 0,
					new Intent(action), 0));
			// SendTask first runs two seconds after this send, then every two seconds.
			timer = new Timer(true);
			timer.schedule(new SendTask(), 2000, 2000);
			send();
		}
	}
	
	/**
	 * 根据index发送给对应的人,只能发给一个人,并对状态进行更改
	 */
	private void send() {
        // Any earlier status dialog is closed before the new one names the current receiver.
        if(smsStateDialog!=null&&smsStateDialog.isShowing()) {
            smsStateDialog.dismiss();
        }
	    smsStateDialog = new AlertDialog.Builder(this)
		.setTitle("发送状态")
		.setMessage("正在发送给"+receiverName[index]+"...")
		.setPositiveButton("停止发送", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stopping only clears isSend and relabels the option button to 继续发送; an SMS
				// already handed over stays sent, and sendNext winds the run up when SendTask next
				// advances.
				if(index<text.length) {
					Toast.makeText(SMSPreActivityBak.this, "正在停止...", Toast.LENGTH_SHORT).show();
					option.setText("继续发送");
					isSend = false;
				}
			}
				
		}).show();
		smsStateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK) {
					if(index<text.length) {
						Toast.makeText(SMSPreActivityBak.this, "正在停止...", Toast.LENGTH_SHORT).show();
						option.setText("继续发送");
						isSend = false;
					}
				}
				return false;
			}
		});
		
		// A receiver without a number is marked failed (2) without sending; SendTask still waits
		// its full count before moving on, since only state 1 makes it advance early.
		if(receiverNumber[index]==null) {
            smsState[index] = 2;
        } else {
			// divideMessage splits a long text into parts; the result arrives later through
			// SendReceiver.
			smsMgr.sendMultipartTextMessage(receiverNumber[index],
					null, smsMgr.divideMessage(text[index]),
					pi, null);
		}
	}
	
	/**
	 * 已经没有可以发送的人时
	 */
	private void sendOver(){
		// Stops polling for the current run.
		timer.cancel();
        //保存关怀记录
        new Thread() {
            @Override
            public void run() {
                // Saves the care map, into which SendTask put each successful receiver, together
                // with a yyyyMMddHHmmss stamp.
                IuApp app = (IuApp)getApplication();
                Map<Long,CareObject> careMap = app.getCareObjectMap(SMSPreActivityBak.this);
                CareObjectXMLDataHelper.getInstance().save(SMSPreActivityBak.this.getApplicationContext(), careMap,new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()),null,null);
            }
        }.start();
		
		//保存关怀，发送结果成功后一次性保存
		if(NetHelper.state(SMSPreActivityBak.this, true,"您的网络有些问题哦,本次关怀记录云端保存失败"))
			new CareLogTask().execute();
		else if(smsStateDialog!=null&&smsStateDialog.isShowing()){
			// Without a network, only the status dialog is closed; with one, CareLogTask uploads
			// the records and shows the summary.
			smsStateDialog.dismiss();
		}
		
		// Only once index has passed every receiver does the option button become 返回; it then
		// reports sendOver to the caller only when every state is 1.
		if (index == receivers.length) {
			option.setText("返回");
			option.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean smsAllSuccess = true;
					for (int i = 0; i < smsState.length; i++) {
						if (smsState[i] != 1) {
							smsAllSuccess = false;
							break;
						}
					}
					if (smsAllSuccess) {
						Intent intent = getIntent();
						intent.putExtra("sendOver", true);
						setResult(RESULT_OK, intent);
					}
					finish();
				}
			});
		}
	}

    /**
     * Uploads the success records collected in dataForServer and shows a summary of the failed
     * receivers and of the upload outcome.
     */
    class CareLogTask extends AsyncTask<Void, Void, CareObjectTagOutput110>{
		@Override
		protected void onPreExecute() {
			if (smsStateDialog != null && smsStateDialog.isShowing()) {
				smsStateDialog.dismiss();
			}
			// The progress dialog takes the place of the status dialog, so the same field tracks
			// what is on screen.
			smsStateDialog = ProgressDialog.show(SMSPreActivityBak.this,
					null, "关怀记录正在云端保存...", true, true);
			super.onPreExecute();
		}
	
		@Override
		protected CareObjectTagOutput110 doInBackground(Void... params) {
			Config config = new Config(SMSPreActivityBak.this);
			ForwardMessageInput110 forwardMessageInputI = new ForwardMessageInput110(
					config.getUserAccount(), dataForServer
							.toArray(new ForwardMessageData110[dataForServer.size()]));
			CareObjectTagOutput110 output = new ICE(SMSPreActivityBak.this).forwardMessage(
					forwardMessageInputI, config.getUserEtpInfo());
			// Clearing the list keeps a resumed run from uploading these records again.
			dataForServer.clear();
			return output;
		}
	
		@Override
		protected void onPostExecute(CareObjectTagOutput110 result) {
			// Builds the summary. For example, states 1, 2, 1 for A, B, C give "B发送失败," followed
			// by the upload outcome, and three states of 1 give "共成功关怀3人,". Receivers still at 0,
			// such as those skipped by the SendTask timeout, are not named.
			StringBuffer warnSb = null;
			int len = smsState.length;
			for (int i = 0; i < len; i++) {
				if (smsState[i] == 2) {
					if (warnSb == null) {
						warnSb = new StringBuffer();
					} else {
						warnSb.append("，");
					}
					warnSb.append(receiverName[i]);
				}
			}
	
			if (warnSb == null) {
				warnSb = new StringBuffer("共成功关怀" + sendSuccessCount + "人,");
			} else {
				warnSb.append("发送失败,");
			}
			// A null result means no answer came back; rst false appends the server's reason.
			if (result == null) {
				warnSb.append("本次关怀记录云端保存失败");
			} else if(!result.rst){
				warnSb.append(result.reason);
			} else {
				warnSb.append("本次关怀记录云端保存成功");
			}
			if (smsStateDialog != null && smsStateDialog.isShowing()) {
				smsStateDialog.dismiss();
			}
			// Skipped when the user is leaving with back.
			if (!finish) {
				smsStateDialog = new AlertDialog.Builder(SMSPreActivityBak.this)
						.setTitle("发送结果").setMessage(warnSb).setPositiveButton("确定", null)
						.show();
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * 发送下一个人,isSend 是否在继续发
	 */
	private void sendNext() {
		// Runs on the main thread through sendHandler.
		if (isSend) {
			// receiverName has one slot per receiver, so this checks whether index still names a
			// receiver.
			if (receiverName.length > index) {
				send();
			} else {
                Log.e("over","发完了");
				sendOver();
			}
		} else {
            Log.e("over","isSend==false");
			sendOver();
            // Marks the stop as wound up, so the next filter call starts a fresh timer instead of
            // only setting isSend.
            successStop = true;
		}
		// Redraws the rows so the new states show.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Created with the activity on the main thread; SendTask runs on the Timer thread and hands
	 * each advance to the main thread through this handler.
	 */
	Handler sendHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			sendNext();
		};
	};
	
	/**
	 * Polls smsState for the current receiver every two seconds. State 1 records the success and
	 * moves on; any other state waits up to the timeout; an index past the end stops the run.
	 */
	class SendTask extends TimerTask {
		/**
		 * Ticks spent on the current receiver; each new SendTask starts at 0.
		 */
		int waiting = 0;
		@Override
		public void run() {
			if(index<smsState.length) {
				// State 1 is set by SendReceiver. Without a template, the server record uses the
				// messageId of the chosen candidate; with one, the template is cloned and given
				// this receiver's text and stakeholder id.
				if(smsState[index] == 1) {
					//进入这里时,这个人已经发送成功了
					if(dataTemplate==null){
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
						String nowTime = dateFormat.format(new Date());
						ForwardMessageData110 dataItem = new ForwardMessageData110(nowTime,
								messages[index].refreshMessageOutputImp[indexs[index]].messageId, text[index], 1, receivers[index].getStakeholderId(), false, 0);
						dataForServer.add(dataItem);
					} else {
						ForwardMessageData110 dataItem = (ForwardMessageData110)dataTemplate.clone();
						dataItem.messageText = text[index];
						dataItem.receivedStakeholderId = receivers[index].getStakeholderId();
						dataForServer.add(dataItem);
					}
		
					ContentValues values = new ContentValues(); 
					values.put("date", System.currentTimeMillis()); 
					values.put("read", 0); 
					values.put("type", PhonebookConstant.SMS_TYPE_SENT); 
					values.put("address", receiverNumber[index]); 
					values.put("body", text[index]); 
					getContentResolver().insert(Uri.parse("content://sms/sent"), values);
					
					// The receiver's last date becomes the run's day and its ignore flag is
					// cleared; its care map entry is replaced, so sendOver saves it.
					CareObject careObject = receivers[index];
					careObject.setLastDate(nowStr);
					careObject.setLastIsIgnor(false);
					IuApp app = (IuApp)getApplication();
					
					Map<Long,CareObject> careMap = app.getCareObjectMap(SMSPreActivityBak.this);
					careMap.put(careObject.getStakeholderId(),careObject);
					
					// index moves on before the message is posted, so sendNext sends to the next
					// receiver.
					index++;
					sendSuccessCount++;
					waiting=0;
					sendHandler.sendMessage(new Message());
				} else {
					//发送状态为failed或default,利用waiting的超时来控制轮询时间与超时
					if(waiting<20) {
						// Any state other than 1, failed (2) included, keeps waiting: after 20
						// counted ticks, the next tick gives up and moves on. With the 2 s period,
						// that is about 42 seconds after the send.
						waiting++;
					} else {
						//循环20次后,发下一个,这个人发送失败
						waiting=0;
						index++;
						sendHandler.sendMessage(new Message());
					}
				}
			} else {
				// Reached when the timer fires with index already past the last receiver. Sending
				// is stopped, the timer is cancelled and sendNext is posted, which with isSend
				// false goes to sendOver.
				isSend =false;
				timer.cancel();

				index++;
				sendHandler.sendMessage(new Message());
			}
		}
	}
	
	class SendReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// The result code belongs to the sent broadcast: RESULT_OK marks the current receiver
			// sent (1), and any other code marks it failed (2).
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				// The bound check covers a broadcast that arrives after index has moved past the
				// last receiver.
				if(index<smsState.length)
				smsState[index] = 1;
				break;
			default:
				if(index<smsState.length)
				smsState[index] = 2;
				break;
			}
		}
	}
	
	/**
	 * Saves the given rows as a draft behind a progress dialog, passing the previous draftTime
	 * along with them.
	 */
	class DraftTask extends AsyncTask<MessageWeb, Void, Void> {
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(SMSPreActivityBak.this, null, "正在保存...", true, true);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(MessageWeb... params) {
			new DBAdapter(SMSPreActivityBak.this).addDraft(params, draftTime);
			// The new draft's stamp becomes draftTime, so the next save and filter refer to it.
			draftTime = params[0].sendTime;
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(dialog!=null&&dialog.isShowing()) {
				dialog.dismiss();
			}
			Toast.makeText(SMSPreActivityBak.this, "草稿保存成功", Toast.LENGTH_SHORT).show();
			super.onPostExecute(result);
		}
		
	}
	/**
	 * Fetches candidate messages for all receivers, adds the greeting and signature, and builds
	 * the list adapter from the first candidate of each.
	 */
	class ThemLikeTask extends AsyncTask<CareObject, Void, ThemLikeMessageOutput>{
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(SMSPreActivityBak.this,null,"正在找他们喜欢的信息...",true,true);
			super.onPreExecute();
		}
	
		@Override
		protected ThemLikeMessageOutput doInBackground(CareObject... params) {
			ThemLikeMessageInputSeq input = new ThemLikeMessageInputSeq();
			Config config = new Config(SMSPreActivityBak.this);
			input.userAccount = config.getUserAccount();
			// One input per receiver, by stakeholder id, in receiver order.
			ThemLikeMessageInput[] themLikeMessageInputIseq = new ThemLikeMessageInput[params.length];
			for(int i=0;i<params.length;i++) {
				ThemLikeMessageInput input2 = new ThemLikeMessageInput(params[i].getStakeholderId());
				themLikeMessageInputIseq[i] = input2;
			}
			
			input.themLikeMessageInputIseq = themLikeMessageInputIseq;
			
			return new ICE(SMSPreActivityBak.this).getThemLikeMessage(input);
		}
		
		@Override
		protected void onPostExecute(ThemLikeMessageOutput result) {
			if(dialog!=null&&dialog.isShowing()) {
				dialog.dismiss();
			}
			// When requestIsNull reports no answer, the screen closes.
			if(requestIsNull(result)) {
				finish();
			} else {
				if(result.rst){
					messages = result.themLikeMessageISeq;

                    // Each candidate gets "nickname，" in front when nicknames are on, and the
                    // receiver's signature at the end when one is set; the nickname falls back to
                    // the name. For example, nickname N, text T and signature S give "N，TS".
                    if(selfNicknames!=null || useNick) {
                        Map<Long,CareObject> careMap = ((IuApp)getApplication()).getCareObjectMap(SMSPreActivityBak.this);
                        for(int i=0;i<messages.length;i++) {
                            MessageTeId[] messageForOne = messages[i].refreshMessageOutputImp;
                            // The care object is looked up by the message's stakeholder id, while
                            // messages[i] is paired with selfNicknames[i] and receivers[i], so the
                            // answer is taken to follow receiver order.
                            CareObject careobject = careMap.get(messages[i].stakeholderId);
                            String nickStr = careobject.getNikName();
                            if(nickStr==null||nickStr.equals("")) {
                                nickStr = careobject.getName();
                            }
                            for(int j=0;j<messageForOne.length;j++) {
                                if(useNick) {
                                    messageForOne[j].messageText = nickStr + "，" + messageForOne[j].messageText;
                                }
                                if(selfNicknames!=null) {
                                    messageForOne[j].messageText += selfNicknames[i];
                                }
                            }
                        }
                    }

					// text[i] starts as candidate 0 of each receiver.
					text = new String[receivers.length];
					for(int i=0;i<messages.length;i++){
						text[i] = messages[i].refreshMessageOutputImp[0].messageText;
					}
					IuApp app = (IuApp)getApplication();
					Config config = new Config(SMSPreActivityBak.this);
					String account =  config.getUserAccount();
					List<StakeholderTag> tagList = app.getTagList(SMSPreActivityBak.this);
					
					// indexs starts at 0 for every receiver, matching text, and is handed to the
					// adapter together with messages.
					indexs = new int[receivers.length];
					adapter = new SMSPreAdapter(SMSPreActivityBak.this,receivers,
							text,smsState,messages,indexs,account,tagList,useNick,selfNicknames);
					listview.setAdapter(adapter);
				} else {
					Toast.makeText(SMSPreActivityBak.this, result.reason, Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}
	}
}
