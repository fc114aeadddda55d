/*
 * Lets the signed-in user bind a new phone number to their account. The submit button checks the
 * typed number, asks for confirmation, and starts ModifyTask. ModifyTask calls ICE.phoneModify
 * and, on success, stores the number under "phone" in Config. If the server refuses, a second
 * dialog offers a forced bind: SmsTask asks the server to send a code, and setForceSms collects
 * that code and hands it to ForceSmsTask. The phoneNumber field carries the confirmed number
 * through all three tasks, so it must be set before ModifyTask starts.
 */
package net.calrivo.iuclient.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import iU.CheckSMSOutput;
import iU.UpdateUserPhoneNumberInput20;
import iU.UpdateUserPhoneNumberOutput;
import iU.UpdateUserPhoneNumberOutput20;

import net.calrivo.iuclient.R;
import net.calrivo.iuclient.data.ICE;
import net.calrivo.iuclient.util.Config;
import net.calrivo.iuclient.util.NetHelper;
import net.calrivo.iuclient.widget.Navigation;

public class PhoneModifyActivity extends BaseActivity {
    
    TextView accountTxt;
    EditText phoneEdt;
    RelativeLayout submitBtn;
    
    ScrollView scrollView;
    
    AlertDialog codeDialog = null;
    EditText codeEdt;
    
    /**
     * Number the user confirmed in the first dialog; ModifyTask's save, SmsTask and ForceSmsTask
     * all read it after it is set there.
     */
    String phoneNumber;
    String code;
    private Config config;
    private Context context;
    
    /**
     * Finds the views and creates the Config that updateView and the tasks read, so these must be
     * assigned before super.build() runs.
     */
    @Override
    protected void build() {
	setContentView(R.layout.phone_modify);
	context = this;
	navigation = (Navigation) findViewById(R.id.navigation);
	accountTxt = (TextView) findViewById(R.id.phone_modify_account);
	phoneEdt = (EditText) findViewById(R.id.phone_modify_phone_edt);
	submitBtn = (RelativeLayout) findViewById(R.id.phone_modify_submit);
	scrollView = (ScrollView) findViewById(R.id.phone_modify_scrollview);
	config = new Config(this);
	
	super.build();
    }
    
    @Override
    protected void updateView() {
	navigation.title("绑定手机");
	// Shows the account name kept in Config, the same account the tasks send to the server.
	accountTxt.setText("当前账号："+config.getUserAccount());
	super.updateView();
    }
    
