/*
 * Lets the user pick one Area from the list passed in the "areas" extra, with an alphabet side bar
 * bound to the same list view and adapter for jumping by letter. Tapping a row returns that area
 * under the "area" extra with RESULT_OK; the back button closes the screen without a result. Both
 * exits play the slide-right animation.
 */
package com.synenix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.synenix.android.data.Area;
import com.synenix.android.view.AlphabetSideBar;
import com.synenix.android.view.adapter.ListAreaAdapter;

import java.util.ArrayList;

public class AreaListActivity extends BaseActivity {
	private Button btnBack;
	private ListView lvContact;
	private AlphabetSideBar indexBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.area_list);
		btnBack = (Button) findViewById(R.id.btn_back);
		lvContact = (ListView) findViewById(R.id.lvContact);

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AreaListActivity.this.finish();
				// Called right after finish so the closing transition uses these animations.
				AreaListActivity.this.overridePendingTransition(
						R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});

		final ArrayList<Area> areas = getIntent()
				.getParcelableArrayListExtra("areas");

		final ListAreaAdapter adapter = new ListAreaAdapter(this, areas);
		lvContact.setAdapter(adapter);

		indexBar = (AlphabetSideBar) findViewById(R.id.sideBar);
		indexBar.setListView(lvContact, adapter);
		lvContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// The position indexes areas directly, which relies on the adapter showing that
				// same list with no header rows.
				intent.putExtra("area", areas.get(position));
				setResult(RESULT_OK, intent);
				AreaListActivity.this.finish();
				AreaListActivity.this.overridePendingTransition(
						R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});

	}

}
