/*
 * Logs a user in against the ICE service and, on success, rebuilds the app's in-memory state from
 * local caches and fresh server data. start checks or recalls the stored credentials, sends the
 * login request and saves the returned account fields into Config. For each data set (care
 * objects, last-care dates, repeat flags, rates, tags, groups) it compares a stored local version
 * string with the server's, then either reuses the cache or downloads it and rewrites it. The
 * results fill a fresh IuApp, which is handed to the caller's application near the end.
 * lastDateCompare decides which of two date strings wins when local and server records disagree.
 */
package net.calrivo.iuclient.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import iU.AllGroupNameOutput;
import iU.CareNumberAddr;
import iU.DuplicateId;
import iU.DuplicateIdOutput;
import iU.GetAllUserCareObjOutput131;
import iU.GetAllUserCareObjStruct131;
import iU.GetCareLastTimeOutput;
import iU.GetCareObjTagStruct;
import iU.GroupName;
import iU.NormalLogInIphoneInput20;
import iU.NormalLogInIphoneOutput20;
import iU.OemInfo;
import iU.OemInfoOutput;
import iU.OneLastCareTime;
import iU.RefreshMessageOutput;
import iU.RefreshMessageOutputStruct;
import iU.RetaOne;
import iU.RetaOutput;
import iU.SetIgnoreDateInput;
import iU.SetIgnoreDateOutput;
import iU.oneCareIgnoreDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.calrivo.iuclient.IuApp;
import net.calrivo.iuclient.data.CareObjectXMLDataHelper;
import net.calrivo.iuclient.data.DBAdapter;
import net.calrivo.iuclient.data.ICE;
import net.calrivo.iuclient.data.TagXMLDataHelper;
import net.calrivo.iuclient.entity.CareObject;
import net.calrivo.iuclient.entity.CarePhone;
import net.calrivo.iuclient.util.entity.StakeholderTag;

/**
 * Singleton whose only state is the ice client, which is reused across all service calls made
 * within one start call.
 */
public class Login {
	/**
	 * Created lazily; getInstance is synchronized, so two threads making the first call at once
	 * still get one shared instance.
	 */
	static Login login;

	public static synchronized Login getInstance() {
		if (login == null) {
			login = new Login();
		}
		return login;
	}

	/**
	 * Private, so instances come only from getInstance.
	 */
	private Login() {
	}

	/**
	 * Replaced with a new ICE on every login that reaches the network, so it always belongs to the
	 * context of the latest start call.
	 */
	ICE ice;

