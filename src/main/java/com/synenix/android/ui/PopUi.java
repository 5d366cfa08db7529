/*
 * Builds, shows and returns the app's pop-up dialogs. Each static show method inflates a layout
 * into a Dialog, wires its buttons to a listener interface declared at the end of the class, calls
 * show(), and only then edits the window attributes to place and size it. Bottom sheets span the
 * full display width and use a slide animation; confirmation dialogs are centered and narrower
 * than the display. Every method casts the given Context to Activity to reach the window manager,
 * so callers must pass an Activity. The nested listener interfaces are how a dialog reports a
 * choice back; a dialog closed by the back key or an outside touch reports nothing.
 */
package com.synenix.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.synenix.android.MapNavigationActivity;
import com.synenix.android.PersonCardActivity;
import com.synenix.android.R;
import com.synenix.android.data.BaseTrip;
import com.synenix.android.data.Person;
import com.synenix.android.data.util.PersonDbAdapter;
import com.synenix.android.util.Blur;
import com.synenix.android.util.ImageUtils;
import com.synenix.android.util.TextUtil;
import com.synenix.android.util.ToastUtil;
import com.synenix.android.view.CircleBitmapDisplayer;
import com.synenix.android.view.adapter.FriendAdapter;
import com.synenix.android.view.adapter.InstallAppAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stateless factory of dialogs. Apart from the static field, nothing is kept between calls, and
 * each show method returns the Dialog it built so the caller can dismiss it later.
 */
@SuppressLint("ResourceAsColor")
public class PopUi {
	/**
	 * Holds the dialog most recently made by getInstance. Each call to getInstance replaces it, so
	 * at most one is kept; the show methods below use their own local or parameter dialogs, not
	 * this field.
	 */
	static Dialog dlg;

	/**
	 * Makes a new dialog with the translucent no-title style on every call, so repeated calls
	 * never share one. Its result can be passed to showEnterTrip, which expects a dialog that
	 * already exists rather than building its own.
	 */
	public static Dialog getInstance(Context context) {
		dlg = new Dialog(context, R.style.Translucent_NoTitle);
		return dlg;
	}

