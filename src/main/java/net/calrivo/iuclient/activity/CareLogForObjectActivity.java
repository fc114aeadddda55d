/*
 * Lists all care objects with their last care date, most recent first. Dates are compared as
 * trimmed strings with the comparator reversed (b against a). A missing date becomes "", the
 * smallest string, so objects never cared for sink to the end. Ignored entries get a suffix.
 */
package net.calrivo.iuclient.activity;

import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.calrivo.iuclient.IuApp;
import net.calrivo.iuclient.entity.CareObject;

/**
 * 关怀历史：关怀人及其最后关怀日期，最近的在前，没有关怀记录的在后
 */
public class CareLogForObjectActivity extends BaseActivity {

	ListView listView;

	@Override
	protected void build() {
		LinearLayout layout = navigationLayout();
		listView = new ListView(this);
		layout.addView(listView);
		super.build();
	}

	@Override
	protected void updateView() {
		navigation.title("关怀历史");
		List<CareObject> careObjects = new ArrayList<CareObject>(((IuApp) getApplication()).getCareObjectMap(this).values());
		Collections.sort(careObjects, new Comparator<CareObject>() {

			@Override
			public int compare(CareObject a, CareObject b) {
				return lastDate(b).compareTo(lastDate(a));
			}
		});
		List<String> rows = new ArrayList<String>();
		for (CareObject careObject : careObjects) {
			// Emptiness is tested on the trimmed value, but a non-empty date is displayed as
			// stored.
			String row = careObject.getName() + "  " + (lastDate(careObject).equals("") ? "没有关怀记录" : careObject.getLastDate());
			rows.add(careObject.isLastIsIgnor() ? row + "  已忽略" : row);
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		super.updateView();
	}

	/**
	 * Null and whitespace-only dates both map to "", so they sort together and show as having no
	 * record.
	 */
	static String lastDate(CareObject careObject) {
		return careObject.getLastDate() == null ? "" : careObject.getLastDate().trim();
	}
}
