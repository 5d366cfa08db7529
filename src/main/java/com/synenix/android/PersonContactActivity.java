/*
 * Lets the user pick phone contacts, then either returns the chosen people to the caller or sends
 * them to a server as invitees. onCreate loads people saved earlier through PersonDbAdapter as
 * "common" entries. It turns people passed in the "select" extra into chips, then fills
 * contactsList on a background AsyncTask from the phone book and, when the SIM is ready, from the
 * SIM. shownContacts is what the adapter displays, and search text replaces its contents with live
 * provider query results. selectedChips maps each chosen Person to its chip view, and selected_num
 * counts the chips for the title. On OK the chosen people are saved to the database, then returned
 * with setResult or posted through appointMembers.
 */
package com.synenix.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pinyin4android.PinyinUtil;
import com.synenix.android.data.Person;
import com.synenix.android.data.util.PersonDbAdapter;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.util.TextUtil;
import com.synenix.android.util.ToastUtil;
import com.synenix.android.view.AlphabetSideBar;
import com.synenix.android.view.IndexableListView;
import com.synenix.android.view.MyLinearLayout;
import com.synenix.android.view.MyLinearLayout.LayoutParams;
import com.synenix.android.view.MyScrollView;
import com.synenix.android.view.adapter.PersonContactAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 弹出页面选择手机联系人
 * 
 */
