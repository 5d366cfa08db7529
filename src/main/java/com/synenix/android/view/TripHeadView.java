/*
 * Header widget for the trip screen. Every constructor calls loadBaseView, which inflates the base
 * layout, binds the child views, sets a thin typeface on the two counter views and then shows the
 * "zero" placeholder. The placeholder loaders and LoadTripView swap content inside rlTripType; the
 * placeholders hide rlRightContain and LoadTripView shows it. updateByDate fills the counter
 * texts. Callers must pass an Activity as the context to the placeholder loaders, because their
 * click handler casts it.
 */
package com.synenix.android.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synenix.android.AddTripActivity;
import com.synenix.android.R;
import com.synenix.android.data.AirTripType;
import com.synenix.android.data.BaseTrip;
import com.synenix.android.data.FireTripType;
import com.synenix.android.data.HotelTripType;
import com.synenix.android.data.NormalTripType;
import com.synenix.android.data.PlayTripType;
import com.synenix.android.data.TourTripType;
import com.synenix.android.util.TextUtil;

public class TripHeadView extends LinearLayout{
	
	/**
	 * Bound by loadBaseView. rlTripType holds whichever content layout is currently swapped in,
	 * and rlRightContain holds the counter texts.
	 */
	RelativeLayout rlRightContain;
	RelativeLayout rlTripType;
	TextView tvViewNofity;
	TextView tvViewTime;
	TextView tvLeftView;
	TextView tvRightView;
	/**
	 * The three-argument LinearLayout constructor needs API 11.
	 */
	@TargetApi(11)
	public TripHeadView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadBaseView(context);
	}

	public TripHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadBaseView(context);
	}

	public TripHeadView(Context context) {
		super(context);
		loadBaseView(context);
	}
	
	
	/**
	 * Clicks are forwarded to the two inner containers instead of this view, so taps elsewhere on
	 * the header don't reach the listener.
	 */
	@Override
	public void setOnClickListener(OnClickListener onclick){
		rlRightContain.setOnClickListener(onclick);
		rlTripType.setOnClickListener(onclick);
	}

	static final int[] NumRes = {R.drawable.number0,R.drawable.number1,R.drawable.number2,R.drawable.number3,
			R.drawable.number4,R.drawable.number5,R.drawable.number6,R.drawable.number7,R.drawable.number8,R.drawable.number9};
	
	/**
	 * Hides the counter area and shows the zero-trip placeholder. Its icon opens AddTripActivity
	 * with a slide-up transition, and the cast there needs an Activity context or a
	 * ClassCastException is thrown on tap.
	 */
	public void LoadZeroView(final Context context){
		rlTripType.setVisibility(View.VISIBLE);
		rlRightContain.setVisibility(View.GONE);
		// Inflated without a parent, so the layout's own root params are ignored; addView below
		// supplies MATCH_PARENT.
		View rootView = LayoutInflater.from(context).inflate(R.layout.trip_head_view_zero, null);
		TextView tv = (TextView) rootView.findViewById(R.id.tv_icon);
		tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( context, AddTripActivity.class );
                context.startActivity( intent );
                ((Activity) context).overridePendingTransition(R.anim.push_up_in,R.anim.null_anim);
            }
        } );
		// Clearing first keeps repeated calls from stacking placeholders.
		rlTripType.removeAllViews();
		rlTripType.addView(rootView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * Same flow as LoadZeroView, but it inflates a different placeholder layout.
	 */
	public void LoadNoBiggerView(final Context context){
		rlTripType.setVisibility(View.VISIBLE);
		rlRightContain.setVisibility(View.GONE);
		View rootView = LayoutInflater.from(context).inflate(R.layout.trip_head_view_no_bigger, null);
		TextView tv = (TextView) rootView.findViewById(R.id.tv_icon);
		tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( context, AddTripActivity.class );
                context.startActivity( intent );
                ((Activity) context).overridePendingTransition(R.anim.push_up_in,R.anim.null_anim);
            }
        } );
		rlTripType.removeAllViews();
		rlTripType.addView(rootView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * Child lookups must run before the typeface and visibility calls that use them. The counter
	 * area is made visible and then hidden again by LoadZeroView, so the view ends up showing the
	 * placeholder.
	 */
	public void loadBaseView(Context context){
		View rootView = LayoutInflater.from(context).inflate(R.layout.trip_head_view, null);
		rlTripType = (RelativeLayout) rootView.findViewById(R.id.rl_trip_type);
		rlRightContain = (RelativeLayout) rootView.findViewById(R.id.rl_right_contain);
		tvViewNofity = (TextView) rootView.findViewById(R.id.tv_view_nofity);
		tvViewTime = (TextView) rootView.findViewById(R.id.tv_view_time);
		tvLeftView = (TextView) rootView.findViewById(R.id.tv_left_view);
		tvRightView = (TextView) rootView.findViewById(R.id.tv_right_view);
		
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");
		tvLeftView.setTypeface(typeface);
		tvRightView.setTypeface(typeface);
		// Adds to this LinearLayout; calling loadBaseView a second time would add another copy and
		// rebind the fields to it.
		addView(rootView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rlRightContain.setVisibility(View.VISIBLE);
		LoadZeroView(context);
	}
	
	/**
	 * Clears the content and shows the counter area, then picks a layout by the type string "1" to
	 * "6". Any other type leaves the content empty, and a null type throws NullPointerException at
	 * the first equals call.
	 */
	public void LoadTripView(Context context, BaseTrip aTrip){
		rlTripType.removeAllViews();
		rlRightContain.setVisibility(View.VISIBLE);
		
		// Each branch casts to a subclass, so the trip must really be that subclass or the add
		// method throws ClassCastException.
		if(aTrip.getType().equals("1")){
			addAirTrip(context, aTrip);
		}else if(aTrip.getType().equals("2")){
			addFireTrip(context, aTrip);
		}else if(aTrip.getType().equals("3")){
			addHotelTrip(context, aTrip);
		}else if(aTrip.getType().equals("4")){
			addTourTrip(context, aTrip);
		}else if(aTrip.getType().equals("5")){
			addPlayTrip(context, aTrip);
		}else if(aTrip.getType().equals("6")){
			addNormalTrip(context, aTrip);
		}
		
	}
	
	
	/**
	 * Shows the departure and arrival airports, the start time twice (trip time and departure
	 * time) and the end time as arrival. Only the trip time gets the thin typeface with fake bold.
	 */
	private void addAirTrip(Context context, BaseTrip aTrip){
		View rootView = LayoutInflater.from(context).inflate(R.layout.trip_head_view_air, null);
		Typeface typeFace =Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");
		TextView tv_from_place = (TextView) rootView.findViewById(R.id.tv_from_place);
		TextView tv_trip_time = (TextView) rootView.findViewById(R.id.tv_trip_time);
		tv_trip_time.setTypeface(typeFace);
        tv_trip_time.getPaint().setFakeBoldText(true);
		TextView tv_from_time = (TextView) rootView.findViewById(R.id.tv_from_time);
		TextView tv_to_place = (TextView) rootView.findViewById(R.id.tv_to_place);
		TextView tv_to_time = (TextView) rootView.findViewById(R.id.tv_to_time);
		
		tv_from_place.setText(((AirTripType)aTrip).getAirport_from());
		// ConvertHM turns the stored timestamp string into an hour-and-minute text.
		tv_from_time.setText(TextUtil.ConvertHM(((AirTripType)aTrip).getTime_start()));
		tv_trip_time.setText(TextUtil.ConvertHM(((AirTripType)aTrip).getTime_start()));
		tv_to_place.setText(((AirTripType)aTrip).getAirport_to());
		tv_to_time.setText(TextUtil.ConvertHM(((AirTripType)aTrip).getTime_end()));
		
		rlTripType.addView(rootView);
	}
	
	/**
	 * Shows the two stations and the start time only; no arrival time is set here.
	 */
	private void addFireTrip(Context context, BaseTrip aTrip){
		View rootView = LayoutInflater.from(context).inflate(R.layout.trip_head_view_fire, null);
		Typeface typeFace =Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");
		TextView tv_from_place = (TextView) rootView.findViewById(R.id.tv_from_place);
		TextView tv_trip_time = (TextView) rootView.findViewById(R.id.tv_trip_time);
		TextView tv_to_place = (TextView) rootView.findViewById(R.id.tv_to_place);
		tv_trip_time.setTypeface(typeFace);
        tv_trip_time.getPaint().setFakeBoldText(true);

		tv_from_place.setText(((FireTripType)aTrip).getStation_from());
		tv_trip_time.setText(TextUtil.ConvertHM(((FireTripType)aTrip).getTime_start()));
		tv_to_place.setText(((FireTripType)aTrip).getStation_to());
		
		
		rlTripType.addView(rootView);
	}
	
	/**
	 * Shows start time, hotel name and address, styling only the time view.
	 */
	private void addHotelTrip(Context context, BaseTrip aTrip){
		View rootView = LayoutInflater.from(context).inflate(R.layout.trip_head_view_hotel, null);
		Typeface typeFace =Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");
		
		TextView tv_hotel_time = (TextView) rootView.findViewById(R.id.tv_hotel_time);
		tv_hotel_time.setTypeface(typeFace);
        tv_hotel_time.getPaint().setFakeBoldText(true);
		TextView tv_hotel_name = (TextView) rootView.findViewById(R.id.tv_hotel_name);
		TextView tv_hotel_address = (TextView) rootView.findViewById(R.id.tv_hotel_address);
		tv_hotel_time.setText(TextUtil.ConvertHM(((HotelTripType)aTrip).getTime_start()));
		tv_hotel_name.setText(((HotelTripType)aTrip).getHotel_name());
		tv_hotel_address.setText(((HotelTripType)aTrip).getAddress_to_name());
		
		rlTripType.addView(rootView);
	}
	
	/**
	 * Tour, play and normal trips share one shape: bold thin start time, name and address name,
	 * differing only in layout and cast class.
	 */
	private void addTourTrip(Context context, BaseTrip aTrip){
		View rootView = LayoutInflater.from(context).inflate(R.layout.trip_head_view_tour, null);
		Typeface typeFace =Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");
		
		TextView tv_trip_time = (TextView) rootView.findViewById(R.id.tv_trip_time);
		tv_trip_time.setTypeface(typeFace);
		tv_trip_time.getPaint().setFakeBoldText(true);
		TextView tv_trip_title = (TextView) rootView.findViewById(R.id.tv_trip_title);
		TextView tv_trip_position = (TextView) rootView.findViewById(R.id.tv_trip_position);
		
		tv_trip_time.setText(TextUtil.ConvertHM(((TourTripType)aTrip).getTime_start()));
		tv_trip_title.setText(((TourTripType)aTrip).getName());
		tv_trip_position.setText(((TourTripType)aTrip).getAddressName());
		
		rlTripType.addView(rootView);
	}
	
	/**
	 * Same steps as addTourTrip, using the play layout and PlayTripType.
	 */
	private void addPlayTrip(Context context, BaseTrip aTrip){
		View rootView = LayoutInflater.from(context).inflate(R.layout.trip_head_view_play, null);
		Typeface typeFace =Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");
		
		TextView tv_trip_time = (TextView) rootView.findViewById(R.id.tv_trip_time);
		tv_trip_time.setTypeface(typeFace);
		tv_trip_time.getPaint().setFakeBoldText(true);
		TextView tv_trip_title = (TextView) rootView.findViewById(R.id.tv_trip_title);
		TextView tv_trip_position = (TextView) rootView.findViewById(R.id.tv_trip_position);
		
		tv_trip_time.setText(TextUtil.ConvertHM(((PlayTripType)aTrip).getTime_start()));
		tv_trip_title.setText(((PlayTripType)aTrip).getName());
		tv_trip_position.setText(((PlayTripType)aTrip).getAddressName());
		
		rlTripType.addView(rootView);
	}

	/**
	 * Same steps as addTourTrip, using the normal layout and NormalTripType.
	 */
	private void addNormalTrip(Context context, BaseTrip aTrip){
		View rootView = LayoutInflater.from(context).inflate(R.layout.trip_head_view_normal, null);
		Typeface typeFace =Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");

		TextView tv_trip_time = (TextView) rootView.findViewById(R.id.tv_trip_time);
		tv_trip_time.setTypeface(typeFace);
		tv_trip_time.getPaint().setFakeBoldText(true);
		TextView tv_trip_title = (TextView) rootView.findViewById(R.id.tv_trip_title);
		TextView tv_trip_position = (TextView) rootView.findViewById(R.id.tv_trip_position);
		
		tv_trip_time.setText(TextUtil.ConvertHM(((NormalTripType)aTrip).getTime_start()));
		tv_trip_title.setText(((NormalTripType)aTrip).getName());
		tv_trip_position.setText(((NormalTripType)aTrip).getAddressName());
		
		rlTripType.addView(rootView);
	}
	
	/**
	 * count is split into tens and units: 37 shows "3" and "7". Values above 99 put the extra
	 * digits on the left, so 123 shows "12" and "3".
	 */
	public void updateByDate(String date, long count, String unit){
		// The caption is fixed from a string resource; only the unit and the count change per
		// call.
		tvViewNofity.setText(getResources().getString(R.string.trip_head_view));
		tvViewTime.setText(unit);
		// Java division truncates toward zero, so a negative count such as -37 shows "-3" and
		// "-7".
		tvLeftView.setText(count/10 + "");
		tvRightView.setText(count%10 + "");
	}
	
}