	/**
	 * Shows Content in a read-only box as a bottom sheet on the caller's dialog, and hands that
	 * text to callback when the enter button is pressed. Because the dialog comes in as a
	 * parameter, the caller chooses its style and owns it after return.
	 */
	public static Dialog showEnterTrip(final Context context, final Dialog dlg,
			String Content, final IPasteCallBack callback) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		RelativeLayout enter_trip_layout = (RelativeLayout) inflater.inflate(
				R.layout.pop_ui_enter_trip, null);
		final EditText et_trip_msg = (EditText) enter_trip_layout
				.findViewById(R.id.et_trip_msg);
		Button btn_enter = (Button) enter_trip_layout
				.findViewById(R.id.btn_enter);
		et_trip_msg.setText(Content);
		// Disabling the field keeps the user from editing it, so pasteTrip receives exactly the
		// text that was displayed.
		et_trip_msg.setEnabled(false);
		btn_enter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the callback runs, so the callback never sees
				// this sheet still open.
				dlg.dismiss();
				callback.pasteTrip(et_trip_msg.getText().toString());
			}
		});
		// Content is set and the dialog shown before its window attributes are changed. The
		// attributes below are applied to a window that is already showing.
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(enter_trip_layout);
		dlg.show();
		// A Context that is not an Activity throws ClassCastException here, after the dialog has
		// already been shown at the previous step.
		WindowManager windowManager = ((Activity) context).getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		dlg.getWindow().setWindowAnimations(R.style.popuStyle);
		// Bottom gravity with x = 0 and a width equal to the display width in pixels makes the
		// sheet span the screen edge to edge.
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.x = 0;
		lp.gravity = Gravity.BOTTOM;
		lp.width = display.getWidth();
		dlg.getWindow().setAttributes(lp);
		return dlg;
	}

	/**
	 * Shows the pop_ui_test layout as a bottom sheet that an outside touch cannot close. No button
	 * is wired here, so closing it is left to the back key or to the caller through the returned
	 * dialog.
	 */
	public static Dialog showSelectYMDHM(Context context,
			TimeUiSelect.IYMDHMCallback callback) {
		Dialog dlg = new Dialog(context, R.style.Pop_Ui);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		RelativeLayout picture_dialog_layout = (RelativeLayout) inflater
				.inflate(R.layout.pop_ui_test, null);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setContentView(picture_dialog_layout);
		dlg.show();
		WindowManager windowManager = ((Activity) context).getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		dlg.getWindow().setWindowAnimations(R.style.popuStyle);
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.x = 0;
		lp.gravity = Gravity.BOTTOM;
		lp.width = display.getWidth();
		dlg.getWindow().setAttributes(lp);
		return dlg;
	}

	/**
	 * Offers camera, gallery and cancel as a bottom sheet. Each of the first two calls its
	 * listener method first and then dismisses; cancel only dismisses.
	 */
	public static Dialog showSelectPicture(Context context,
			final ICallPictureListener callback) {
		final Dialog dlg = new Dialog(context, R.style.Pop_Ui);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		RelativeLayout alb_picture_dialog_layout = (RelativeLayout) inflater
				.inflate(R.layout.pop_ui_test, null);

		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(alb_picture_dialog_layout);
		dlg.show();

		// The buttons are looked up after show(), which works because findViewById searches the
		// inflated layout directly rather than the window.
		Button btnTakePhoto = (Button) alb_picture_dialog_layout
				.findViewById(R.id.btn_take_photo);
		btnTakePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.startCarmer();
				dlg.dismiss();
			}
		});

		Button btnPickPhoto = (Button) alb_picture_dialog_layout
				.findViewById(R.id.btn_pick_photo);
		btnPickPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.choosePicture();
				dlg.dismiss();
			}
		});
		Button btnCancel = (Button) alb_picture_dialog_layout
				.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		WindowManager windowManager = ((Activity) context).getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		dlg.getWindow().setWindowAnimations(R.style.popuStyle);
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.x = 0;
		lp.gravity = Gravity.BOTTOM;
		lp.width = display.getWidth();
		dlg.getWindow().setAttributes(lp);
		return dlg;
	}

	/**
	 * Shows the options for one trip. Blacklist passes the trip's parent id and inviter id, delete
	 * passes the whole trip, and delete-all closes this sheet and opens the showDeleteAll
	 * confirmation with the same callback. deleteAll therefore runs only after a second
	 * confirmation.
	 */
	public static Dialog showDeleteDialog(final Context context,
			final BaseTrip baseTrip, final ICallDeleteListener callback) {
		final Dialog dlg = new Dialog(context, R.style.Pop_Ui);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		RelativeLayout delete_dialog_layout = (RelativeLayout) inflater
				.inflate(R.layout.add_blacklist_dialog_layout, null);

		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(delete_dialog_layout);
		dlg.show();

		Button btnAddBlacklist = (Button) delete_dialog_layout
				.findViewById(R.id.btn_add_blacklist);
		btnAddBlacklist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.addBlacklist(baseTrip.getParent_id(),
						baseTrip.getInviter_id());
				dlg.dismiss();
			}
		});

		Button btnDeleteTrip = (Button) delete_dialog_layout
				.findViewById(R.id.btn_delete);
		btnDeleteTrip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.deleteTrip(baseTrip);
				dlg.dismiss();
			}
		});

		Button btnDeleteAll = (Button) delete_dialog_layout
				.findViewById(R.id.btn_delete_all);
		btnDeleteAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This sheet is dismissed first so that only the confirmation dialog stays on
				// screen.
				dlg.dismiss();
				PopUi.showDeleteAll(context, baseTrip, callback);
			}
		});
		// A trip whose parent id is the empty string keeps only delete and cancel; blacklist and
		// delete-all are hidden. A null parent id would throw NullPointerException here, so
		// callers must supply a non-null one.
		if (baseTrip.getParent_id().equals("")) {
			btnAddBlacklist.setVisibility(View.GONE);
			btnDeleteAll.setVisibility(View.GONE);
		}

		Button btnCancel = (Button) delete_dialog_layout
				.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		WindowManager windowManager = ((Activity) context).getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		dlg.getWindow().setWindowAnimations(R.style.popuStyle);
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.x = 0;
		lp.gravity = Gravity.BOTTOM;
		lp.width = display.getWidth();
		dlg.getWindow().setAttributes(lp);
		return dlg;
	}

	/**
	 * Bottom sheet whose single wired button, found under the btn_cancel id, calls exit and then
	 * dismisses. Closing the sheet by an outside touch does not call exit.
	 */
	public static Dialog showExit(Context context,
			final ICallExitListener callback) {
		final Dialog dlg = new Dialog(context, R.style.Pop_Ui);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		RelativeLayout exit_layout = (RelativeLayout) inflater.inflate(
				R.layout.pop_ui_exit, null);

		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(exit_layout);
		dlg.show();

		Button btnExit = (Button) exit_layout.findViewById(R.id.btn_cancel);
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.exit();
				dlg.dismiss();
			}
		});
		WindowManager windowManager = ((Activity) context).getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		dlg.getWindow().setWindowAnimations(R.style.popuStyle);
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.x = 0;
		lp.gravity = Gravity.BOTTOM;
		lp.width = display.getWidth();
		dlg.getWindow().setAttributes(lp);
		return dlg;
	}

	/**
	 * Lists the given route entries through InstallAppAdapter in a bottom sheet. Tapping a row
	 * closes the sheet and passes that row's position to callback; with three entries, tapping the
	 * last row sends 2.
	 */
	public static Dialog showAppInstall(Context context,
			final ArrayList<MapNavigationActivity.RouteMapInfo> rmis,
			final IClickItemListener callback) {
		final Dialog dlg = new Dialog(context, R.style.Pop_Ui);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		LinearLayout install_layout = (LinearLayout) inflater.inflate(
				R.layout.pop_ui_install_app, null);

		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(install_layout);
		dlg.show();
		Button btnCancel = (Button) install_layout.findViewById(R.id.btn_cancel);
		ListView lv_context = (ListView) install_layout
				.findViewById(R.id.lv_context);
		// The same callback is handed to the adapter as well as used by the row click listener
		// below.
		lv_context.setAdapter(new InstallAppAdapter(context, rmis, callback));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		lv_context.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dlg.dismiss();
				callback.click(position);
			}
		});
		WindowManager windowManager = ((Activity) context).getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		dlg.getWindow().setWindowAnimations(R.style.popuStyle);
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.x = 0;
		lp.gravity = Gravity.BOTTOM;
		lp.width = display.getWidth();
		dlg.getWindow().setAttributes(lp);
		return dlg;
	}

	public static Dialog showEmailInput(Context context,
			final IBindEmailListener emailListener) {
		final Dialog dlg = new Dialog(context, R.style.Pop_Ui);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		LinearLayout email_layout = (LinearLayout) inflater.inflate(
				R.layout.pop_ui_notify_email, null);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setContentView(email_layout);
		dlg.show();
		final EditText etEmail = (EditText) email_layout
				.findViewById(R.id.et_email);
		final EditText etPassword = (EditText) email_layout
				.findViewById(R.id.et_password);
		Button btnIgnore = (Button) email_layout.findViewById(R.id.btn_ignore);
		Button btnSubmit = (Button) email_layout
				.findViewById(R.id.btn_submit);
		btnIgnore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				emailListener.bind(false, "", "");
			}
		});
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				// Both fields are read at click time, after the dialog is dismissed; the EditText
				// objects stay valid, so their text is still available.
				emailListener.bind(true, etEmail.getText().toString().trim(), etPassword
						.getText().toString().trim());
			}
		});
		WindowManager windowManager = ((Activity) context).getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		dlg.getWindow().setWindowAnimations(R.style.popuStyle);
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.x = 0;
		lp.gravity = Gravity.CENTER;
		lp.width = display.getWidth();
		dlg.getWindow().setAttributes(lp);
		return dlg;
	}

	/**
	 * Top-anchored friend search. Each press of search opens a PersonDbAdapter, runs searchFriend
	 * on the trimmed query, closes the adapter, and replaces the list's adapter with the results.
	 * The list is visible only while there is at least one match.
	 */
	public static Dialog showSearchFriend(final Context context) {
		final Dialog dlg = new Dialog(context, R.style.Pop_Ui);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		RelativeLayout searchlayout = (RelativeLayout) inflater.inflate(
				R.layout.search_friend_dialog_layout, null);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(searchlayout);
		dlg.show();
		final EditText searchEditText = (EditText) searchlayout
				.findViewById(R.id.search_edit);
		final TextView search = (TextView) searchlayout
				.findViewById(R.id.search);
		final ListView listView = (ListView) searchlayout
				.findViewById(R.id.search_list);
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new database helper is opened and closed per search, so no connection outlives
				// the click.
				PersonDbAdapter personDbAdapter = new PersonDbAdapter(context);
				ArrayList<Person> persons = personDbAdapter.searchFriend(searchEditText.getText().toString().trim());
				personDbAdapter.close();
				FriendAdapter adapter = new FriendAdapter(context, persons);
				listView.setAdapter(adapter);
				if(persons.size() > 0){
					listView.setVisibility(View.VISIBLE);
				}else{
					listView.setVisibility(View.GONE);
				}
			}
		});
		// Tapping a result opens PersonCardActivity with that person's ssid as the friend_id
		// extra. The dialog stays open underneath, so returning from the card goes back to the
		// search results.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent();
				i.setClass(context, PersonCardActivity.class);
				// The person is read from the list's current adapter, which is the one built by
				// the most recent search, so the position always matches what is shown.
				i.putExtra("friend_id", ((Person)listView.getAdapter().getItem(position)).getPersonSsid());
				context.startActivity(i);
			}
		});
		WindowManager windowManager = ((Activity) context).getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// Unlike the bottom sheets, this dialog is pinned to the top and uses the
		// popuStyleContect2 animation; lp.x is left at its existing value.
		dlg.getWindow().setWindowAnimations(R.style.popuStyleContect2);
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.gravity = Gravity.TOP;
		lp.width = display.getWidth();
		dlg.getWindow().setAttributes(lp);

		return dlg;
	}

	/**
	 * Centered text-input dialog prefilled with title and content. The left button only dismisses;
	 * the right one dismisses and then submits the trimmed text. With isLimit, input is capped at
	 * limitNum characters.
	 */
	public static Dialog showInputPerson(final Context context,
			String title, String content,
			final IInputPersonListener inputListener, boolean isLimit) {
		final Dialog dlg = new Dialog(context, R.style.Pop_Ui);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		RelativeLayout input_layout = (RelativeLayout) inflater.inflate(
				R.layout.input_confirm_dialog, null);
		TextView dialogTitle = (TextView) input_layout
				.findViewById(R.id.dialogTitle);
		TextView dialogLeftBtn = (TextView) input_layout
				.findViewById(R.id.dialogLeftBtn);
		TextView dialogRightBtn = (TextView) input_layout
				.findViewById(R.id.dialogRightBtn);
		final EditText dialogText = (EditText) input_layout
				.findViewById(R.id.dialogText);
		dialogText.setText(content);
		dialogTitle.setText(title);
		// The filter is installed after setText, so a prefilled content longer than limitNum stays
		// whole. LengthFilter then rejects any further typing until the text is shortened below
		// the cap.
		if (isLimit) {
			dialogText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					limitNum) });
		}
		dialogLeftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dialogRightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				inputListener.submit(dialogText.getText().toString().trim());
			}
		});
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(input_layout);
		dlg.show();
		WindowManager windowManager = ((Activity) context).getWindowManager();
		dlg.getWindow();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.x = 0;
		lp.gravity = Gravity.CENTER;
		// The width is the display width minus the pixel value TextUtil.dip2px gives for 10, so
		// the dialog stops short of the screen edges.
		lp.width = display.getWidth() - TextUtil.dip2px(context, 10);
		dlg.getWindow().setAttributes(lp);
		return dlg;
	}

	/**
	 * Yes/no dialog: the left button reports notifyNo and the right one notifyYes, each after
	 * dismissing. An outside touch cannot close it, but the back key can, and then neither method
	 * is called.
	 */
	public static Dialog showNotNotify(final Context context,
			final INotNotifyListener notNotify) {
		final Dialog dlg = new Dialog(context, R.style.Pop_Ui);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		RelativeLayout not_notify_layout = (RelativeLayout) inflater.inflate(
				R.layout.not_notify_layout, null);
		TextView dialogLeftBtn = (TextView) not_notify_layout
				.findViewById(R.id.dialogLeftBtn);
		TextView dialogRightBtn = (TextView) not_notify_layout
				.findViewById(R.id.dialogRightBtn);
		dialogLeftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				notNotify.notifyNo();
			}
		});
		dialogRightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				notNotify.notifyYes();
			}
		});
		dlg.setCanceledOnTouchOutside(false);
		dlg.setContentView(not_notify_layout);
		dlg.show();
		WindowManager windowManager = ((Activity) context).getWindowManager();
		dlg.getWindow();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.x = 0;
		lp.gravity = Gravity.CENTER;
		lp.width = display.getWidth() - TextUtil.dip2px(context, 10);
		dlg.getWindow().setAttributes(lp);
		return dlg;
	}

	/**
	 * Confirmation step for removing all of an inviter's trips, reached from showDeleteDialog.
	 * Only the right button acts: it passes the trip's inviter id to deleteAll and then dismisses.
	 */
	public static Dialog showDeleteAll(final Context context,
			final BaseTrip baseTrip, final ICallDeleteListener callback) {
		final Dialog dlg = new Dialog(context, R.style.Pop_Ui);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		RelativeLayout delete_all_layout = (RelativeLayout) inflater.inflate(
				R.layout.delete_all_trip_dia, null);
		TextView dialogLeftBtn = (TextView) delete_all_layout
				.findViewById(R.id.dialogLeftBtn);
		TextView dialogRightBtn = (TextView) delete_all_layout
				.findViewById(R.id.dialogRightBtn);
		dialogLeftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dialogRightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.deleteAll(baseTrip.getInviter_id());
				dlg.dismiss();

			}
		});
		dlg.setCanceledOnTouchOutside(false);
		dlg.setContentView(delete_all_layout);
		dlg.show();
		WindowManager windowManager = ((Activity) context).getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		dlg.getWindow();
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.x = 0;
		lp.gravity = Gravity.CENTER;
		lp.width = display.getWidth() - TextUtil.dip2px(context, 10);
		dlg.getWindow().setAttributes(lp);
		return dlg;
	}

	/**
	 * Reuses the delete-all confirmation layout, replacing its title with the delete_tag_dialog
	 * string. Confirming passes the given tag to deleteTag and then dismisses.
	 */
	public static Dialog showDeleteTag(final Context context,
			final String tag, final IDeleteTagListener callback) {
		final Dialog dlg = new Dialog(context, R.style.Pop_Ui);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		RelativeLayout delete_tag_layout = (RelativeLayout) inflater.inflate(
				R.layout.delete_all_trip_dia, null);

		TextView dialogTitle = (TextView) delete_tag_layout
				.findViewById(R.id.dialogTitle);

		TextView dialogLeftBtn = (TextView) delete_tag_layout
				.findViewById(R.id.dialogLeftBtn);
		TextView dialogRightBtn = (TextView) delete_tag_layout
				.findViewById(R.id.dialogRightBtn);
		dialogTitle.setText(context.getResources().getString(R.string.delete_tag_dialog));	
		dialogLeftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dialogRightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.deleteTag(tag);
				dlg.dismiss();

			}
		});
		dlg.setCanceledOnTouchOutside(false);
		dlg.setContentView(delete_tag_layout);
		dlg.show();
		WindowManager windowManager = ((Activity) context).getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		dlg.getWindow();
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.x = 0;
		lp.gravity = Gravity.CENTER;
		lp.width = display.getWidth() - TextUtil.dip2px(context, 10);
		dlg.getWindow().setAttributes(lp);
		return dlg;
	}

	/**
	 * Contact card bottom sheet filled from the member map, which uses the keys avatar, name,
	 * title, company, phone and member_id. It offers call, SMS and add-to-contacts actions, plus a
	 * delete action only when deleteUserListener is non-null. Tapping the blurred background
	 * closes the card.
	 */
	public static Dialog showContactCard(final Context context,
			ImageLoader imageLoader, final HashMap<String, String> member,
			final IDeleteUserListener deleteUserListener) {
		final Dialog dlg = new Dialog(context, R.style.Pop_Ui);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		LinearLayout card_layout = (LinearLayout) inflater.inflate(
				R.layout.contact_card, null);
		RelativeLayout rl_height = (RelativeLayout) card_layout
				.findViewById(R.id.rl_person);
		final LinearLayout rl_bg = (LinearLayout) card_layout
				.findViewById(R.id.dialog_bg);

		// The avatar is cropped to a circle by CircleBitmapDisplayer, cached on disk, and decoded
		// as RGB_565. contact_person_bg2 replaces it when the avatar URL is empty or fails to
		// load.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.contact_person_bg2)
				.showImageOnFail(R.drawable.contact_person_bg2)
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new CircleBitmapDisplayer()).build();

		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(card_layout);
		dlg.show();

		TextView tv_name = (TextView) card_layout.findViewById(R.id.tv_name);
		TextView tv_position = (TextView) card_layout
				.findViewById(R.id.tv_position);
		TextView tv_company = (TextView) card_layout
				.findViewById(R.id.tv_company);
		ImageButton tv_call_item = (ImageButton) card_layout
				.findViewById(R.id.tv_call_item);
		ImageButton tv_smsto_item = (ImageButton) card_layout
				.findViewById(R.id.tv_smsto_item);
		ImageButton tv_add_mail_list = (ImageButton) card_layout
				.findViewById(R.id.tv_add_mail_list);
		ImageButton tv_delete = (ImageButton) card_layout
				.findViewById(R.id.tv_delete_item);
		ImageView iv_person_img = (ImageView) card_layout
				.findViewById(R.id.iv_person_img);
		LinearLayout delete_layout = (LinearLayout) card_layout
				.findViewById(R.id.delete_layout);
		TextView tv_person_pic_frame = (TextView) card_layout
				.findViewById(R.id.tv_person_pic_frame);

		// Blurred screenshot of the current activity as the dialog background
		BitmapDrawable drawable = new BitmapDrawable(Blur.fastblur(context,ImageUtils.decodeBitmap(ImageUtils.takeScreenShot((Activity)context)), 12));

		// The layout background is the blurred screenshot taken above, so the card appears over a
		// blurred copy of the current screen.
		rl_bg.setBackgroundDrawable(drawable);

		// Taps on the full-size background close the dialog. Taps on the card itself are consumed
		// below, so they never reach this listener.
		rl_bg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dlg.dismiss();
			}
		});
		// This looks up the same rl_person view as rl_height above, so visibility and the
		// click-swallowing listener apply to one view.
		RelativeLayout rl_person = (RelativeLayout) card_layout
				.findViewById(R.id.rl_person);

		imageLoader.displayImage(member.get("avatar"), iv_person_img, options);

		// Each text field falls back to a fixed placeholder label when its map value is null or
		// empty.
		if (member.get("name") != null && !member.get("name").equals("")) {
			tv_name.setText(member.get("name"));
		} else {
			tv_name.setText("名称");
		}
		if (member.get("title") != null && !member.get("title").equals("")) {
			tv_position.setText(member.get("title"));
		} else {
			tv_position.setText("职位");
		}
		if (member.get("company") != null && !member.get("company").equals("")) {
			tv_company.setText(member.get("company"));
		} else {
			tv_company.setText("公司");
		}
		// INVISIBLE rather than GONE keeps the person block's space in the layout when there is no
		// name, so the card's size does not change.
		if (member.get("name") != null && !member.get("name").equals("")) {
			rl_person.setVisibility(View.VISIBLE);
		} else {
			rl_person.setVisibility(View.INVISIBLE);
		}

		// Consume clicks on the card so they don't reach the background
		rl_height.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

			}
		});
		// Raising the photo and its frame above their siblings keeps them drawn on top of
		// overlapping views in the layout.
		iv_person_img.bringToFront();
		tv_person_pic_frame.bringToFront();
		tv_call_item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A number made of spaces counts as empty and shows a toast instead of dialing. A
				// null phone value throws here. The untrimmed value is what gets dialed.
				// ACTION_CALL dials straight away and needs the CALL_PHONE permission.
				if (member.get("phone").trim().length() != 0) {
					Intent phoneIntent = new Intent("android.intent.action.CALL",
							Uri.parse("tel:" + member.get("phone")));
					context.startActivity(phoneIntent);
				} else {
					ToastUtil.show(context, "手机号码不能为空!");
				}
			}
		});
		tv_smsto_item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The SMS action makes no empty check, so an empty phone opens the messaging app
				// with no recipient.
				Intent sendIntent = new Intent("android.intent.action.SENDTO",
						Uri.parse("smsto:" + member.get("phone")));
				context.startActivity(sendIntent);
			}
		});
		tv_add_mail_list.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Intent.ACTION_INSERT,
						ContactsContract.Contacts.CONTENT_URI);
				// The name and phone extra keys equal the values of
				// ContactsContract.Intents.Insert.NAME and PHONE, so the contact editor opens
				// prefilled.
				intent.putExtra("name", member.get("name"));
				intent.putExtra("phone", member.get("phone"));
				context.startActivity(intent);
			}
		});
		// The delete row appears only when a listener is given. Deleting passes member_id and then
		// closes the card.
		if (deleteUserListener != null) {
			delete_layout.setVisibility(View.VISIBLE);
			tv_delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteUserListener.deleteUser(member.get("member_id"));
					dlg.dismiss();
				}
			});
		} else {
			delete_layout.setVisibility(View.GONE);
		}

		// The card is pinned to the bottom at full display width with the same animation as the
		// friend search.
		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();
		Window dialogWindow = dlg.getWindow();
		dialogWindow.setWindowAnimations(R.style.popuStyleContect2);
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.gravity = Gravity.BOTTOM;
		lp.width = display.getWidth();
		dlg.getWindow().setAttributes(lp);
		return dlg;
	}

	/**
	 * Centered confirmation that is narrower than the other centered dialogs, using the dip2px
	 * value for 100 as the margin. Only the right button calls setNotRead, after dismissing.
	 */
	public static Dialog showNotReads(final Context context,
			final INotReadListener notReadListener) {
		final Dialog dlg = new Dialog(context, R.style.Pop_Ui);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		RelativeLayout not_read_layout = (RelativeLayout) inflater.inflate(
				R.layout.not_read_dialog_layout, null);
		TextView dialogLeftBtn = (TextView) not_read_layout
				.findViewById(R.id.dialogLeftBtn);
		TextView dialogRightBtn = (TextView) not_read_layout
				.findViewById(R.id.dialogRightBtn);
		dialogLeftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dialogRightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				notReadListener.setNotRead();
			}
		});
		dlg.setCanceledOnTouchOutside(false);
		dlg.setContentView(not_read_layout);
		dlg.show();
		WindowManager windowManager = ((Activity) context).getWindowManager();
		dlg.getWindow();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.x = 0;
		lp.gravity = Gravity.CENTER;
		lp.width = display.getWidth() - TextUtil.dip2px(context, 100);
		dlg.getWindow().setAttributes(lp);
		return dlg;
	}

	/**
	 * Centered call/SMS chooser titled with the phone number. Call checks only that phone is
	 * non-empty, so unlike the contact card a number of spaces is still dialed. A null phone
	 * throws at the length check. An empty number shows a toast and leaves the dialog open.
	 */
	public static Dialog showPersonContact(final Context context,
			final String phone) {
		final Dialog dlg = new Dialog(context, R.style.Pop_Ui);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		RelativeLayout contactlayout = (RelativeLayout) inflater.inflate(
				R.layout.contacts_dialog, null);
		TextView titleTextView = (TextView) contactlayout
				.findViewById(R.id.dialogTitle);
		titleTextView.setText(phone);
		TextView cancel = (TextView) contactlayout.findViewById(R.id.cancel_btn);
		TextView call = (TextView) contactlayout.findViewById(R.id.call_btn);
		TextView message = (TextView) contactlayout.findViewById(R.id.message_btn);

		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		call.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (phone.length() != 0) {
					Intent phoneIntent = new Intent("android.intent.action.CALL",
							Uri.parse("tel:" + phone));
					context.startActivity(phoneIntent);
					dlg.dismiss();
				} else {
					ToastUtil.show(context, "手机号码不能为空!");
				}
			}
		});

		message.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// SMS starts without any check, and the dialog closes right after the messaging
				// app is launched.
				Intent sendIntent = new Intent("android.intent.action.SENDTO",
						Uri.parse("smsto:" + phone));
				context.startActivity(sendIntent);
				dlg.dismiss();
			}
		});

		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(contactlayout);
		dlg.show();
		WindowManager windowManager = ((Activity) context).getWindowManager();
		dlg.getWindow();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.x = 0;
		lp.gravity = Gravity.CENTER;
		lp.width = display.getWidth();
		dlg.getWindow().setAttributes(lp);
		return dlg;
	}

	/**
	 * Callback for showSelectPicture: camera or gallery, each called before the sheet closes.
	 */
	static public interface ICallPictureListener {
		public void startCarmer();

		public void choosePicture();
	}

	/**
	 * Callback for showDeleteDialog and showDeleteAll. deleteAll is reached only through the
	 * second, confirming dialog.
	 */
	static public interface ICallDeleteListener {
		public void deleteTrip(BaseTrip baseTrip);

		public void addBlacklist(String parentId, String userId);

		public void deleteAll(String userId);
	}

	/**
	 * Callback for showDeleteTag, given the tag passed into that method.
	 */
	static public interface IDeleteTagListener {
		public void deleteTag(String tagName);
	}

	/**
	 * Callback for showEnterTrip, given the read-only text that was shown.
	 */
	static public interface IPasteCallBack {
		public void pasteTrip(String share);
	}

	static public interface INotReadListener {
		public void setNotRead();
	}

	/**
	 * Callback for showEmailInput. When bind is false, both strings are empty.
	 */
	static public interface IBindEmailListener {
		public void bind(boolean bind, String bindEmail, String bindPassword);
	}

	/**
	 * Callback for showInputPerson, given the trimmed input.
	 */
	static public interface IInputPersonListener {
		public void submit(String input);
	}

	static public interface INotNotifyListener {
		public void notifyYes();

		public void notifyNo();
	}

	/**
	 * Callback for showContactCard's delete action, given the member_id value from the map.
	 */
	static public interface IDeleteUserListener {
		public void deleteUser(String friendId);
	}

	static public interface ICallExitListener {
		public void exit();
	}

	/**
	 * Callback for a row tap in showAppInstall, given the zero-based row position.
	 */
	static public interface IClickItemListener {
		public void click(int Position);
	}

	/**
	 * Maximum number of characters showInputPerson allows when isLimit is true, enforced through a
	 * LengthFilter.
	 */
	public static final int limitNum = 20;
}