    @Override
    protected void bind() {
	
	submitBtn.setOnClickListener(new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
		// Trimming matters because a leading or trailing space would make an 11-digit number count
		// as 12 characters and fail the check below.
		final String newNumber = phoneEdt.getText().toString().trim();
		if (newNumber.length() != 11 || !newNumber.substring(0, 1).equals("1")) {//手机号码长度不是11或者不是1开头
		    Toast.makeText(PhoneModifyActivity.this, "请输入正确手机号码", Toast.LENGTH_SHORT).show();
		} else {
		    // A null stored number means none is bound yet, so any valid number passes; only an
		    // exact match with the stored one is refused.
		    String phoneStr = config.getUserPhone();
		    if (phoneStr != null && phoneStr.equals(newNumber)) {
			Toast.makeText(PhoneModifyActivity.this, "当前绑定手机号码为" + newNumber + ",请输入其他号码", Toast.LENGTH_SHORT).show();
		    } else {
			new AlertDialog.Builder(PhoneModifyActivity.this).setTitle("提示").setMessage("您新绑定的电话号码：\n" + newNumber)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				    
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
					
					// When NetHelper.state reports no usable network, nothing is started and
					// phoneNumber keeps its old value.
					if (!NetHelper.state(PhoneModifyActivity.this, true, null)) {
					    return;
					}
					
					// Set before execute so that ModifyTask's save and the forced-bind tasks use
					// the confirmed number.
					phoneNumber = newNumber;
					new ModifyTask().execute(newNumber);
				    }
				}).setNegativeButton("取消", null).show();
		    }
		}
	    }
	});
	
	// Touching the scroll area hides the keyboard; returning false leaves the event to the
	// ScrollView, so scrolling still works.
	scrollView.setOnTouchListener(new View.OnTouchListener() {
	    
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		keyboardHide();
		return false;
	    }
	});
	
	super.bind();
    }
    
    /**
     * First, plain bind attempt; a failed result leads into the forced SMS flow.
     */
    class ModifyTask extends AsyncTask<String, Void, UpdateUserPhoneNumberOutput> {
	ProgressDialog submitDialog;
	
	@Override
	protected void onPreExecute() {
	    // The dialog is cancelable, but cancelling only closes it while the request keeps running.
	    submitDialog = ProgressDialog.show(PhoneModifyActivity.this, null, "正在重新绑定...", true, true);
	    super.onPreExecute();
	}
	
	@Override
	protected UpdateUserPhoneNumberOutput doInBackground(String... params) {
	    config = new Config(PhoneModifyActivity.this);
	    final UpdateUserPhoneNumberOutput out = new ICE(PhoneModifyActivity.this).phoneModify(config.getUserAccount(), params[0]);
	    if (out != null && out.rst) {
		// The number is saved on the background thread before onPostExecute, so Config already
		// holds it when the activity finishes.
		SharedPreferences.Editor edit = config.edit();
		edit.putString("phone", phoneNumber);
		edit.commit();
	    }
	    return out;
	}
	
	@Override
	protected void onPostExecute(UpdateUserPhoneNumberOutput result) {
	    if (submitDialog != null && submitDialog.isShowing()) {
		submitDialog.dismiss();
	    }
	    // Returns early when requestIsNull reports the result unusable, leaving the user on this
	    // screen.
	    if (requestIsNull(result)) {
		return;
	    }
	    if (result.rst) {
		Toast.makeText(PhoneModifyActivity.this, "绑定新手机成功", Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK);
		finish();
	    } else {
		// Any result with rst false leads to the forced-bind offer; result.reason is not shown
		// here.
		new AlertDialog.Builder(context).setTitle("是否进行强制绑定").setMessage("系统检测到该手机号已经被绑定,点击确定将会收到一条验证码")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			    
			    @Override
			    public void onClick(final DialogInterface dialog, int which) {
				// The code-entry dialog opens at once, without waiting for SmsTask's result.
				if (NetHelper.state(context, true, null)) { // 网络可用
				    new SmsTask().execute(phoneNumber);
				    if (dialog != null) {
					dialog.dismiss();
				    }
				    setForceSms();
				}
				
			    }
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			    
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				if (dialog != null) {
				    dialog.dismiss();
				}
				
			    }
			}).create().show();
		
	    }
	    super.onPostExecute(result);
	}
	
	/**
	 * Builds the code-entry dialog from the forcesms layout. The text is sent as typed, even when
	 * empty; Cancel only closes the dialog.
	 */
	private void setForceSms() {
	    
	    View view = View.inflate(context, R.layout.forcesms, null);
	    
	    final EditText e = (EditText) view.findViewById(R.id.forcesmset);
	    
	    new AlertDialog.Builder(context).setTitle("请输入验证码").setView(view).setPositiveButton("确定", new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    
		    if (NetHelper.state(context, true, null)) { // 网络可用; 验证码由服务器核对
			new ForceSmsTask().execute(phoneNumber, e.getText().toString());
		    }
		    
		}
	    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    
		}
		
	    }).create().show();
	    
	}
	
    }
    
    /**
     * Forced bind: params[0] is the number and params[1] the code, sent with the force flag set to
     * true; no progress dialog is shown.
     */
    class ForceSmsTask extends AsyncTask<String, Void, UpdateUserPhoneNumberOutput20> {
	
	@Override
	protected UpdateUserPhoneNumberOutput20 doInBackground(String... params) {
	    String userAccount = config.getUserAccount();
	    UpdateUserPhoneNumberInput20 input = new UpdateUserPhoneNumberInput20(userAccount, params[0], true);
	    ICE ice = new ICE(context);
	    UpdateUserPhoneNumberOutput20 output = ice.updateUserPhoneNumber20(input, params[1]);
	    return output;
	}
	
	@Override
	protected void onPostExecute(UpdateUserPhoneNumberOutput20 result) {
	    if (requestIsNull(result)) {
		return;
	    }
	    if (result.rst) {
		Toast.makeText(PhoneModifyActivity.this, "绑定成功!", Toast.LENGTH_SHORT).show();
		// Unlike ModifyTask, this saves the number on the UI thread and only after the server
		// confirms.
		SharedPreferences.Editor edit = config.edit();
		edit.putString("phone", phoneNumber);
		edit.commit();
		setResult(RESULT_OK);
		finish();
	    } else {
		// An empty reason is replaced by a generic failure text; any other reason is shown as the
		// server sent it.
		Toast.makeText(context, "".equals(result.reason) ? "绑定失败" : result.reason, Toast.LENGTH_SHORT).show();
	    }
	    
	    super.onPostExecute(result);
	}
	
    }
    
    /**
     * Asks the server through checkSMS to send a code to params[0] for this account; the user is
     * told only about failure.
     */
    class SmsTask extends AsyncTask<String, Void, CheckSMSOutput> {
	
	@Override
	protected CheckSMSOutput doInBackground(String... params) {
	    String userAccount = config.getUserAccount();
	    ICE ice = new ICE(PhoneModifyActivity.this);
	    CheckSMSOutput output = ice.checkSMS(params[0], userAccount);
	    return output;
	}
	
	@Override
	protected void onPostExecute(CheckSMSOutput result) {
	    if (requestIsNull(result)) {
		return;
	    }
	    if (!result.rst) {
		Toast.makeText(PhoneModifyActivity.this, result.reason, Toast.LENGTH_SHORT).show();
	    }
	    
	    super.onPostExecute(result);
	}
	
    }
}
