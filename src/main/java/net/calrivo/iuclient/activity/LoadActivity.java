/*
 * Launch screen. build starts IUService. bind then either runs LoginTask or, when no account or
 * password is stored, opens phone registration for request 1. A successful registration continues
 * to login, and any other result closes the app. LoginTask logs in and reads the contact book in
 * the background. On success it adds the menu buttons and, when a push type is pending, opens the
 * matching schedule.
 */
package net.calrivo.iuclient.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import net.calrivo.iuclient.IuApp;
import net.calrivo.iuclient.R;
import net.calrivo.iuclient.data.TempData;
import net.calrivo.iuclient.service.IUService;
import net.calrivo.iuclient.util.Config;
import net.calrivo.iuclient.util.ContactBook;
import net.calrivo.iuclient.util.Login;

/**
 * 启动界面：启动推送服务，自动登陆（没有账号时先注册），登陆后进入各功能
 */
public class LoadActivity extends BaseActivity {

	LinearLayout layout;

	@Override
	protected void build() {
		layout = navigationLayout();
		startService(new Intent(this, IUService.class));
		super.build();
	}

	@Override
	protected void updateView() {
		navigation.onlyTitle(getString(R.string.app_name));
		super.updateView();
	}

	@Override
	protected void bind() {
		Config config = new Config(this);
		String account = config.getUserAccount();
		// A stored phone number stands in for the account when no account is saved.
		if (account == null || account.equals("")) {
			account = config.getUserPhone();
		}
		String psw = config.getString("psw");
		if (account == null || account.equals("") || psw == null || psw.equals("")) {
			// Request code 1 is matched in onActivityResult.
			startActivityForResult(new Intent(this, RegisterByPhoneActivity.class), 1);
		} else {
			new LoginTask().execute();
		}
		super.bind();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				new LoginTask().execute();
			} else {
				finish(); // 未注册，退出
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 登陆成功后显示各功能入口
	 */
	private void showMenu() {
		String[] names = { "日程关怀", "发送关怀", "人脉分组", "开通会员", "绑定手机" };
		Class<?>[] targets = { ScheduleActivity.class, SMSActivity.class, GroupActivity.class,
				ProductActivity.class, PhoneModifyActivity.class };
		for (int i = 0; i < names.length; i++) {
			// Copied into a final local so each button's listener captures its own target.
			final Class<?> target = targets[i];
			Button button = new Button(this);
			button.setText(names[i]);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(LoadActivity.this, target);
					if (target == ScheduleActivity.class) {
						intent.putExtra("flag", 1); // 标题带返回按钮
					}
					startActivity(intent);
				}
			});
			layout.addView(button);
		}
	}

	class LoginTask extends AsyncTask<Void, Void, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// The last argument makes the dialog cancellable; cancelling only hides it while the
			// task keeps running, which is why onPostExecute checks isShowing.
			dialog = ProgressDialog.show(LoadActivity.this, null, "正在登陆,请稍后...", true, true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = Login.getInstance().start(LoadActivity.this, null, null, (IuApp) getApplication(), true);
			// Runs whatever the login result is, so the contact book is read even when login
			// failed.
			new ContactBook().readAll((IuApp) getApplication(), LoadActivity.this); // 通讯录，导入分组时用
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (requestIsNull(result)) {
				return;
			}
			// A non-null result without the "IULOGIN" prefix is treated as a failure message and
			// shown as is; the menu is not built.
			if (!result.startsWith("IULOGIN")) { // 服务器返回的失败原因
				Toast.makeText(LoadActivity.this, result, Toast.LENGTH_LONG).show();
				return;
			}
			// Text after the prefix is an extra notice, e.g. "IULOGIN" + text shows only the text,
			// while a bare "IULOGIN" shows nothing.
			if (result.length() > "IULOGIN".length()) {
				Toast.makeText(LoadActivity.this, result.substring("IULOGIN".length()), Toast.LENGTH_LONG).show();
			}
			showMenu();
			// An intent extra takes precedence over TempData.pushType, and TempData is cleared
			// only when a schedule is actually opened, so the same reminder is not reopened later.
			int pushType = getIntent().getIntExtra("pushType", TempData.pushType);
			if (pushType != 0) { // 从推送通知进入：打开提醒所指的日程
				Intent intent = new Intent(LoadActivity.this, ScheduleActivity.class);
				intent.putExtra("showIndex", pushType);
				intent.putExtra("flag", 1);
				TempData.pushType = 0;
				startActivity(intent);
			}
			super.onPostExecute(result);
		}
	}
}
