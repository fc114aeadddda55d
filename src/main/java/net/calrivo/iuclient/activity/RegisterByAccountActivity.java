/*
 * Account registration form. Submit requires a trimmed account and a non-empty password, then
 * starts RegisterTask only when NetHelper.state reports true. The task sends an AcctSignInfo
 * through ICE.signIn on a background thread and, on success, stores the credentials in Config
 * before returning. The UI thread then finishes with RESULT_OK, or shows the server's reason.
 */
package net.calrivo.iuclient.activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import iU.AcctSignInfo;
import iU.AcctSignRst;

import net.calrivo.iuclient.data.ICE;
import net.calrivo.iuclient.util.Config;
import net.calrivo.iuclient.util.NetHelper;

/**
 * 账号注册
 */
public class RegisterByAccountActivity extends BaseActivity {

	EditText accountEdt;
	EditText pswEdt;
	Button submit;

	@Override
	protected void build() {
		LinearLayout layout = navigationLayout();
		accountEdt = new EditText(this);
		accountEdt.setHint("账号");
		accountEdt.setSingleLine();
		pswEdt = new EditText(this);
		pswEdt.setHint("密码");
		pswEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		submit = new Button(this);
		submit.setText("注册");
		layout.addView(accountEdt);
		layout.addView(pswEdt);
		layout.addView(submit);
		super.build();
	}

	@Override
	protected void updateView() {
		navigation.title("账号注册");
		super.updateView();
	}

	@Override
	protected void bind() {
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String account = accountEdt.getText().toString().trim();
				String psw = pswEdt.getText().toString();
				// The password is not trimmed, so leading or trailing spaces count as part of it.
				if (account.equals("") || psw.equals("")) {
					Toast.makeText(RegisterByAccountActivity.this, "请输入账号和密码", Toast.LENGTH_SHORT).show();
				} else if (NetHelper.state(RegisterByAccountActivity.this, true, null)) {
					new RegisterTask().execute(account, psw);
				}
			}
		});
		super.bind();
	}

	class RegisterTask extends AsyncTask<String, Void, AcctSignRst> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(RegisterByAccountActivity.this, null, "正在注册,请稍后...", true, true);
			super.onPreExecute();
		}

		@Override
		protected AcctSignRst doInBackground(String... params) {
			AcctSignInfo input = new AcctSignInfo();
			input.userAccount = params[0];
			input.userPassword = params[1];
			// Account registration sends an empty phone number.
			input.userPhoneNumber = "";
			input.phoneOsNumber = "2";
			// The device's ANDROID_ID is sent as its serial number.
			input.phoneSerialNumber = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			AcctSignRst output = new ICE(RegisterByAccountActivity.this).signIn(input);
			if (output != null && output.rst) {
				// Saved on the background thread before onPostExecute runs; commit writes
				// synchronously, so "account" and "psw" are already stored once the activity
				// finishes. LoadActivity.bind checks "psw" before logging in.
				SharedPreferences.Editor edit = new Config(RegisterByAccountActivity.this).edit();
				edit.putString("account", input.userAccount);
				edit.putString("psw", input.userPassword);
				edit.putBoolean("pswstate", false);
				edit.commit();
			}
			return output;
		}

		@Override
		protected void onPostExecute(AcctSignRst result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// Null means the call itself failed; a toast is shown and the form stays open.
			if (requestIsNull(result)) {
				return;
			}
			if (result.rst) {
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(RegisterByAccountActivity.this, result.reason, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
