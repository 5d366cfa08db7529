/*
 * Lets the user search a country list passed in by the caller and returns the entry they choose.
 * Each text change restarts a one-second delay on the main-thread handler, so FilterRun rebuilds
 * country_filter only after typing pauses. country_filter is the list the adapter displays, so
 * FilterRun changes it in place and then notifies the adapter. Choosing a row sets that map as the
 * result and closes the screen.
 */
package com.synenix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.synenix.android.util.NormalViewUtil;
import com.synenix.android.view.adapter.CountryAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectCountryFilterActivity extends BaseActivity {

	ArrayList<HashMap<String, String>> country;
	EditText etFilter;
	ListView lvFilter;
	ArrayList<HashMap<String, String>> country_filter;
	CountryAdapter adapter;
	ImageButton ibClearText;
	Handler mHandler = new Handler();
	FilterRun filterRun = new FilterRun();
	
	protected void onStop() {
		super.onStop();
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_country_filter);
		country_filter=new ArrayList<HashMap<String,String>>();
		// The caller must supply a "country" extra holding the list built by
		// SelectCountryActivity; without extras, getExtras() returns null and this line throws.
		country=(ArrayList<HashMap<String, String>>) getIntent().getExtras().getSerializable("country");
		lvFilter=(ListView)findViewById(R.id.lv_filter);
		etFilter=(EditText)findViewById(R.id.et_filter);
		ibClearText = (ImageButton)findViewById(R.id.ib_clear_text);
		adapter=new CountryAdapter(this, country_filter);
		lvFilter.setAdapter(adapter);
		
		etFilter.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				if(!s.toString().trim().equals("")){
					
					ibClearText.setVisibility(View.VISIBLE);
				}else{
					ibClearText.setVisibility(View.INVISIBLE);
                           
				}
				// Debounce: each edit cancels any pending run and schedules a new one. Typing "fr"
				// quickly therefore filters once, one second after the "r".
				mHandler.removeCallbacks(filterRun);
				mHandler.postDelayed(filterRun, 1000);
                        
			}
		});
		ibClearText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				etFilter.setText("");
				ibClearText.setVisibility(View.INVISIBLE);
				
			}
		});
		lvFilter.setOnItemClickListener(new OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            
           	 // The edit field is passed to NormalViewUtil.clearEditForce before the result is
           	 // built from the filtered list's row at this position.
           	 NormalViewUtil.clearEditForce(SelectCountryFilterActivity.this, etFilter);
           	 Intent data=new Intent();
           	 data.putExtra("country", country_filter.get(position));
           	 setResult(Activity.RESULT_OK,data);
           	 finish();
            }
	 	});
		
	}
	class FilterRun implements Runnable{

		@Override
		public void run() {
			// Input is trimmed and lower-cased, and each candidate field is lower-cased too. The
			// input " CN " becomes "cn" and matches any entry whose English name, code, or Chinese
			// name contains it.
			String inputText=etFilter.getText().toString().toLowerCase().trim();
			// Clearing first means blank input leaves an empty list rather than the last search
			// results.
			country_filter.clear();
			if(!inputText.equals("")){
				for(HashMap<String,String> onecountry:country){
					if (onecountry.get("country").toLowerCase().contains(inputText) || 
							onecountry.get("code").toLowerCase().contains(inputText) ||
							onecountry.get("country_cn").toLowerCase().contains(inputText)) {
						country_filter.add(onecountry);
					}
				}
				adapter.notifyDataSetChanged();
				if(country_filter.size() > 0){
					lvFilter.setVisibility(View.VISIBLE);
				}
			}else{
				lvFilter.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
			}
		
		
		}
		
	}
}
