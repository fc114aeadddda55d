/*
 * Stand-in for the IU server's and the push server's data (accounts, care objects, tags, groups,
 * products, messages, reminders ...): plain in-memory records, not the real server.
 */
package net.calrivo.iuclient.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import iU.CareNumberAddr;
import iU.GetAllUserCareObjStruct131;
import iU.GetCareObjTagStruct;
import iU.GroupName;
import iU.OemInfo;
import iU.OneLastCareTime;
import iU.RefreshMessageOutput;
import iU.RetaOne;
import iU.TagType;
import iU.UbMemberOne;
import AndroidPush.MessageText;
import iUEtp.ForwardMessageData110;

/**
 * 桩服务器的全部记录, 都在内存里. 每个方法都 synchronized; 服务对象也在 synchronized(records) 里工作.
 * 测试读 Account 等对象的字段时, 请同样 synchronized(records).
 */
public class Records {

	/** 一个账号及其名下的记录 */
	public static class Account {
		public String name, phone, password, nick = "", created;
		public boolean etp;
		public int enterpriseId, employId;
		/** 余额, 单位 U点 (100 U点 = 1 U币), 与 productRate 同单位 */
		public int ub;
		public int memberTypeId;
		public String memberName = "", expDate = "00000000";
		/** 版本号: 关怀人, 最后关怀时间, 重复关怀人, 分组 */
		public String careV, lastCareV, dupV, groupV;
		public final Map<Long, GetAllUserCareObjStruct131> cares = new LinkedHashMap<>();
		public final Map<Long, OneLastCareTime> careTimes = new LinkedHashMap<>();
		public final Map<Integer, GroupName> groups = new LinkedHashMap<>();
		public final List<MessageText> reminders = new ArrayList<>();
		/** forwardMessage 收到的关怀记录 */
		public final List<ForwardMessageData110> careLog = new ArrayList<>();

		/** 会员有效: expDate 是今天或以后 */
		public boolean member() {
			return expDate.compareTo(today()) >= 0;
		}
	}

	/** 短信模板: tag 为空表示通用 */
	public record Message(long id, String text, String tag) {
	}

	public final Map<String, Account> accounts = new LinkedHashMap<>();
	public final List<TagType> tagTypes = new ArrayList<>();
	public final List<TagType> tags = new ArrayList<>();
	public final Map<Integer, UbMemberOne> products = new LinkedHashMap<>();
	public final List<Message> messages = new ArrayList<>();
	public final Map<String, RetaOne> rates = new LinkedHashMap<>();
	public final List<RefreshMessageOutput> headlines = new ArrayList<>();
	public final Map<Integer, List<OemInfo>> oem = new HashMap<>();
	/** checkSMS 发给每个手机号而还没核对的验证码 */
	public final Map<String, String> smsCodes = new HashMap<>();
	public String tagV, retaV;

	private final String startId = Long.toString(System.currentTimeMillis(), 36);
	private int seq;

	public Records() {
		tagV = stamp();
		retaV = stamp();
	}

	/** 新的版本号: 本次启动的标识加递增序号, 重启后也不会与旧的相同 */
	synchronized String stamp() {
		return startId + "." + (++seq);
	}

	static String today() {
		return LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
	}

	/** 按账号名, 其次按手机号找账号; 没有时 null */
	public synchronized Account account(String who) {
		if (who == null || who.isEmpty()) return null;
		Account a = accounts.get(who);
		if (a != null) return a;
		for (Account b : accounts.values()) {
			if (who.equals(b.phone)) return b;
		}
		return null;
	}

	/** 新建账号 (0 U币, 非会员), 同名的旧账号被替换 */
	public synchronized Account newAccount(String name, String phone, String password) {
		Account a = new Account();
		a.name = name;
		a.phone = phone == null ? "" : phone;
		a.password = password == null ? "" : password;
		a.created = today();
		a.careV = stamp();
		a.lastCareV = stamp();
		a.dupV = stamp();
		a.groupV = stamp();
		accounts.put(name, a);
		return a;
	}

	/** 给账号加余额, 单位 U点 (仅测试调用) */
	public synchronized void giveUb(String account, int ub) {
		need(account).ub += ub;
	}

	/** 直接设置会员 (仅测试调用); expDate 为 yyyyMMdd */
	public synchronized void setMember(String account, int memberTypeId, String memberName, String expDate) {
		Account a = need(account);
		a.memberTypeId = memberTypeId;
		a.memberName = memberName;
		a.expDate = expDate;
	}

	/** 加一条待推送的提醒 */
	public synchronized void addReminder(String account, int remindType, String text) {
		need(account).reminders.add(new MessageText(remindType, text));
	}

	/** checkSMS 发给该手机号而还没核对的验证码, 没有时 null */
	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	private Account need(String who) {
		Account a = account(who);
		if (a == null) throw new IllegalArgumentException("no account " + who);
		return a;
	}

