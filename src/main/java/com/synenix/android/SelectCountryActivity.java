/*
 * Shows an indexed, fast-scrolling list of countries read from a bundled JSON asset and returns
 * the one the user picks. The list object starts empty and is given to the adapter first; a
 * runnable posted to the main-thread handler fills it after onCreate and then refreshes the
 * adapter. Picking a row returns its map directly. Tapping the search field opens the filter
 * screen with the same list, and that screen's result is passed through unchanged.
 */
package com.synenix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.synenix.android.view.IndexableListView;
import com.synenix.android.view.adapter.CountryAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectCountryActivity extends BaseActivity {

	private IndexableListView lvContact;
	private EditText etSearchCountry;
	static final int SELECT_COUNTR=273;
	
	private Button btnBack; 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A country picked on the filter screen comes back in the same "country" extra, so it is
		// forwarded as this screen's result and callers get one shape whichever path was used.
		if(requestCode==SELECT_COUNTR && resultCode==Activity.RESULT_OK){
			setResult(Activity.RESULT_OK,data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	Handler mHandler=new Handler();
	Runnable mRunnable;
	protected void onDestroy() {
		super.onDestroy();
		// Removes mRunnable if it has not run yet, so parsing does not start after the activity is
		// gone.
		mHandler.removeCallbacks(mRunnable);
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_country);
		btnBack=(Button)findViewById(R.id.btn_back);
		etSearchCountry = (EditText)findViewById(R.id.et_search_country);
		lvContact = (IndexableListView)findViewById(R.id.lvContact);
		final ArrayList<HashMap<String,String>> country=new ArrayList<HashMap<String,String>>();
		final CountryAdapter adapter = new CountryAdapter(SelectCountryActivity.this, country);
		lvContact.setAdapter(adapter);
		lvContact.setFastScrollEnabled(true);
		
		// Runs on the main thread through mHandler, not in the background. The asset is read line
		// by line and joined with no separators, which JSON parsing tolerates. Only IO and JSON
		// errors are caught; when one happens the list stays empty.
		mRunnable=new Runnable() {
			
			@Override
			public void run() {
				
				try {
					InputStream inputStream = getAssets().open("contry_list.json");
					BufferedReader br = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
					StringBuffer strCountry=new StringBuffer();
					String tempCountry=null;
					
					while((tempCountry = br.readLine())!=null){
						strCountry.append(tempCountry);
					}
		    		JSONArray jsonCountries = new JSONArray(strCountry.toString());
		    		for(int i=0;i < jsonCountries.length();i++){
		    			HashMap<String, String> oneCountry = new HashMap<String, String>();
		    			oneCountry.put("country", jsonCountries.getJSONObject(i).get("country").toString());
		    			// The index letter is the first character of the English name, so every
		    			// entry needs a non-empty "country" value.
		    			oneCountry.put("first_alphalet", oneCountry.get("country").substring(0,1));
		    			oneCountry.put("code", jsonCountries.getJSONObject(i).get("code").toString());
		    			oneCountry.put("country_cn", jsonCountries.getJSONObject(i).get("country_cn").toString());
		    			country.add(oneCountry);
		    			
		    		}
		    		// The adapter is refreshed only after every entry has been added, so the list
		    		// redraws once.
		    		mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
							
						}
					});
		    		
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		etSearchCountry.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(SelectCountryActivity.this,SelectCountryFilterActivity.class);
				// Sends the whole list by value in the intent; the filter screen searches its own
				// copy.
				intent.putExtra("country",country);
				startActivityForResult(intent, SELECT_COUNTR);
			}
		});
		btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		 lvContact.setOnItemClickListener(new OnItemClickListener() {
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	Intent data=new Intent();
            	data.putExtra("country", country.get(position));
            	setResult(Activity.RESULT_OK,data);
            	finish();
             }
		 });
		 mHandler.post(mRunnable);
	}
}
