/*
 * Stand-in for the IU server (Slice interface iU::ClientServer): works on the in-memory Records,
 * not the real server.
 */
package net.calrivo.iuclient.stub;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import Ice.Current;
import iU.*;
import net.calrivo.iuclient.stub.Records.Account;

/**
 * iU::ClientServer 的桩实现: 每个操作都在 Records 上真实地完成.
 */
public class IuServant extends _ClientServerDisp {

	private static final String NO_ACCOUNT = "账号不存在";
	private static final String WRONG_CODE = "验证码有误";
	private final Records r;
	private final String pushAddr;
	private final SecureRandom random = new SecureRandom();

	public IuServant(Records records, String pushAddr) {
		this.r = records;
		this.pushAddr = pushAddr;
	}

	@Override
	public NormalLogInIphoneOutput20 normalLogInIphone20(NormalLogInIphoneInput20 in, Current c) {
		synchronized (r) {
			Account a = r.account(in.userAccount);
			if (a == null || !a.password.equals(in.password)) {
				return new NormalLogInIphoneOutput20(false, "用户名或密码错误", "", "", "", "", "", "", Records.now(),
						"", "", "", 0, "00000000", 0, "", "", false, 0, 0, "", "");
			}
			return new NormalLogInIphoneOutput20(true, "", a.careV, r.tagV, a.lastCareV, a.dupV, a.groupV, r.retaV,
					Records.now(), a.name, a.phone, a.nick, a.member() ? a.memberTypeId : 0, a.expDate, 10, pushAddr,
					a.created, a.etp, a.enterpriseId, a.employId, "1.0", "");
		}
	}

	@Override
	public AcctSignRst acctSign(AcctSignInfo in, Current c) {
		synchronized (r) {
			String reason = sign(in.userAccount, in.userPhoneNumber, in.userPassword);
			return new AcctSignRst(reason == null, reason == null ? "" : reason);
		}
	}

	/** 注册; 成功时 null, 否则拒绝的原因 */
	private String sign(String account, String phone, String password) {
		account = account == null ? "" : account.trim();
		phone = phone == null ? "" : phone.trim();
		if (password == null || password.isEmpty()) return "密码不能为空";
		if (account.isEmpty()) {
			if (phone.isEmpty()) return "请输入手机号";
			if (r.account(phone) != null) return "该手机号已注册";
			r.newAccount(phone, phone, password);
		} else {
			if (r.accounts.containsKey(account)) return "该账号已存在";
			if (!phone.isEmpty() && r.account(phone) != null) return "该手机号已注册";
			r.newAccount(account, phone, password);
		}
		return null;
	}

	@Override
	public AcctSignRst20 acctSign20(AcctSignInfo20 in, String smsCode, Current c) {
		synchronized (r) {
			if (!in.force) {
				String reason = sign(in.userAccount, in.userPhoneNumber, in.userPassword);
				return new AcctSignRst20(reason == null, reason == null ? "" : reason);
			}
			String phone = in.userPhoneNumber == null ? "" : in.userPhoneNumber.trim();
			if (phone.isEmpty() || in.userPassword == null || in.userPassword.isEmpty()) {
				return new AcctSignRst20(false, "请输入手机号和密码");
			}
			if (!codeMatches(phone, smsCode)) return new AcctSignRst20(false, WRONG_CODE);
			// 强制注册: 手机号从旧账号上解绑, 以手机号为名建一个新账号 (同名旧账号被替换)
			for (Account b : r.accounts.values()) {
				if (phone.equals(b.phone)) b.phone = "";
			}
			Account a = r.newAccount(phone, phone, in.userPassword);
			a.nick = in.nickName == null ? "" : in.nickName;
			return new AcctSignRst20(true, "");
		}
	}

	@Override
	public CheckSMSOutput checkSMS(String phone, String userAccount, Current c) {
		synchronized (r) {
			if (phone == null || phone.trim().isEmpty()) return new CheckSMSOutput(false, "请输入手机号");
			String code = String.format("%06d", random.nextInt(1000000));
			r.smsCodes.put(phone.trim(), code);
			System.out.println("短信验证码 " + phone.trim() + ": " + code); // 代替发到该手机的短信
			return new CheckSMSOutput(true, "");
		}
	}

