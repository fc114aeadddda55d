package net.calrivo.iuclient.activity;

import android.widget.LinearLayout;

import net.calrivo.iuclient.widget.Navigation;

/**
 * 支付历史
 */
public class PayhistoryActivity extends BaseActivity {

	@Override
	protected void build() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		navigation = new Navigation(this, null);
		layout.addView(navigation);
		setContentView(layout);
		super.build();
	}

	@Override
	protected void updateView() {
		navigation.title("支付历史");
		super.updateView();
	}
}
