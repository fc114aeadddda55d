/*
 * Stand-in for the IU server's enterprise care-record service (Slice interface iUEtp::ClientServer):
 * works on the in-memory Records, not the real server.
 */
package net.calrivo.iuclient.stub;

import Ice.Current;
import iU.OneLastCareTime;
import iUEtp.CareObjectTagOutput110;
import iUEtp.ForwardMessageData110;
import iUEtp.ForwardMessageInput110;
import iUEtp.UserEtpInfo;
import iUEtp._ClientServerDisp;
import net.calrivo.iuclient.stub.Records.Account;

/**
 * iUEtp::ClientServer 的桩实现: 关怀记录写成收件人的最后关怀时间, 下次登录时读回.
 */
public class EtpServant extends _ClientServerDisp {

	private final Records r;

	public EtpServant(Records records) {
		this.r = records;
	}

	@Override
	public CareObjectTagOutput110 forwardMessage(ForwardMessageInput110 in, UserEtpInfo etpInfo, Current c) {
		synchronized (r) {
			Account a = r.account(in.userAccount);
			if (a == null) return new CareObjectTagOutput110(false, "账号不存在");
			int n = 0;
			for (ForwardMessageData110 d : in.forwardMessageDataSeq) {
				String day = d.sendTime != null && d.sendTime.length() >= 8 ? d.sendTime.substring(0, 8) : Records.today();
				OneLastCareTime t = a.careTimes.computeIfAbsent(d.receivedStakeholderId,
						id -> new OneLastCareTime(id, 0, "", ""));
				t.careTime = day;
				t.ignoreFlag = 0;
				a.careLog.add(d.clone());
				n++;
			}
			if (n > 0) a.lastCareV = r.stamp();
			return new CareObjectTagOutput110(true, "共成功关怀" + n + "人");
		}
	}
}