	/** 核对发到该手机的验证码; 无论对错, 这个验证码都用掉了 */
	private boolean codeMatches(String phone, String smsCode) {
		String sent = r.smsCodes.remove(phone);
		return sent != null && sent.equals(smsCode);
	}

	@Override
	public UpdateUserPhoneNumberOutput updateUserPhoneNumber(String userAccount, String phone, Current c) {
		synchronized (r) {
			String reason = bindPhone(userAccount, phone, false);
			return new UpdateUserPhoneNumberOutput(reason == null, reason == null ? "" : reason);
		}
	}

	@Override
	public UpdateUserPhoneNumberOutput20 updateUserPhoneNumber20(UpdateUserPhoneNumberInput20 in, String smsCode,
			Current c) {
		synchronized (r) {
			if (in.force && !codeMatches(in.newPhoneNumber == null ? "" : in.newPhoneNumber.trim(), smsCode)) {
				return new UpdateUserPhoneNumberOutput20(false, WRONG_CODE);
			}
			String reason = bindPhone(in.userAccount, in.newPhoneNumber, in.force);
			return new UpdateUserPhoneNumberOutput20(reason == null, reason == null ? "" : reason);
		}
	}

	/** 绑定手机号; force 时从别的账号上移过来. 成功时 null */
	private String bindPhone(String account, String phone, boolean force) {
		Account a = r.accounts.get(account);
		if (a == null) return NO_ACCOUNT;
		phone = phone == null ? "" : phone.trim();
		if (phone.isEmpty()) return "请输入手机号";
		if (phone.equals(a.phone)) return "该手机号已绑定当前账号";
		for (Account b : r.accounts.values()) {
			if (b != a && phone.equals(b.phone)) {
				if (!force) return "该手机号已被其他账号绑定";
				b.phone = "";
			}
		}
		a.phone = phone;
		return null;
	}

	@Override
	public SetIgnoreDateOutput setIgnoreDate(SetIgnoreDateInput in, Current c) {
		synchronized (r) {
			Account a = r.account(in.userAccount);
			if (a == null) return new SetIgnoreDateOutput(false, "");
			for (oneCareIgnoreDate d : in.oneCareIgnoreDateSeqI) {
				OneLastCareTime t = a.careTimes.computeIfAbsent((long) d.stakeholderId,
						id -> new OneLastCareTime(id, 0, "", ""));
				t.ignoreFlag = 1;
				t.ignoreDate = d.ignoreDate == null ? "" : d.ignoreDate;
			}
			a.lastCareV = r.stamp();
			return new SetIgnoreDateOutput(true, a.lastCareV);
		}
	}

	@Override
	public GetCareLastTimeOutput getUserLastCareTime(String userAccount, Current c) {
		synchronized (r) {
			Account a = r.account(userAccount);
			if (a == null) return new GetCareLastTimeOutput(false, new OneLastCareTime[0]);
			return new GetCareLastTimeOutput(true,
					a.careTimes.values().stream().map(OneLastCareTime::clone).toArray(OneLastCareTime[]::new));
		}
	}

	@Override
	public DuplicateIdOutput getRepeatCareobject(String userAccount, Current c) {
		synchronized (r) {
			Account a = r.account(userAccount);
			if (a == null) return new DuplicateIdOutput(false, new DuplicateId[0]);
			return new DuplicateIdOutput(true, a.cares.values().stream().filter(o -> o.duplicateFlag.equals("1"))
					.map(o -> new DuplicateId(o.stakeholderId)).toArray(DuplicateId[]::new));
		}
	}

	@Override
	public GetAllUserCareObjOutput131 getAllUserCareObj131(String userAccount, String password, Current c) {
		synchronized (r) {
			Account a = r.account(userAccount);
			if (a == null || !a.password.equals(password)) {
				return new GetAllUserCareObjOutput131(false, new GetAllUserCareObjStruct131[0]);
			}
			return new GetAllUserCareObjOutput131(true, a.cares.values().stream()
					.map(GetAllUserCareObjStruct131::clone).toArray(GetAllUserCareObjStruct131[]::new));
		}
	}

	@Override
	public RetaOutput getReta(Current c) {
		synchronized (r) {
			return new RetaOutput(true, r.rates.values().stream().map(RetaOne::clone).toArray(RetaOne[]::new));
		}
	}

