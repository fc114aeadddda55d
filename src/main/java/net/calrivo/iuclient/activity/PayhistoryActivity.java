/*
 * Shows only a navigation bar titled 支付历史, with no other content.
 */
package net.calrivo.iuclient.activity;

/**
 * 支付历史
 */
public class PayhistoryActivity extends BaseActivity {

	@Override
	protected void build() {
		navigationLayout();
		super.build();
	}

	@Override
	protected void updateView() {
		navigation.title("支付历史");
		super.updateView();
	}
}
