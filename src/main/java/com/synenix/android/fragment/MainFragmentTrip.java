/*
 * Shows the user's trips as a swipeable list with a header counting down to the next upcoming
 * trip, and keeps that list in step with a local TripDbAdapter database, a sync service and HTTP
 * calls. Every change to the trips list passes through cacheDateList, which re-sorts it and
 * rebuilds shared per-day maps and unread lists; loadBigerTrip then refreshes the header and its
 * timer. Server actions (read, accept, delete, blacklist, parse pasted text) change the database
 * and the list only after a reply with state 0. A clipboard check on resume and a shake detector
 * both feed pasted trip text to publicTrip.
 */
package com.synenix.android.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.android.AddActivityActivity;
import com.synenix.android.AddFireTripListActivity;
import com.synenix.android.AddMeetingActivity;
import com.synenix.android.AddNormalActivity;
import com.synenix.android.AddTripActivity;
import com.synenix.android.AirTripDetailActivity;
import com.synenix.android.FireTripDetailActivity;
import com.synenix.android.HotelTripDetailActivity;
import com.synenix.android.NormalTripDetailActivity;
import com.synenix.android.PersonContactActivity;
import com.synenix.android.R;
import com.synenix.android.WithTripApplication;
import com.synenix.android.data.AirTripType;
import com.synenix.android.data.BaseTrip;
import com.synenix.android.data.FireTripType;
import com.synenix.android.data.HotelTripType;
import com.synenix.android.data.NormalTripType;
import com.synenix.android.data.PlayTripType;
import com.synenix.android.data.TourTripType;
import com.synenix.android.data.util.TripDbAdapter;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.receiver.TripUpdateReceiver;
import com.synenix.android.service.TripSynService;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.ui.PopUi;
import com.synenix.android.util.ComparatorTimeStart;
import com.synenix.android.util.DensityUtil;
import com.synenix.android.util.MultiMediaUtil;
import com.synenix.android.util.PollingUtils;
import com.synenix.android.util.TextUtil;
import com.synenix.android.util.ToastUtil;
import com.synenix.android.view.SwipeListView;
import com.synenix.android.view.SwipeListViewListener;
import com.synenix.android.view.SwipelisChildView;
import com.synenix.android.view.TripHeadView;
import com.synenix.android.view.adapter.TripAdapter;
import com.synenix.android.view.calendar.CalendarHelper;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragmentTrip extends Fragment implements
		TripUpdateReceiver.IUpdateTripUI,
		MainViewPagerFragmentActivity.NotReadTripListener {
	/**
	 * Intent of the last notice broadcast. showNotice's click handler reuses it, with its extras,
	 * as the Intent for a detail screen, choosing the class by the type of its "events" trip.
	 */
	Intent startIntent;

	/**
	 * Accelerometer listener whose onShake callback is set in setListener; it is paused in onPause
	 * and restarted in onResume.
	 */
	ShakeListener mShakeListener = null;

	SwipelisChildView trip_listview;
	LinearLayout calendar_layout;
	LinearLayout add_trip_layout;
	ImageButton search;
	ImageView calendar_btn;
	TripHeadView trip_head_view;
	LinearLayout notice_layout;
	TextView notice_text_view;
	TripAdapter adapter;
	TripAdapter.IItemListener itemListener;
	/**
	 * The same list object is handed to TripAdapter, and the code always changes it in place
	 * (clear, addAll, remove, add) rather than assigning a new list. cacheDateList must run after
	 * each change to keep it sorted and the per-day maps current.
	 */
	ArrayList<BaseTrip> trips;
	/**
	 * Next upcoming trip as chosen by getBiggerTrip, or null when there is none; the header,
	 * updateCurrentTrip and goToBiggerTripIndex all read it.
	 */
	BaseTrip biggerTrip;
	ProgressDialog progDialog;
	/**
	 * Opened in onCreateView and closed in onDestroyView. Before each write, the write paths
	 * either create a new adapter when this is null or call openWrite on the existing one.
	 */
	TripDbAdapter tripDbAdapter;
	public final static int SET_NEWSLIST = 0;
	/**
	 * Request codes matched in onActivityResult; each result is acted on only for the resultCode
	 * values checked there.
	 */
	public final static int REQUEST_CODE_GET_LIST_INDEX = 0x01;
	public final static int REQUEST_CODE_UPDATE_TRIP = 0x11;
	public final static int REQUEST_CODE_APPOINT_PERSON = 0x12;
	public final static int REQUEST_CODE_TRIP_DETAILS = 0x13;

	DataSysBroadcast receiver;
	/**
	 * Static, so every instance writes the date maps of the same WithTripApplication.
	 * cacheDateList reads it, so it must be assigned in onCreateView before the first
	 * cacheDateList call.
	 */
	private static WithTripApplication application;
	Vibrator mVibrator;
	Dialog dlg;
	Handler mHandler = new Handler();

	/**
	 * Receives the unread count at the end of every cacheDateList; while null, the count is not
	 * reported.
	 */
	MainViewPagerFragmentActivity.NotReadNumListener notReadNumListener;
	/**
	 * Positions in trips of the rows whose has_read is not "1", rebuilt by cacheDateList;
	 * clickNotRead steps through it.
	 */
	ArrayList<Integer> notReadAndHasMessageIndexArray = new ArrayList<Integer>();
	/**
	 * Event ids whose has_read is exactly "0". setNotReads prompts only when this is non-empty,
	 * and setReads sends these ids to the server.
	 */
	ArrayList<String> notReadIdArray = new ArrayList<String>();
	/**
	 * Event ids whose has_read is not "1"; setReads marks these read in the database after a
	 * successful reply.
	 */
	ArrayList<String> notReadAndHasMessageIdArray = new ArrayList<String>();
	/**
	 * Cursor into notReadAndHasMessageIndexArray for clickNotRead; it wraps to 0 after the last
	 * entry.
	 */
	int notReadIndex = 0;
	int listIndex;
	View footerView;
	View timeView;
	/**
	 * Pixel heights. footerH is the list height read after layout; timeViewH is the measured
	 * height of the pinned section row and serves as the scroll offset for rows that share a day
	 * with the row above; itemH keeps the list's measured height at creation.
	 */
	int footerH = 0;
	int itemH = 0;
	int timeViewH = 0;
	boolean isShowNotice = false;
	/**
	 * Becomes true only when publicTrip gets state 0. While it is false, a shake offers copyString
	 * again.
	 */
	boolean isCopySuccess = false;
	String noticeText;
	boolean clickFromCal = false;
	/**
	 * Set in onPause and cleared in onResume.
	 */
	boolean isPause = false;

	/**
	 * The last clipboard text that TextUtil.isTripMsg accepted. It is kept after the clipboard is
	 * emptied, so that a shake can offer it again.
	 */
	String copyString = "";

	@SuppressLint("InlinedApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/**
		 * 主要功能，切换行程列表，小时、分、秒的更新
		 */
		View rootView = inflater.inflate(R.layout.main_trip, container, false);
		// Registered before the service is started below, so broadcasts the service sends from
		// then on reach this fragment.
		registerBroadcastReceiver();
		// 开启服务
		Intent intent = new Intent(getActivity(), TripSynService.class);
		intent.setAction("com.synenix.android.service.TripSynService");
		getActivity().startService(intent);
		trips = new ArrayList<BaseTrip>();
		// Must be assigned before cacheDateList runs further down, because that method uses the
		// static application for its date maps.
		application = (WithTripApplication) getActivity().getApplication();
		trip_listview = (SwipelisChildView) rootView
				.findViewById(R.id.slv_trip);
		adapter = new TripAdapter(getActivity(), trips, trip_listview,
				getActivity().getLayoutInflater());
		trip_listview.setAdapter(adapter);

		calendar_layout = (LinearLayout) rootView
				.findViewById(R.id.calendar_layout);

		add_trip_layout = (LinearLayout) rootView.findViewById(R.id.add_trip);

		search = (ImageButton) rootView.findViewById(R.id.search);
		calendar_btn = (ImageView) rootView.findViewById(R.id.calendar_btn);

		trip_head_view = (TripHeadView) rootView
				.findViewById(R.id.trip_head_view);

		notice_layout = (LinearLayout) rootView
				.findViewById(R.id.notice_layout);
		notice_text_view = (TextView) rootView.findViewById(R.id.notice_text);

		notice_layout.setVisibility(View.GONE);

		// Rows swipe open to the left only, and the adapter's delete callback is enabled.
		trip_listview.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
		trip_listview.setIsDelete(true);

		// The section row is inflated and measured with UNSPECIFIED specs only to learn its
		// natural height. That height, timeViewH, is later used as the scroll offset beneath the
		// pinned header.
		timeView = LayoutInflater.from(getActivity()).inflate(
				R.layout.list_item_section, trip_listview, false);
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		timeView.measure(widthMeasureSpec, heightMeasureSpec);
		timeViewH = 0;
		timeViewH = timeView.getMeasuredHeight();

		footerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.listview_foot, trip_listview, false);
		// The footer is added here; its real height is set in the layout listener in setListener.
		trip_listview.addFooterView(footerView);
		trip_listview.setOffsetLeft(getDeviceWidth() / 2);
		trip_listview.setOnScrollListener(adapter);

		trip_listview.setPinnedHeaderView(timeView);
		trip_listview.isTripList(true);

		// Static registration for TripUpdateReceiver's update callbacks (calculatorAllTrip,
		// updateCurrentTrip); onDestroyView sets it back to null.
		TripUpdateReceiver.setUpdateTriplistener(this);
		tripDbAdapter = new TripDbAdapter(getActivity());
		// A single shared dialog used for every paste prompt; its isShowing check keeps a second
		// prompt from opening over the first.
		dlg = PopUi.getInstance(getActivity());

		mVibrator = (Vibrator) getActivity().getApplication()
				.getSystemService(Context.VIBRATOR_SERVICE);

		mShakeListener = new ShakeListener(getActivity());

		MultiMediaUtil.setImageColor(calendar_btn,
				getResources().getColor(R.color.alarm_blue));
		// The list starts from the database copy. A later sync broadcast replaces it entirely.
		trips.clear();
		trips.addAll(tripDbAdapter.getAllTrip());

		// When there are trips, they are sorted and indexed, the list is measured, the header is
		// set to the next trip, and the list jumps to its last row. goToBiggerTripIndex only posts
		// its scroll to mHandler, so that scroll runs after these direct calls, and the list ends
		// on the upcoming trip when one exists.
		if (trips.size() > 0) {
			cacheDateList(trips);
			adapter.notifyDataSetChanged();
			trip_listview.measure(widthMeasureSpec, heightMeasureSpec);
			itemH = trip_listview.getMeasuredHeight();
			loadBigerTrip();
			goToBiggerTripIndex();

			trip_listview.setSelection(trips.size() - 1);
			trip_listview.smoothScrollToPositionFromTop(trips.size() - 1,
					timeViewH, 0);
		} else {
			showDialogMessage(getActivity().getResources().getString(
					R.string.common_trip_dialog));
		}

		Intent it = new Intent();
		it.setAction("com.synenix.synbroadcast");
		getActivity().sendBroadcast(it);

		// Listeners are attached last, once the adapter, footer and shake listener they use exist.
		setListener();

		return rootView;
	}

	private void setListener() {
		// On layout, sizes the footer to the list height minus the pinned header height and 81 dp,
		// so the list has room to scroll its last rows up toward the top. Example: a 1000 px list,
		// a 60 px header and 81 dp coming to 162 px give a 778 px footer.
		trip_listview.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressLint("NewApi")
					public void onGlobalLayout() {
						footerH = trip_listview.getMeasuredHeight();

						footerView.setLayoutParams(new AbsListView.LayoutParams(
								AbsListView.LayoutParams.MATCH_PARENT, footerH - timeViewH
										- DensityUtil.dip2px(getActivity(), 81)));
						footerView.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
					}
				});
		// A shake acts only when copyString holds trip text, publicTrip has not yet succeeded for
		// it, and no dialog is showing. Detection stops at once so further shakes are ignored, and
		// the phone vibrates. One second later the paste dialog opens, the vibration is cancelled
		// and detection restarts.
		mShakeListener.setOnShakeListener(new OnShakeListener() {
			public void onShake() {
				if (TextUtil.isTripMsg(copyString)) {
					if (!isCopySuccess && !dlg.isShowing()) {
						mShakeListener.stop();
						startVibrato();
						new Handler().postDelayed(new Runnable() {
							public void run() {
								showLastCopyDialog();
								mVibrator.cancel();
								mShakeListener.start();
							}
						}, 1000);
					}
				}
			}
		});

		calendar_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CaldroidActivity.class);
				startActivityForResult(intent, REQUEST_CODE_GET_LIST_INDEX);
				getActivity().overridePendingTransition(R.anim.push_up_in,
						R.anim.null_anim);
			}
		});

		add_trip_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AddTripActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_up_in,
						R.anim.null_anim);
			}
		});

		trip_head_view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				goToBiggerTripIndex();
			}
		});

		// Only onClickFrontView, onChangeSwipeMode and delete do anything; the other callbacks are
		// empty.
		trip_listview.setSwipeListViewListener(new SwipeListViewListener() {

			@Override
			public void onStartOpen(int position, int action, boolean right) {

			}

			@Override
			public void onStartClose(int position, boolean right) {

			}

			@Override
			public void onOpened(int position, boolean toRight) {

			}

			@Override
			public void onMove(int position, float x) {

			}

			@Override
			public void onListChanged() {

			}

			@Override
			public void onLastListItem() {

			}

			@Override
			public void onFirstListItem() {

			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {

			}

			@Override
			public void onClosed(int position, boolean fromRight) {

			}

			@Override
			public void onClickFrontView(int position) {
				// Clicks are switched off here and switched back on in onResume. The row is first
				// marked read on the server, which does nothing when it is already read. The trip
				// is then cast to the subclass that matches its type code and sent as the "events"
				// extra. Codes other than "1", "2" and "3" go to NormalTripDetailActivity as a
				// plain BaseTrip.
				trip_listview.setClickable(false);
				setRead(position);
				BaseTrip bt = trips.get(position);
				if (bt.getType().equals("1")) {
					Intent intent = new Intent(getActivity(),
							AirTripDetailActivity.class);
					intent.putExtra("events", (AirTripType) bt);
					startActivityForResult(intent, REQUEST_CODE_TRIP_DETAILS);
					getActivity().overridePendingTransition(
							R.anim.slide_left_in, R.anim.slide_left_out);
				} else if (bt.getType().equals("2")) {
					Intent intent = new Intent(getActivity(),
							FireTripDetailActivity.class);
					intent.putExtra("events", (FireTripType) bt);
					startActivityForResult(intent, REQUEST_CODE_TRIP_DETAILS);
					getActivity().overridePendingTransition(
							R.anim.slide_left_in, R.anim.slide_left_out);
				} else if (bt.getType().equals("3")) {
					Intent intent = new Intent(getActivity(),
							HotelTripDetailActivity.class);
					intent.putExtra("events", (HotelTripType) bt);
					startActivityForResult(intent, REQUEST_CODE_TRIP_DETAILS);
					getActivity().overridePendingTransition(
							R.anim.slide_left_in, R.anim.slide_left_out);
				} else {
					Intent intent = new Intent(getActivity(),
							NormalTripDetailActivity.class);
					intent.putExtra("events", bt);
					startActivityForResult(intent, REQUEST_CODE_TRIP_DETAILS);
					getActivity().overridePendingTransition(
							R.anim.slide_left_in, R.anim.slide_left_out);
				}
			}

			@Override
			public void onClickBackView(int position) {

			}

			@Override
			public void onChoiceStarted() {

			}

			@Override
			public void onChoiceEnded() {

			}

			@Override
			public void onChoiceChanged(int position, boolean selected) {

			}

			// Returning SWIPE_MODE_DEFAULT leaves every row on the list-wide mode set in
			// onCreateView.
			@Override
			public int onChangeSwipeMode(int position) {
				return SwipeListView.SWIPE_MODE_DEFAULT;
			}

			@Override
			public void delete(final int position) {
				PopUi.showDeleteDialog(getActivity(), trips.get(position),
						deleteCallback).show();
			}
		});

		// The listener is also stored in itemListener, so DataSysBroadcast can attach it to the
		// new adapter it creates. state marks the row read before changing its acceptance or
		// opening its edit screen.
		adapter.setItemListener(itemListener = new TripAdapter.IItemListener() {

			@Override
			public void state(int position) {
				setRead(position);
				setState(position);
			}

			@Override
			public void delEvent(BaseTrip baseTrip) {
				PopUi.showDeleteDialog(getActivity(), baseTrip, deleteCallback)
						.show();
			}

			@Override
			public void appoint(int position) {
				setAppoint(position);
			}
		});
	}

	/**
	 * Listens for the three actions that DataSysBroadcast handles: the synced trip list, a notice,
	 * and sync completion. onDestroyView unregisters the receiver, so this must run exactly once
	 * per view.
	 */
	private void registerBroadcastReceiver() {
		receiver = new DataSysBroadcast();

		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.synenix.myborder");
		myIntentFilter.addAction("com.synenix.notice.action");
		myIntentFilter
				.addAction("com.synenix.myborder.syn.complete");
		// 注册广播
		getActivity().registerReceiver(receiver, myIntentFilter);
	}

	/**
	 * Re-runs cacheDateList so the shared date maps and the unread count are rebuilt, and checks
	 * the clipboard every time the fragment returns to the front.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		trip_listview.setClickable(true);
		isPause = false;
		// the shake sensor is listened to only while the screen is in front
		mShakeListener.start();
		showPopuiCopyDialog();
		cacheDateList(trips);
		adapter.notifyDataSetChanged();
		if (isShowNotice) {
			showNotice(noticeText);
		}

	}

	@Override
	public void onPause() {
		isPause = true;
		mShakeListener.stop();
		super.onPause();
	}

	/**
	 * Clearing the static listener stops TripUpdateReceiver from calling into this fragment once
	 * its views are gone.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (tripDbAdapter != null) {
			tripDbAdapter.close();
		}
		getActivity().unregisterReceiver(receiver);
		TripUpdateReceiver.setUpdateTriplistener(null);
	}

	// 手机震动
	public void startVibrato() {

		// The pattern starts with an off time: wait 300 ms, vibrate 200 ms, wait 300 ms, vibrate
		// 200 ms. Repeat index -1 plays it once, exactly filling the one second before the shake
		// handler cancels it.
		mVibrator.vibrate(new long[] { 300, 200, 300, 200 }, -1);

	}

	private int getDeviceWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	// 通知后台主动同步行程
	private void getTripsFromNet() {
		// Called only from DataSysBroadcast when a synced list arrives empty.
		Intent it = new Intent();
		it.setAction("com.synenix.savetrips");
		getActivity().sendBroadcast(it);
	}

	public void setAppoint(int position) {
		// Opens PersonContactActivity in invite mode for this trip's event id; no result is read
		// back.
		final BaseTrip basetrip = trips.get(position);
		Intent intent = new Intent(getActivity(), PersonContactActivity.class);
		intent.putExtra("event_id", basetrip.getEvent_id());
		intent.putExtra("mode", "invite");
		intent.putExtra("appoint", "1");
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_left_in,
				R.anim.slide_left_out);
	}

	// 设置参加或不参加
	public void setState(final int position) {
		// Trips with a blank parent_id open their edit screen by type code ("4", "5" or "6"), and
		// the edit result returns as REQUEST_CODE_UPDATE_TRIP; codes "1" to "3" and any other code
		// do nothing. Trips with a parent_id instead toggle acceptance on the server.
		final BaseTrip basetrip = trips.get(position);
		if (basetrip.getParent_id().trim().equals("")) {
			String triptype = basetrip.getType();
			if (!triptype.equals("1") && !triptype.equals("2")
					&& !triptype.equals("3")) {

				if (basetrip.getType().equals("4")) {
					Intent intent = new Intent(getActivity(),
							AddMeetingActivity.class);
					intent.putExtra("event", (TourTripType) basetrip);
					startActivityForResult(intent, REQUEST_CODE_UPDATE_TRIP);
					getActivity().overridePendingTransition(
							R.anim.push_up_in, R.anim.null_anim);
				} else if (basetrip.getType().equals("5")) {

					Intent intent = new Intent(getActivity(),
							AddActivityActivity.class);
					intent.putExtra("event", (PlayTripType) basetrip);
					startActivityForResult(intent, REQUEST_CODE_UPDATE_TRIP);
					getActivity().overridePendingTransition(
							R.anim.push_up_in, R.anim.null_anim);
				} else if (basetrip.getType().equals("6")) {

					Intent intent = new Intent(getActivity(),
							AddNormalActivity.class);
					intent.putExtra("event", (NormalTripType) basetrip);
					startActivityForResult(intent, REQUEST_CODE_UPDATE_TRIP);
					getActivity().overridePendingTransition(
							R.anim.push_up_in, R.anim.null_anim);
				}
			}

		} else {

			final HashMap<String, String> param = new HashMap<String, String>();

			// The request flips the stored flag: "1" sends accept=0, and anything else, such as
			// "0" or a blank value, sends accept=1.
			if (basetrip.getHas_accepted().trim().equals("1")) {
				param.put("accept", "0");
			} else {
				param.put("accept", "1");
			}

			param.put("ssid",
					((WithTripApplication) getActivity().getApplication())
							.getSSID());
			param.put("event_id", basetrip.getEvent_id());
			showDialogMessage(getActivity().getResources().getString(
					R.string.updating));
			// Every request in this class expects the same reply shape: a JSON object whose
			// "state" is 0 on success and which carries an "error" text otherwise.
			HttpUtil.get("https://api.trip-service.example/Event/accept",
					new RequestParams(param), new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							dimissDialog();
							String result = new String(responseBody);
							try {
								JSONObject objdata = new JSONObject(result);
								int state = Integer.parseInt(objdata
										.get("state").toString());
								if (state == 0) {
									ToastUtil
											.show(getActivity(),
													getActivity()
															.getResources()
															.getString(
																	R.string.update_success));

									// Here, as in every success handler below, the database is
									// reached through openWrite on the existing adapter, or
									// through a fresh adapter when the field is null.
									if (tripDbAdapter == null) {
										tripDbAdapter = new TripDbAdapter(
												getActivity());
									} else {
										tripDbAdapter.openWrite();
									}
									// The database and the in-memory row get the same accept value
									// that was sent, so the list matches without being reloaded.
									tripDbAdapter.setTripAcceptOrRefuse(
											basetrip.getEvent_id(),
											param.get("accept"));
									trips.get(position).setHas_accepted(
											param.get("accept"));
									adapter.notifyDataSetChanged();
								} else {
									ToastUtil.show(
											getActivity(),
											getActivity()
													.getResources()
													.getString(
															R.string.update_fail));
									MessageShow.showToast(objdata.get("error")
											.toString(), getActivity());
								}
							} catch (JSONException e) {
								ToastUtil.show(getActivity(), getActivity()
										.getResources().getString(
												R.string.update_fail));
								MessageShow.show(e.getMessage(),
										getActivity());
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							// Any raw body the server sent is shown before the generic failure
							// toast.
							dimissDialog();
							if (responseBody != null) {
								MessageShow.show(new String(responseBody),
										getActivity());
							}
							ToastUtil.show(getActivity(), getActivity()
									.getResources().getString(
											R.string.update_fail));
						}
					});
		}
	}

	/**
	 * parentId is only checked here: a null or empty one ends with a toast and no request, and
	 * only userId is sent. Success only shows a toast, because no local data changes.
	 */
	public void addToBlackList(final String parentId, String userId) {
		if (parentId == null || parentId.equals("")) {
			ToastUtil.show(getActivity(),
					getActivity().getResources().getString(
							R.string.can_not_add_blacklist));
			return;
		}
		final HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid", ((WithTripApplication) getActivity()
				.getApplicationContext()).getSSID());
		param.put("user_id", userId);
		showDialogMessage(getActivity().getResources().getString(
				R.string.updating));
		HttpUtil.get("https://api.trip-service.example/UserBlacklist/add",
				new RequestParams(param), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						dimissDialog();
						String result = new String(responseBody);
						try {
							JSONObject objdata = new JSONObject(result);
							int state = Integer.parseInt(objdata.get("state")
									.toString());
							if (state == 0) {
								ToastUtil
										.show(getActivity(),
												getActivity()
														.getResources()
														.getString(
																R.string.add_blacklist_success));

							} else {
								ToastUtil.show(getActivity(),
										getActivity().getResources()
												.getString(R.string.add_blacklist_fail));
								MessageShow.showToast(
										objdata.get("error").toString(),
										getActivity());
							}
						} catch (JSONException e) {
							ToastUtil.show(getActivity(), getActivity()
									.getResources().getString(
											R.string.add_blacklist_fail));
							MessageShow.show(e.getMessage(), getActivity());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						dimissDialog();
						if (responseBody != null) {
							MessageShow.show(new String(responseBody),
									getActivity());
						}
						ToastUtil.show(getActivity(), getActivity()
								.getResources().getString(
										R.string.add_blacklist_fail));
					}
				});
	}

	// 删除该invater_id里面所有旅游匹配项
	public void setDeleteAll(final String userId) {
		// Removes every trip tied to userId on the server. On state 0 it also removes them from
		// the database through deleteTripByInvaterId, and the list is reloaded whole from the
		// database rather than filtered in memory.
		final HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid", ((WithTripApplication) getActivity()
				.getApplicationContext()).getSSID());
		param.put("user_id", userId);
		showDialogMessage(getActivity().getResources().getString(
				R.string.updating));
		HttpUtil.get("https://api.trip-service.example/Event/deleteAllByUser",
				new RequestParams(param), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						dimissDialog();
						String result = new String(responseBody);
						try {
							JSONObject objdata = new JSONObject(result);
							int state = Integer.parseInt(objdata.get("state")
									.toString());
							if (state == 0) {
								ToastUtil.show(getActivity(),
										getActivity().getResources()
												.getString(R.string.delete_success));
								if (tripDbAdapter == null) {
									tripDbAdapter = new TripDbAdapter(
											getActivity());
								} else {
									tripDbAdapter.openWrite();
								}
								tripDbAdapter.deleteTripByInvaterId(userId);
								trips.clear();
								trips.addAll(tripDbAdapter.getAllTrip());
								cacheDateList(trips);
								adapter.notifyDataSetChanged();
								
								// The header is recomputed because the next trip may have been
								// among those deleted; the scroll position is left as it is.
								loadBigerTrip();
							} else {
								MessageShow.showToast(
										objdata.get("error").toString(),
										getActivity());
								ToastUtil.show(
										getActivity(),
										getActivity()
												.getResources()
												.getString(R.string.delete_fail));
							}
						} catch (JSONException e) {
							MessageShow.show(e.getMessage(), getActivity());
							ToastUtil.show(getActivity(), getActivity()
									.getResources().getString(
											R.string.delete_fail));
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						dimissDialog();
						if (responseBody != null) {
							MessageShow.show(new String(responseBody),
									getActivity());
						}
						ToastUtil.show(getActivity(), getActivity()
								.getResources().getString(
										R.string.delete_fail));
					}
				});
	}

	/**
	 * Deletes one event on the server. On state 0 it then deletes the trip from the database and
	 * removes the first list element equal to basetrip, before the list is re-indexed and the
	 * header refreshed.
	 */
	public void setDelete(final BaseTrip basetrip) {
		final HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid",
				((WithTripApplication) getActivity().getApplication())
						.getSSID());
		param.put("event_id", basetrip.getEvent_id());
		showDialogMessage(getActivity().getResources().getString(
				R.string.updating));
		HttpUtil.get("https://api.trip-service.example/Event/delete",
				new RequestParams(param), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						dimissDialog();
						String result = new String(responseBody);
						try {
							JSONObject objdata = new JSONObject(result);
							int state = Integer.parseInt(objdata.get("state")
									.toString());
							if (state == 0) {
								ToastUtil.show(getActivity(),
										getActivity().getResources()
												.getString(R.string.delete_success));
								if (tripDbAdapter == null) {
									tripDbAdapter = new TripDbAdapter(
											getActivity());
								} else {
									tripDbAdapter.openWrite();
								}
								tripDbAdapter.deleteTrip(basetrip);
								trips.remove(basetrip);
								cacheDateList(trips);
								adapter.notifyDataSetChanged();
								loadBigerTrip();
							} else {
								ToastUtil.show(
										getActivity(),
										getActivity()
												.getResources()
												.getString(R.string.delete_fail));
								MessageShow.showToast(
										objdata.get("error").toString(),
										getActivity());
							}
						} catch (JSONException e) {
							ToastUtil.show(getActivity(), getActivity()
									.getResources().getString(
											R.string.delete_fail));
							MessageShow.show(e.getMessage(), getActivity());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						dimissDialog();
						if (responseBody != null) {
							MessageShow.show(new String(responseBody),
									getActivity());
						}
						ToastUtil.show(getActivity(), getActivity()
								.getResources().getString(
										R.string.delete_fail));
					}
				});
	}

	/**
	 * Does nothing for trips already read ("1"). It runs with no wait dialog and no success toast;
	 * on state 0 the database row and the list entry at position are set to "1".
	 */
	public void setRead(final int position) {
		final BaseTrip basetrip = trips.get(position);
		if (!basetrip.getHas_read().equals("1")) {
			final HashMap<String, String> param = new HashMap<String, String>();
			param.put("ssid",
					((WithTripApplication) getActivity().getApplication())
							.getSSID());
			param.put("event_id", basetrip.getEvent_id());
			HttpUtil.get("https://api.trip-service.example/Event/setRead",
					new RequestParams(param), new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							String result = new String(responseBody);
							try {
								JSONObject objdata = new JSONObject(result);
								int state = Integer.parseInt(objdata
										.get("state").toString());
								if (state == 0) {
									if (tripDbAdapter == null) {
										tripDbAdapter = new TripDbAdapter(
												getActivity());
									} else {
										tripDbAdapter.openWrite();
									}
									tripDbAdapter.setTripRead(basetrip
											.getEvent_id());

									trips.get(position).setHas_read("1");
									adapter.notifyDataSetChanged();
								} else {
									MessageShow.showToast(
											objdata.get("error").toString(),
											getActivity());
								}
							} catch (JSONException e) {
								MessageShow.show(e.getMessage(), getActivity());
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							if (responseBody != null) {
								MessageShow.show(new String(responseBody),
										getActivity());
							}
						}
					});
		}
	}

	/**
	 * Sends pasted text to the server for parsing. If the reply holds a "train" object, each of
	 * its "vias" becomes a map of vias_id, to_time (passed through TextUtil.ConvertHM) and
	 * to_station_name; these maps, with memo, date and checi, open AddFireTripListActivity.
	 * Without "train", TripSynService is started again and a success toast is shown.
	 */
	public void publicTrip(String content) {
		final HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid",
				((WithTripApplication) getActivity().getApplication())
						.getSSID());
		param.put("text", content);
		showDialogMessage(getActivity().getResources().getString(
				R.string.updating));
		HttpUtil.get("https://api.trip-service.example/Event/parseText",
				new RequestParams(param), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						dimissDialog();
						String result = new String(responseBody);
						try {
							JSONObject objdata = new JSONObject(result);
							int state = Integer.parseInt(objdata.get("state")
									.toString());
							if (state == 0) {
								if (!objdata.isNull("train")) {
									JSONObject jo = objdata
											.getJSONObject("train");
									JSONArray jsarr = jo.getJSONArray("vias");
									ArrayList<HashMap<String, String>> stops = new ArrayList<HashMap<String, String>>();
									for (int i = 0; i < jsarr.length(); i++) {
										JSONObject jsStop = jsarr
												.getJSONObject(i);
										HashMap<String, String> stop = new HashMap<String, String>();
										stop.put("vias_id", jsStop
												.get("vias_id").toString());
										stop.put(
												"to_time",
												TextUtil.ConvertHM(jsStop
														.get("to_time")
														.toString()));
										stop.put(
												"to_station_name",
												jsStop.get(
														"to_station_name")
														.toString());
										stops.add(stop);
									}
									String memo = objdata.getString("memo");
									String date = objdata.getString("date");
									String checi = jo.getString("checi");
									final Intent intent = new Intent(
											getActivity(),
											AddFireTripListActivity.class);
									intent.putExtra("add_train_text", true);
									intent.putExtra("vias", stops);
									intent.putExtra("memo", memo);
									intent.putExtra("date", date);
									intent.putExtra("checi", checi);
									startActivity(intent);
									getActivity()
											.overridePendingTransition(
													R.anim.slide_left_in,
													R.anim.slide_left_out);
								} else {
									Intent intent = new Intent(getActivity(),
											TripSynService.class);
									intent.setAction("com.synenix.android.service.TripSynService");
									getActivity().startService(intent);
									ToastUtil
											.show(getActivity(),
													getActivity()
															.getResources()
															.getString(
																	R.string.add_trip_success));
								}
								// Records the outcome: true stops the shake handler from offering
								// copyString again, while an error reply, a parse failure or a
								// request failure leaves it false.
								isCopySuccess = true;
							} else {
								MessageShow.showToast(
										objdata.get("error").toString(),
										getActivity());
								isCopySuccess = false;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtil.show(getActivity(), getActivity()
									.getResources().getString(
											R.string.add_trip_fail));
							isCopySuccess = false;
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						dimissDialog();
						if (error != null && error.getMessage() != null) {
							MessageShow
									.showToast(
											getActivity().getResources()
													.getString(
															R.string.cc_input_fail),
											getActivity());
						}
						isCopySuccess = false;
					}
				});

	}

	/**
	 * The first ten digits of the current millisecond time are the Unix time in seconds, the unit
	 * time_start uses. Trips are checked in the list's current order, which cacheDateList sets,
	 * and the first one whose time_start string compares greater is returned. The comparison goes
	 * character by character, which matches numeric order while both strings have ten digits.
	 * Returns null when no trip qualifies.
	 */
	public BaseTrip getBiggerTrip(ArrayList<BaseTrip> allTrips) {

		String curdatelineStack = String.valueOf(System.currentTimeMillis())
				.substring(0, 10);
		for (BaseTrip b : allTrips) {
			if (b.getTime_start().compareTo(curdatelineStack) > 0) {
				return b;
			}
		}
		return null;
	}

	/**
	 * Shows the gap between two timestamps in seconds using the largest unit that comes to at
	 * least 1, and schedules the next TripUpdateReceiver broadcast through PollingUtils. Integer
	 * division truncates: a gap of 7200 s gives year 0 and day 0 but hour 2, so the header shows 2
	 * with R.string.hour and the HEx poll is used, while 90 s gives min 1 and the MEx poll. A gap
	 * of 0 or less updates nothing and polls with the "nexttime2" action.
	 */
	public void dateDiff(TripHeadView headView, String startTime,
			String endTime) {
		// 时间为秒级时间戳
		long startTimeL = Long.parseLong(startTime);
		long diff = Long.parseLong(endTime) - startTimeL;
		long year = diff / 365 / 86400;
		long day = diff / 86400;// 计算差多少天
		long hour = diff / 3600;// 计算差多少小时
		long min = diff / 60;// 计算差多少分钟
		long sec = diff;// 计算差多少秒
		if (year > 0) {
			headView.updateByDate(
					getActivity().getResources()
							.getString(R.string.distance)
							+ TextUtil.ConvertYEAR(endTime), year,
					getActivity().getResources().getString(R.string.year));
			PollingUtils.startPollingBroadcaseHEx(getActivity(), 1,
					TripUpdateReceiver.class,
					"com.android.nexttime");
		} else if (day > 0) {
			headView.updateByDate(
					getActivity().getResources()
							.getString(R.string.distance)
							+ TextUtil.ConvertYMD(endTime), day,
					getActivity().getResources().getString(R.string.day));
			PollingUtils.startPollingBroadcaseHEx(getActivity(), 1,
					TripUpdateReceiver.class,
					"com.android.nexttime");
		} else if (hour > 0) {
			headView.updateByDate(
					getActivity().getResources()
							.getString(R.string.distance)
							+ TextUtil.ConvertHM(endTime), hour,
					getActivity().getResources().getString(R.string.hour));
			PollingUtils.startPollingBroadcaseHEx(getActivity(), 1,
					TripUpdateReceiver.class,
					"com.android.nexttime");
		} else if (min > 0) {
			headView.updateByDate(
					getActivity().getResources()
							.getString(R.string.distance)
							+ TextUtil.ConvertHM(endTime), min,
					getActivity().getResources()
							.getString(R.string.minute));
			PollingUtils.startPollingBroadcaseMEx(getActivity(), 1,
					TripUpdateReceiver.class,
					"com.android.nexttime");
		} else if (sec > 0) {
			headView.updateByDate(
					getActivity().getResources()
							.getString(R.string.distance)
							+ TextUtil.ConvertHM(endTime), sec,
					getActivity().getResources()
							.getString(R.string.second));
			PollingUtils.startPollingBroadcase(getActivity(), 1,
					TripUpdateReceiver.class,
					"com.android.nexttime");
		} else {
			PollingUtils.startPollingBroadcase(getActivity(), 1,
					TripUpdateReceiver.class,
					"com.android.nexttime2");
		}
	}

	// 处理对应的list
	public ArrayList<BaseTrip> cacheDateList(ArrayList<BaseTrip> aTrips) {
		// Sorts aTrips in place with ComparatorTimeStart, then walks it once, keyed by the
		// calendar day of each time_start (seconds, multiplied by 1000 for Date). For the first
		// trip of each day it records that trip's list index in getDateIndex, loads the day's
		// trips from the database into getDateTrip, and seeds getTripRead. Example: day D with a
		// read trip at 0 and an unread one at 1 gives dateIndex D=0 and tripRead D=true.
		Collections.sort(aTrips, new ComparatorTimeStart());
		DateTime datetime;
		Date date;
		Integer index = 0;
		int not_read_num = 0;
		notReadAndHasMessageIndexArray.clear();
		notReadIdArray.clear();
		// The shared maps are cleared before the loop, so days no longer in the list drop out.
		application.getDateIndex().clear();
		application.getTripRead().clear();
		application.getDateTrip().clear();
		// The loop reads from the database, so a null adapter is recreated first.
		if (tripDbAdapter == null) {
			tripDbAdapter = new TripDbAdapter(getActivity());
		}
		for (int i = 0; i < aTrips.size(); i++) {
			date = new Date(Long.parseLong(aTrips.get(i).getTime_start()) * 1000);
			datetime = CalendarHelper.convertDateToDateTime(date);
			if (application.getDateIndex().containsKey(datetime) == false) {
				if (aTrips.get(i).getHas_read().equals("1")) {
					application.getTripRead().put(datetime, false);
				} else {
					application.getTripRead().put(datetime, true);
				}
				application.getDateIndex().put(datetime, index);
				application.getDateTrip().put(
						datetime,
						tripDbAdapter.getAllTripByDateTime(datetime));
			}
			// For the first trip of a day this re-applies the value just set. For later trips it
			// runs only while the day is still marked all read, so once any trip of the day is
			// unread, true sticks.
			if (application.getDateIndex().containsKey(datetime)) {
				if (application.getTripRead().get(datetime) == false) {
					if (aTrips.get(i).getHas_read().equals("1")) {
						application.getTripRead().put(datetime, false);
					} else {
						application.getTripRead().put(datetime, true);
					}
				}
			}
			// Unread counting uses "not "1"", while notReadIdArray below takes only "0". A blank
			// or other has_read value therefore counts as unread but is not sent by setReads.
			if (!aTrips.get(i).getHas_read().equals("1")) {
				not_read_num++;
				notReadAndHasMessageIndexArray.add(i);
				notReadAndHasMessageIdArray.add(aTrips.get(i).getEvent_id());
			}
			if (aTrips.get(i).getHas_read().equals("0")) { // 未读
				notReadIdArray.add(aTrips.get(i).getEvent_id());
			}
			// index always equals i, so the index recorded for a day is the list position of its
			// first trip.
			index++;
		}
		if (notReadNumListener != null) {
			notReadNumListener.setNum(not_read_num);
		}

		// Returns the same list it sorted; the callers here ignore the return value.
		return aTrips;
	}

	/**
	 * Picks the next trip. It either loads that trip into the header and starts the countdown,
	 * comparing now with its start with both cut to ten digits, or shows the header's no-trip view
	 * when the list is empty or every trip has started. In both cases it clears clickFromCal and
	 * refreshes the adapter.
	 */
	public void loadBigerTrip() {
		if (trips.size() > 0) {
			biggerTrip = getBiggerTrip(trips);
			if (biggerTrip != null) {
				trip_head_view.LoadTripView(getActivity(), biggerTrip);
				dateDiff(trip_head_view,
						String.valueOf(System.currentTimeMillis()).substring(
								0, 10), biggerTrip.getTime_start().substring(
								0, 10));
			} else {
				trip_head_view.LoadNoBiggerView(getActivity());
			}
		} else {
			trip_head_view.LoadNoBiggerView(getActivity());
		}
		clickFromCal = false;
		adapter.notifyDataSetChanged();

	}

	/**
	 * Slides the notice bar in from its own height over 300 ms. It then keeps the bar for 3000 ms
	 * with an AlphaAnimation from 1 to 1, which changes nothing visible and serves only as a
	 * timer, and finally slides the bar up by its height over 300 ms and hides it. Each step
	 * starts from the onAnimationEnd of the step before.
	 */
	private void showNotice(String title) {
		notice_layout.setVisibility(View.VISIBLE);
		// Cleared so that onResume does not show again a notice already on screen.
		isShowNotice = false;
		notice_text_view.setText(title);
		notice_text_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Tapping reuses the notice broadcast Intent, with its extras, as the detail
				// Intent. Codes "4", "5" and "6" all go to NormalTripDetailActivity; any other
				// code, or no notice received yet, does nothing.
				if (startIntent != null) {
					BaseTrip baseTrip = startIntent.getExtras().getParcelable(
							"events");
					String type = baseTrip.getType();
					if (type.equals("1")) {
						startIntent.setClass(getActivity(),
								AirTripDetailActivity.class);
						startActivity(startIntent);
					} else if (type.equals("2")) {
						startIntent.setClass(getActivity(),
								FireTripDetailActivity.class);
						startActivity(startIntent);
					} else if (type.equals("3")) {
						startIntent.setClass(getActivity(),
								HotelTripDetailActivity.class);
						startActivity(startIntent);
					} else if (type.equals("4")) {
						startIntent.setClass(getActivity(),
								NormalTripDetailActivity.class);
						startActivity(startIntent);
					} else if (type.equals("5")) {
						startIntent.setClass(getActivity(),
								NormalTripDetailActivity.class);
						startActivity(startIntent);
					} else if (type.equals("6")) {
						startIntent.setClass(getActivity(),
								NormalTripDetailActivity.class);
						startActivity(startIntent);
					}
				}
			}
		});
		Animation anim1 = new TranslateAnimation(0, 0,
				notice_layout.getHeight(), 0);
		anim1.setDuration(300);
		anim1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// 显示完毕再隐藏
				Animation anim3 = new AlphaAnimation(1.0f, 1.0f);
				anim3.setDuration(3000);
				anim3.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						Animation anim3 = new TranslateAnimation(0, 0, 0,
								-notice_layout.getHeight());
						anim3.setDuration(300);
						anim3.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation arg0) {
							}

							@Override
							public void onAnimationRepeat(Animation arg0) {
							}

							@Override
							public void onAnimationEnd(Animation arg0) {
								notice_layout.setVisibility(View.GONE);
							}
						});
						notice_layout.startAnimation(anim3);
					}
				});
				notice_layout.startAnimation(anim3);
			}
		});
		notice_layout.startAnimation(anim1);

	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each branch acts only on the resultCode values it checks; other results fall through to
		// super unchanged.
		switch (requestCode) {
		// 日历选择后跳转到对应行程
		case REQUEST_CODE_GET_LIST_INDEX:
			if (resultCode == 1) {
				clickFromCal = true;
				// The index comes back as "list_item_index", default 0, and an index past the last
				// trip is ignored. The scroll follows the goToBiggerTripIndex rule: a row that
				// shares its day with the row above is offset by timeViewH, and the first row of a
				// day or of the list by 0.
				listIndex = data.getIntExtra("list_item_index", 0);
				if (listIndex > trips.size() - 1) {
					break;
				}
				if (listIndex > 0) {
					BaseTrip lastTrip = trips.get(listIndex - 1);
					if (TextUtil
							.ConvertYearMonthDay3(lastTrip.getTime_start())
							.equals(TextUtil.ConvertYearMonthDay3(trips.get(
									listIndex).getTime_start()))) {
						trip_listview.smoothScrollToPositionFromTop(listIndex,
								timeViewH, 100);
						trip_listview.setSelection(listIndex);
					} else {
						trip_listview.setSelection(listIndex);
						trip_listview.smoothScrollToPositionFromTop(listIndex,
								0, 0);
					}
				} else {
					trip_listview.setSelection(listIndex);
					trip_listview.smoothScrollToPositionFromTop(listIndex, 0, 0);
				}

			}
			break;
		case REQUEST_CODE_UPDATE_TRIP:
			// The edit screen returns the old and new versions of the trip. The old one is removed
			// by equals and the new one appended, and cacheDateList then sorts it into place. Only
			// the new version is written to the database, through updateTrip.
			if (resultCode == 1) {
				BaseTrip oldBaseTrip = data.getExtras().getParcelable(
						"oldevent");
				BaseTrip newBaseTrip = data.getExtras().getParcelable(
						"newevent");
				if (tripDbAdapter == null) {
					tripDbAdapter = new TripDbAdapter(getActivity());
				} else {
					tripDbAdapter.openWrite();
				}
				tripDbAdapter.updateTrip(newBaseTrip);
				trips.remove(oldBaseTrip);
				trips.add(newBaseTrip);
				cacheDateList(trips);
				adapter.notifyDataSetChanged();
				loadBigerTrip();
			}
			break;
		case REQUEST_CODE_TRIP_DETAILS:
			if (resultCode == 1) {
				// resultCode 1 from a detail screen deletes that one trip locally; resultCode 2
				// deletes every trip of the returned "inviter_id" and reloads the list from the
				// database. Neither branch calls the server here.
				BaseTrip basetrip = data.getExtras().getParcelable("trip");
				if (tripDbAdapter == null) {
					tripDbAdapter = new TripDbAdapter(getActivity());
				} else {
					tripDbAdapter.openWrite();
				}
				tripDbAdapter.deleteTrip(basetrip);
				trips.remove(basetrip);
				cacheDateList(trips);
				adapter.notifyDataSetChanged();
				loadBigerTrip();
			} else if (resultCode == 2) {
				String invater_Id = data.getExtras().getString("inviter_id");
				if (tripDbAdapter == null) {
					tripDbAdapter = new TripDbAdapter(getActivity());
				} else {
					tripDbAdapter.openWrite();
				}
				tripDbAdapter.deleteTripByInvaterId(invater_Id);
				trips.clear();
				trips.addAll(tripDbAdapter.getAllTrip());
				cacheDateList(trips);
				adapter.notifyDataSetChanged();
				loadBigerTrip();
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the three actions registered in registerBroadcastReceiver. A full trip list replaces
	 * trips and gets a fresh TripAdapter carrying the kept itemListener, and then the header and
	 * scroll position are recomputed; an empty list triggers getTripsFromNet. A notice shows the
	 * bar and keeps the Intent for its click, and sync completion only dismisses the wait dialog.
	 */
	public class DataSysBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.synenix.myborder")) {
				// 加载同步后的全部行程
				trips.clear();
				// The "allTrips" extra replaces the whole list; it is not merged with the trips
				// already shown.
				trips.addAll(intent.getExtras().getParcelableArrayList(
						"allTrips"));
				cacheDateList(trips);
				adapter = new TripAdapter(getActivity(), trips, trip_listview,
						getActivity().getLayoutInflater());
				adapter.setItemListener(itemListener);
				trip_listview.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				loadBigerTrip();
				goToBiggerTripIndex();
				dimissDialog();

				if (trips.size() == 0) {
					getTripsFromNet();
				}
			} else if (intent.getAction().equals("com.synenix.notice.action")) {
				dimissDialog();
				isShowNotice = true;
				noticeText = intent.getExtras().getString("notice");
				startIntent = intent;
				showNotice(noticeText);
			} else if (intent.getAction().equals(
					"com.synenix.myborder.syn.complete")) {
				dimissDialog();
			}
		}
	}

	/**
	 * Update callback from TripUpdateReceiver that chooses the next trip again from the current
	 * list.
	 */
	@Override
	public void calculatorAllTrip() {
		loadBigerTrip();
	}

	/**
	 * Recomputes only the countdown for the trip already chosen. dateDiff also schedules the next
	 * poll, so each tick arranges the one after it.
	 */
	@Override
	public void updateCurrentTrip() {
		if (biggerTrip != null) {
			dateDiff(trip_head_view,
					String.valueOf(System.currentTimeMillis()).substring(0, 10),
					biggerTrip.getTime_start().substring(0, 10));
		}
	}

	/**
	 * Each call scrolls to the next unread row and advances notReadIndex, wrapping to 0 after the
	 * last entry, so repeated calls cycle through the unread rows. Example: unread rows at 3 and 7
	 * give 3, 7, 3 and so on. Nothing happens while notReadIndex is not below the array size, for
	 * example when there are no unread rows.
	 */
	@Override
	public void clickNotRead() {
		if (notReadIndex < notReadAndHasMessageIndexArray.size()) {
			if (notReadAndHasMessageIndexArray.get(notReadIndex) > 0) {
				BaseTrip lastTrip = trips.get(notReadAndHasMessageIndexArray
						.get(notReadIndex) - 1);
				if (TextUtil.ConvertYearMonthDay3(lastTrip.getTime_start())
						.equals(TextUtil.ConvertYearMonthDay3(trips.get(
								notReadAndHasMessageIndexArray
										.get(notReadIndex)).getTime_start()))) {
					trip_listview
							.setSelection(notReadAndHasMessageIndexArray
									.get(notReadIndex));
					trip_listview
							.smoothScrollToPositionFromTop(
									notReadAndHasMessageIndexArray
											.get(notReadIndex), timeViewH, 0);
				} else {
					trip_listview
							.setSelection(notReadAndHasMessageIndexArray
									.get(notReadIndex));
					trip_listview.smoothScrollToPositionFromTop(
							notReadAndHasMessageIndexArray.get(notReadIndex),
							0, 0);
				}
			} else {
				trip_listview
						.setSelection(notReadAndHasMessageIndexArray
								.get(notReadIndex));
				trip_listview.smoothScrollToPositionFromTop(
						notReadAndHasMessageIndexArray.get(notReadIndex), 0, 0);
			}
			notReadIndex++;
			if (notReadIndex == notReadAndHasMessageIndexArray.size()) {
				notReadIndex = 0;
			}
		}
	}

	/**
	 * Asks through PopUi before marking every unread trip read; when there are no "0" ids, no
	 * dialog appears.
	 */
	@Override
	public void setNotReads() {
		if (notReadIdArray.size() > 0) {
			PopUi.showNotReads(getActivity(), new PopUi.INotReadListener() {

				@Override
				public void setNotRead() {
					setReads();
				}
			});
		}
	}

	/**
	 * Sends notReadIdArray as a JSON array string in "event_ids". On state 0 the database marks
	 * notReadAndHasMessageIdArray read, and the list is reloaded and re-indexed so the unread
	 * count reported by cacheDateList drops. No wait dialog is shown.
	 */
	public void setReads() {
		final HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid",
				((WithTripApplication) getActivity().getApplication())
						.getSSID());
		param.put("event_ids", new JSONArray(notReadIdArray).toString());

		HttpUtil.get("https://api.trip-service.example/Event/setReads", new RequestParams(param),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String result = new String(responseBody);
						try {
							JSONObject objdata = new JSONObject(result);
							int state = Integer.parseInt(objdata.get("state")
									.toString());
							if (state == 0) {
								if (tripDbAdapter == null) {
									tripDbAdapter = new TripDbAdapter(
											getActivity());
								} else {
									tripDbAdapter.openWrite();
								}
								tripDbAdapter
										.setTripReads(notReadAndHasMessageIdArray);
								trips.clear();
								trips.addAll(tripDbAdapter.getAllTrip());
								cacheDateList(trips);
								adapter.notifyDataSetChanged();
								MessageShow.showToast(
										getActivity().getResources().getString(
												R.string.setting_success),
										getActivity());
							} else {
								MessageShow.showToast(
										objdata.get("error").toString(),
										getActivity());
							}
						} catch (JSONException e) {
							MessageShow.show(e.getMessage(), getActivity());
							MessageShow.showToast(getActivity().getResources()
									.getString(R.string.setting_fail),
									getActivity());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						if (responseBody != null) {
							MessageShow.showToast(new String(responseBody),
									getActivity());
						}
					}
				});
	}

	/**
	 * A null biggerTrip, or one that indexOf no longer finds through BaseTrip.equals, means no
	 * scroll. Posting to mHandler moves the scroll to a later turn of the main thread's message
	 * queue, after the caller has returned.
	 */
	private void goToBiggerTripIndex() {
		if (biggerTrip == null) {
			return;
		}
		final int index = trips.indexOf(biggerTrip);

		if (index == -1) {
			return;
		}

		mHandler.post(new Runnable() {

			@SuppressLint("NewApi")
			@Override
			public void run() {
				if (index > 0) {
					BaseTrip lastTrip = trips.get(index - 1);
					if (TextUtil.ConvertYearMonthDay3(
							lastTrip.getTime_start()).equals(
							TextUtil.ConvertYearMonthDay3(trips.get(index)
									.getTime_start()))) {
						trip_listview.setSelection(index);
						trip_listview.smoothScrollToPositionFromTop(index,
								timeViewH, 0);
					} else {
						trip_listview.setSelection(index);
						trip_listview.smoothScrollToPositionFromTop(index, 0, 0);
					}
				} else {
					trip_listview.setSelection(index);
					trip_listview.smoothScrollToPositionFromTop(index, 0, 0);
				}
			}
		});
	}

	public void setNotNumListener(
			MainViewPagerFragmentActivity.NotReadNumListener notReadNumListener) {
		this.notReadNumListener = notReadNumListener;
	}

	// 阻塞显示
	public void showDialogMessage(final int resid) {
		// Variant of the wait dialog that takes a string resource id.
		showDialogMessage(getResources().getString(resid));
	}

	/**
	 * Builds a new ProgressDialog each time with the custom progress_dialog view. setContentView
	 * comes after show() because showing builds the ProgressDialog's own layout, which the custom
	 * view then replaces. Because the dialog is not cancelable, a back press does not trigger the
	 * cancel listener that would cancel this activity's pending HttpUtil requests.
	 */
	public void showDialogMessage(String msg) {
		LayoutInflater baseInflater = LayoutInflater.from(getActivity());
		View baseView = baseInflater.inflate(R.layout.progress_dialog,
				null);
		TextView dialog_msg = (TextView) baseView
				.findViewById(R.id.progress_dialog_msg);
		dialog_msg.setText(msg);
		// an earlier wait dialog still shown goes first, or it could no longer be dismissed
		dimissDialog();
		progDialog = new ProgressDialog(getActivity());
		progDialog.show();
		progDialog.setIndeterminate(false);
		progDialog.setCancelable(false);
		progDialog.setContentView(baseView);
		progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				progDialog.dismiss();
				HttpUtil.getClient().cancelRequests(getActivity(), true);

			}
		});
	}

	/**
	 * Does nothing when no dialog has been built or it is already hidden; every request handler
	 * that opened a wait dialog calls this first.
	 */
	public void dimissDialog() {
		if (progDialog != null && progDialog.isShowing()) {
			progDialog.dismiss();
		}
	}

	/**
	 * Up to SDK version 11 the older android.text ClipboardManager is used, and above it the
	 * android.content one; both branches then do the same. Trip-like text resets isCopySuccess and
	 * is kept in copyString. If the shared dlg is free, the paste prompt opens and the clipboard
	 * is emptied, so the same copied text is not offered again on the next resume. A confirmed
	 * paste goes to publicTrip.
	 */
	private void showPopuiCopyDialog() {
		if (TextUtil.getAndroidSDKVersion() <= 11) {
			ClipboardManager clipboardManager = (ClipboardManager) getActivity()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboardManager.hasText()) {
				if (TextUtil.isTripMsg(clipboardManager.getText().toString())) {
					isCopySuccess = false;
					copyString = clipboardManager.getText().toString();
					if (!dlg.isShowing()) {
						PopUi.showEnterTrip(getActivity(), dlg, clipboardManager
								.getText().toString(),
								new PopUi.IPasteCallBack() {

									@Override
									public void pasteTrip(String content) {
										publicTrip(content);
									}
								});
						clipboardManager.setText("");
					}
				}
			}
		} else {
			android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) getActivity()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboardManager.hasText()) {
				if (TextUtil.isTripMsg(clipboardManager.getText().toString())) {
					isCopySuccess = false;
					copyString = clipboardManager.getText().toString();
					if (!dlg.isShowing()) {
						PopUi.showEnterTrip(getActivity(), dlg, clipboardManager
								.getText().toString(),
								new PopUi.IPasteCallBack() {
									@Override
									public void pasteTrip(String content) {
										publicTrip(content);

									}
								});
						clipboardManager.setText("");
					}
				}
			}
		}
	}

	/**
	 * Offers copyString again in the shared dlg; called only from the shake handler, after its
	 * checks.
	 */
	private void showLastCopyDialog() {
		PopUi.showEnterTrip(getActivity(), dlg, copyString,
				new PopUi.IPasteCallBack() {

					@Override
					public void pasteTrip(String content) {
						publicTrip(content);
					}
				});
	}

	/**
	 * Routes the delete dialog's three choices to the matching server calls. The two delete calls
	 * change local data only after a successful reply.
	 */
	PopUi.ICallDeleteListener deleteCallback = new PopUi.ICallDeleteListener() {

		@Override
		public void deleteTrip(BaseTrip baseTrip) {
			setDelete(baseTrip);
		}

		@Override
		public void deleteAll(String userId) {
			setDeleteAll(userId);
		}

		@Override
		public void addBlacklist(String parentId, String userId) {
			addToBlackList(parentId, userId);
		}
	};

	/*** 摇一摇类 **/
	public class ShakeListener implements SensorEventListener {
		/**
		 * A sample is used only when at least this many milliseconds have passed since the last
		 * one used.
		 */
		private static final int UPTATE_INTERVAL_TIME = 70;
		private Context mContext;
		// 手机上一个位置时重力感应坐标
		private float lastX;
		private float lastY;
		private float lastZ;
		// 上次检测时间
		private long lastUpdateTime;
		private SensorManager sensorManager;
		private Sensor sensor;
		private OnShakeListener onShakeListener;

		/**
		 * Compared with the scaled rate of change computed in onSensorChanged.
		 */
		private static final int SPEED_SHRESHOLD = 3000;

		// 传入上下文对象
		public ShakeListener(Context c) {
			// The constructor already starts listening, so the instance created in onCreateView is
			// live before onResume starts it again.
			mContext = c;
			start();
		}

		// 开始
		public void start() {
			// 获得传感器管理器
			sensorManager = (SensorManager) mContext
					.getSystemService(Context.SENSOR_SERVICE);
			// Without a sensor manager or an accelerometer, nothing is registered and no shakes
			// are reported.
			if (sensorManager != null) {
				// 获得加速度传感器
				sensor = sensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			}
			// 注册
			if (sensor != null) {
				sensorManager.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		}

		// 停止检测
		public void stop() {
			// sensorManager is assigned by start, which the constructor runs.
			sensorManager.unregisterListener(this);
		}

		// 设置摇晃监听器
		public void setOnShakeListener(OnShakeListener listener) {
			onShakeListener = listener;
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// 传感器精度改变时执行该方法

		}

		public void onSensorChanged(SensorEvent event) {
			// 传感器信息改变时执行该方法
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			long currentUpdateTime = System.currentTimeMillis();
			// lastUpdateTime starts at 0, so the first event always passes the interval check and,
			// with the last values still 0, its change is the full reading.
			long timeInterval = currentUpdateTime - lastUpdateTime;
			// 判断是否达到了检测时间间隔
			if (timeInterval < UPTATE_INTERVAL_TIME)
				return;
			// 现在的时间变成last时间
			lastUpdateTime = currentUpdateTime;
			// 获得x,y,z坐标的变化值
			float deltaX = x - lastX;
			float deltaY = y - lastY;
			float deltaZ = z - lastZ;
			// 将现在的坐标变成last坐标
			lastX = x;
			lastY = y;
			lastZ = z;
			// Speed is the length of the change vector divided by the elapsed milliseconds, times
			// 10000. Example: a change of 21 over 70 ms gives 21 / 70 * 10000 = 3000, just
			// reaching SPEED_SHRESHOLD, while the same change over 140 ms gives 1500 and is not a
			// shake.
			double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY
					+ deltaZ * deltaZ)
					/ timeInterval * 10000;
			// 达到速度阀值，发出提示
			if (speed >= SPEED_SHRESHOLD) {
				// onShakeListener has to be set before a large enough movement arrives;
				// setListener sets it straight after construction.
				onShakeListener.onShake();
			}
		}
	}

	// 摇晃检测监听接口
	public interface OnShakeListener {
		/**
		 * Implemented inline in setListener and called for each sample at or above the speed
		 * threshold.
		 */
		public void onShake();
	}
}