	@Override
	public TagTypeOutput getTagType(String userAccount, Current c) {
		synchronized (r) {
			return new TagTypeOutput(true, r.tagTypes.stream().map(TagType::clone).toArray(TagType[]::new));
		}
	}

	@Override
	public TagTypeOutput getSystemTags(String userAccount, Current c) {
		synchronized (r) {
			return new TagTypeOutput(true, r.tags.stream().map(TagType::clone).toArray(TagType[]::new));
		}
	}

	@Override
	public AllGroupNameOutput getAllGroupName(String userAccount, Current c) {
		synchronized (r) {
			Account a = r.account(userAccount);
			if (a == null) return new AllGroupNameOutput(false, new GroupName[0]);
			return new AllGroupNameOutput(true, a.groups.values().stream().map(GroupName::clone).toArray(GroupName[]::new));
		}
	}

	/** 该账号下同名的分组 (除 except 之外), 没有时 null */
	private static GroupName byName(Account a, String name, int except) {
		for (GroupName g : a.groups.values()) {
			if (g.groupName.equals(name) && g.groupId != except) return g;
		}
		return null;
	}

	@Override
	public GroupOutput addGroup(GroupInput in, Current c) {
		synchronized (r) {
			Account a = r.account(in.userAccount);
			String name = in.groupName == null ? "" : in.groupName.trim();
			if (a == null) return new GroupOutput(false, NO_ACCOUNT, 0, "");
			if (name.isEmpty()) return new GroupOutput(false, "请输入正确的分组名称", 0, a.groupV);
			if (byName(a, name, -1) != null) return new GroupOutput(false, "分组名称已存在", 0, a.groupV);
			int id = a.groups.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
			a.groups.put(id, new GroupName(id, name, ""));
			a.groupV = r.stamp();
			return new GroupOutput(true, "", id, a.groupV);
		}
	}

	@Override
	public UpdateGroupNameOutput updateGroupName(UpdateGroupNameInput in, Current c) {
		synchronized (r) {
			Account a = r.account(in.userAccount);
			String name = in.groupName == null ? "" : in.groupName.trim();
			if (a == null) return new UpdateGroupNameOutput(false, NO_ACCOUNT, "");
			GroupName g = a.groups.get(in.groupId);
			if (g == null) return new UpdateGroupNameOutput(false, "分组不存在", a.groupV);
			if (name.isEmpty()) return new UpdateGroupNameOutput(false, "请输入正确的分组名称", a.groupV);
			if (byName(a, name, g.groupId) != null) return new UpdateGroupNameOutput(false, "分组名称已存在", a.groupV);
			g.groupName = name;
			a.groupV = r.stamp();
			return new UpdateGroupNameOutput(true, "", a.groupV);
		}
	}

	@Override
	public DelGroupOutput delGroup(DelGroupInput in, Current c) {
		synchronized (r) {
			Account a = r.account(in.userAccount);
			if (a == null) return new DelGroupOutput(false, NO_ACCOUNT, "");
			if (a.groups.remove(in.groupId) == null) return new DelGroupOutput(false, "分组不存在", a.groupV);
			a.groupV = r.stamp();
			return new DelGroupOutput(true, "", a.groupV);
		}
	}

	@Override
	public GroupMemberOutput addGroupMember(GroupMemberInput in, Current c) {
		synchronized (r) {
			Account a = r.account(in.userAccount);
			if (a == null) return new GroupMemberOutput(false, NO_ACCOUNT, "");
			boolean ok = true;
			for (GroupMemberes m : in.groupMemberesSeqI) {
				GroupName g = a.groups.get(m.groupId);
				if (g == null) {
					ok = false;
					continue;
				}
				// 按整个 id 比较, 1 不会因为已有 12 而被漏掉
				Set<String> ids = new LinkedHashSet<>(Arrays.asList(g.stakeholderIds.split(",")));
				ids.remove("");
				ids.add(String.valueOf(m.stakeholderId));
				g.stakeholderIds = String.join(",", ids);
			}
			a.groupV = r.stamp();
			return new GroupMemberOutput(ok, ok ? "" : "分组不存在", a.groupV);
		}
	}

	@Override
	public RefreshMessageOutputStruct getHeadline(String userAccount, boolean isEtp, int enterpriseId, Current c) {
		synchronized (r) {
			return new RefreshMessageOutputStruct(true,
					r.headlines.stream().map(RefreshMessageOutput::clone).toArray(RefreshMessageOutput[]::new));
		}
	}