	/**
	 * 读入记录 (可多次调用: 同一 id 的记录被替换), 每读一条都更新相应的版本号.
	 * <pre>
	 * 纯文本, UTF-8, 一行一条记录; 空行和以 # 开头的行忽略; 字段以 | 分隔, 第一个字段是种类;
	 * 缺少的尾部字段取空 (数字取 0). 账号行须在用到该账号的行之前.
	 *   account|账号|手机号|密码|昵称|etpFlag 0/1|enterpriseId|employId
	 *   care|账号|id|姓名|昵称|关怀周期(天)|nextCareDate yyyyMMdd|生日 MMdd 或 yyyyMMdd|birthdayType 0 公历 1 农历|cityCode 如 010|重复 0/1|电话|标签
	 *        电话: 号码:归属地:类型;号码:归属地:类型   标签: mine:标签名;...  (mine 1 用户自己的, 0 系统的)
	 *   caretime|账号|关怀人id|careTime yyyyMMdd...|ignoreFlag 0/1|ignoreDate yyyyMMdd
	 *   group|账号|分组id|分组名|关怀人id,关怀人id
	 *   tagtype|id|名称|描述|parentId|suggestion
	 *   tag|id|名称|描述|parentId|suggestion
	 *   product|id|名称|价格(U点, 100 U点 = 1 U币)|memberTypeId|天数   (价格和天数须大于 0)
	 *   message|id|短信文字|标签名 (空: 通用)
	 *   rate|code|productReta
	 *   headline|id|标题|内容
	 *   oem|enterpriseId|key|value
	 *   reminder|账号|remindType|提醒文字
	 * 没有哪个字段能给 U币 或会员: 每个账号从 0 U币, expDate "00000000" 开始.
	 * </pre>
	 */
	public synchronized void load(Reader in) throws IOException {
		BufferedReader r = new BufferedReader(in);
		String line;
		int n = 0;
		while ((line = r.readLine()) != null) {
			n++;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
			try {
				add(f);
			} catch (RuntimeException e) {
				throw new IOException("line " + n + ": " + line + ": " + e.getMessage(), e);
			}
		}
	}

	private static String s(String[] f, int i) {
		return i < f.length ? f[i] : "";
	}

	private static int i(String[] f, int i) {
		String v = s(f, i);
		return v.isEmpty() ? 0 : Integer.parseInt(v);
	}

	private static long l(String[] f, int i) {
		String v = s(f, i);
		return v.isEmpty() ? 0 : Long.parseLong(v);
	}

	private void add(String[] f) {
		switch (f[0]) {
		case "account": {
			Account a = newAccount(s(f, 1), s(f, 2), s(f, 3));
			a.nick = s(f, 4);
			a.etp = s(f, 5).equals("1");
			a.enterpriseId = i(f, 6);
			a.employId = i(f, 7);
			break;
		}
		case "care": {
			Account a = need(s(f, 1));
			List<CareNumberAddr> phones = new ArrayList<>();
			for (String p : s(f, 11).split(";")) {
				if (p.isEmpty()) continue;
				String[] q = p.split(":", -1);
				phones.add(new CareNumberAddr(q[0], s(q, 1), i(q, 2)));
			}
			List<GetCareObjTagStruct> tagList = new ArrayList<>();
			for (String t : s(f, 12).split(";")) {
				if (t.isEmpty()) continue;
				String[] q = t.split(":", 2);
				tagList.add(new GetCareObjTagStruct(Integer.parseInt(q[0]), s(q, 1)));
			}
			GetAllUserCareObjStruct131 c = new GetAllUserCareObjStruct131(l(f, 2), s(f, 3), s(f, 4), "", "", "",
					i(f, 5), s(f, 6), s(f, 10).equals("1") ? "1" : "0", s(f, 7), s(f, 9), i(f, 8),
					phones.toArray(new CareNumberAddr[0]), tagList.toArray(new GetCareObjTagStruct[0]));
			GetAllUserCareObjStruct131 old = a.cares.put(c.stakeholderId, c);
			a.careV = stamp();
			if (c.duplicateFlag.equals("1") || (old != null && old.duplicateFlag.equals("1"))) a.dupV = stamp();
			break;
		}
		case "caretime": {
			Account a = need(s(f, 1));
			a.careTimes.put(l(f, 2), new OneLastCareTime(l(f, 2), i(f, 4), s(f, 5), s(f, 3)));
			a.lastCareV = stamp();
			break;
		}
		case "group": {
			Account a = need(s(f, 1));
			a.groups.put(i(f, 2), new GroupName(i(f, 2), s(f, 3), s(f, 4)));
			a.groupV = stamp();
			break;
		}
		case "tagtype":
		case "tag": {
			List<TagType> list = f[0].equals("tag") ? tags : tagTypes;
			list.removeIf(t -> t.id.equals(s(f, 1)));
			list.add(new TagType(s(f, 1), s(f, 2), s(f, 3), s(f, 4), s(f, 5), f[0].equals("tag")));
			tagV = stamp();
			break;
		}
		case "product":
			if (i(f, 3) <= 0 || i(f, 5) <= 0) throw new IllegalArgumentException("price and days must be above 0");
			products.put(i(f, 1), new UbMemberOne(i(f, 1), s(f, 2), i(f, 3), i(f, 4), i(f, 5)));
			break;
		case "message":
			messages.removeIf(m -> m.id() == l(f, 1));
			messages.add(new Message(l(f, 1), s(f, 2), s(f, 3)));
			break;
		case "rate":
			rates.put(s(f, 1), new RetaOne(s(f, 1), i(f, 2)));
			retaV = stamp();
			break;
		case "headline":
			headlines.removeIf(h -> h.messageId == l(f, 1));
			headlines.add(new RefreshMessageOutput(l(f, 1), s(f, 2), s(f, 3)));
			break;
		case "oem": {
			List<OemInfo> list = oem.computeIfAbsent(i(f, 1), k -> new ArrayList<>());
			list.removeIf(o -> o.key.equals(s(f, 2)));
			list.add(new OemInfo(s(f, 2), s(f, 3)));
			break;
		}
		case "reminder":
			addReminder(s(f, 1), i(f, 2), s(f, 3));
			break;
		default:
			throw new IllegalArgumentException("unknown kind " + f[0]);
		}
	}
}
