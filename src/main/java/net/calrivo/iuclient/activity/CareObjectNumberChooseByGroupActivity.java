/*
 * Lets the user pick recipients from the care objects passed in the "receiver" extra. Only objects
 * with at least one phone get a checkbox, pre-checked and labelled with the first number. On
 * confirm, each checked object's current phone is set to that first number, and the array is
 * returned as "receiver" with RESULT_OK. The title comes from the "group" extra, with a generic
 * title when it is absent.
 */
package net.calrivo.iuclient.activity;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.calrivo.iuclient.entity.CareObject;
import net.calrivo.iuclient.entity.Group;
import net.calrivo.iuclient.util.Convert;

/**
 * 从分组中选择收件人：列出有电话的关怀人及其第一个号码，确定后返回勾选的关怀人（"receiver"）
 */
public class CareObjectNumberChooseByGroupActivity extends BaseActivity {

	List<CheckBox> boxes = new ArrayList<CheckBox>();

	@Override
	protected void build() {
		LinearLayout layout = navigationLayout();
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		for (CareObject careObject : Convert.objs2careobjs(getIntent().getSerializableExtra("receiver"))) {
			// Objects without phones are left out entirely, so they can never be returned.
			if (careObject.getPhones() != null && careObject.getPhones().size() > 0) {
				CheckBox box = new CheckBox(this);
				box.setText(careObject.getName() + "  " + careObject.getPhones().get(0).getPhoneNumber());
				box.setChecked(true);
				// The tag carries the care object, so the confirm handler maps each checked box
				// back to it without a parallel list.
				box.setTag(careObject);
				boxes.add(box);
				list.addView(box);
			}
		}
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(list);
		layout.addView(scrollView);
		super.build();
	}

	@Override
	protected void updateView() {
		Group group = (Group) getIntent().getSerializableExtra("group");
		navigation.title(group == null ? "选择收件人" : group.getName());
		super.updateView();
	}

	@Override
	protected void bind() {
		navigation.function("确定", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<CareObject> receivers = new ArrayList<CareObject>();
				for (CheckBox box : boxes) {
					if (box.isChecked()) {
						CareObject careObject = (CareObject) box.getTag();
						// Mutates the passed object in place; currentPhone is the number
						// SMSActivity shows next to each receiver.
						careObject.setCurrentPhone(careObject.getPhones().get(0).getPhoneNumber());
						receivers.add(careObject);
					}
				}
				Intent intent = new Intent();
				// Even with nothing checked, an empty array is returned with RESULT_OK;
				// SMSActivity reads it back through Convert.objs2careobjs.
				intent.putExtra("receiver", (Serializable) receivers.toArray(new CareObject[receivers.size()]));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		super.bind();
	}
}
