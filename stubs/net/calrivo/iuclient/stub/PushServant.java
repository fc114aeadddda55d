/*
 * Stand-in for the push server (Slice interface AndroidPush::ClientServer): hands out the reminders
 * kept in the in-memory Records, not the real server.
 */
package net.calrivo.iuclient.stub;

import AndroidPush.GetMessageOutput;
import AndroidPush.MessageText;
import AndroidPush._ClientServerDisp;
import Ice.Current;
import net.calrivo.iuclient.stub.Records.Account;

/**
 * AndroidPush::ClientServer 的桩实现: 取走账号的全部待推送提醒.
 */
public class PushServant extends _ClientServerDisp {

	private final Records r;

	public PushServant(Records records) {
		this.r = records;
	}

	@Override
	public GetMessageOutput getMessageText(String userAccount, Current c) {
		synchronized (r) {
			Account a = r.account(userAccount);
			if (a == null || a.reminders.isEmpty()) return new GetMessageOutput(false, new MessageText[0]);
			MessageText[] out = a.reminders.toArray(new MessageText[0]);
			a.reminders.clear();
			return new GetMessageOutput(true, out);
		}
	}
}
