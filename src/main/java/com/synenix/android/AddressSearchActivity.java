/*
 * Looks up a place from typed text. search() sends an asynchronous forward-geocode query,
 * onGeocodeSearched refills two parallel lists, and tapping a row returns that row's address, the
 * typed name and the coordinates as the activity result. addresses holds the result objects and
 * addressNames holds the strings the adapter shows; they are kept index-aligned so that a list
 * position picks the matching address. placeName is set when the query is sent, so the returned
 * "name" is the text of the last search, not what the box holds when the row is tapped.
 */
package com.synenix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.synenix.android.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索地址：输入地址或地点名称，地理编码后列出找到的地址，点击一项返回
 * "address"（格式化地址）、"name"（输入的地点名称）、"latlng"（纬度,经度）
 */
public class AddressSearchActivity extends BaseActivity implements OnGeocodeSearchListener {
	EditText etAddress;
	Button btnSearch;
	ImageButton ibBack;
	ListView lvAddress;
	GeocodeSearch geocoderSearch;
	ArrayAdapter<String> adapter;
	/**
	 * The adapter was built on this exact list object, so the list must be cleared and refilled in
	 * place, never replaced, or the list view stops seeing changes.
	 */
	ArrayList<String> addressNames = new ArrayList<String>();
	/**
	 * After each callback this list has the same length and order as addressNames, and onItemClick
	 * indexes into it by list position.
	 */
	List<GeocodeAddress> addresses = new ArrayList<GeocodeAddress>();
	String placeName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.address_search);
		etAddress = (EditText) this.findViewById(R.id.et_address);
		btnSearch = (Button) this.findViewById(R.id.btn_search);
		ibBack = (ImageButton) this.findViewById(R.id.ib_back);
		lvAddress = (ListView) this.findViewById(R.id.lv_address);
		adapter = new ArrayAdapter<String>(this, R.layout.address_search_item, addressNames);
		lvAddress.setAdapter(adapter);
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);

		ibBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AddressSearchActivity.this.finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});

		btnSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				search();
			}
		});

		etAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action is consumed; returning false for any other
				// action leaves its default handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});

		lvAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is valid here because both lists were filled together in
				// onGeocodeSearched.
				GeocodeAddress address = addresses.get(position);
				LatLonPoint point = address.getLatLonPoint();
				Intent intent = new Intent();
				intent.putExtra("address", address.getFormatAddress());
				intent.putExtra("name", placeName);
				// The extra is latitude, then the separator string resource, then longitude, for
				// example 31.2, the separator, then 121.4.
				intent.putExtra("latlng", point.getLatitude() + getResources().getString(R.string.add_activity_dh) + point.getLongitude());
				setResult(RESULT_OK, intent);
				AddressSearchActivity.this.finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
	}

	/**
	 * 按输入的地址或地点名称做地理编码，不限城市
	 */
	private void search() {
		// Because of trim, blank input such as three spaces counts as empty and starts no dialog
		// and no query.
		String name = etAddress.getText().toString().trim();
		if (name.equals("")) {
			return;
		}
		placeName = name;
		showDialogMessage(R.string.busy_loading_data);
		// The loading dialog opened above is closed only in onGeocodeSearched, whatever rCode
		// comes back.
		geocoderSearch.getFromLocationNameAsyn(new GeocodeQuery(name, ""));
	}

	/**
	 * 地理编码查询回调
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		dimissDialog();
		// Both lists are cleared before rCode is checked, so a failed or empty search also wipes
		// the previous results from the screen.
		addresses.clear();
		addressNames.clear();
		if (rCode == 0) {
			if (result != null && result.getGeocodeAddressList() != null
					&& result.getGeocodeAddressList().size() > 0) {
				addresses.addAll(result.getGeocodeAddressList());
				for (GeocodeAddress address : addresses) {
					addressNames.add(address.getFormatAddress());
				}
			} else {
				ToastUtil.show(AddressSearchActivity.this, R.string.no_result);
			}
		} else if (rCode == 27) {
			ToastUtil.show(AddressSearchActivity.this, R.string.error_network);
		} else if (rCode == 32) {
			ToastUtil.show(AddressSearchActivity.this, R.string.error_key);
		} else {
			// Any code other than 0, 27 and 32 shows the generic error text with the numeric code
			// appended to it.
			ToastUtil.show(AddressSearchActivity.this, getString(R.string.error_other) + rCode);
		}
		// This runs on every path, failures included, so the list view always reflects the cleared
		// or refilled lists.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// 本页只由地址查坐标，不做逆地理编码
	}
}
