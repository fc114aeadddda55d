/*
 * Registers an account from an 11-digit phone number. The next button and the keyboard Done action
 * both start RegisterTask, but only after check() has enabled them and NetHelper.state reports a
 * connection. RegisterTask signs in through ICE with a generated password and, on success, stores
 * phone, account and password in Config preferences, then finishes with RESULT_OK. When the server
 * returns rst false, a dialog offers forced binding: SmsTask requests an SMS code, setForceSms
 * collects it, and ForceSmsTask submits it through signIn20. A RESULT_OK from the
 * account-registration screen also closes this activity with RESULT_OK.
 */
package net.calrivo.iuclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;

import iU.AcctSignInfo;
import iU.AcctSignInfo20;
import iU.AcctSignRst;
import iU.AcctSignRst20;
import iU.CheckSMSOutput;

import net.calrivo.iuclient.R;
import net.calrivo.iuclient.data.ICE;
import net.calrivo.iuclient.util.NetHelper;
import net.calrivo.iuclient.widget.Navigation;

/**
 * 手机注册
 */
public class RegisterByPhoneActivity extends Activity {
	private Context context;
	EditText phoneEdt;
	AlertDialog dialog;
	ImageView next;

	Navigation navigation;
	TextView userAgreement;// 用户协议文本
	/**
	 * Written only by check(). Both the button and the Done action read it, so check() must run
	 * after every text or agreement change.
	 */
	boolean able;// 下一步是否可用

	ImageView agree = null;

