/*
 * Base class for app tests under Robolectric. Before each test it makes AsyncTasks run on the
 * calling thread, takes the IuApp and starts a StubServer seeded from records(); after each test
 * it stops that server. Subclasses override records to add data, and call saveAccount and then
 * login to reach a logged-in app the same way start-up does.
 */
package net.calrivo.iuclient;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.StringReader;

import net.calrivo.iuclient.stub.StubServer;
import net.calrivo.iuclient.util.Config;
import net.calrivo.iuclient.util.Login;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the stub server with the test's records, runs AsyncTasks at once, and logs in as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static final String ACCOUNT = "13800000000";
	protected static final String PASSWORD = "123456";
	/** The test account alone; each test's records() adds what it needs. */
	protected static final String RECORDS = "account|" + ACCOUNT + "|" + ACCOUNT + "|" + PASSWORD + "|小明|0|0|0\n";

	protected StubServer server;
	protected IuApp app;

	/** The records the server starts with. */
	protected String records() {
		return RECORDS;
	}

	@Before
	public void startServer() throws IOException {
		// With the executor replaced by a direct call, background work runs inside execute. Tests
		// then only need idle() to deliver the results posted to the main thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = (IuApp) RuntimeEnvironment.getApplication();
		// records() is called here, at test set-up, so a subclass override sees that subclass's
		// static fields.
		server = StubServer.start(new StringReader(records()));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static void idle() {
		// Runs everything queued on the paused main looper, such as task results and dialog
		// updates.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stores the account and password as a registration does. */
	protected void saveAccount(String account, String password) {
		new Config(app).edit().putString("account", account).putString("psw", password).commit();
	}

	/** Logs in with the stored account, as LoadActivity does. */
	protected String login() {
		// Relies on saveAccount having stored the account first.
		return Login.getInstance().start(app, null, null, app, true);
	}
}
