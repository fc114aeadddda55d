/*
 * Base for the app's activities, which build their screens in code. onCreate reads the "flag"
 * extra and then calls build, updateView and bind in that order. Subclasses create views in build,
 * usually through navigationLayout, fill them in updateView and attach listeners in bind. Some
 * subclasses call updateView again later to refresh. The helpers provide a network-failure toast,
 * keyboard hiding, a bottom option popup and membership dialogs.
 */
package net.calrivo.iuclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import net.calrivo.iuclient.widget.Navigation;
import net.calrivo.iuclient.widget.OptionWindow;

/**
 * 界面基类：onCreate 中依次调用 build()、updateView()、bind()
 */
public class BaseActivity extends Activity {

	protected Navigation navigation; // 标题栏
	protected int flag; // 打开方式，来自 Intent 的 "flag"

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before build so every hook can use it; it is 0 when the extra is absent.
		flag = getIntent().getIntExtra("flag", 0);
		// The order matters: updateView and bind touch views and the navigation bar that build
		// creates.
		build();
		updateView();
		bind();
	}

	protected void build() {
	}

	protected void updateView() {
	}

	protected void bind() {
	}

	/**
	 * 代码构建的界面：上方标题栏的竖直布局
	 */
	protected LinearLayout navigationLayout() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Subclasses call navigation.title in updateView, so they depend on build having called
		// this method first.
		navigation = new Navigation(this, null);
		layout.addView(navigation);
		// Becomes the whole content view; calling it again discards the previous layout.
		setContentView(layout);
		return layout;
	}

	/**
	 * 请求结果为空时提示网络问题
	 */
	public boolean requestIsNull(Object result) {
		// Returns true on null so callers can write `if (requestIsNull(r)) return;` after a
		// network call; the toast is already shown by then.
		if (result == null) {
			Toast.makeText(this, "您的网络有些问题哦,请稍后再试", Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}

	public void keyboardHide() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// With no focused view there is no window token to hide the keyboard from, so nothing is
		// done.
		if (getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * 显示选项窗口
	 */
	public PopupWindow optionShow(OptionWindow optionWindow) {
		// Full width, as tall as its content and focusable, shown at the bottom of the decor view;
		// callers keep the returned window so they can dismiss it.
		PopupWindow pop = new PopupWindow(optionWindow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		pop.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		pop.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		return pop;
	}

	/**
	 * 企业用户：提示由企业开通会员
	 */
	public void payDialog() {
		// Shown immediately with a single OK button that only closes it.
		new AlertDialog.Builder(this).setTitle("提示").setMessage("非高级会员每次群发上限为10人,请联系您的企业开通会员").setPositiveButton("确定", null).show();
	}

	/**
	 * 提示购买会员
	 */
	public AlertDialog payDialog(String message) {
		// Returns the dialog without showing it, so the caller must call show(). "购买" opens
		// ProductActivity and leaves this activity open.
		return new AlertDialog.Builder(this).setTitle("提示").setMessage(message).setPositiveButton("购买", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(BaseActivity.this, ProductActivity.class));
			}
		}).setNegativeButton("取消", null).create();
	}
}
