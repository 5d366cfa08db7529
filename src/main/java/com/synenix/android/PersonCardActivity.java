/*
 * Shows a contact card for one person, loaded from the local database by the id passed in the
 * intent extra "friend_id", and lets the user act on that person. onCreate builds the avatar
 * display options, loads the Person, binds the views through initView and setViewData, and draws
 * the pipe-separated tags. onResume reloads the person and rebinds, so changes made in screens
 * started from here show up on return. Clicks are routed by view id to navigation, the phone
 * popup, tag input or favourite toggling. On a zero state, each network callback updates the
 * on-screen label, the database row and the in-memory Person together.
 */
package com.synenix.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.synenix.android.data.Person;
import com.synenix.android.data.util.PersonDbAdapter;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.ui.PopUi;
import com.synenix.android.view.CircleBitmapDisplayer;
import com.synenix.android.view.MyLinearLayout;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener serves every clickable view on the card; onClick dispatches on the view id.
 */
public class PersonCardActivity extends BaseActivity implements View.OnClickListener {
	ImageButton back;
	Person person;
	String person_id;
	Button more;
	ImageView avatar;
	TextView name;
	TextView job;
	TextView company;
	TextView phone;
	TextView friends;
	TextView tags;
	TextView right;
	TextView left;
	TextView addTag;
	LinearLayout friendTagLayout;
	LinearLayout noFriendLayout;
	LinearLayout friendsLayout;
	MyLinearLayout tagAddLayout;
	LinearLayout emailsLayout;
	/**
	 * Holds the result of the last split of tagsString and is rebuilt each time a tag is added.
	 */
	String [] tagArray;
	/**
	 * Split from the person's pipe-separated email field; it stays null when that field is null,
	 * and then a friend gets no email rows.
	 */
	String[]emails;
	PersonDbAdapter personDbAdapter;
	/**
	 * Starts empty so that addTag's first success stores the new tag alone, with no leading
	 * separator.
	 */
	String tagsString="";
	ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.person_card_activity);
		// All three placeholder states share one drawable, loaded images are cached in memory and
		// on disk, and CircleBitmapDisplayer draws the avatar.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.contact_person_bg2) 
		.showImageForEmptyUri(R.drawable.contact_person_bg2) 
		.showImageOnFail(R.drawable.contact_person_bg2) 
		.cacheInMemory(true) 
		.cacheOnDisk(true) 
		.displayer(new CircleBitmapDisplayer()) 
		.considerExifParams(true) 
		.build();
		// A new instance's field is always null at this point, so a fresh adapter is created; the
		// else branch only reopens an existing adapter for writing.
		if (personDbAdapter == null) { 
			personDbAdapter = new PersonDbAdapter(getApplicationContext()); 
		} else { 
			personDbAdapter.openWrite(); 
		}
		// getExtras() must be non-null and carry friend_id, which is the key for getFriend.
		person_id=getIntent().getExtras().getString("friend_id");
		person = personDbAdapter.getFriend(person_id);
		// A null ssid means the person was not found, so the activity is asked to finish and a
		// toast is shown.
		if (person.getPersonSsid()==null) {
			finish();
			Toast.makeText(this, "无此人信息", 500).show();
		}
		initView();
		
		// tags are stored as a single "|"-separated string
		if (person.getTags()!=null && !person.getTags().equals("")) {
			tagsString=person.getTags().trim();
			// split takes a regular expression, so the pipe is escaped; for example, "a|b" gives
			// two chips, a and b.
			tagArray = tagsString.split("\\|");
			for(String tag:tagArray){
				addTagList(tag);
			}
		}
	}
	private void initView() {
		back=(ImageButton) findViewById(R.id.back);
		more=(Button) findViewById(R.id.more);
		avatar=(ImageView) findViewById(R.id.avatar);
		name=(TextView) findViewById(R.id.name);
		job=(TextView) findViewById(R.id.job);
		company=(TextView) findViewById(R.id.company);
		phone=(TextView) findViewById(R.id.phone);
		friends=(TextView) findViewById(R.id.friends);
		tags=(TextView) findViewById(R.id.tag_text);
		addTag=(TextView) findViewById(R.id.add_tag);
		left=(TextView) findViewById(R.id.left);
		right=(TextView) findViewById(R.id.right);
		emailsLayout=(LinearLayout) findViewById(R.id.emails_layout);
		tagAddLayout=(MyLinearLayout) findViewById(R.id.tag_add_layout);
		back.setOnClickListener(this);
		more.setOnClickListener(this);
		phone.setOnClickListener(this);
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		addTag.setOnClickListener(this);
		// Runs last so that every view field is assigned before data is bound to it.
		setViewData();
	}
	private void setViewData(){
		imageLoader.displayImage(person.getAvatar_url(), avatar, options);
		// A non-empty remark replaces the real name as the displayed title.
		if (person.getRemark()==null||person.getRemark().equals("")) {
			name.setText(person.getName());
		}else{
			name.setText(person.getRemark());
		}
		
		job.setText(person.getJob());
		company.setText(person.getCompany());
		phone.setText(person.getPhone());
		if (person.getEmails()!=null) {
			emails = person.getEmails().split("\\|");
		}
		// The left button has three states: friend and collected shows has_collect, friend only
		// shows collect, and anything else shows add_friend. The left case in onClick uses the
		// same tests to choose remove, add or send request.
		if(person.isCollect().equals("1")&&person.isFriend().equals("1")){
			left.setText(getResources().getString(R.string.has_collect));
		}else if(person.isFriend().equals("1")){
			left.setText(getResources().getString(R.string.collect));
		}else{
			left.setText(getResources().getString(R.string.add_friend));
		}
		// For a non-friend, more and add-tag are hidden, the phone text is replaced, and one
		// non-clickable placeholder email row is shown.
		if (person.isFriend().equals("1")) {
			more.setVisibility(View.VISIBLE);
			addTag.setVisibility(View.VISIBLE);
			// The rows are cleared first because setViewData runs again on every onResume; without
			// this, email rows would pile up.
			emailsLayout.removeAllViews();
			if (emails != null) {
				for(String email:emails){
					addEmailText(email,true);
				}
			}
		}else{
			more.setVisibility(View.INVISIBLE);
			addTag.setVisibility(View.INVISIBLE);
			phone.setText(getResources().getString(R.string.only_friend));
			emailsLayout.removeAllViews();
			addEmailText(getResources().getString(R.string.only_friend),false);
		}
	}
	/**
	 * Builds one email row and stores the address as the view's tag, so the click handler reads it
	 * back from the view.
	 */
	private void addEmailText(String email,boolean isFriend){
		TextView emailView = new TextView(getApplicationContext());
		emailView.setText(email);
		emailView.setTag(email);
		emailView.setTextColor(getResources().getColor(R.color.alarm_blue));
		MyLinearLayout.LayoutParams params=new MyLinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		emailView.setPadding(0,0,0,20);
		if (isFriend) {
			emailView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A mailto URI with ACTION_SENDTO hands the address to a mail app.
					Uri uri = Uri.parse("mailto:"+v.getTag());
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);
					startActivity(it);
				}
			});
		}
		emailsLayout.addView(emailView,params);
	}
	/**
	 * Appends one white-on-colour tag chip with 30 horizontal spacing; callers clear tagAddLayout
	 * first when they rebuild the whole list.
	 */
	private void addTagList(String tag){
		TextView tagView = new TextView(getApplicationContext());
		tagView.setText(tag);
		tagView.setBackgroundResource(R.color.friend_tag);
		tagView.setTextColor(getResources().getColor(R.color.white));
		MyLinearLayout.LayoutParams params=new MyLinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		params.horizontalSpacing = 30;
		tagView.setPadding(20,5,20,5);
		tagAddLayout.addView(tagView, params);
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (personDbAdapter == null) { 
			personDbAdapter = new PersonDbAdapter(getApplicationContext()); 
		} else { 
			personDbAdapter.openWrite(); 
		}
		// Reloads by the ssid of the person already held, so it needs the person loaded in
		// onCreate; this picks up changes made by activities started from this card.
		person = personDbAdapter.getFriend(person.getPersonSsid());
		setViewData();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.more:
			Intent intent =new Intent();
			intent.setClass(getApplicationContext(), PersonMoreActivity.class);
			intent.putExtra("friend_id", person.getPersonSsid());
			startActivity(intent);
			break;
		case R.id.phone:
			// The phone popup opens only for friends, which matches setViewData hiding the number
			// from everyone else.
			if (person.isFriend().equals("1")) {
				PopUi.showPersonContact(this, person.getPhone());
			}
			break;
		case R.id.add_tag:
			// The dialog passes the entered text to addTag, which makes the network call.
			PopUi.showInputPerson(PersonCardActivity.this, "添加标签", "", new PopUi.IInputPersonListener() {
				
				@Override
				public void submit(String msg) {
					addTag(msg);
				}
			}, true);
			break;
		case R.id.right:
			Intent intent3 = new Intent();
			intent3.setClass(getApplicationContext(), CommonTripListActivity.class);
			intent3.putExtra("friend_id", person.getPersonSsid());
			startActivity(intent3);
			break;
		case R.id.left:
			if(person.isCollect().equals("1")&&person.isFriend().equals("1")){
				removeCollect();
			}else if(person.isFriend().equals("1")){
				addCollect();
			}else{
				Intent intent2 = new Intent();
				intent2.setClass(getApplicationContext(), SendFriendRequestActivity.class);
				intent2.putExtra("friend_id", person.getPersonSsid());
				startActivity(intent2);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Marks the person as a favourite on the server. On state 0, the label, the isCollect column
	 * and the in-memory Person all become 1, so the next left-button click takes the remove path.
	 */
	public void addCollect() {
		HashMap<String, String> param = new HashMap<String, String>(); 
		param.put("ssid", ((WithTripApplication)getApplication()).getSSID());
		param.put("friend_user_id", person.getPersonSsid());
		HttpUtil.get("https://api.travel-app.example/Friend/favourite", new RequestParams(param),
		new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
		// The body is decoded with the platform default charset and must be JSON holding an
		// integer state, plus an error message when state is non-zero.
		String result = new String(responseBody);
		try {
			JSONObject objdata = new JSONObject(result);
			int state = Integer.parseInt(objdata.get("state").toString());
			if (state == 0) {
				left.setText(getResources().getString(R.string.has_collect));
				if (personDbAdapter == null) { 
				    personDbAdapter = new PersonDbAdapter(getApplicationContext()); 
				} else { 
					personDbAdapter.openWrite(); 
				}
				personDbAdapter.updateContacts("isCollect","1",person.getPersonSsid());
				person.setCollect("1");
			} else {
				MessageShow.showToast(objdata.get("error").toString(),
				PersonCardActivity.this);
				}
			} 
			catch (JSONException e) {
			MessageShow.show(e.getMessage(), PersonCardActivity.this);
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
		// A failure with no response body shows nothing.
		if (responseBody != null) {
		String result = new String(responseBody);
		MessageShow.show(result, PersonCardActivity.this);
		}
		}
		});
	}
	/**
	 * Sends the same request as addCollect plus cancel=1; on success the label goes back to
	 * collect and isCollect to 0 in both the database and person.
	 */
	private void removeCollect() {
		HashMap<String, String> param = new HashMap<String, String>(); 
		param.put("ssid", ((WithTripApplication)getApplication()).getSSID());
		param.put("friend_user_id", person.getPersonSsid());
		param.put("cancel", "1");
		HttpUtil.get("https://api.travel-app.example/Friend/favourite", new RequestParams(param),
		new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
		String result = new String(responseBody);
		try {
			JSONObject objdata = new JSONObject(result);
			int state = Integer.parseInt(objdata.get("state").toString());
			if (state == 0) {
				left.setText(getResources().getString(R.string.collect));
				if (personDbAdapter == null) { 
				    personDbAdapter = new PersonDbAdapter(getApplicationContext()); 
				} else { 
					personDbAdapter.openWrite(); 
				}
				personDbAdapter.updateContacts("isCollect","0",person.getPersonSsid());
				person.setCollect("0");
			} else {
				MessageShow.showToast(objdata.get("error").toString(),
				PersonCardActivity.this);
				}
			} 
			catch (JSONException e) {
			MessageShow.show(e.getMessage(), PersonCardActivity.this);
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
		if (responseBody != null) {
		String result = new String(responseBody);
		MessageShow.show(result, PersonCardActivity.this);
		}
		}
		});
	}
	/**
	 * Asks for the session's tag lists; on success the returned data is not used, and only a
	 * non-zero state or unparseable JSON is reported.
	 */
	public void getTags() {
		HashMap<String, String> param = new HashMap<String, String>(); 
		param.put("ssid", ((WithTripApplication)getApplication()).getSSID());
		HttpUtil.get("https://api.travel-app.example/Tag/lists", new RequestParams(param),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String result = new String(responseBody);
						try {
							JSONObject objdata = new JSONObject(result);
							int state = Integer.parseInt(objdata.get("state")
									.toString());
							if (state != 0) {
								MessageShow.showToast(objdata.get("error")
										.toString(),PersonCardActivity.this);
							}
						} catch (JSONException e) {
							MessageShow.show(e.getMessage(), PersonCardActivity.this);
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						if (responseBody != null) {
							String result = new String(responseBody);
							MessageShow.show(result, PersonCardActivity.this);
						}
					}
				});
	}
	/**
	 * Sends the tag name with the friend id. On success it appends the server's returned tag
	 * field, not the input text, to tagsString.
	 */
	public void addTag(final String tag){
		HashMap<String, String> param = new HashMap<String, String>(); 
		param.put("ssid", ((WithTripApplication)getApplication()).getSSID());
		param.put("tag_name", tag);
		param.put("friend_user_id", person.getPersonSsid());
		HttpUtil.get("https://api.travel-app.example/Tag/add", new RequestParams(param),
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
								// For example, tagsString "a" with a returned "b" becomes "a|b",
								// while an empty tagsString becomes just "b".
								if (!tagsString.equals("")) {
									tagsString=tagsString+"|"+objdata.getString("tag");
								}
								else{
									tagsString=objdata.getString("tag");
								}
								// The chip layout is cleared and rebuilt from the whole string.
								// The joined string is then written to the tags column and to
								// person, so the reload in onResume sees it.
								tagAddLayout.removeAllViews();
								tagArray = tagsString.split("\\|");
								for(String tag:tagArray){
									addTagList(tag);
								}
								if (personDbAdapter == null) { 
									personDbAdapter = new PersonDbAdapter(getApplicationContext()); 
								} else { 
									personDbAdapter.openWrite(); 
								}
								personDbAdapter.updateContacts("tags",tagsString,person.getPersonSsid());
								person.setTags(tagsString);
							} else {
								MessageShow.showToast(objdata.get("error").toString(),PersonCardActivity.this);
							}
						} catch (JSONException e) {
							MessageShow.show(e.getMessage(), PersonCardActivity.this);
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						if (responseBody != null) {
							String result = new String(responseBody);
							MessageShow.show(result, PersonCardActivity.this);
						}
					}
				});
	}
	@Override
	protected void onDestroy() {
		// Closes the adapter whether it was created in onCreate or reopened by later writes.
		if (personDbAdapter != null) {
			personDbAdapter.close();
		}
		super.onDestroy();
	}

}