@SuppressLint("DefaultLocale")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class PersonContactActivity extends BaseActivity {
	/**
	 * Rows read from the local database in onCreate; each one is copied into commonContactEntries
	 * rather than shown directly.
	 */
	ArrayList<Person> commonContact = new ArrayList<Person>();
	/**
	 * Copies flagged as common, whose sort key is "#"; they are added after deduplication, so they
	 * are never merged with phone or SIM entries.
	 */
	ArrayList<Person> commonContactEntries = new ArrayList<Person>();
	/**
	 * The list given to the adapter in onCreate; the background task and the fuzzy queries clear
	 * and refill this same instance, then notify the adapter.
	 */
	ArrayList<Person> shownContacts;
	private MyLinearLayout myLinearLayout;
	/**
	 * Chosen person to its chip TextView inside myLinearLayout; containsKey here is the duplicate
	 * check, so it depends on how Person defines equality.
	 */
	HashMap<Person, TextView> selectedChips = new HashMap<Person, TextView>();
	private String title_format;
	private IndexableListView lvContact;
	private AlphabetSideBar indexBar;
	private EditText etSearchCountry;
	/**
	 * These positions follow the order of PHONES_PROJECTION; the fuzzy queries reuse indices 0 and
	 * 1 with a two-column projection in the same order.
	 */
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;// 显示名字的索引值为0;
	private static final int PHONES_NUMBER_INDEX = 1;// 显示电话号码的索引值为1
	private static final int PHONES_PHOTO_ID_INDEX = 2;// 头像ID的索引值为2
	private static final int PHONES_CONTACT_ID_INDEX = 3;
	/**
	 * Column order must stay in step with the index constants above.
	 */
	private static final String[] PHONES_PROJECTION = new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID,
			Phone.CONTACT_ID };
	private ImageButton ibBack;
	private ImageButton ibOk;
	private TextView ib_add_phone;
	PersonDbAdapter db;
	ArrayList<Person> contactsList;
	EditText search;
	TextView chipDivider;
	MyScrollView scrollView;
	/**
	 * Created during field initialisation on the UI thread, so posted runnables run on the main
	 * thread.
	 */
	Handler handler = new Handler();
	/**
	 * Goes up by one for each chip added and down by one for each chip removed; e.g. two adds and
	 * one removal show 1 in the title.
	 */
	private int selected_num;
	private TextView title;
	ArrayList<Person> hasAppointList;
	PersonContactAdapter adapter;
	/**
	 * Request code checked in onActivityResult; a matching RESULT_OK result is passed on unchanged
	 * to this activity's own caller, which then closes.
	 */
	static final int SELECT_COUNTR = 0x111;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SELECT_COUNTR && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.person_contact);
		title_format = getResources().getString(R.string.has_selected_num);
		ib_add_phone = (TextView) findViewById(R.id.ib_add_phone);
		search = (EditText) findViewById(R.id.search);
		ibBack = (ImageButton) findViewById(R.id.ib_back);
		ibOk = (ImageButton) findViewById(R.id.ib_ok);
		etSearchCountry = (EditText) findViewById(R.id.et_search_country);
		scrollView = (MyScrollView) findViewById(R.id.person_scroll);
		title = (TextView) findViewById(R.id.title);
		lvContact = (IndexableListView) findViewById(R.id.lvContact);
		lvContact.setFastScrollEnabled(true);
		// On a fresh instance db is null, so the constructor branch runs here.
		if (db == null) {
			db = new PersonDbAdapter(getApplicationContext());
		} else {
			db.openWrite();
		}
		commonContact = db.getAllPerson();
		for (Person p : commonContact) {
			Person person = new Person();
			// A null name becomes "" so that later trim and equals calls on it do not fail.
			if (p.getName() == null || p.getName().equals("")) {
				person.setName("");
			} else {
				person.setName(p.getName());
			}
			person.setPhone(p.getPhone());
			person.setCommon(true);
			// With common set to true, chineneToSpell returns "#", so every saved entry gets that
			// same key and they sort together.
			person.setFirstAlphabet(chineneToSpell(this, person.getName(), true));
			commonContactEntries.add(person);
		}
		chipDivider = (TextView) findViewById(R.id.line111);
		myLinearLayout = (MyLinearLayout) findViewById(R.id.person_add_layout);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Preselected people become chips before loading starts; they go through addPersonList
			// without a containsKey check.
			hasAppointList = bundle.getParcelableArrayList("select");
			if (hasAppointList != null) {
				for (Person p : hasAppointList) {
					addPersonList(p);
				}
			}
		}

		// The loading dialog stays up until onPostExecute dismisses it.
		showDialogMessage(R.string.busy_loading_data);
		contactsList = new ArrayList<Person>();
		shownContacts = new ArrayList<Person>();

		// The adapter is bound to the empty shownContacts, which the background task fills; the
		// redraw happens in onPostExecute.
		adapter = new PersonContactAdapter(PersonContactActivity.this, shownContacts);
		lvContact.setAdapter(adapter);
		AsyncTask<String, Integer, Integer> asyncTask = new AsyncTask<String, Integer, Integer>() {
			@Override
			protected Integer doInBackground(String... params) {
				// Runs off the UI thread; it only queries the ContentResolver and builds lists.
				contactsList.addAll(getPhoneContacts());
				if (isCanUseSim()) {
					contactsList.addAll(getSIMContacts());
				}
				// 去重复
				Set set = new LinkedHashSet();
				// The LinkedHashSet drops entries that Person's equals treats as the same and
				// keeps first-seen order; the sort below then reorders everything anyway.
				set.addAll(contactsList);
				contactsList.clear();
				contactsList.addAll(set);
				// Common entries are added after deduplication, so a saved person can appear
				// twice: once from the phone book and once under "#".
				contactsList.addAll(commonContactEntries);
				// The sort is by firstAlphabet, ignoring case, and Collections.sort is stable. '#'
				// (0x23) sorts below '*' (0x2A), which sorts below letters, so common entries come
				// first, then names with no letter key, then names by letter.
				Collections.sort(contactsList, new Comparator<Person>() {
					@Override
					public int compare(Person lhs, Person rhs) {
						return lhs.getFirstAlphabet().compareToIgnoreCase(rhs.getFirstAlphabet());
					}
				});
				shownContacts.addAll(contactsList);
				// The count passed to onPostExecute; zero skips the adapter refresh.
				return contactsList.size();
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result > 0) {
					adapter.notifyDataSetChanged();
				}
				dimissDialog();
				// The hint toast appears when fewer than 10 entries were loaded in total, common
				// entries included.
				if (contactsList.size() < 10) {
					ToastUtil.show(getApplicationContext(), getResources().getString(R.string.person_contact_toast));
				}
				super.onPostExecute(result);
			}
		};
		asyncTask.execute("");

		lvContact.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only entries with a phone number can be chosen; others get a toast.
				if (shownContacts.get(position).getPhone() != null && !shownContacts.get(position).getPhone().equals("")) {

					if (selectedChips.containsKey(shownContacts.get(position))) {// 如果Map中已经有联系人重复，就不再添加，并给出提示
						ToastUtil.show(getApplicationContext(), getResources().getString(R.string.people_has_in));
					} else {
						addPersonList(shownContacts.get(position));
					}
					// The selected flag is flipped in both branches, and then the list is redrawn.
					shownContacts.get(position).setSelected(!shownContacts.get(position).isSelected());// 选中值发生变化时
					adapter.notifyDataSetChanged();
				} else {
					ToastUtil.show(getApplicationContext(), getResources().getString(R.string.phone_num_null));
				}
			}
		});

		ibBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});



		ibOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collects the keys of selectedChips, whose order is unspecified since it is a
				// HashMap, and saves them all before routing by extras.
				ArrayList<Person> selected = new ArrayList<Person>();
				Iterator<?> iter = selectedChips.entrySet().iterator();
				while (iter.hasNext()) {
					@SuppressWarnings("rawtypes")
					Map.Entry entry = (Map.Entry) iter.next();
					Person person = (Person) entry.getKey();
					selected.add(person);
				}
				db.saveAllPerson(selected);
				Bundle bundle = getIntent().getExtras();
				if (bundle != null) {
					// When "appoint" is anything other than "0", the server call is made only when
					// mode is "invite"; with any other mode this click only saves the people.
					if (!bundle.getString("appoint").equals("0")) {
						String tripmode = bundle.getString("mode");
						if (tripmode != null && tripmode.equals("invite")) {
							String eventid = bundle.getString("event_id");
							JSONArray jsonarr = new JSONArray();
							for (Person p : selected) {
								// Each person becomes an object with "mobile" and, when the
								// trimmed name is not blank, "name"; together they form the
								// "members" JSON array.
								JSONObject obj = new JSONObject();

								try {
									obj.put("mobile", p.getPhone());
									if (!p.getName().trim().equals("")) {
										obj.put("name", p.getName());
									}
									jsonarr.put(obj);
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
							// The activity closes only after the server reports success.
							appointMembers(eventid, jsonarr.toString());
						}
					} else {
						// With "appoint" equal to "0", or with no extras at all, the list goes
						// back to the caller under "persons".
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("persons", selected);
						setResult(RESULT_OK, intent);
						finish();
						overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
					}
				} else {
					Intent intent = new Intent();
					intent.putParcelableArrayListExtra("persons", selected);
					setResult(RESULT_OK, intent);
					finish();
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				}
			}
		});

		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Text starting with 0, 1 or + is searched as a phone number and anything else as
				// a name; e.g. "13" queries numbers and "li" queries names, and empty text goes to
				// the name path, which restores the full list.
				if (s.toString().trim().startsWith("0") || s.toString().trim().startsWith("1")
						|| s.toString().trim().startsWith("+")) {
					getFuzzyQueryByPhone(s.toString().trim());
				} else {
					getFuzzyQueryByName(s.toString().trim());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		ib_add_phone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only text that TextUtil.isMobileNO accepts becomes a chip; the new Person has an
				// empty name, so its chip shows the number.
				if (TextUtil.isMobileNO(search.getText().toString().trim())) {
					Person person = new Person();
					person.setName("");
					person.setPhone(search.getText().toString().trim());
					if (selectedChips.containsKey(person)) {// 如果Map中已经有联系人重复，就不再添加，并给出提示
						ToastUtil.show(getApplicationContext(), getResources().getString(R.string.people_has_in));
					} else {
						addPersonList(person);
						// Clearing the field fires onTextChanged with empty text, which puts the
						// full list back.
						search.setText("");
					}
				} else {
					ToastUtil.show(getApplicationContext(), getResources().getString(R.string.right_num));
				}
			}
		});
	}

	/** 加入已选中的联系人列表中 */
	private void addPersonList(final Person person) {
		// This adds no duplicate check of its own. Callers test selectedChips.containsKey first,
		// except when it is filled from the "select" extra.
		TextView tv = new TextView(getApplicationContext());
		// The chip label is the name when present, otherwise the phone number, with trailing
		// spaces before the remove icon.
		if (person.getName() != null && !person.getName().equals("")) {
			tv.setText(person.getName() + "   ");
		} else {
			tv.setText(person.getPhone() + "   ");
		}

		Drawable icon = getResources().getDrawable(R.drawable.remove_person);
		// setCompoundDrawables uses the drawable's bounds as they are, so the icon is given a
		// 20×20 pixel size here.
		icon.setBounds(0, 0, 20, 20);
		tv.setCompoundDrawables(null, null, icon, null);
		tv.setBackgroundResource(R.drawable.bg_person);
		tv.setTextColor(getResources().getColor(R.color.white));
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.horizontalSpacing = 30;
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping a chip clears the person's selected flag, removes the chip and redraws
				// the list.
				person.setSelected(false);
				removePersonList(person);
				adapter.notifyDataSetChanged();
			}
		});
		myLinearLayout.addView(tv, params);
		selectedChips.put(person, tv);
		// This is always true right after put, so the chip strip is shown on every add.
		if (selectedChips.size() > 0) {
			chipDivider.setVisibility(View.VISIBLE);
			myLinearLayout.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.VISIBLE);
			// Posted so the scroll runs after the new chip has been laid out, which keeps the
			// latest chip in view.
			handler.post(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		}
		selected_num++;
		title.setText(String.format(title_format, selected_num));
	}

	/** 从已选中列表中删除 */
	private void removePersonList(Person person) {
		myLinearLayout.removeView(selectedChips.get(person));
		selectedChips.remove(person);
		// The strip, its divider and its scroll view are hidden once the last chip is gone.
		if (selectedChips.size() == 0) {
			myLinearLayout.setVisibility(View.GONE);
			chipDivider.setVisibility(View.GONE);
			scrollView.setVisibility(View.GONE);
		}
		selected_num--;
		title.setText(String.format(title_format, selected_num));
	}

	/** 根据输入框中的值来过滤数据并更新ListView */
	private void filterData(String filterStr) {
		// Builds a filtered copy of contactsList: a name matches by substring or by the prefix of
		// its Chinese initials, and a phone matches by prefix.
		ArrayList<Person> filterDateList = new ArrayList<Person>();
		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = contactsList;
		} else {
			filterDateList.clear();
			for (Person p : contactsList) {
				String name = p.getName();
				String phone = p.getPhone();
				if (((name.equals("") || name == null) == false)
						&& (name.indexOf(filterStr.toString()) != -1 || getFirstSpell(name).startsWith(filterStr.toString()))) {
					filterDateList.add(p);
				}
				if (phone.startsWith(filterStr.toString())) {
					filterDateList.add(p);
				}
			}
		}
		// The add-number button appears only when nothing matched and the text is a number that
		// TextUtil.isMobileNO accepts.
		if ((filterDateList.size() == 0) && TextUtil.isMobileNO(filterStr.trim())) {
			ib_add_phone.setVisibility(View.VISIBLE);
		} else {
			ib_add_phone.setVisibility(View.GONE);
		}
		Collections.sort(filterDateList, new Comparator<Person>() {
			@Override
			public int compare(Person lhs, Person rhs) {
				return lhs.getFirstAlphabet().compareToIgnoreCase(rhs.getFirstAlphabet());
			}
		});
		shownContacts = filterDateList;
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 后台联系人
	 * 
	 * @param eventid
	 * @param memeberjson
	 */
	public void appointMembers(String eventid, String memeberjson) {

		// Sends the session id from the application, the event id and the member JSON as request
		// parameters; the busy dialog stays up until one of the callbacks dismisses it.
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("ssid", ((WithTripApplication) getApplication()).getSSID());
		param.put("event_id", eventid);
		param.put("members", memeberjson);
		showDialogMessage(R.string.busy_submit);
		HttpUtil.get("https://api.service.example/Event/invite", new RequestParams(param), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				dimissDialog();
				String result = new String(responseBody);
				try {
					JSONObject objdata = new JSONObject(result);
					// A state of 0 means success: a toast is shown and the activity closes. Any
					// other state shows the server's "error" text, and a missing key raises
					// JSONException, whose message is shown.
					int state = Integer.parseInt(objdata.get("state").toString());
					if (state == 0) {
						ToastUtil.show(PersonContactActivity.this, getResources().getString(R.string.appoint_success));
						finish();
					} else {
						MessageShow.showToast(objdata.get("error").toString(), PersonContactActivity.this);
					}
				} catch (JSONException e) {
					MessageShow.show(e.getMessage(), PersonContactActivity.this);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				dimissDialog();
				// On failure, the response body is shown only when there is one.
				if (responseBody != null) {
					MessageShow.showToast(new String(responseBody), PersonContactActivity.this);
				}
			}
		});
	}

	/** 汉字转换为汉语拼音，英文字符不变 */
	public static String chineneToSpell(Context context, String chineseStr, boolean common) {
		// Returns the sort key: "#" for common entries; "*" for a blank name or one whose first
		// character is neither Chinese nor A–Z; otherwise the whole trimmed, upper-cased string or
		// its upper-cased pinyin. E.g. "bob" gives "BOB" and "9x" gives "*". chineseStr must not
		// be null, because trim is called first.
		String pinyin = "";
		String trimUpperStr = chineseStr.trim().toUpperCase();
		if (common) {
			pinyin = "#";
		} else {
			if (trimUpperStr.equals("") || trimUpperStr == null) {
				pinyin = "*";
			} else {
				if (!isChinese(trimUpperStr.substring(0, 1))) {// 首字母不是汉字
					char c = trimUpperStr.charAt(0);
					// 65 to 90 are 'A' to 'Z', tested after upper-casing, so lower-case letters
					// pass too.
					if (c >= 65 && c <= 90) {
						pinyin = trimUpperStr.toUpperCase();
					} else {
						pinyin = "*";
					}
				} else {
					// The pinyin is built from the original, untrimmed string.
					pinyin = PinyinUtil.toPinyin(context, chineseStr);
					pinyin = pinyin.toUpperCase();
				}
			}
		}
		return pinyin;
	}

	private String getFirstSpell(String name) {
		// Appends the first pinyin character of each Chinese character and skips all other
		// characters; e.g. two Chinese characters followed by a Latin letter give a two-character
		// result.
		StringBuilder spell = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			if (isChinese(name.charAt(i) + "")) {
				char firstSpell = PinyinUtil.toPinyin(PersonContactActivity.this, name.charAt(i)).charAt(0);
				spell.append(firstSpell);
			}
		}
		return spell.toString();
	}

	public static boolean isChinese(String str) {
		// U+4E00 to U+9FA5 is the CJK unified ideograph range; find returns true if any character
		// of str falls in it, and the callers pass one character. The pattern is compiled again on
		// each call.
		String regex = "[\\u4e00-\\u9fa5]";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(str);
		return matcher.find();
	}

	public static String getAlpha(String spellStr) {
		String headerStr;
		char mchar;
		// Returns the first non-blank character upper-cased if it is an ASCII letter, otherwise
		// "*"; e.g. " abc" gives "A", and null or blank gives "*".
		if (spellStr == null) {
			headerStr = "*";
		} else if (spellStr.trim().length() == 0) {
			headerStr = "*";
		} else {
			mchar = spellStr.trim().substring(0, 1).charAt(0);
			Pattern pattern = Pattern.compile("^[A-Za-z]{1}");
			if (pattern.matcher(mchar + "").matches()) {
				StringBuilder sb = new StringBuilder(mchar + "");
				headerStr = sb.toString().toUpperCase();
			} else {
				headerStr = "*";
			}
		}
		return headerStr;
	}

	@Override
	protected void onDestroy() {
		// Releases the database opened in onCreate.
		if (db != null) {
			db.close();
		}
		super.onDestroy();
	}

	// 得到手机通讯录联系人信息

	private Set<Person> getPhoneContacts() {
		// Reads every phone row, so a contact with two numbers yields two entries; rows without a
		// number are skipped, and a null cursor gives an empty set.
		ContentResolver resolver = PersonContactActivity.this.getContentResolver();
		Set<Person> contacts = new HashSet<Person>();
		Cursor phoneCursor = resolver.query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null); // 获取手机联系人
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX); // 得到手机号码
				if (TextUtils.isEmpty(phoneNumber))
					continue;
				String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX); // 得到联系人名称
				Person acontact = new Person();
				acontact.setPhone(phoneNumber);
				acontact.setName(contactName);
				acontact.setFirstAlphabet(chineneToSpell(this, contactName, false));
				contacts.add(acontact);
			}
			phoneCursor.close();
		}
		return contacts;
	}

	/** 判断SIM卡是否可用 */
	public boolean isCanUseSim() {
		try {
			boolean rel = false;
			// Returns true only when the SIM state is READY; any exception, such as a missing
			// service, gives false.
			TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			if (TelephonyManager.SIM_STATE_READY == mgr.getSimState()) {
				rel = true;
			}
			return rel;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private Set<Person> getSIMContacts() {
		ContentResolver resolver = PersonContactActivity.this.getContentResolver();
		Set<Person> contacts = new HashSet<Person>();
		// 获取Sims卡联系人
		Uri uri = Uri.parse("content://icc/adn");
		Cursor phoneCursor = resolver.query(uri, PHONES_PROJECTION, null, null, null);
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				// 得到手机号码
				String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
				// 当手机号码为空的或者为空字段 跳过当前循环
				if (TextUtils.isEmpty(phoneNumber))
					continue;

				// 得到联系人名称
				String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
				Person acontact = new Person();
				acontact.setPhone(phoneNumber);
				acontact.setName(contactName);
				acontact.setFirstAlphabet(chineneToSpell(this, contactName, false));
				contacts.add(acontact);
			}

			phoneCursor.close();
		}
		return contacts;
	}

	private void getFuzzyQueryByName(String key) {
		// Empty text restores the full loaded list. Otherwise the phone book is queried live with
		// LIKE on the display name, the matches replace shownContacts, and saved common entries
		// are not included. If the cursor is null, the list is left as it was.
		Set<Person> contacts = new HashSet<Person>();

		if (TextUtils.isEmpty(key)) {
			shownContacts.clear();
			shownContacts.addAll(contactsList);
		} else {
			ContentResolver cr = PersonContactActivity.this.getContentResolver();
			// Two columns in the same order as PHONES_PROJECTION, so the index constants 0 and 1
			// still apply.
			String[] projection = { Phone.DISPLAY_NAME, Phone.NUMBER };
			Cursor cursor = cr.query(Phone.CONTENT_URI, projection, Phone.DISPLAY_NAME + " like ?",
					new String[] { "%" + key + "%" }, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String phoneNumber = cursor.getString(PHONES_NUMBER_INDEX); // 得到手机号码
					if (TextUtils.isEmpty(phoneNumber)) {
						continue;
					} else {
						String contactName = cursor.getString(PHONES_DISPLAY_NAME_INDEX); // 得到联系人名称
						Person acontact = new Person();
						acontact.setPhone(phoneNumber);
						acontact.setName(contactName);
						acontact.setFirstAlphabet(chineneToSpell(this, contactName, false));
						contacts.add(acontact);
					}
				}
				cursor.close();
				shownContacts.clear();
				shownContacts.addAll(contacts);
				Collections.sort(shownContacts, new Comparator<Person>() {
					@Override
					public int compare(Person lhs, Person rhs) {
						return lhs.getFirstAlphabet().compareToIgnoreCase(rhs.getFirstAlphabet());
					}
				});
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void getFuzzyQueryByPhone(String key) {
		// Same as the name search but with LIKE on the number, e.g. "138" matches any number
		// containing it; empty text restores the full list.
		Set<Person> contacts = new HashSet<Person>();

		if (!TextUtils.isEmpty(key)) {
			ContentResolver cr = PersonContactActivity.this.getContentResolver();
			String[] projection = { Phone.DISPLAY_NAME, Phone.NUMBER };
			Cursor cursor = cr.query(Phone.CONTENT_URI, projection, Phone.NUMBER + " like ?",
					new String[] { "%" + key + "%" }, null);

			while (cursor.moveToNext()) {
				String phoneNumber = cursor.getString(PHONES_NUMBER_INDEX); // 得到手机号码
				if (TextUtils.isEmpty(phoneNumber)) {
					continue;
				} else {
					String contactName = cursor.getString(PHONES_DISPLAY_NAME_INDEX); // 得到联系人名称
					Person acontact = new Person();
					acontact.setPhone(phoneNumber);
					acontact.setName(contactName);
					acontact.setFirstAlphabet(chineneToSpell(this, contactName, false));
					contacts.add(acontact);
				}
			}
			cursor.close();
			shownContacts.clear();
			shownContacts.addAll(contacts);
			Collections.sort(shownContacts, new Comparator<Person>() {
				@Override
				public int compare(Person lhs, Person rhs) {
					return lhs.getFirstAlphabet().compareToIgnoreCase(rhs.getFirstAlphabet());
				}
			});
		} else {
			shownContacts.clear();
			shownContacts.addAll(contactsList);
		}

		// The add-number button appears only when nothing matched and TextUtil.isMobileNO accepts
		// the key.
		if ((shownContacts.size() == 0) && TextUtil.isMobileNO(key.trim())) {
			ib_add_phone.setVisibility(View.VISIBLE);
		} else {
			ib_add_phone.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key closes the activity with the slide animation; since true is returned for
		// every key, all key-up events are consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
		return true;
	}
}