	@Override
	public OemInfoOutput getOemInfo(int enterpriseId, Current c) {
		synchronized (r) {
			List<OemInfo> list = r.oem.getOrDefault(enterpriseId, List.of());
			return new OemInfoOutput(true, list.stream().map(OemInfo::clone).toArray(OemInfo[]::new));
		}
	}

	@Override
	public UbMemberOutPut getMemberInfo(Current c) {
		synchronized (r) {
			return new UbMemberOutPut(true, "", r.products.values().stream().map(UbMemberOne::clone).toArray(UbMemberOne[]::new));
		}
	}

	private static PayMemberOutPut state(Account a, boolean rst, String reason) {
		return new PayMemberOutPut(rst, reason, a.expDate, a.memberName, a.memberTypeId, a.ub);
	}

	@Override
	public PayMemberOutPut payMember(String userAccount, int productId, Current c) {
		synchronized (r) {
			Account a = r.account(userAccount);
			if (a == null) return new PayMemberOutPut(false, NO_ACCOUNT, "00000000", "", 0, 0);
			UbMemberOne p = r.products.get(productId);
			if (p == null) return state(a, false, "产品不存在");
			if (a.ub < p.productRate) return state(a, false, "您的U币不足");
			a.ub -= p.productRate;
			LocalDate from = LocalDate.now();
			try {
				LocalDate end = LocalDate.parse(a.expDate, DateTimeFormatter.BASIC_ISO_DATE);
				if (end.isAfter(from)) from = end;
			} catch (DateTimeParseException e) {
				// "00000000": 还不是会员, 从今天算
			}
			a.expDate = from.plusDays(p.days).format(DateTimeFormatter.BASIC_ISO_DATE);
			a.memberTypeId = p.userMemberTypeId;
			a.memberName = p.productName;
			return state(a, true, "");
		}
	}

	@Override
	public PayMemberOutPut getUserUbMemIfo(String userAccount, Current c) {
		synchronized (r) {
			Account a = r.account(userAccount);
			if (a == null) return new PayMemberOutPut(false, NO_ACCOUNT, "00000000", "", 0, 0);
			return state(a, true, "");
		}
	}

	@Override
	public RecmoposeStakeholderNknameOutput recomoposeStakeholderNkname(String userAccount, long id, String nickName,
			Current c) {
		synchronized (r) {
			Account a = r.account(userAccount);
			GetAllUserCareObjStruct131 o = a == null ? null : a.cares.get(id);
			if (o == null) return new RecmoposeStakeholderNknameOutput(false, "关怀人不存在");
			o.nikName = nickName == null ? "" : nickName;
			a.careV = r.stamp();
			return new RecmoposeStakeholderNknameOutput(true, "");
		}
	}

	@Override
	public ThemLikeMessageOutput getThemLikeMessage(ThemLikeMessageInputSeq in, Current c) {
		synchronized (r) {
			Account a = r.account(in.userAccount);
			List<ThemLikeMessage> out = new ArrayList<>();
			for (ThemLikeMessageInput one : in.themLikeMessageInputIseq) {
				Set<String> tags = new HashSet<>();
				GetAllUserCareObjStruct131 o = a == null ? null : a.cares.get(one.stakeholderId);
				if (o != null) {
					for (GetCareObjTagStruct t : o.getCareObjTagSeqI) tags.add(t.tag);
				}
				// 先是带有该关怀人某个标签的, 再是通用的; 一条也对不上标签时给全部 (通用的在前)
				List<Records.Message> list = new ArrayList<>();
				for (Records.Message m : r.messages) {
					if (!m.tag().isEmpty() && tags.contains(m.tag())) list.add(m);
				}
				boolean matched = !list.isEmpty();
				for (Records.Message m : r.messages) {
					if (m.tag().isEmpty()) list.add(m);
				}
				if (!matched) {
					for (Records.Message m : r.messages) {
						if (!m.tag().isEmpty()) list.add(m);
					}
				}
				out.add(new ThemLikeMessage(one.stakeholderId,
						list.stream().map(m -> new MessageTeId(m.id(), m.text())).toArray(MessageTeId[]::new)));
			}
			return new ThemLikeMessageOutput(true, "", out.toArray(new ThemLikeMessage[0]));
		}
	}
}