	/**
	 * 返回提示信息
	 */
	public String start(Context context, String username, String password,
			IuApp application, boolean auto) {

		// Possible returns: null when the server gives no reply, a fixed prompt when credentials
		// are missing, the server reason on a failed login, and on success "IULOGIN" alone or
		// followed by the reason. Callers can therefore test the prefix to tell success from
		// failure.
		String msg = null; // 提示信息
		Config config = new Config(context);
		// Stored credentials are recalled only when both arguments are null; one null and one
		// non-null argument skips the recall and then fails the check below. The stored phone
		// stands in when no account is saved.
		if (username == null && password == null) {
			username = config.getUserAccount();
			password = config.getString("psw");
			if (username == null || username.equals("")) {
				username = config.getUserPhone();
			}
		}

		// Empty strings count as missing, so nothing is sent to the server in that case.
		if (username == null || username.equals("") || password == null
				|| password.equals("")) {
			msg = "请输入正确的用户名密码";
			return msg;
		}

		NormalLogInIphoneOutput20 output = null;

		String androidId = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// version stays null if the package lookup fails. The later version comparison then throws
		// inside its own try block, which catches it, so no new-version info is set.
		String version = null;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			version = info.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		NormalLogInIphoneInput20 input = new NormalLogInIphoneInput20(username,
				password, androidId, "2", version);
		// Every later service call in this method goes through this client, except the group
		// fetch, which builds its own ICE.
		ice = new ICE(context);
		output = ice.login(input);
		// No reply means no preference or app state has been touched yet.
		if (output == null) {
			return null;
		}
		if (output.rst) { // 登陆成功
			msg = output.reason;
			if (msg == null || msg.equals("")) {
				msg = "IULOGIN";// 服务器没有返回时，默认出现的提示信息

			} else {
				msg = "IULOGIN" + msg;// 服务器返回时，先设置一个标志
			}
			// Each local version below pairs with one server version; a mismatch, or a missing
			// local value, is what triggers a download for that data set.
			String careVersionOfLocal = config.getString("careversion");// 本地关怀人数据版本号
			String tagVersionOfLocal = config
					.getString("tagversion");// 本地标签状态数据版本号
			String lastCareVersionOfLocal = config
					.getString("lastcareversion");
			String careRepeatVersionOfLocal = config
					.getString("carerepeatversion");
			String groupVersionOfLocal = config
					.getString("groupversion");
			String retaVersionOfLocal = config.getString("reta_version");

			String careVersionOfServer = output.stakeholderVersion;// 服务器关怀人数据版本号
			String tagVersionOfServer = output.systemVsersion;
			String lastCareVersionOfServer = output.stakeholderLogVersion;
			String careRepeatVersionOfServer = output.duplicateVersion;
			String groupVersionOfServer = output.groupVersion;
			String retaVersionOfServer = output.retaVersion;

			// A fresh IuApp is filled here instead of changing application directly, so the
			// caller's state sees none of these values until application.replace near the end.
			IuApp app = new IuApp();
			int loginDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			app.setLoginDay(loginDay);
			app.setServerDate(output.nowTime);

			// Read before any saving; it is cleared only after a care map has been rebuilt and
			// saved below.
			boolean caredataError = config.getBoolean("caredataError", false);// 关怀人数据是否有异常
			String userAccount = output.userAccount;

			// 保存登陆信息
			SharedPreferences.Editor editor = config.edit();
			// "psw" is what the stored-credential path at the top of start reads back, and
			// "etp_enterprise_id" is read again for the headline request.
			editor.putString("account", output.userAccount);
			editor.putString("phone", output.userPhone);
			editor.putString("psw", input.password);
			editor.putString("nick", output.niKname);

			editor.putInt("userrank", output.userRank);

			editor.putString("expdate", output.expDate);
			editor.putInt("freeMaxCare", output.careUserCount);
			editor.putString("pushServerHost",
					output.androidPushServerAddr);
			editor.putString("register_date", output.loginDate);

			editor.putBoolean("etp_user", output.etpFlag);
			editor.putInt("etp_enterprise_id", output.enterpriseId);
			editor.putInt("etp_employ_id", output.employId);

			// 记住密码
			if (!auto) {
				editor.putBoolean("pswstate", true);
			}

			// Committed before the remaining steps, so later reads through config in this method
			// see this login's account and enterprise values.
			editor.commit();

			// 检测新版本
			try {
				String serverVersion = output.version;

				// 逐段按数字比较, 1.10 比 1.9 新, 也能比 1.2.3 这样的三段版本号
				String[] serverParts = serverVersion.split("\\."), localParts = version.split("\\.");
				// Missing parts count as 0, so "1.2" against "1.2.0" ends with newer == 0 and
				// nothing is flagged. A part that is not a number throws NumberFormatException,
				// which the catch below logs.
				int newer = 0;
				// Stops at the first differing part; the sign of that single comparison decides
				// the result.
				for (int i = 0; newer == 0 && i < Math.max(serverParts.length, localParts.length); i++) {
					newer = Integer.compare(i < serverParts.length ? Integer.parseInt(serverParts[i]) : 0,
							i < localParts.length ? Integer.parseInt(localParts[i]) : 0);
				}
				if (newer > 0) {
					app.setNewVersionName(output.version);
					app.setNewVersionDesc(output.versionD);
				}

			} catch (Exception e) {
				Log.e("登陆本地对比服务器版本时异常", e.getMessage());
				e.printStackTrace();
			}

			// 获取关怀人数据
			Map<Long, CareObject> careMap = null;
			// When haveCity is false, the care data is always downloaded again below, whatever the
			// versions say.
			boolean haveCity = config.getBoolean("have_city", false);

			// One-time upload: while ignore_server is false, locally stored "ignored" last-care
			// marks are sent to the server. The flag is then set true even if the map was null or
			// nothing was sent, so this block runs at most once per stored config.
			boolean ignoreServerData = config.getBoolean("ignore_server",
					false);
			if (!ignoreServerData) {
				CareObjectXMLDataHelper dataHelper = CareObjectXMLDataHelper
						.getInstance();
				// This map stays in careMap. If the full download runs later, its entries are
				// merged against these local ones.
				careMap = dataHelper.read(context, app);
				if (careMap != null) {
					Collection<CareObject> set = careMap.values();
					Iterator<CareObject> iterator = set.iterator();
					List<oneCareIgnoreDate> listIgnoreDate = null;
					while (iterator.hasNext()) {
						CareObject co = iterator.next();
						if (co.isLastIsIgnor()) {
							if (listIgnoreDate == null) {
								listIgnoreDate = new ArrayList<oneCareIgnoreDate>();
							}
							// The stakeholder id is narrowed to int for the request.
							listIgnoreDate.add(new oneCareIgnoreDate(
									(int) co.getStakeholderId(), co
											.getLastDate()));
						}
					}
					if (listIgnoreDate != null) {
						SetIgnoreDateInput inputLast = new SetIgnoreDateInput(
								config.getUserAccount(),
								listIgnoreDate
										.toArray(new oneCareIgnoreDate[listIgnoreDate
												.size()]));

						SetIgnoreDateOutput outputLast = ice
								.setIgnoreDate(inputLast);
						// The version returned after the upload replaces the log version from the
						// login reply, and it is the value the care cache is saved with later.
						lastCareVersionOfServer = outputLast.stakeholderVersion;
					}

				}
				SharedPreferences.Editor ed = config.edit();
				ed.putBoolean("ignore_server", true);
				ed.commit();
			}

			// Care data is processed unless haveCity is true and the server sends no care version.
			// In that case careMap holds only what the upload block read, if anything.
			if (!haveCity
					|| (careVersionOfServer != null && !careVersionOfServer
							.equals(""))) {
				GetAllUserCareObjOutput131 output131 = null;
				// 判断本地信息是否能够正常使用
				if (haveCity && !caredataError && careVersionOfLocal != null
						&& !careVersionOfLocal.equals("")) {
					if (careVersionOfLocal.equals(careVersionOfServer)) {
						CareObjectXMLDataHelper dataHelper = CareObjectXMLDataHelper
								.getInstance();
						// Re-read from XML, replacing any map read by the upload block.
						careMap = dataHelper.read(context, app);

						// 获取最后关怀日期
						if (careMap != null
								&& lastCareVersionOfServer != null
								&& !lastCareVersionOfServer.equals("")) {
							// Last-care dates are patched only when the server log version differs
							// from the stored one, or no stored one exists.
							if (lastCareVersionOfLocal == null
									|| lastCareVersionOfLocal.equals("")
									|| !lastCareVersionOfLocal
											.equals(lastCareVersionOfServer)) {
								GetCareLastTimeOutput outputLastCare = ice
										.getUserLastCareTime(userAccount);
								if (outputLastCare != null
										&& outputLastCare.rst) {
									OneLastCareTime[] localCares = outputLastCare.oneLastCareTimeSeqI;
									for (OneLastCareTime oneLastCareTime : localCares) {
										long stakeholderId = oneLastCareTime.stakeholderId;
										CareObject oneCare = careMap
												.get(stakeholderId);
										if (oneCare != null) {
											int code = oneLastCareTime.ignoreFlag;
											// Flag 1 takes ignoreDate and marks the object
											// ignored; any other value takes careTime and clears
											// the mark.
											if (code == 1) {
												String lastDate = oneLastCareTime.ignoreDate;
												// Only the first eight characters are kept, which is
												// the span lastDateCompare compares.
												if (lastDate != null
														&& lastDate.length() > 8) {
													lastDate = lastDate
															.substring(0, 8);
												}
												// The server date is applied only when it is
												// strictly later. For example, server "12345679"
												// against local "12345678" gives 1 and replaces it,
												// while equal strings give 0 and keep the local
												// date.
												int result = lastDateCompare(
														lastDate,
														oneCare.getLastDate());
												if (result == 1) {
													oneCare.setLastDate(lastDate);
													oneCare.setLastIsIgnor(true);
												}
											} else {
												String lastDate = oneLastCareTime.careTime;
												if (lastDate != null
														&& lastDate.length() > 8) {
													lastDate = lastDate
															.substring(0, 8);
												}
												int result = lastDateCompare(
														lastDate,
														oneCare.getLastDate());
												if (result == 1) {
													oneCare.setLastDate(lastDate);
													oneCare.setLastIsIgnor(false);
												}
											}

										}
									}

								}
							}
						}
						// 判断是否重复关怀
						if (careMap != null && careRepeatVersionOfServer != null
								&& !careRepeatVersionOfServer.equals("")) {
							// Repeat flags are refreshed only when the duplicate version changed.
							// This pass only ever sets repeat to true and never clears an existing
							// flag.
							if (careRepeatVersionOfLocal == null
									|| careRepeatVersionOfLocal.equals("")
									|| !careRepeatVersionOfLocal
											.equals(careRepeatVersionOfServer)) {
								DuplicateIdOutput outputDuplicate = ice
										.getRepeatCareobject(userAccount);
								if (outputDuplicate != null
										&& outputDuplicate.rst) {
									DuplicateId[] data = outputDuplicate.duplicateIdSeqI;
									// Ids that the local map does not hold are skipped.
									for (DuplicateId duplicateId : data) {
										long id = duplicateId.stakerholderId;
										CareObject co = careMap.get(id);
										if (co != null) {
											co.setRepeat(true);
										}
									}
								}
							}
						}
					} else {
						Log.i("登陆", "关怀人数据更新");
						// Full download because the stored care version differs. password is the
						// argument, or the stored one recalled at the top.
						output131 = ice.getAllUserCareObj(userAccount, password);
						if (output131 != null && output131.rst) {
							GetAllUserCareObjStruct131[] data = output131.getAllUserCareObjSeq131I;
							// Fetched once for all objects, then searched linearly for each object
							// below. If it fails, every object gets a null last date and is not
							// marked ignored.
							GetCareLastTimeOutput outputLastCare = ice
									.getUserLastCareTime(userAccount);
							for (int i = 0; i < data.length; i++) {
								GetAllUserCareObjStruct131 getAllUserCareObjStruct131 = data[i];
								long stakeholderId = getAllUserCareObjStruct131.stakeholderId;// 关怀人ID
								String careName = getAllUserCareObjStruct131.careName;// 关怀人姓名
								String careNamePY = null;
								if (careName != null) {
									careNamePY = Pinyin.getPinyin(careName);
								}
								String nikName = getAllUserCareObjStruct131.nikName;// 关怀人昵称
								String company = getAllUserCareObjStruct131.company;// 关怀人公司
								String position = getAllUserCareObjStruct131.position;// 关怀人职位
								String memorandum = getAllUserCareObjStruct131.desc;// 关怀人备注
								int handleType = getAllUserCareObjStruct131.careSchedule;// 关怀人关怀方式
								String nextCareDate = getAllUserCareObjStruct131.nextCareDate;// 下次关怀时间
								boolean repeat = false;

								String repeatTag = getAllUserCareObjStruct131.duplicateFlag;
								// Only the exact string "1" marks a repeat; every other value
								// leaves repeat false.
								if (repeatTag.equals("1")) {
									repeat = true;
								}
								String birthday = getAllUserCareObjStruct131.birthday;// 生日
								String lastDate = null;
								boolean lastIgnore = false;

								if (outputLastCare != null
										&& outputLastCare.rst) {
									OneLastCareTime[] localCares = outputLastCare.oneLastCareTimeSeqI;
									for (OneLastCareTime oneLastCareTime : localCares) {
										// The first entry with a matching id wins, because of the
										// break.
										if (oneLastCareTime.stakeholderId == getAllUserCareObjStruct131.stakeholderId) {
											int code = oneLastCareTime.ignoreFlag;
											if (code == 1) {
												lastDate = oneLastCareTime.ignoreDate;
												lastIgnore = true;
											} else {
												lastDate = oneLastCareTime.careTime;
											}
											break;
										}
									}
								}
								if (lastDate != null && lastDate.length() > 8) {
									lastDate = lastDate.substring(0, 8);
								}

								String cityCode = getAllUserCareObjStruct131.cityCode;
								int birthType = getAllUserCareObjStruct131.birthdayType;
								CareObject careObject = new CareObject(
										stakeholderId, careName, careNamePY,
										nikName, company, position, memorandum,
										handleType, nextCareDate, lastDate,
										repeat, birthday, birthType, cityCode);
								careObject.setLastIsIgnor(lastIgnore);
								// 转换电话号码格式
								CareNumberAddr[] phoneFromS = getAllUserCareObjStruct131.aCareNumberAddrSeq;
								ArrayList<CarePhone> phoneList = null;
								// phoneList stays null when the server sends no numbers, so
								// setPhones receives null rather than an empty list.
								for (int j = 0; j < phoneFromS.length; j++) {
									if (phoneList == null) {
										phoneList = new ArrayList<CarePhone>();
									}

									CareNumberAddr phone = phoneFromS[j];
									CarePhone carePhone = new CarePhone(
											phone.phoneNumber, phone.addr,
											phone.phoneType);
									phoneList.add(carePhone);
								}

								careObject.setPhones(phoneList);
								// 转换标签格式
								GetCareObjTagStruct[] tagsFromS = getAllUserCareObjStruct131.getCareObjTagSeqI;
								StringBuffer tags = null;
								// Trace for the tags [a mine, b not mine, c mine]: the buffer is
								// created and "a" is appended, b is skipped, and c adds a comma
								// and then "c", giving "a,c".
								for (int j = 0; j < tagsFromS.length; j++) {
									if (tags == null) {
										tags = new StringBuffer();
									} else if (tagsFromS[j].mine == 1 && tags.length() > 0) { // 只在两个自己的标签之间加逗号
										tags.append(",");
									}
									GetCareObjTagStruct one = tagsFromS[j];
									if (one.mine == 1) {
										tags.append(one.tag);
									}
								}

								// tags is null only when there are no tags at all. If tags exist
								// but none are mine, setTags receives an empty string.
								if (tags != null) {
									careObject.setTags(tags.toString());
								}
								if (careMap == null) {
									careMap = new HashMap<Long, CareObject>();
								}
								// If the map already holds this id with a strictly later date,
								// that local date and its ignore mark are kept. For example, local
								// "12345679" against downloaded "12345678" keeps the local pair.
								CareObject temp = careMap.get(careObject
										.getStakeholderId());
								if (temp != null) {
									int result = lastDateCompare(
											temp.getLastDate(),
											careObject.getLastDate());
									if (result == 1) {
										careObject.setLastDate(temp
												.getLastDate());
										careObject.setLastIsIgnor(temp
												.isLastIsIgnor());
									}
								}
								// The downloaded object replaces any local one, so only the last
								// date and ignore mark carry over from the old entry.
								careMap.put(careObject.getStakeholderId(),
										careObject);
							}
						}
					}
				} else {
					Log.i("登陆", "关怀人数据更新");
					// Runs when the local cache can't be reused (no city flag, a recorded error or
					// no stored version). Each CareObject is built exactly as in the
					// version-mismatch branch above.
					output131 = ice.getAllUserCareObj(userAccount, password);
					if (output131 != null && output131.rst) {
						GetAllUserCareObjStruct131[] data = output131.getAllUserCareObjSeq131I;
						GetCareLastTimeOutput outputLastCare = ice
								.getUserLastCareTime(userAccount);
						for (int i = 0; i < data.length; i++) {
							GetAllUserCareObjStruct131 getAllUserCareObjStruct131 = data[i];
							long stakeholderId = getAllUserCareObjStruct131.stakeholderId;// 关怀人ID
							String careName = getAllUserCareObjStruct131.careName;// 关怀人姓名
							String careNamePY = null;
							if (careName != null) {
								careNamePY = Pinyin.getPinyin(careName);
							}
							String nikName = getAllUserCareObjStruct131.nikName;// 关怀人昵称
							String company = getAllUserCareObjStruct131.company;// 关怀人公司
							String position = getAllUserCareObjStruct131.position;// 关怀人职位
							String memorandum = getAllUserCareObjStruct131.desc;// 关怀人备注
							int handleType = getAllUserCareObjStruct131.careSchedule;// 关怀人关怀方式
							String nextCareDate = getAllUserCareObjStruct131.nextCareDate;// 下次关怀时间
							boolean repeat = false;
							String repeatTag = getAllUserCareObjStruct131.duplicateFlag;
							if (repeatTag.equals("1")) {
								repeat = true;
							}
							String birthday = getAllUserCareObjStruct131.birthday;// 生日
							String lastDate = null;
							boolean lastIgnore = false;

							if (outputLastCare != null && outputLastCare.rst) {
								OneLastCareTime[] localCares = outputLastCare.oneLastCareTimeSeqI;
								for (OneLastCareTime oneLastCareTime : localCares) {
									// Ids are compared as numbers; when no entry matches, lastDate
									// stays null and lastIgnore stays false.
									if (oneLastCareTime.stakeholderId == getAllUserCareObjStruct131.stakeholderId) {
										int code = oneLastCareTime.ignoreFlag;
										if (code == 1) {
											lastDate = oneLastCareTime.ignoreDate;
											lastIgnore = true;
										} else {
											lastDate = oneLastCareTime.careTime;
										}
										break;
									}
								}
							}
							if (lastDate != null && lastDate.length() > 8) {
								lastDate = lastDate.substring(0, 8);
							}
							String cityCode = getAllUserCareObjStruct131.cityCode;
							int birthType = getAllUserCareObjStruct131.birthdayType;
							CareObject careObject = new CareObject(
									stakeholderId, careName, careNamePY,
									nikName, company, position, memorandum,
									handleType, nextCareDate, lastDate, repeat,
									birthday, birthType, cityCode);
							careObject.setLastIsIgnor(lastIgnore);
							// 转换电话号码格式
							CareNumberAddr[] phoneFromS = getAllUserCareObjStruct131.aCareNumberAddrSeq;
							ArrayList<CarePhone> phoneList = null;
							for (int j = 0; j < phoneFromS.length; j++) {
								if (phoneList == null) {
									phoneList = new ArrayList<CarePhone>();
								}

								CareNumberAddr phone = phoneFromS[j];
								CarePhone carePhone = new CarePhone(
										phone.phoneNumber, phone.addr,
										phone.phoneType);
								phoneList.add(carePhone);
							}

							careObject.setPhones(phoneList);
							// 转换标签格式
							GetCareObjTagStruct[] tagsFromS = getAllUserCareObjStruct131.getCareObjTagSeqI;
							StringBuffer tags = null;
							// Same tag joining as above: the comma is added only between two of
							// the user's own tags.
							for (int j = 0; j < tagsFromS.length; j++) {
								if (tags == null) {
									tags = new StringBuffer();
								} else if (tagsFromS[j].mine == 1 && tags.length() > 0) { // 只在两个自己的标签之间加逗号
									tags.append(",");
								}
								GetCareObjTagStruct one = tagsFromS[j];
								if (one.mine == 1) {
									tags.append(one.tag);
								}
							}

							if (tags != null) {
								careObject.setTags(tags.toString());
							}
							if (careMap == null) {
								careMap = new HashMap<Long, CareObject>();
							}
							// Merges against entries the upload block may have read; when that
							// block was skipped, careMap is usually null here, and nothing is
							// merged.
							CareObject temp = careMap.get(careObject
									.getStakeholderId());
							if (temp != null) {
								int result = lastDateCompare(
										temp.getLastDate(),
										careObject.getLastDate());
								if (result == 1) {
									careObject.setLastDate(temp.getLastDate());
									careObject.setLastIsIgnor(temp
											.isLastIsIgnor());
								}
							}
							careMap.put(careObject.getStakeholderId(),
									careObject);

						}
					}
				}
			}
			// When no care map exists, app gets no care objects, the XML is left untouched and
			// caredataError stays set.
			if (careMap != null) {
				// 计算最后一个可分配ID
				long lastId = SortUtil.getLastAbleId(careMap, context);
				app.setLastAbleId(lastId);
				app.setCareObjectMap(careMap);
				CareObjectXMLDataHelper dataHelper = CareObjectXMLDataHelper
						.getInstance();
				if (caredataError) {// 如果xml曾经有异常，登陆之后清除
					editor = config.edit();
					editor.putBoolean("caredataError", false);
					editor.commit();
				}
				Log.e("保存", "login");
				// Saved with the server-side versions, so on the next login the local and server
				// versions compare equal and the cache is reused.
				dataHelper.save(context, careMap, careVersionOfServer,
						lastCareVersionOfServer, careRepeatVersionOfServer);
			}
			// 获取汇率
			if (retaVersionOfLocal == null
					|| !retaVersionOfLocal.equals(retaVersionOfServer)) {
				RetaOutput outputReta = ice.getReta();
				if (outputReta != null && outputReta.rst) {
					UBRate ubRate = new UBRate(context);
					SharedPreferences.Editor edit = ubRate.edit();
					// Cleared first, so any code missing from the new reply is dropped instead of
					// keeping a stale rate. This happens only when the reply succeeds.
					edit.clear();
					RetaOne[] data = outputReta.retaOneSeqI;
					for (int i = 0; i < data.length; i++) {
						edit.putInt(data[i].code, data[i].productReta);
					}
					edit.commit();
				}

			}

			// 获取标签
			List<StakeholderTag> tagList = null;
			// A null version on either side counts as different and forces a download.
			if (tagVersionOfLocal != null && tagVersionOfServer != null
					&& tagVersionOfLocal.equals(tagVersionOfServer)) {// 版本相同
				tagList = new TagXMLDataHelper().read(context);
			} else {
				// 首先获取全部分类
				List<StakeholderTag> typeList = ice.getTagType(userAccount);
				if (typeList != null) {
					List<StakeholderTag> list = ice.getSystemTags(userAccount);
					if (list != null) {
						tagList = new ArrayList<StakeholderTag>();
						tagList.addAll(typeList);
						tagList.addAll(list);
						new TagXMLDataHelper().save(context, tagList);
						// 保存标签版本信息
						SharedPreferences.Editor edit = config.edit();
						edit.putString("tagversion",
								tagVersionOfServer);
						edit.commit();
					}
				}
			}
			// A null tagList leaves the app's tag list unset rather than empty.
			if (tagList != null) {
				app.setTagList(tagList);
			}

			// 获取分组数据
			if (groupVersionOfLocal == null || groupVersionOfServer == null
					|| !groupVersionOfLocal.equals(groupVersionOfServer)) {
				// 版本不同
				AllGroupNameOutput groupOutput = new ICE(context)
						.getAllGroupName(userAccount);
				if (groupOutput != null && groupOutput.rst) {
					GroupName[] data = groupOutput.groupNameSepI;
					if (data != null) {
						new DBAdapter(context).replace(data);
					}
					SharedPreferences.Editor editGroup = config.edit();
					editGroup.putString("groupversion",
							groupVersionOfServer);
					editGroup.commit();
				}
			}
			// 获取头条消息
			RefreshMessageOutputStruct outputMessage = ice.getHeadline(config.getUserAccount(),
					config.isEtp(), config.getInt("etp_enterprise_id"));
			if (outputMessage != null && outputMessage.rst) {
				app.setHeadlines(outputMessage.refreshMessageOutputImp);
			}
			// 初始化后台保存的消息数据
			DBAdapter db = new DBAdapter(context);
			// messageMap stays null when there are no stored messages, and null is what app
			// receives.
			RefreshMessageOutput[] messages = db.getMessages();
			Map<Long, RefreshMessageOutput> messageMap = null;
			for (RefreshMessageOutput message : messages) {
				if (messageMap == null) {
					messageMap = new HashMap<Long, RefreshMessageOutput>();
				}
				messageMap.put(message.messageId, message);
			}
			app.setMessageMap(messageMap);
			// Hands the fully assembled state to the caller's application, so every app setter
			// above must run before this call.
			application.replace(app, context);

			// OEM data is fetched only for enterprise users and only when checkOemInfo reports
			// false. Each key and value is stored as is in config.
			if (output.etpFlag) {
				if (!config.checkOemInfo()) {
					OemInfoOutput infoOutput = ice
							.getOemInfo(output.enterpriseId);
					if (infoOutput != null && infoOutput.rst) {
						OemInfo[] infos = infoOutput.OemInfoStructSeq;
						SharedPreferences.Editor edit = config.edit();
						for (int i = 0; i < infos.length; i++) {
							OemInfo info = infos[i];
							String key = info.key;
							String value = info.values;
							edit.putString(key, value);
							// The partner logo key also starts an image fetch for that value, with
							// a null second argument.
							if (key.equals("partner_logo_img")) {
								ImageUtil imageUtil = ImageUtil.getInstance();
								imageUtil.getImage(value, null);
							}
						}
						edit.commit();
					}
				}
			}
		} else {
			// A failed login returns the server reason, which may itself be null.
			msg = output.reason;
		}

		return msg;
	}

	/**
	 * Returns 1 when newDate should replace oldDate and 0 when oldDate should be kept; only the
	 * first eight characters of each are compared.
	 */
	private int lastDateCompare(String newDate, String oldDate) {
		int flag = 1;// 默认使用新的时间
		// An absent or short newDate never wins, whatever oldDate holds.
		if (newDate == null || newDate.length() < 8) {
			flag = 0;
		} else if (oldDate == null || oldDate.length() < 8) {
			flag = 1;
		} else {
			if(newDate.length()>8){
				newDate=newDate.substring(0, 8);
			}
			if(oldDate.length()>8){
				oldDate=oldDate.substring(0, 8);
			}
			// Both strings are now exactly eight characters, so string order decides: "87654321"
			// against "12345678" gives 1, the reverse gives 0, and a tie gives 0, keeping the old
			// value.
			if(newDate.compareTo(oldDate)>0)
			{
				flag=1;
			}
			else
			{
				flag=0;
			}

		}
		return flag;
	}
}
