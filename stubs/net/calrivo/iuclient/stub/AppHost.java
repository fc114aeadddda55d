/*
 * Stand-in for the Android device when the app is started by hand: Robolectric hosts the launcher.
 */
package net.calrivo.iuclient.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.calrivo.iuclient.activity.LoadActivity;
import net.calrivo.iuclient.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the Android device when the app is started by hand: Robolectric hosts the
 * launcher LoadActivity, which logs in to the stub server already running on 127.0.0.1, and the
 * texts on its screen are printed. Not a test (surefire runs it only when named):
 * mvn -q test -Dtest=AppHost -Daccount=13800000000 -Dpassword=123456
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void start() {
		Context app = RuntimeEnvironment.getApplication();
		new Config(app).edit().putString("account", System.getProperty("account", "13800000000"))
				.putString("psw", System.getProperty("password", "123456")).commit();
		// AsyncTasks then run at once on the calling thread, whereas on a device they run on a
		// background executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		LoadActivity activity = Robolectric.buildActivity(LoadActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("提示: " + ShadowToast.getTextOfLatestToast());
		print(activity.getWindow().getDecorView());
	}

	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("[" + ((TextView) view).getText() + "]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
