/*
 * Stand-in for the phone's SMS radio under Robolectric, not a real radio.
 */
package net.calrivo.iuclient.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.telephony.SmsManager;

import java.lang.reflect.Proxy;
import java.util.List;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Stand-in for the phone's SMS radio under Robolectric: an "isms" binder so that SmsManager
 * works, and the radio's answer to a sent message, which fires its sent PendingIntents.
 */
public class SmsRadioStub {

	/** Registers the isms binder; its calls answer 1, true, 0 or nothing. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void install() throws ClassNotFoundException {
		Class isms = Class.forName("com.android.internal.telephony.ISms");
		// Every ISms call returns a fixed answer and sends nothing; sent PendingIntents fire only
		// through answer, and delivery intents never fire, while a real radio fires both itself.
		Object proxy = Proxy.newProxyInstance(isms.getClassLoader(), new Class[] { isms }, (self, method, args) -> {
			Class<?> type = method.getReturnType();
			if (type == int.class) {
				return 1;
			} else if (type == boolean.class) {
				return true;
			} else if (type == long.class) {
				return 0L;
			} else if (type == IBinder.class) {
				return new Binder();
			}
			return null;
		});
		ShadowServiceManager.addBinderService("isms", isms, (IInterface) proxy);
	}

	/**
	 * Answers the last multipart message sent: one sent PendingIntent per part with resultCode
	 * (Activity.RESULT_OK or an error). Returns the receiver's number, or null when nothing was
	 * sent since the last answer.
	 */
	public static String answer(Context context, int resultCode) throws PendingIntent.CanceledException {
		ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
		ShadowSmsManager.TextMultipartParams sent = radio.getLastSentMultipartTextMessageParams();
		if (sent == null) {
			return null;
		}
		radio.clearLastSentMultipartTextMessageParams();
		List<PendingIntent> sentIntents = sent.getSentIntents();
		for (int i = 0; i < sent.getParts().size(); i++) {
			sentIntents.get(i).send(context, resultCode, null);
		}
		return sent.getDestinationAddress();
	}
}
