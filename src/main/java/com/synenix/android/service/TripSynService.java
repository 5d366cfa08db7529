/*
 * Keeps the local trip and contact databases in step with a server from a background service. Each
 * pass through start() reads the stored timestamps: an empty one triggers a full download,
 * otherwise the server is first asked whether anything changed and only then is the incremental
 * list fetched. Trip responses are parsed by analyzeData into typed trip objects, written by
 * pushMsg on a worker thread and announced by broadcast, while contact responses go through
 * analyzePersonList into PersonDbAdapter. The trip chain ends by asking PollingUtils to start the
 * service again after SEC, and the receiver registered in onCreate can start a pass on demand.
 */
package com.synenix.android.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import com.synenix.android.R;
import com.synenix.android.WithTripApplication;
import com.synenix.android.data.AirTripType;
import com.synenix.android.data.BaseTrip;
import com.synenix.android.data.FireTripType;
import com.synenix.android.data.HotelTripType;
import com.synenix.android.data.NormalTripType;
import com.synenix.android.data.Person;
import com.synenix.android.data.PlayTripType;
import com.synenix.android.data.TourTripType;
import com.synenix.android.data.util.PersonDbAdapter;
import com.synenix.android.data.util.TripDbAdapter;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.net.util.NetWorkUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.util.LocalHelper;
import com.synenix.android.util.PollingUtils;
import com.synenix.android.util.RemindUtil;
import com.synenix.android.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a started, unbound service; implementing Runnable lets the instance be handed to
 * anything that calls run(), which performs the same pass as onStart minus its connectivity check.
 */
public class TripSynService extends Service implements Runnable {
	/**
	 * Passed with TripSynService.class to every PollingUtils.startPollingService call in this
	 * class, so each scheduled restart names this service.
	 */
	public static final String ACTION = "com.synenix.android.service.TripSynService";
	/**
	 * Delay handed to every PollingUtils call here; changing it changes both the offline retry in
	 * onStart and the wait after each round of trip syncing.
	 */
	public static final int SEC = 5; // 5秒查询一次

	/**
	 * Created lazily on the first start() and reopened for writing on later passes; pushMsg's
	 * worker thread uses and may create the same instance.
	 */
	private TripDbAdapter tripDbAdapter;
	/**
	 * Same create-or-reopen rule as tripDbAdapter; analyzePersonList writes through it, so contact
	 * requests issued from start() find it already set.
	 */
	private PersonDbAdapter personDbAdapter;
	/**
	 * Kept in a field so onDestroy can unregister the exact instance registered in onCreate.
	 */
	SynBroadcastReceiver synBroadcastReceiver;