	String codeByServer;
	String codeStr;
	/**
	 * Set by RegisterTask on its worker thread and read later by the forced-binding steps, so they
	 * always use the number from the last registration attempt.
	 */
	String phoneNumber; // 手机号码
	TextView accountLink;
	/**
	 * Starts true, so the agreement counts as accepted until the user first taps the checkbox.
	 */
	boolean userAgreeState = true;
	private net.calrivo.iuclient.util.Config config;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.registerbyphone);
		context = this;
		config = new net.calrivo.iuclient.util.Config(context);
		phoneEdt = (EditText) findViewById(R.id.registerbyphone_phone);
		next = (ImageView) findViewById(R.id.registerbyphone_next);
		navigation = (Navigation) findViewById(R.id.navigation);
		agree = (ImageView) findViewById(R.id.registerbyphone_agree);
		userAgreement = (TextView) findViewById(R.id.registerbyphone_agreement_text);
		accountLink = (TextView) findViewById(R.id.registerbyphone_account);
		userAgreement.setMovementMethod(LinkMovementMethod.getInstance());
		accountLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The request code is not checked in onActivityResult; only the result code
				// matters there.
				startActivityForResult(new Intent(RegisterByPhoneActivity.this,
						RegisterByAccountActivity.class), 1);
			}
		});

		agree.setOnClickListener(new View.OnClickListener() {// 是否同意用户服务协议

					@Override
					public void onClick(View v) {
						// Flips the agreement state and its image, then check() recomputes whether
						// the next step is allowed.
						if (userAgreeState) {
							userAgreeState = false;
							agree.setImageResource(R.drawable.sign_unchecked);
						} else {
							userAgreeState = true;
							agree.setImageResource(R.drawable.sign_checked);
						}
						check();
					}
				});

		navigation.onlyTitle("注册");
		phoneEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				check();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		phoneEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only IME_ACTION_DONE is handled. Returning false leaves the system's default
				// handling of the action in place.
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
					if (RegisterByPhoneActivity.this.able) {
						if (NetHelper.state(RegisterByPhoneActivity.this, true,
								null)) {
							new RegisterTask().execute();
						}
					}
					break;
				}
				return false;
			}
		});
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (RegisterByPhoneActivity.this.able) {
					if (NetHelper.state(RegisterByPhoneActivity.this, true,
							null)) {
						new RegisterTask().execute();
					}
				}
			}
		});

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK from the account screen is passed on to this activity's caller, which also
		// closes this screen.
		if (resultCode == Activity.RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Enables the next step only when the untrimmed text has exactly 11 characters and the
	 * agreement is on. For example, eleven digits give length 11 and enable it, while an added
	 * trailing space gives 12 and disables it. Only the length is tested, not the characters.
	 */
	private boolean check() {
		// 检查所有输入是否正确填写
		if (phoneEdt.getText().toString().length() == 11 && userAgreeState) {
			next.setImageResource(R.drawable.next_button_enable);
			able = true;
		} else {
			next.setImageResource(R.drawable.next_button_disable);
			able = false;
		}
		return able;
	}

	class RegisterTask extends AsyncTask<Void, Void, AcctSignRst> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// The last two arguments make the dialog indeterminate and cancelable. Cancelling only
			// hides the dialog, because no cancel listener stops the task.
			dialog = ProgressDialog.show(RegisterByPhoneActivity.this, null,
					"正在注册,请稍后...", true, true);
			super.onPreExecute();
		}

		@Override
		protected AcctSignRst doInBackground(Void... params) {
			AcctSignInfo input = new AcctSignInfo();
			// Trimmed here, unlike in check(), and copied into phoneNumber for the forced-binding
			// path.
			input.userPhoneNumber = phoneEdt.getText().toString().trim();
			phoneNumber = phoneEdt.getText().toString().trim();
			// nextInt(1000000) gives 0 to 999999 and String.valueOf keeps no leading zeros, so 42
			// becomes the password "42". The user never types it; it is kept only in preferences.
			input.userPassword = String.valueOf(new SecureRandom().nextInt(1000000));
			input.phoneOsNumber = "2";
			input.phoneSerialNumber = Settings.Secure.getString(
					RegisterByPhoneActivity.this.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			AcctSignRst output = new ICE(RegisterByPhoneActivity.this)
					.signIn(input);
			// Credentials are saved only when a result exists and rst is true. commit() writes
			// synchronously, which runs here on the background thread.
			if (null != output && output.rst) {
				net.calrivo.iuclient.util.Config config = new net.calrivo.iuclient.util.Config(
						RegisterByPhoneActivity.this);
				SharedPreferences.Editor edit = config.edit();
				edit.putString("phone", input.userPhoneNumber);
				edit.putString("account", input.userPhoneNumber);
				edit.putString("psw", input.userPassword);
				edit.putBoolean("pswstate", false);
				edit.commit();
			}
			return output;
		}

		@Override
		protected void onPostExecute(AcctSignRst result) {
			if (null != dialog && dialog.isShowing()) {
				dialog.dismiss();
			}
			// A null result is shown to the user as a network problem and leaves the screen open.
			if (result == null) {
				Toast.makeText(RegisterByPhoneActivity.this, "您的网络有些问题哦,请稍后再试",
						Toast.LENGTH_SHORT).show();
			} else {
				if (result.rst) {
					// The server's reason is shown only when it is non-empty. Success closes the
					// screen either way.
					if (null != result.reason && !result.reason.equals("")) {
						Toast.makeText(RegisterByPhoneActivity.this,
								result.reason, Toast.LENGTH_LONG).show();
					}
					setResult(RESULT_OK);
					finish();
				} else {
					// Every rst false result leads to this offer of forced binding, whatever the
					// reason.
					new AlertDialog.Builder(context)
							.setTitle("是否进行强制绑定")
							.setMessage(
									"系统检测到该手机号已经被注册,点击确定将会收到一条验证码,进行强制注册")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (NetHelper.state(
													RegisterByPhoneActivity.this,
													true, null)) {
												// The code-entry dialog opens at once, without
												// waiting for SmsTask to finish its request.
												new SmsTask().execute(phoneNumber);
												if (null != dialog) {
													// 关闭dialog
													dialog.dismiss();
												}

												setForceSms();
											}
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (null != dialog) {
												dialog.dismiss();
											}
										}
									}).create().show();

				}
				super.onPostExecute(result);
			}

		}

		/**
		 * The typed code goes to ForceSmsTask as its second argument. The negative button adds
		 * nothing beyond the dialog's own dismissal.
		 */
		private void setForceSms() {
			View view = View.inflate(context, R.layout.forcesms, null);
			final EditText e = (EditText) view.findViewById(R.id.forcesmset);
			new AlertDialog.Builder(context)
					.setTitle("请输入收到的验证码")
					.setView(view)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (NetHelper.state(
											RegisterByPhoneActivity.this, true,
											null)) {
										// 验证码由服务器核对
										new ForceSmsTask().execute(phoneNumber,
												e.getText().toString());
									}
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create().show();

		}

		class ForceSmsTask extends AsyncTask<String, Void, AcctSignRst20> {

			@Override
			protected AcctSignRst20 doInBackground(final String... param) {
				// A fresh random value from 0 to 999999, formed the same way as the password in
				// RegisterTask.
				String phonePinCode = String.valueOf(new SecureRandom().nextInt(1000000));
				String phoneOsNumber = "2";
				String phoneSerialNumber = Settings.Secure.getString(
						RegisterByPhoneActivity.this.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				final AcctSignInfo20 acctSign = new AcctSignInfo20(true,
						phoneNumber, "", phonePinCode, phoneSerialNumber,
						phoneOsNumber, "", "");
				final ICE ice = new ICE(context);
				// param[1] is the code the user typed. param[0] is not read; the phoneNumber field
				// is used instead.
				AcctSignRst20 output = ice.signIn20(acctSign, param[1]);
				if (null != output && output.rst) {
					SharedPreferences.Editor edit = new net.calrivo.iuclient.util.Config(
							RegisterByPhoneActivity.this).edit();
					edit.putString("phone", acctSign.userPhoneNumber);
					edit.putString("account", acctSign.userPhoneNumber);
					edit.putString("psw", acctSign.userPassword);
					edit.putBoolean("pswstate", false);
					edit.commit();
				}
				return output;
			}

			@Override
			protected void onPostExecute(AcctSignRst20 result) {

				// On success the phone key is written a second time, from phoneNumber through the
				// activity's config, after doInBackground has already stored it.
				if (result != null && result.rst) {
					SharedPreferences.Editor edit = config.edit();
					edit.putString("phone", phoneNumber);
					edit.commit();
					if (null != result.reason && !result.reason.equals("")) {
						Toast.makeText(RegisterByPhoneActivity.this,
								result.reason, Toast.LENGTH_LONG).show();
					}
					setResult(RESULT_OK);
					finish();
				} else {
					// Shows a generic failure message when the result is null or its reason is an
					// empty string; otherwise it shows the server's reason.
					Toast.makeText(context, null == result
							|| "".equals(result.reason) ? "绑定失败"
							: result.reason, Toast.LENGTH_SHORT).show();
				}

				super.onPostExecute(result);
			}

		}

		 class SmsTask extends
				AsyncTask<String, Void, CheckSMSOutput> {
		
		 @Override
		 protected CheckSMSOutput doInBackground(String... params) {
		 ICE ice = new ICE(context);
		 // params[0] is the phoneNumber passed from the confirmation dialog.
		 CheckSMSOutput output = ice.checkSMS(params[0]);
		
		 return output;
		 }
		
		 @Override
		 protected void onPostExecute(CheckSMSOutput result) {
		 // A null result shows nothing. Only an explicit rst false shows the server's reason.
		 if (result == null) {
		 super.onPostExecute(result);
		 return;
		 }
		 if (!result.rst) {
		 Toast.makeText(context, result.reason, Toast.LENGTH_SHORT)
		 .show();
		 }
		 super.onPostExecute(result);
		 }
		 }
	}
}
