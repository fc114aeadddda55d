/*
 * Wraps the remote iU and iUEtp services behind plain methods that return the server's reply
 * object, or null when anything fails at runtime. Every iU method goes through call, which builds
 * a proxy from the shared communicator and the endpoint read from resources, runs one remote
 * operation, and turns a thrown RuntimeException into a logged null. The communicator is one
 * static instance created on first use with connect and invocation timeouts, and all ICE objects
 * share it. The two tag queries also convert their reply into StakeholderTag lists through tags().
 */
package net.calrivo.iuclient.data;

import android.content.Context;
import android.util.Log;

import iU.AcctSignInfo;
import iU.AcctSignInfo20;
import iU.AcctSignRst;
import iU.AcctSignRst20;
import iU.AllGroupNameOutput;
import iU.CheckSMSOutput;
import iU.ClientServerPrx;
import iU.ClientServerPrxHelper;
import iU.DelGroupInput;
import iU.DelGroupOutput;
import iU.DuplicateIdOutput;
import iU.GetAllUserCareObjOutput131;
import iU.GetCareLastTimeOutput;
import iU.GroupInput;
import iU.GroupMemberInput;
import iU.GroupMemberOutput;
import iU.GroupOutput;
import iU.NormalLogInIphoneInput20;
import iU.NormalLogInIphoneOutput20;
import iU.OemInfoOutput;
import iU.PayMemberOutPut;
import iU.RecmoposeStakeholderNknameOutput;
import iU.RefreshMessageOutputStruct;
import iU.RetaOutput;
import iU.SetIgnoreDateInput;
import iU.SetIgnoreDateOutput;
import iU.TagType;
import iU.TagTypeOutput;
import iU.ThemLikeMessageInputSeq;
import iU.ThemLikeMessageOutput;
import iU.UbMemberOutPut;
import iU.UpdateGroupNameInput;
import iU.UpdateGroupNameOutput;
import iU.UpdateUserPhoneNumberInput20;
import iU.UpdateUserPhoneNumberOutput;
import iU.UpdateUserPhoneNumberOutput20;
import iUEtp.CareObjectTagOutput110;
import iUEtp.ForwardMessageInput110;
import iUEtp.UserEtpInfo;

import java.util.ArrayList;
import java.util.List;

import net.calrivo.iuclient.R;
import net.calrivo.iuclient.util.entity.StakeholderTag;

/**
 * IU服务器接口，网络或服务器异常时返回 null
 */
public class ICE {

	/**
	 * Process-wide and created lazily by communicator(); nothing in this class destroys it, so
	 * every ICE instance reuses the same communicator and its connections.
	 */
	static Ice.Communicator communicator;

	/**
	 * Placed after the object identity to form the proxy string, as in "iU:" followed by this
	 * value.
	 */
	String endpoint; // 服务器地址，见 R.string.server_endpoint

	public ICE(Context context) {
		endpoint = context.getString(R.string.server_endpoint);
	}

	/**
	 * Synchronized so two threads arriving first cannot both initialize a communicator; the
	 * override properties apply to every proxy it creates, 5000 ms to connect and 15000 ms per
	 * invocation.
	 */
	static synchronized Ice.Communicator communicator() {
		if (communicator == null) {
			Ice.InitializationData data = new Ice.InitializationData();
			data.properties = Ice.Util.createProperties();
			data.properties.setProperty("Ice.Override.ConnectTimeout", "5000");
			data.properties.setProperty("Ice.Override.Timeout", "15000");
			communicator = Ice.Util.initialize(data);
		}
		return communicator;
	}

	/**
	 * One remote operation against a typed iU proxy, so that call() can hold proxy creation and
	 * error handling in one place.
	 */
	interface Call<T> {
		T run(ClientServerPrx server);
	}

	<T> T call(Call<T> call) {
		// uncheckedCast sends no request of its own, so the first network traffic happens inside
		// call.run; Ice local exceptions, timeouts included, are RuntimeExceptions and all end up
		// as null here, so callers cannot tell a timeout from a refused connection.
		try {
			return call.run(ClientServerPrxHelper.uncheckedCast(communicator().stringToProxy("iU:" + endpoint)));
		} catch (RuntimeException e) {
			Log.e("ICE", "请求失败: " + e);
			return null;
		}
	}

	/**
	 * Blocks until the server replies or the invocation timeout passes; null on any failure, so
	 * every caller must check for null.
	 */
	public NormalLogInIphoneOutput20 login(NormalLogInIphoneInput20 input) {
		return call(server -> server.normalLogInIphone20(input));
	}

	public AcctSignRst signIn(AcctSignInfo info) {
		return call(server -> server.acctSign(info));
	}

	public AcctSignRst20 signIn20(AcctSignInfo20 info, String smsCode) {
		return call(server -> server.acctSign20(info, smsCode));
	}

