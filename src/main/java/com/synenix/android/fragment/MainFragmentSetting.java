/*
 * Drives a settings screen that shows the stored profile (name, job title, company, avatar), the
 * version state and a calendar switch, and opens the related settings activities. Text edits go
 * through PopUi input dialogs into setProfile, which sends the fields to the profile service and,
 * on success, stores them through LocalHelper and updates the labels. An avatar change runs as a
 * chain of activity results: an image is picked or captured into avaterFile, cropped to 64 by 64,
 * saved and uploaded, and the returned URL is passed to setProfile. When the stored sync flag is
 * set, creating the view also reads one upcoming calendar event and posts it to the calendar sync
 * service.
 */
package com.synenix.android.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.synenix.android.BlackListActivity;
import com.synenix.android.FeedBackActivity;
import com.synenix.android.PersonSettingActivity;
import com.synenix.android.R;
import com.synenix.android.RemindActivity;
import com.synenix.android.SynAccountListActivity;
import com.synenix.android.ThirdPartyAccountListActivity;
import com.synenix.android.WithTripApplication;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.net.util.WithTripParam;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.ui.PopUi;
import com.synenix.android.ui.PopUi.IInputPersonListener;
import com.synenix.android.util.LocalHelper;
import com.synenix.android.util.MultiMediaUtil;
import com.synenix.android.util.TextUtil;
import com.synenix.android.util.ToastUtil;
import com.synenix.android.util.UpdateManager;
import com.synenix.android.view.SlideSwitchView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragmentSetting extends Fragment {
	RelativeLayout person_setting;
	RelativeLayout alarm_layout;
	TextView alarm;
	RelativeLayout rl_bing_email;
	RelativeLayout rl_feedback;
	TextView version;
	String versionName;
	SharedPreferences getshare;
	RelativeLayout rl_update;
	ImageView profile_image;
	UpdateManager manager;
	File avaterFile;
	RelativeLayout rl_calendar_to_cc;
	TextView tvName, tvJobTitle, tvCompany;
	RelativeLayout rlBlacklist;
	RelativeLayout third_party_layout;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to
	 * continue the avatar chain at the right step.
	 */
	private final int CHOOSE_FILE = 1;
	private final int START_CARMER = 2;
	private final int ZOOM_OK = 3;
	private final String FILE_NAME = "cc_phone.png";
	/**
	 * Same location that updatePhoto writes the cropped bitmap to (PATH_IMAGE plus FILE_NAME), so
	 * avaterFile always names the file that gets uploaded.
	 */
	String file_path = WithTripParam.PATH_IMAGE + "/" + FILE_NAME;

	SlideSwitchView slideSwitchView;

	private static String calanderURL = "content://com.android.calendar/calendars";
	private static String calanderEventURL = "content://com.android.calendar/events";
	private static String calanderRemiderURL = "content://com.android.calendar/reminders";

	/**
	 * Holds the URL returned by the last successful upload; updatePhoto sets it and passes it
	 * straight on to setProfile.
	 */
	String avatar = "";
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built in onCreateView and reused by setProfile when it redisplays a new avatar, so
	 * setProfile relies on the view having been created first.
	 */
	DisplayImageOptions options;
	/**
	 * Only the most recent dialog is kept; a second showDialogMessage call replaces the reference,
	 * and dimissDialog then reaches only the newer dialog.
	 */
	private ProgressDialog progDialog = null;
	/**
	 * Copy of the "update" preference; "1" and "0" pick the version label in onCreateView, and
	 * onResume refreshes it.
	 */
	String imgShow = "1";

	ProgressBar loading;
	/**
	 * Resolves the string resource and delegates to the String overload.
	 */
	public void showDialogMessage(int resid) {
		showDialogMessage(getResources().getString(resid));
	}

	public void showDialogMessage(String msg) {
		View baseView = LayoutInflater.from(getActivity()).inflate(
				R.layout.progress_dialog, null);
		TextView dialog_msg = (TextView) baseView
				.findViewById(R.id.progress_dialog_msg);
		dialog_msg.setText(msg);
		// A new dialog is created on every call rather than reused.
		progDialog = new ProgressDialog(getActivity());
		progDialog.show();
		progDialog.setIndeterminate(false);
		progDialog.setCancelable(false);
		// The custom layout is set after show(), once the dialog has built its own content, so it
		// replaces that content instead of being overwritten by it.
		progDialog.setContentView(baseView);
		// Because the dialog is not cancelable, this listener runs only if cancel() is called in
		// code; it then dismisses the dialog and asks HttpUtil's client to cancel requests made
		// for this activity.
		progDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						progDialog.dismiss();
						HttpUtil.getClient().cancelRequests(getActivity(),
								true);
					}

				});
	}

	/**
	 * Safe to call before any dialog was shown, since a null reference is skipped.
	 */
	public void dimissDialog() {
		if (progDialog != null) {
			progDialog.dismiss();
		}

	}
	/**
	 * Binds the views, restores the switch and version label from SharedPreferences, wires each
	 * row to its activity or edit dialog, and fills the profile from values stored by LocalHelper.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contactsLayout = inflater.inflate(R.layout.main_setting,
				container, false);
		rl_update = (RelativeLayout) contactsLayout
				.findViewById(R.id.rl_update);
		profile_image = (ImageView) contactsLayout
				.findViewById(R.id.imageView1);
		rl_bing_email = (RelativeLayout) contactsLayout
				.findViewById(R.id.rl_bing_email);
		alarm_layout = (RelativeLayout) contactsLayout
				.findViewById(R.id.alarm_layout);
		rl_feedback = (RelativeLayout) contactsLayout
				.findViewById(R.id.rl_feedback);
		rl_calendar_to_cc = (RelativeLayout) contactsLayout
				.findViewById(R.id.calendar_to_cc);
		person_setting = (RelativeLayout) contactsLayout
				.findViewById(R.id.person_setting);

		tvName = (TextView) contactsLayout.findViewById(R.id.tv_name);
		tvJobTitle = (TextView) contactsLayout.findViewById(R.id.tv_job_title);
		tvCompany = (TextView) contactsLayout.findViewById(R.id.tv_company);
		rlBlacklist = (RelativeLayout) contactsLayout
				.findViewById(R.id.rl_blacklist);
		third_party_layout = (RelativeLayout) contactsLayout
				.findViewById(R.id.third_party_layout);
		loading = (ProgressBar) contactsLayout.findViewById(R.id.loading);
		slideSwitchView = (SlideSwitchView) contactsLayout
				.findViewById(R.id.switch_btn);
		// The stored flag is the inverse of the switch: checked means isSyn is false, so a stored
		// true shows the switch off and triggers the one-time calendar upload below.
		boolean isSyn = getActivity()
				.getSharedPreferences("cc_to", Context.MODE_PRIVATE)
				.getBoolean("isSyn", false);
		slideSwitchView.setChecked(!isSyn);
		if (isSyn) {
			calendarToCc();

		}
		avaterFile = new File(file_path);

		manager = new UpdateManager(getActivity());
		// The "update" value defaults to "1", so with nothing stored the label shows the current
		// version name and the row gets no click handler.
		getshare = getActivity().getSharedPreferences("infos", Context.MODE_PRIVATE);
		String update = getshare.getString("update", "1");
		versionName = manager.getVersionName(getActivity());
		imgShow = update;
		version = (TextView) contactsLayout.findViewById(R.id.textView4);
		if (imgShow.equals("1")) {
			version.setText(getActivity().getResources().getString(
					R.string.this_version)
					+ versionName);
		} else if (imgShow.equals("0")) {
			version.setText(getActivity().getResources().getString(
					R.string.new_version));
			rl_update.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					manager.update();
				}
			});

		}
		// An empty placeholder file is created so that later streams and file Uris have a target;
		// if the image directory is missing this fails, and the failure is only printed.
		if (!avaterFile.exists()) {
			try {
				avaterFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		person_setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(getActivity(), PersonSettingActivity.class);
				startActivity(i);

			}

		});
		third_party_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.setClass(getActivity(), ThirdPartyAccountListActivity.class);
				getActivity().startActivity(i);

			}
		});
		alarm_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.setClass(getActivity().getApplicationContext(),
						RemindActivity.class);
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
			}
		});
		slideSwitchView
				.setOnChangeListener(new SlideSwitchView.OnSwitchChangedListener() {

					@Override
					public void onSwitchChange(SlideSwitchView switchView,
							boolean isChecked) {
						// Writes the inverse of isChecked, matching how the flag is read when the
						// view is created.
						getActivity()

						.getSharedPreferences("cc_to", Context.MODE_PRIVATE)
								.edit().putBoolean("isSyn", !isChecked)
								.commit();

					}
				});
		rl_bing_email.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						SynAccountListActivity.class);
				startActivity(intent);

				getActivity().overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
			}

		});

		rl_feedback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FeedBackActivity.class);
				startActivity(intent);

				getActivity().overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
			}

		});
		rlBlacklist.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), BlackListActivity.class);
				startActivity(intent);

				getActivity().overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
			}

		});

		tvName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PopUi.showInputPerson(getActivity(),
						getString(R.string.notify_input_name), tvName.getText()
								.toString(),
						new IInputPersonListener() {

							@Override
							public void submit(String msg) {
								// Only the name is sent; the other fields go as empty strings,
								// which setProfile treats as "not changed".
								setProfile(msg, "", "", "");
							}
						}, false);

			}
		});

		tvJobTitle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PopUi.showInputPerson(getActivity(),
						getString(R.string.notify_input_job),
						tvJobTitle.getText().toString(),
						new IInputPersonListener() {
							@Override
							public void submit(String msg) {
								// The current name is sent with the new job title, so a title edit
								// also re-saves the name; company and avatar stay empty and are
								// left untouched.
								setProfile(tvName.getText().toString().trim(),
										"", msg, "");
							}
						}, false);
			}
		});
		tvCompany.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PopUi.showInputPerson(getActivity(),
						getString(R.string.notify_input_comany),
						tvCompany.getText().toString(),
						new IInputPersonListener() {
							@Override
							public void submit(String msg) {
								// Same pattern as the title edit: current name plus the new
								// company value.
								setProfile(tvName.getText().toString().trim(),
										"", "", msg);
							}
						}, false);
			}
		});
		// Rounded corners with radius 20; an empty URI and a failed load both fall back to the
		// same drawable.
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.url_image_loading) // resource or
																// drawable
			.showImageForEmptyUri(R.drawable.push) // resource or drawable
			.showImageOnFail(R.drawable.push) // resource or drawable
			.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer(20)) // 设置成圆角图片
			.build();
		// Loads the stored avatar URL; the ProgressBar is shown while loading and hidden on both
		// completion and failure.
		imageLoader.displayImage(LocalHelper.getDataByKey(getActivity(),
				"avatar"), profile_image, options,
				new SimpleImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						loading.setVisibility(View.VISIBLE);

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {

						loading.setVisibility(View.GONE);
						ToastUtil.show(
								getActivity(),
								getActivity().getResources().getString(
										R.string.file_check_sd_card));
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {

						loading.setVisibility(View.GONE);
					}
				});
		tvName.setText(LocalHelper.getDataByKey(getActivity(), "name"));
		tvCompany.setText(LocalHelper.getDataByKey(getActivity(), "company"));
		tvJobTitle.setText(LocalHelper.getDataByKey(getActivity(), "job_title"));
		
		

		return contactsLayout;
	}

	/**
	 * Opens the system picker for images from external media storage; the result comes back as
	 * CHOOSE_FILE.
	 */
	private void showFileChoose() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(intent, CHOOSE_FILE);
	}

	private Bitmap getScreen() {
		// 获取屏幕大小
		WindowManager windowManager = getActivity().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();

		Bitmap bmp = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		View decorview = getActivity().getWindow().getDecorView();
		decorview.setDrawingCacheEnabled(true);
		bmp = decorview.getDrawingCache();
		return bmp;

	}

	/**
	 * Sends all four fields plus the application's ssid as GET parameters. On state 0 each field
	 * that was passed non-empty is saved locally from the server's "profile" object and the label
	 * shows the value that was passed in. For example, setProfile("Ann", "", "Dev", "") saves name
	 * and job_title, while company and avatar keep their stored values. An empty name is likewise
	 * skipped.
	 */
	public void setProfile(final String name, final String avatar,
			final String title, final String company) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("name", name);
		param.put("avatar", avatar);
		param.put("title", title);
		param.put("company", company);
		param.put("ssid",
				((WithTripApplication) getActivity().getApplication())
						.getSSID());
		showDialogMessage(R.string.busy_set_person_info);
		HttpUtil.get("https://api.service.example/UserProfile/setProfile",
				new RequestParams(param), new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String result = new String(responseBody);

						// The busy dialog is dismissed before parsing, so it closes even when the
						// reply is not valid JSON.
						dimissDialog();
						try {
							JSONObject objdata = new JSONObject(result);
							int state = Integer.parseInt(objdata.get("state")
									.toString());
							// Any non-zero state shows the server's "error" text as a toast and
							// changes no stored value.
							if (state == 0) {
								JSONObject objProfile = objdata
										.getJSONObject("profile");
								if (!name.equals("")) {
									LocalHelper.SaveLocal(getActivity(),
											"name", objProfile.get("name")
													.toString());
									// Local storage gets the server's value, while the label gets
									// the value that was passed in.
									tvName.setText(name);
								}
								if (!title.equals("")) {
									LocalHelper.SaveLocal(getActivity(),
											"job_title",
											objProfile.get("job_title")
													.toString());
									tvJobTitle.setText(title);
								}
								if (!company.equals("")) {
									LocalHelper.SaveLocal(getActivity(),
											"company", objProfile
													.get("company").toString());
									tvCompany.setText(company);
								}
								// A new avatar is stored first, then the loader is pointed at the
								// stored URL so the image view and the stored key stay in step.
								if (!avatar.equals("")) {
									LocalHelper.SaveLocal(getActivity(),
											"avatar", objProfile.get("avatar")
													.toString());
									imageLoader.displayImage(
											LocalHelper.getDataByKey(
													getActivity(), "avatar"),
											profile_image, options,
											new SimpleImageLoadingListener() {

												@Override
												public void onLoadingStarted(
														String imageUri,
														View view) {
													loading.setVisibility(View.VISIBLE);

												}

												@Override
												public void onLoadingFailed(
														String imageUri,
														View view,
														FailReason failReason) {

													loading.setVisibility(View.GONE);
													ToastUtil
															.show(getActivity(),
																	getActivity()
																			.getResources()
																			.getString(
																					R.string.file_check_sd_card));
												}

												@Override
												public void onLoadingComplete(
														String imageUri,
														View view,
														Bitmap loadedImage) {
													loading.setVisibility(View.GONE);
												}
											});

								}

							} else {
								MessageShow.showToast(objdata.get("error")
										.toString(), getActivity());
							}

						} catch (JSONException e) {

							// A malformed reply shows the parser's message and leaves every stored
							// value as it was.
							MessageShow.show(e.getMessage(), getActivity());

						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

						dimissDialog();
						// A failure with no body just closes the dialog without any message.
						if (responseBody != null) {
							String result = new String(responseBody);
							MessageShow.show(result, getActivity());
						}

					}
				});

	}

	/**
	 * Only RESULT_OK results continue the avatar chain; a cancelled picker, camera or crop ends it
	 * silently.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == getActivity().RESULT_OK) {
			switch (requestCode) {
			case CHOOSE_FILE:
				if (resultCode == getActivity().RESULT_OK) {
					try {
						InputStream inputStream = getActivity()
								.getContentResolver().openInputStream(
										data.getData());
						// The picked content is copied into avaterFile so the crop step gets a
						// file Uri, the same kind the camera path produces.
						FileOutputStream fileOutputStream = new FileOutputStream(
								avaterFile);
						MainFragmentSetting.copyStream(inputStream,
								fileOutputStream);
						fileOutputStream.close();
						inputStream.close();
						this.startPhotoZoom(Uri.fromFile(avaterFile));
					} catch (IOException e) {
						// Failing to open or write either stream stops the chain at this step, and
						// a save-failure toast is shown.
						ToastUtil.show(
								getActivity().getApplicationContext(),
								getActivity().getResources().getString(
										R.string.save_file_fail));
					}
				}

				break;
			case START_CARMER:
				// The camera wrote into avaterFile through EXTRA_OUTPUT; cropping starts only when
				// external storage is mounted.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					this.startPhotoZoom(Uri.fromFile(avaterFile));
				}

				break;
			case ZOOM_OK:
				// A null Intent from the crop step ends the chain without uploading.
				if (data != null) {
					updatePhoto(data);
				}

				break;

			default:
				break;
			}
		}

	}

	/**
	 * Creates the image directory if needed and asks the camera to write straight into avaterFile;
	 * the result returns as START_CARMER.
	 */
	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File dir = new File(WithTripParam.PATH_IMAGE);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(avaterFile));
		startActivityForResult(intent, START_CARMER);
	}

	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 64);
		intent.putExtra("outputY", 64);
		// With return-data the cropped bitmap comes back in the result Intent's "data" extra,
		// which updatePhoto reads.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, ZOOM_OK);
	}

	/**
	 * Final step of the avatar chain: saves the cropped bitmap over FILE_NAME in the image
	 * directory, uploads avaterFile with a thumbnail flag and its MD5, and on state "0" passes the
	 * returned URL to setProfile together with the current name.
	 */
	private void updatePhoto(Intent data) {
		Bitmap bmap = data.getParcelableExtra("data");
		if (bmap == null) {
			// the crop app handed back no picture
			ToastUtil.show(getActivity().getApplicationContext(),
					getActivity().getResources().getString(R.string.no_picture));
			return;
		}
		// The save must happen before the upload parameters are built, because both the upload and
		// its MD5 read avaterFile from disk.
		MultiMediaUtil.savePhotoToSDCard(bmap, WithTripParam.PATH_IMAGE,
				FILE_NAME);
		// The bitmap is recycled once it has been written to disk, as the upload only needs the
		// file.
		bmap.recycle();
		showDialogMessage(R.string.busy_submit);
		RequestParams params = new RequestParams();
		try {
			// Adding the file can throw FileNotFoundException, which skips the upload and shows
			// the no-picture toast.
			params.put("file", avaterFile);
			params.put("thumb", 1);
			params.put("md5file", TextUtil.MD5OfFile(avaterFile));
			HttpUtil.post("https://api.service.example/Utility/applyUpload", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							// This dialog is closed before setProfile opens its own, so only one
							// busy dialog is held at a time.
							dimissDialog();
							String result = new String(responseBody);
							try {
								JSONObject data = new JSONObject(result);
								if (data.get("state").toString().equals("0")) {
									// The URL is kept in the avatar field and sent as the only
									// non-empty optional field, so setProfile stores and
									// redisplays just the avatar and name.
									avatar = data.get("url").toString();
									setProfile(tvName.getText().toString()
											.trim(), avatar, "", "");

								} else {
									MessageShow.showToast(data.get("error")
											.toString(), getActivity());
								}
							} catch (JSONException e) {
								// A malformed upload reply is only printed; the dialog has already
								// closed and no message is shown.
								e.printStackTrace();
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {

							dimissDialog();
							if (responseBody != null) {
								String result = new String(responseBody);
								// The server body, when present, is appended to the failure text.
								ToastUtil.show(getActivity()
										.getApplicationContext(),
										getActivity()
												.getResources()
												.getString(
														R.string.upload_file_fail)
												+ result);
							} else {
								ToastUtil.show(
										getActivity().getApplicationContext(),
										getActivity().getResources().getString(
												R.string.upload_file_fail));
							}

						}

					});
		} catch (FileNotFoundException e) {
			ToastUtil.show(
					getActivity().getApplicationContext(),
					getActivity().getResources().getString(
							R.string.no_picture));
			e.printStackTrace();
		}
	}

	/**
	 * Writes the bitmap as PNG; for this lossless format the quality argument 100 has no effect on
	 * the result. The stream is closed in finally even when writing fails.
	 */
	public void saveImage(Bitmap bitmap, File localFile) {

		FileOutputStream foutput = null;
		try {

			foutput = new FileOutputStream(localFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, foutput);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ToastUtil.show(
					getActivity().getApplicationContext(),
					getActivity().getResources().getString(
							R.string.save_file_fail));
		} finally {
			if (foutput != null) {
				try {
					foutput.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Copies until read returns -1, in chunks of up to 1024 bytes; an empty input writes nothing.
	 * Neither stream is closed here, so the caller owns both.
	 */
	public static void copyStream(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	private void calendarToCc() {
		// The selection keeps events whose start is later than the current time in milliseconds;
		// no sort order is given, so the provider decides which row comes first.
		Cursor eventCursor = getActivity().getContentResolver().query(
				Uri.parse(calanderEventURL),
				new String[] { "_id", "allDay", "dtstart", "dtend",
						"description", "eventLocation", "dtstart", "title" },
				"dtstart" + ">" + System.currentTimeMillis(),
				null, null);
		JSONArray ja = new JSONArray();
		// Only the first upcoming event found is sent
		if (eventCursor.getCount() > 0 && eventCursor.moveToNext()) {
			// getCount() above 0 together with moveToNext() places the cursor on its first row
			// before any column is read.
			JSONObject jo = new JSONObject();
			int eventId = eventCursor.getInt(eventCursor
					.getColumnIndex("_id"));
			String allDay = eventCursor.getString(eventCursor
					.getColumnIndex("allDay"));

			String startDate = eventCursor.getString(eventCursor
					.getColumnIndex("dtstart"));
			String endDate = eventCursor.getString(eventCursor
					.getColumnIndex("dtend"));
			String notes = eventCursor.getString(eventCursor
					.getColumnIndex("description"));
			String location = eventCursor.getString(eventCursor
					.getColumnIndex("eventLocation"));
			String url = eventCursor.getString(eventCursor
					.getColumnIndex("dtstart"));
			String title = eventCursor.getString(eventCursor
					.getColumnIndex("title"));
			try {
				jo.put("allDay", allDay);
				// Cutting the millisecond clock to its first 10 digits gives whole seconds while
				// the value has 13 digits; the same cut is applied to the start and end times
				// below.
				jo.put("lastModifiedDate",
						String.valueOf(System.currentTimeMillis()).substring(
								0, 10));
				// A missing or empty end time is sent as an empty string instead of being cut.
				if (endDate == null || endDate.equals("")) {
					jo.put("endDate", "");
				} else {
					jo.put("endDate", endDate.substring(0, 10));
				}

				jo.put("notes", notes);
				jo.put("location", location);
				// The start time is cut without a null check, unlike the end time.
				jo.put("startDate", startDate.substring(0, 10));
				jo.put("URL", "");

				jo.put("title", title);
				ja.put(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String data = ja.toString();
			if (data.length() > 0) {
				updataToCc(data);
			}
		}
		// The cursor is closed whether or not a row was found.
		eventCursor.close();

	}

	private void updataToCc(String data) {
		// the answer may come after this screen has gone, so the broadcast goes through the app
		final Context context = getActivity().getApplicationContext();
		HashMap<String, String> map = new HashMap<String, String>();
		// The upload is tied to the session through the application's ssid, the same parameter
		// setProfile sends.
		map.put("ssid", ((WithTripApplication)getActivity().getApplication()).getSSID());
		map.put("data", data);
		HttpUtil.post("https://api.service.example/Utility/syncCalendar",
				new RequestParams(map), new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String result = new String(responseBody);
						try {
							JSONObject jo = new JSONObject(result);
							String state = jo.get("state").toString();
							// Only state 0 sends the broadcast; other states and malformed replies
							// end quietly.
							if (Integer.parseInt(state) == 0) {
								Intent i = new Intent();
								i.setAction("com.synenix.synbroadcast");
								context.sendBroadcast(i);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// A failed sync has no visible effect on this screen.
						if (responseBody != null) {
							String result = new String(responseBody);
						}
					}

				});

	}
	@Override
	public void onResume() {
		super.onResume();
		// Default is null here, unlike "1" in onCreateView; the version label itself is set only
		// when the view is created.
		String update = getshare.getString("update", null);
		imgShow = update;
	}
}