	@Override
	public void onCreate() {
		super.onCreate();

		// Registered for the service's whole lifetime; the first action reruns start() and the
		// second forces a full trip download, as dispatched in SynBroadcastReceiver.
		synBroadcastReceiver = new SynBroadcastReceiver();
		IntentFilter f = new IntentFilter();
		f.addAction("com.synenix.synbroadcast");
		f.addAction("com.synenix.savetrips");
		f.addAction("com.synenix.get.contacts");

		registerReceiver(synBroadcastReceiver, f);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Guards the unregister call, which throws for a receiver that was never registered.
		if (synBroadcastReceiver != null) {
			unregisterReceiver(synBroadcastReceiver);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// With a connection the pass runs at once; without one no request is made and the service
		// only schedules itself to be started again after SEC, so a later start can retry.
		if (NetWorkUtil.isConnectOK(this))
			start();
		else
			PollingUtils.startPollingService(this, SEC, TripSynService.class, ACTION);
	}

	@Override
	public void run() {
		start();
	}

	/**
	 * Runs one sync pass; synchronized so that onStart, run() and the receiver cannot set up the
	 * adapters concurrently. The response callbacks of the requests it issues are not synchronized
	 * themselves.
	 */
	@SuppressLint("WorldWriteableFiles")
	public synchronized void start() {

		// The first pass constructs each adapter; later passes call openWrite() on the existing
		// one instead of building a new adapter.
		if (tripDbAdapter == null) {
			tripDbAdapter = new TripDbAdapter(this);
		} else {
			tripDbAdapter.openWrite();
		}
		if (personDbAdapter == null) {
			personDbAdapter = new PersonDbAdapter(this);
		} else {
			personDbAdapter.openWrite();
		}
		// An empty stored value means no trip timestamp has been saved yet; analyzeData writes
		// this key only after parsing every event of a successful response.
		String lastupdatetime = LocalHelper.getDataByKey(this, "last_update_time");
		HashMap<String, String> param = new HashMap<String, String>();
		// This ssid-plus-timestamp map is reused by isNeedSyncTrip and then by syncTrip, so both
		// requests carry the timestamp read here.
		param.put("ssid", ((WithTripApplication) getApplication()).getSSID());
		param.put("last_update_time", lastupdatetime);
		// Example: after a fresh install the key is empty and the full trip list is downloaded;
		// once a response timestamp has been saved, later passes first ask the server whether
		// anything changed.
		if (lastupdatetime.equals(""))
			this.getAllTrip();
		else {
			this.isNeedSyncTrip(param);
		}
		// The contacts follow the same rule with their own timestamp.
		if (LocalHelper.getDataByKey(this, "last_update_time_contacts").equals(""))
			this.getAllContactsList();
		else
			this.isSynsContacts();
		// Called on every pass, but sends nothing once the server has accepted the token, because
		// is_push is then true.
		this.updateCliendId();

	}

	/**
	 * 分析现在授权用户所有的联系人列表
	 * 
	 * @param responseBody
	 */
	private void analyzePersonList(byte[] responseBody) {
		// Filled entry by entry, so if a JSONException hits the fifth contact, the four already
		// parsed are still saved below.
		ArrayList<Person> persons = new ArrayList<Person>();
		String result = new String(responseBody);
		JSONObject objdata;
		try {
			objdata = new JSONObject(result);
			int state = Integer.parseInt(objdata.get("state").toString());
			if (state == 0) {
				// The contacts timestamp is stored before the loop runs, so a parse failure
				// part-way through still advances it and the next check compares against the new
				// value.
				LocalHelper.SaveLocal(getApplicationContext(), "last_update_time_contacts", objdata.get("last_update_time"));
				JSONArray ja = objdata.getJSONArray("contacts");
				for (int i = 0; i < ja.length(); i++) {
					Person person = new Person();
					JSONObject jo = ja.getJSONObject(i);

					person.setPersonSsid(jo.getString("member_id"));
					person.setName(jo.getString("name"));
					person.setPhone(jo.getString("phone"));
					person.setEmails(jo.getString("emails"));
					person.setFirstAlphabet(jo.getString("zimu"));
					person.setFriend(jo.getString("is_friend"));
					// Only is_favourite and nick_name are optional; the other keys use getString,
					// which throws on a missing key and ends the loop.
					if (jo.has("is_favourite"))
						person.setCollect(jo.getString("is_favourite"));
					if (jo.has("nick_name"))
						person.setRemark(jo.getString("nick_name"));

					person.setCompany(jo.getString("company"));
					person.setJob(jo.getString("title"));
					person.setPrefix(jo.getString("prefix"));
					person.setAvatar_url(jo.getString("avatar"));
					person.setTags(jo.getString("tags"));
					person.setIsBlock(jo.getString("is_block"));
					persons.add(person);
				}

			} else {
				MessageShow.showToast(objdata.get("error").toString(), this);
			}
		} catch (JSONException e) {
			MessageShow.show(e.getMessage(), this);
		}
		// Nothing is written for an empty list, so a server error or an immediate parse failure
		// leaves the stored contacts as they were.
		if (persons!=null &&persons.size() > 0) {
			personDbAdapter.saveFriends(persons);
		}
		// Sent after success, a server error and a JSON failure alike, so listeners refresh
		// without being told the outcome.
		Intent intent = new Intent("com.synenix.sync.contacts");
		sendBroadcast(intent);
	}

	/**
	 * Common sink for the full and the incremental trip responses; it also decides when the next
	 * poll is scheduled on the success path.
	 */
	public void pushMsg(byte[] responseBody) {
		// analyzeData yields an empty list for a server error, an empty events array or a parse
		// failure on the first event, and all three are handled as nothing new.
		final ArrayList<BaseTrip> data = analyzeData(this, responseBody);
		// An empty result only reports completion and schedules the next poll, without touching
		// the database.
		if (data.size() == 0) {
			// 发广播，同步完成
			Intent intent = new Intent("com.synenix.myborder.syn.complete");
			sendBroadcast(intent);
			PollingUtils.startPollingService(this, SEC, TripSynService.class, ACTION);
		} else {

			// Database work moves off the calling thread; the captured list is saved, then cleared
			// and refilled with tripDbAdapter.getAllTrip(), so the broadcast carries the full
			// local set rather than just the changes.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (tripDbAdapter == null) {
						tripDbAdapter = new TripDbAdapter(getApplicationContext());
					} else {
						tripDbAdapter.openWrite();
					}
					tripDbAdapter.saveTrip(data);
					// Reminders are reset from the received trips before the list is replaced, so
					// they are built from the server data only.
					RemindUtil.reSetRemingFromTrip(getApplicationContext(), data);
					data.clear();
					data.addAll(tripDbAdapter.getAllTrip());
					Intent intent = new Intent("com.synenix.myborder");
					Bundle bundler = new Bundle();
					bundler.putParcelableArrayList("allTrips", data);
					intent.putExtras(bundler);
					sendBroadcast(intent);
				}
			}).start();
			// The next poll is scheduled immediately rather than after the worker thread has
			// finished saving.
			PollingUtils.startPollingService(getApplicationContext(), SEC, TripSynService.class, ACTION);
		}

	}

	/**
	 * Fetches the full trip list like getAllTrip, but on failure or when offline it shows
	 * network-error messages instead of scheduling a poll.
	 */
	private void getTripsFromNet() {
		try {
			
			if (NetWorkUtil.isConnectOK(this.getApplicationContext())) {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("ssid", ((WithTripApplication) getApplication()).getSSID());
				HttpUtil.get("https://api.tripsync.example/Event/lists", new RequestParams(param), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						pushMsg(responseBody);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						// Shows the error's own message first when there is one, then the generic
						// network-error text.
						if(error!=null && error.getMessage()!=null){
							MessageShow.showToast(error.getMessage(), getApplicationContext());
						}
						ToastUtil.show(getApplicationContext(), getResources().getString(R.string.network_error));
					}
				});
			} else {
				ToastUtil.show(getApplicationContext(), getResources().getString(R.string.network_error));
				MessageShow.show(getResources().getString(R.string.network_error), getApplicationContext());
			}
		} finally {
			// The finally block sends the completion broadcast once the request has been handed to
			// HttpUtil or the offline messages shown, whatever the response later turns out to be.
			Intent intent = new Intent("com.synenix.myborder.syn.complete");
			sendBroadcast(intent);
		}
	}

	/**
	 * 获取所有行程事件
	 */
	private void getAllTrip() {
		// Without a connection no request is made and no poll is scheduled from here.
		if (NetWorkUtil.isConnectOK(getApplicationContext())) {
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("ssid", ((WithTripApplication) getApplication()).getSSID());
			HttpUtil.get("https://api.tripsync.example/Event/lists", new RequestParams(param), new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					pushMsg(responseBody);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					// After a failed full download the timestamp is still empty, so the next
					// start() again chooses the full download.
					PollingUtils.startPollingService(TripSynService.this, SEC, TripSynService.class, ACTION);
				}
			});
		}
	}

	/**
	 * 是否重新资源到缓存
	 */
	private void isNeedSyncTrip(final HashMap<String, String> param) {
		// Every outcome other than need_sync equal to 1 ends by scheduling the next poll: server
		// error, unparsable body and transport failure alike. need_sync 1 hands the same
		// parameters to syncTrip, whose callbacks take over the scheduling.
		HttpUtil.get("https://api.tripsync.example/Event/checkNeedSync", new RequestParams(param), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				JSONObject objdata;
				try {
					objdata = new JSONObject(result);
					int state = Integer.parseInt(objdata.get("state").toString());
					if (state == 0) {
						if (Integer.parseInt(objdata.get("need_sync").toString()) == 1) {
							syncTrip(param);
						} else {
							PollingUtils.startPollingService(TripSynService.this, SEC, TripSynService.class, ACTION);
						}
					} else {
						MessageShow.showToast(objdata.get("error").toString(), TripSynService.this);
						PollingUtils.startPollingService(TripSynService.this, SEC, TripSynService.class, ACTION);
					}
				} catch (Exception e) {
					// Catches Exception, not only JSONException, so a non-numeric state or
					// need_sync also falls back to polling.
					PollingUtils.startPollingService(TripSynService.this, SEC, TripSynService.class, ACTION);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					PollingUtils.startPollingService(TripSynService.this, SEC, TripSynService.class, ACTION);
			}
		});

	}

	/**
	 * 更新 client_id
	 */
	private void updateCliendId() {
		// The token is read from client_id in these preferences, and is_push records that the
		// server has accepted it.
		final SharedPreferences sp = this.getSharedPreferences("push_client_id", Context.MODE_PRIVATE);
		// Nothing is sent until a token is stored and nothing after is_push is set, so the request
		// repeats on each start() until one returns state 0.
		if (sp.getString("client_id", null) != null) {
			if (!sp.getBoolean("is_push", false)) {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("ssid", ((WithTripApplication) getApplication()).getSSID());
				param.put("token", sp.getString("client_id", ""));

				HttpUtil.get("https://api.tripsync.example/UserProfile/setDeviceToken", new RequestParams(param), new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String result = new String(responseBody);
						JSONObject objdata;
						try {
							objdata = new JSONObject(result);
							int state = Integer.parseInt(objdata.get("state").toString());
							if (state == 0) {
								// commit() writes synchronously, so the flag is stored before this
								// callback returns.
								sp.edit().putBoolean("is_push", true).commit();
							} else {
								MessageShow.showToast(objdata.get("error").toString(), TripSynService.this);
								ToastUtil.show(TripSynService.this, objdata.get("error").toString());
							}
						} catch (JSONException e) {

						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						if (responseBody != null) {
							String result = new String(responseBody);
						}
					}
				});
			}
		}
	}

	/**
	 * 同步行程
	 */
	private void syncTrip(final HashMap<String, String> param) {
		// Fetches only the trips changed since the timestamp in param; success goes to pushMsg,
		// which schedules the next poll itself, and failure schedules it here.
		HttpUtil.get("https://api.tripsync.example/Event/sync", new RequestParams(param), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				pushMsg(responseBody);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				PollingUtils.startPollingService(TripSynService.this, SEC, TripSynService.class, ACTION);
			}
		});
	}

	/**
	 * 解析服务器返回的行程信息
	 * 
	 * @param context
	 * @param responseBody
	 * @return
	 */
	public ArrayList<BaseTrip> analyzeData(Context context, byte[] responseBody) {
		// Returned as is from every error path, so callers receive whatever trips were parsed
		// before a failure.
		ArrayList<BaseTrip> data = new ArrayList<BaseTrip>();

		String result = new String(responseBody);
		JSONObject objdata;
		try {
			objdata = new JSONObject(result);
			if (Integer.parseInt(objdata.get("state").toString()) == 0) {
				JSONArray objEvents = objdata.getJSONArray("events");
				for (int event_index = 0; event_index < objEvents.length(); event_index++) {
					JSONObject oneEvent = objEvents.getJSONObject(event_index);
					// Read through toString(), so a numeric 1 and the string "1" both match the
					// branches below.
					String type = oneEvent.get("type").toString();
					// Types 1 and 2 need both address_from and address_to, types 3 to 6 only
					// address_to, so the type decides which nested objects must be present.
					if (type.equals("1")) {
						AirTripType aAirTrip = new AirTripType();
						aAirTrip.setName(oneEvent.get("name").toString());
						aAirTrip.setType("1");
						aAirTrip.setEvent_id(oneEvent.get("event_id").toString());
						aAirTrip.setTime_start(oneEvent.get("time_start").toString());
						aAirTrip.setTime_end(oneEvent.get("time_end").toString());
						aAirTrip.setUpdate_time(oneEvent.get("update_time").toString());
						aAirTrip.setIs_delete(oneEvent.get("is_delete").toString());
						aAirTrip.setParent_id(oneEvent.get("parent_id").toString());
						aAirTrip.setHas_accepted(oneEvent.get("has_accepted").toString());
						aAirTrip.setHas_read(oneEvent.get("has_read").toString());
						aAirTrip.setRemark(oneEvent.get("memo").toString());
						aAirTrip.setInviter_image(oneEvent.get("inviter_avatar").toString());
						aAirTrip.setInviter_name(oneEvent.get("inviter_name").toString());
						aAirTrip.setIs_cancel(oneEvent.get("has_cancel").toString());
						aAirTrip.setInviter_id(oneEvent.get("inviter_id").toString());

						// Type 1 also requires a flight object; a missing one throws and stops the
						// parse of this and all later events.
						JSONObject part = oneEvent.getJSONObject("flight");
						aAirTrip.setAirport_from(part.get("airport_from").toString());
						aAirTrip.setAirport_to(part.get("airport_to").toString());
						aAirTrip.setFlight(part.get("flight").toString());
						aAirTrip.setAirport_from_lite(part.get("airport_from_lite").toString());
						aAirTrip.setAirport_to_lite(part.get("airport_to_lite").toString());
						aAirTrip.setCompany_name(part.get("company_name").toString());

						part = oneEvent.getJSONObject("address_from");
						aAirTrip.setFrom_latitude(part.get("latitude").toString());
						aAirTrip.setFrom_longitude(part.get("longitude").toString());
						aAirTrip.setFrom_name(part.get("name").toString());

						part = oneEvent.getJSONObject("address_to");
						aAirTrip.setTo_latitude(part.get("latitude").toString());
						aAirTrip.setTo_longitude(part.get("longitude").toString());
						aAirTrip.setTo_name(part.get("name").toString());
						data.add(aAirTrip);
					} else if (type.equals("2")) {
						FireTripType aFireTrip = new FireTripType();
						aFireTrip.setName(oneEvent.get("name").toString());
						aFireTrip.setType("2");
						aFireTrip.setEvent_id(oneEvent.get("event_id").toString());
						aFireTrip.setTime_start(oneEvent.get("time_start").toString());
						aFireTrip.setTime_end(oneEvent.get("time_end").toString());
						aFireTrip.setUpdate_time(oneEvent.get("update_time").toString());
						aFireTrip.setIs_delete(oneEvent.get("is_delete").toString());
						aFireTrip.setParent_id(oneEvent.get("parent_id").toString());
						aFireTrip.setHas_accepted(oneEvent.get("has_accepted").toString());
						aFireTrip.setHas_read(oneEvent.get("has_read").toString());
						aFireTrip.setRemark(oneEvent.get("memo").toString());
						aFireTrip.setInviter_image(oneEvent.get("inviter_avatar").toString());
						aFireTrip.setInviter_name(oneEvent.get("inviter_name").toString());
						aFireTrip.setIs_cancel(oneEvent.get("has_cancel").toString());
						aFireTrip.setInviter_id(oneEvent.get("inviter_id").toString());

						// Type 2 reads the train object and, unlike type 1, also takes city from
						// both addresses.
						JSONObject part = oneEvent.getJSONObject("train");
						aFireTrip.setTrain(part.get("train").toString());
						aFireTrip.setStation_from(part.get("station_from").toString());
						aFireTrip.setStation_to(part.get("station_to").toString());

						part = oneEvent.getJSONObject("address_from");
						aFireTrip.setFrom_city(part.get("city").toString());
						aFireTrip.setFrom_latitude(part.get("latitude").toString());
						aFireTrip.setFrom_longitude(part.get("longitude").toString());
						aFireTrip.setFrom_name(part.get("name").toString());

						part = oneEvent.getJSONObject("address_to");
						aFireTrip.setTo_city(part.get("city").toString());
						aFireTrip.setTo_latitude(part.get("latitude").toString());
						aFireTrip.setTo_longitude(part.get("longitude").toString());
						aFireTrip.setTo_name(part.get("name").toString());

						data.add(aFireTrip);
					} else if (type.equals("3")) {
						HotelTripType aHotelTrip = new HotelTripType();
						aHotelTrip.setName(oneEvent.get("name").toString());
						aHotelTrip.setType("3");
						aHotelTrip.setEvent_id(oneEvent.get("event_id").toString());
						aHotelTrip.setTime_start(oneEvent.get("time_start").toString());
						aHotelTrip.setTime_end(oneEvent.get("time_end").toString());
						aHotelTrip.setUpdate_time(oneEvent.get("update_time").toString());
						aHotelTrip.setIs_delete(oneEvent.get("is_delete").toString());
						aHotelTrip.setParent_id(oneEvent.get("parent_id").toString());
						aHotelTrip.setHas_accepted(oneEvent.get("has_accepted").toString());
						aHotelTrip.setHas_read(oneEvent.get("has_read").toString());
						aHotelTrip.setRemark(oneEvent.get("memo").toString());
						aHotelTrip.setInviter_image(oneEvent.get("inviter_avatar").toString());
						aHotelTrip.setInviter_name(oneEvent.get("inviter_name").toString());
						aHotelTrip.setIs_cancel(oneEvent.get("has_cancel").toString());
						aHotelTrip.setInviter_id(oneEvent.get("inviter_id").toString());
						// Type 3 needs a hotel object but uses only its name.
						aHotelTrip.setHotel_name(oneEvent.getJSONObject("hotel").get("name").toString());

						JSONObject objAddressTo = oneEvent.getJSONObject("address_to");
						aHotelTrip.setAddress_to_city(objAddressTo.get("city").toString());
						aHotelTrip.setAddress_to_latitude(objAddressTo.get("latitude").toString());
						aHotelTrip.setAddress_to_longitude(objAddressTo.get("longitude").toString());
						aHotelTrip.setAddress_to_name(objAddressTo.get("name").toString());
						data.add(aHotelTrip);
					} else if (type.equals("4")) {
						// Types 4, 5 and 6 are parsed identically apart from the class created and
						// the type string set.
						TourTripType aTourTrip = new TourTripType();
						aTourTrip.setName(oneEvent.get("name").toString());
						aTourTrip.setType("4");
						aTourTrip.setEvent_id(oneEvent.get("event_id").toString());
						aTourTrip.setTime_start(oneEvent.get("time_start").toString());
						aTourTrip.setTime_end(oneEvent.get("time_end").toString());
						aTourTrip.setUpdate_time(oneEvent.get("update_time").toString());
						aTourTrip.setIs_delete(oneEvent.get("is_delete").toString());
						aTourTrip.setParent_id(oneEvent.get("parent_id").toString());
						aTourTrip.setHas_accepted(oneEvent.get("has_accepted").toString());
						aTourTrip.setHas_read(oneEvent.get("has_read").toString());
						aTourTrip.setRemark(oneEvent.get("memo").toString());
						aTourTrip.setInviter_image(oneEvent.get("inviter_avatar").toString());
						aTourTrip.setInviter_name(oneEvent.get("inviter_name").toString());
						aTourTrip.setIs_cancel(oneEvent.get("has_cancel").toString());
						aTourTrip.setInviter_id(oneEvent.get("inviter_id").toString());

						JSONObject objAddressTo = oneEvent.getJSONObject("address_to");
						aTourTrip.setAddressCity(objAddressTo.get("city").toString());
						aTourTrip.setAddressToLat(objAddressTo.get("latitude").toString());
						aTourTrip.setAddressToLng(objAddressTo.get("longitude").toString());
						aTourTrip.setAddressName(objAddressTo.get("name").toString());

						data.add(aTourTrip);
					} else if (type.equals("5")) {
						PlayTripType aPlayTrip = new PlayTripType();
						aPlayTrip.setName(oneEvent.get("name").toString());
						aPlayTrip.setType("5");
						aPlayTrip.setEvent_id(oneEvent.get("event_id").toString());
						aPlayTrip.setTime_start(oneEvent.get("time_start").toString());
						aPlayTrip.setTime_end(oneEvent.get("time_end").toString());
						aPlayTrip.setUpdate_time(oneEvent.get("update_time").toString());
						aPlayTrip.setIs_delete(oneEvent.get("is_delete").toString());
						aPlayTrip.setParent_id(oneEvent.get("parent_id").toString());
						aPlayTrip.setHas_accepted(oneEvent.get("has_accepted").toString());
						aPlayTrip.setHas_read(oneEvent.get("has_read").toString());
						aPlayTrip.setRemark(oneEvent.get("memo").toString());
						aPlayTrip.setInviter_image(oneEvent.get("inviter_avatar").toString());
						aPlayTrip.setInviter_name(oneEvent.get("inviter_name").toString());
						aPlayTrip.setIs_cancel(oneEvent.get("has_cancel").toString());
						aPlayTrip.setInviter_id(oneEvent.get("inviter_id").toString());

						JSONObject objAddressTo = oneEvent.getJSONObject("address_to");
						aPlayTrip.setAddressCity(objAddressTo.get("city").toString());
						aPlayTrip.setAddressToLat(objAddressTo.get("latitude").toString());
						aPlayTrip.setAddressToLng(objAddressTo.get("longitude").toString());
						aPlayTrip.setAddressName(objAddressTo.get("name").toString());

						data.add(aPlayTrip);
					} else if (type.equals("6")) {
						NormalTripType aNormalTrip = new NormalTripType();
						aNormalTrip.setName(oneEvent.get("name").toString());
						aNormalTrip.setType("6");
						aNormalTrip.setEvent_id(oneEvent.get("event_id").toString());
						aNormalTrip.setTime_start(oneEvent.get("time_start").toString());
						aNormalTrip.setTime_end(oneEvent.get("time_end").toString());
						aNormalTrip.setUpdate_time(oneEvent.get("update_time").toString());
						aNormalTrip.setIs_delete(oneEvent.get("is_delete").toString());
						aNormalTrip.setParent_id(oneEvent.get("parent_id").toString());
						aNormalTrip.setHas_accepted(oneEvent.get("has_accepted").toString());
						aNormalTrip.setHas_read(oneEvent.get("has_read").toString());
						aNormalTrip.setRemark(oneEvent.get("memo").toString());
						aNormalTrip.setInviter_image(oneEvent.get("inviter_avatar").toString());
						aNormalTrip.setInviter_name(oneEvent.get("inviter_name").toString());
						aNormalTrip.setIs_cancel(oneEvent.get("has_cancel").toString());
						aNormalTrip.setInviter_id(oneEvent.get("inviter_id").toString());

						JSONObject objAddressTo = oneEvent.getJSONObject("address_to");
						aNormalTrip.setAddressCity(objAddressTo.get("city").toString());
						aNormalTrip.setAddressToLat(objAddressTo.get("latitude").toString());
						aNormalTrip.setAddressToLng(objAddressTo.get("longitude").toString());
						aNormalTrip.setAddressName(objAddressTo.get("name").toString());

						data.add(aNormalTrip);
					} else {
						// An unknown type is shown to the user and skipped; parsing continues with
						// the next event.
						MessageShow.show(oneEvent.toString(), context);
					}
				}
				// Saved only after every event has parsed, so a failure anywhere keeps the old
				// timestamp and the same changes are requested again. Example: three events where
				// the third lacks address_to return two trips and leave last_update_time
				// unchanged.
				if (!objdata.get("last_update_time").equals("0")) {
					LocalHelper.SaveLocal(context, "last_update_time", objdata.get("last_update_time"));
				}
			} else {
				// On a non-zero state both the raw body and its error field are shown, and an
				// empty list is returned.
				MessageShow.show(result, context);
				MessageShow.showToast(objdata.get("error").toString(), context);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Full contacts download, chosen by start() when no contacts timestamp is stored; the response
	 * goes to analyzePersonList, which saves the parsed contacts and stores the new timestamp.
	 */
	public void getAllContactsList() {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid", ((WithTripApplication) getApplication()).getSSID());
		HttpUtil.get("https://api.tripsync.example/Event/contactsList", new RequestParams(param), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				analyzePersonList(responseBody);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Contact failures only display the body when one exists; unlike the trip requests
				// no poll is scheduled, so contacts are tried again only when start() runs again.
				if(responseBody!=null){
					String result = new String(responseBody);
					MessageShow.show(result, TripSynService.this);
				}
			}
		});
	}

	public void synsContacts() {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid", ((WithTripApplication) getApplication()).getSSID());
		// Sends the stored contacts timestamp so the request asks only for changes since then; the
		// response is parsed exactly like the full list.
		param.put("last_update_time", LocalHelper.getDataByKey(this, "last_update_time_contacts"));
		HttpUtil.get("https://api.tripsync.example/Event/syncContacts", new RequestParams(param), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				analyzePersonList(responseBody);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if(responseBody!=null){
					String result = new String(responseBody);
					MessageShow.show(result, TripSynService.this);
				}
			}
		});
	}

	/**
	 * 本地时间戳和服务器时间戳，是否需要请求同步最新联系人列表
	 */
	public void isSynsContacts() {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid", ((WithTripApplication) getApplication()).getSSID());
		param.put("last_update_time", LocalHelper.getDataByKey(this, "last_update_time_contacts"));
		// Only decides whether synsContacts runs; nothing is saved by this request itself.
		HttpUtil.get("https://api.tripsync.example/Event/checkNeedSyncContacts", new RequestParams(param), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				JSONObject objdata;
				try {
					objdata = new JSONObject(result);
					int state = Integer.parseInt(objdata.get("state").toString());
					if (state == 0) {
						// need_sync is read with getInt here, which also accepts a numeric string;
						// any value other than 1 ends the check with no further request.
						if (objdata.getInt("need_sync") == 1) {
							synsContacts();
						}
					} else {
						MessageShow.showToast(objdata.get("error").toString(), TripSynService.this);
					}
				} catch (JSONException e) {
					// A parse error is shown to the user and no contacts request follows.
					MessageShow.show(e.getMessage(), TripSynService.this);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if(responseBody!=null){
					String result = new String(responseBody);
					MessageShow.show(result, TripSynService.this);
				}
			}
		});
	}

	/**
	 * Inner receiver, so its callbacks call the service's own methods directly on this instance.
	 */
	private class SynBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A sync request runs the whole pass, including the contacts check and token upload,
			// while a save request re-downloads the trips regardless of the stored timestamp.
			if (intent.getAction().equals("com.synenix.synbroadcast")) {
				start();
			} else if (intent.getAction().equals("com.synenix.savetrips")) {
				getAllTrip();
			} else if (intent.getAction().equals("com.synenix.get.contacts")) {
			}
		}
	}

}