	/**
	 * Same as checkSMS(phone, userAccount) with an empty account.
	 */
	public CheckSMSOutput checkSMS(String phone) {
		return checkSMS(phone, "");
	}

	public CheckSMSOutput checkSMS(String phone, String userAccount) {
		return call(server -> server.checkSMS(phone, userAccount));
	}

	public UpdateUserPhoneNumberOutput phoneModify(String userAccount, String newPhone) {
		return call(server -> server.updateUserPhoneNumber(userAccount, newPhone));
	}

	public UpdateUserPhoneNumberOutput20 updateUserPhoneNumber20(UpdateUserPhoneNumberInput20 input, String smsCode) {
		return call(server -> server.updateUserPhoneNumber20(input, smsCode));
	}

	public SetIgnoreDateOutput setIgnoreDate(SetIgnoreDateInput input) {
		return call(server -> server.setIgnoreDate(input));
	}

	public GetCareLastTimeOutput getUserLastCareTime(String userAccount) {
		return call(server -> server.getUserLastCareTime(userAccount));
	}

	public DuplicateIdOutput getRepeatCareobject(String userAccount) {
		return call(server -> server.getRepeatCareobject(userAccount));
	}

	public GetAllUserCareObjOutput131 getAllUserCareObj(String userAccount, String password) {
		return call(server -> server.getAllUserCareObj131(userAccount, password));
	}

	public RetaOutput getReta() {
		return call(server -> server.getReta());
	}

	/**
	 * null when the call fails or the server reports rst false; see tags().
	 */
	public List<StakeholderTag> getTagType(String userAccount) {
		return tags(call(server -> server.getTagType(userAccount)));
	}

	public List<StakeholderTag> getSystemTags(String userAccount) {
		return tags(call(server -> server.getSystemTags(userAccount)));
	}

	/**
	 * Converts a tag reply into StakeholderTag objects in server order; returns null both for a
	 * missing reply and for rst false, so an empty list means the call succeeded with no tags.
	 */
	List<StakeholderTag> tags(TagTypeOutput output) {
		if (output == null || !output.rst) {
			return null;
		}
		List<StakeholderTag> list = new ArrayList<StakeholderTag>();
		for (TagType type : output.tagTypeSeqI) {
			StakeholderTag tag = new StakeholderTag();
			tag.setId(type.id);
			tag.setName(type.name);
			tag.setDesc(type.desc);
			tag.setParentId(type.parentId);
			tag.setSuggestion(type.suggestion);
			tag.setTag(type.isTag);
			list.add(tag);
		}
		return list;
	}

	public AllGroupNameOutput getAllGroupName(String userAccount) {
		return call(server -> server.getAllGroupName(userAccount));
	}

	public RefreshMessageOutputStruct getHeadline(String userAccount, boolean isEtp, int enterpriseId) {
		return call(server -> server.getHeadline(userAccount, isEtp, enterpriseId));
	}

	public OemInfoOutput getOemInfo(int enterpriseId) {
		return call(server -> server.getOemInfo(enterpriseId));
	}

	public UpdateGroupNameOutput updateGroupName(UpdateGroupNameInput input) {
		return call(server -> server.updateGroupName(input));
	}

	public GroupOutput addGroup(GroupInput input) {
		return call(server -> server.addGroup(input));
	}

	public DelGroupOutput delgroup(DelGroupInput input) {
		return call(server -> server.delGroup(input));
	}

	public GroupMemberOutput addGroupMember(GroupMemberInput input) {
		return call(server -> server.addGroupMember(input));
	}

	public UbMemberOutPut getMemberInfo() {
		return call(server -> server.getMemberInfo());
	}

	public PayMemberOutPut payMember(String account, int functionProductId) {
		return call(server -> server.payMember(account, functionProductId));
	}

	public PayMemberOutPut getUserUbMemIfo(String account) {
		return call(server -> server.getUserUbMemIfo(account));
	}

	public RecmoposeStakeholderNknameOutput recomoposeStakeholderNkname(String userAccount, long stakeholderId, String nickName) {
		return call(server -> server.recomoposeStakeholderNkname(userAccount, stakeholderId, nickName));
	}

	public ThemLikeMessageOutput getThemLikeMessage(ThemLikeMessageInputSeq input) {
		return call(server -> server.getThemLikeMessage(input));
	}

	/**
	 * 上传关怀记录（企业版接口）
	 */
	public CareObjectTagOutput110 forwardMessage(ForwardMessageInput110 input, UserEtpInfo etpInfo) {
		// Uses the iUEtp identity and that package's own proxy helper instead of call(), because
		// Call only accepts an iU proxy, but keeps the same shared communicator and the same
		// null-on-RuntimeException contract.
		try {
			return iUEtp.ClientServerPrxHelper.uncheckedCast(communicator().stringToProxy("iUEtp:" + endpoint)).forwardMessage(input, etpInfo);
		} catch (RuntimeException e) {
			Log.e("ICE", "请求失败: " + e);
			return null;
		}
	}
}
