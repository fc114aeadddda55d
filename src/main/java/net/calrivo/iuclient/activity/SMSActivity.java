/*
 * Collects SMS recipients and passes them to preview. Initial receivers come from the "receiver"
 * extra during build. "分组选择" opens GroupActivity for request 1, and its result adds receivers.
 * "预览" opens SMSPreActivity for request 2, sending the receivers and useNick. When preview reports
 * sendOver, this activity closes. Otherwise the list is replaced by what preview returned.
 * addReceivers deduplicates by stakeholder ID throughout.
 */
package net.calrivo.iuclient.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.calrivo.iuclient.entity.CareObject;
import net.calrivo.iuclient.util.Convert;

/**
 * 发送关怀：收件人列表，可从分组添加收件人，预览后发送
 */
public class SMSActivity extends BaseActivity {

	List<CareObject> receivers = new ArrayList<CareObject>();
	boolean useNick = true; // 是否使用昵称，预览界面返回时更新
	Button groupBtn;
	Button preBtn;
	ListView listView;

	@Override
	protected void build() {
		LinearLayout layout = navigationLayout();
		groupBtn = new Button(this);
		groupBtn.setText("分组选择");
		preBtn = new Button(this);
		preBtn.setText("预览");
		listView = new ListView(this);
		layout.addView(groupBtn);
		layout.addView(preBtn);
		layout.addView(listView);
		// Done in build so the first updateView already renders these receivers.
		addReceivers(getIntent().getSerializableExtra("receiver"));
		super.build();
	}

	@Override
	protected void updateView() {
		navigation.title("发送关怀");
		List<String> rows = new ArrayList<String>();
		for (CareObject receiver : receivers) {
			// A receiver with no current phone shows the name only.
			rows.add(receiver.getName() + "  " + (receiver.getCurrentPhone() == null ? "" : receiver.getCurrentPhone()));
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		super.updateView();
	}

	@Override
	protected void bind() {
		groupBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(SMSActivity.this, GroupActivity.class), 1);
			}
		});
		preBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Preview needs at least one receiver.
				if (receivers.size() == 0) {
					Toast.makeText(SMSActivity.this, "没有收件人", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(SMSActivity.this, SMSPreActivity.class);
				intent.putExtra("receiver", (Serializable) receivers.toArray(new CareObject[receivers.size()]));
				intent.putExtra("useNick", useNick);
				startActivityForResult(intent, 2);
			}
		});
		super.bind();
	}

	/**
	 * 加入收件人，已在列表中的（同一关怀人ID）跳过
	 */
	private void addReceivers(Serializable extra) {
		for (CareObject careObject : Convert.objs2careobjs(extra)) {
			boolean listed = false;
			for (CareObject receiver : receivers) {
				// Each incoming object is checked against the list as it grows, so duplicates
				// within one batch are also dropped, e.g. incoming [A, A] adds A once.
				listed |= receiver.getStakeholderId() == careObject.getStakeholderId();
			}
			if (!listed) {
				receivers.add(careObject);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1 分组选择返回的收件人；2 短信预览：发送完成则关闭，否则取回其收件人和昵称设置
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == 2) {
				if (data.getBooleanExtra("sendOver", false)) {
					finish();
					return;
				}
				// Cleared so the list becomes exactly what preview returned, deduplicated.
				receivers.clear();
				// Defaults to true when preview does not send the flag.
				useNick = data.getBooleanExtra("useNick", true);
			}
			addReceivers(data.getSerializableExtra("receiver"));
			// Rebuilds the list adapter from the updated receivers.
			updateView();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
