/*
 * Lists each name from a string array next to the string resource of that name, in a two-column
 * list; finish() is called before the list is filled, so the activity closes once onCreate
 * returns.
 */
package com.bravonex.app.release;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.collection.ArrayMap;

import com.bravonex.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IconfontCheckActivity extends ParentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intl_activity_iconfont_check_layout);
		finish();
		ListView listView = (ListView) findViewById(R.id.iconfont_listview);
		String[] iconfonts = getResources().getStringArray(R.array.iconfont_lists);
		String[] keys = new String[] { "icon", "text" };
		int[] iDs = new int[] { R.id.iconfont_icon, R.id.iconfont_text };
		List<Map<String, String>> diySetDataList = new ArrayList<>();
		for (int i = 0; i < iconfonts.length; i++) {
			Map<String, String> map = new ArrayMap<>();
			// Looks up a string resource by name; 0 means none exists, and that name is left out.
			int id = getResources().getIdentifier(iconfonts[i], "string", getPackageName());
			if (id != 0) {
				map.put(keys[0], getResources().getString(id));
				map.put(keys[1], iconfonts[i]);
				diySetDataList.add(map);
			}
		}
		// Binds the "icon" and "text" keys to the two item views, in that order.
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, diySetDataList, R.layout.iconfont_item, keys, iDs);
		listView.setAdapter(simpleAdapter);
	}
}
