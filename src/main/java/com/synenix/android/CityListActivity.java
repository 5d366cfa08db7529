/*
 * Lets the user pick one City from the "cities" extra, with an alphabet side bar bound to the list
 * view and its adapter for jumping by letter. Tapping a row returns that city under the "city"
 * extra with RESULT_OK and closes the screen; the back button closes it without setting a result,
 * and neither exit sets a transition animation.
 */
package com.synenix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.synenix.android.data.City;
import com.synenix.android.view.AlphabetSideBar;
import com.synenix.android.view.adapter.ListCityAdapter;

import java.util.ArrayList;

public class CityListActivity extends BaseActivity {
	private Button btnBack;
	private ListView lvContact;
	private AlphabetSideBar indexBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.city_list);
		btnBack = (Button) findViewById(R.id.btn_back);
		lvContact = (ListView) findViewById(R.id.lvContact);

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CityListActivity.this.finish();
			}
		});

		// getParcelableArrayListExtra gives null when the extra is absent; the list is final so
		// the click listener below can read it.
		final ArrayList<City> cities = getIntent()
				.getParcelableArrayListExtra("cities");

		final ListCityAdapter adapter = new ListCityAdapter(this, cities);
		lvContact.setAdapter(adapter);

		indexBar = (AlphabetSideBar) findViewById(R.id.sideBar);
		indexBar.setListView(lvContact, adapter);
		lvContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// Position maps straight into cities because the adapter wraps that same list
				// with no header.
				intent.putExtra("city", cities.get(position));
				setResult(RESULT_OK, intent);
				CityListActivity.this.finish();
			}
		});

	}

}
