/*
 * Lets a new user build a profile: choose or shoot a photo, crop it square, upload it as the
 * avatar, then send name, title and company to the server and open the main screen. onCreate
 * creates the scratch file localFile on external storage and wires the head image and the submit
 * button. The gallery, camera and crop steps all read or write that one file. onActivityResult
 * chains the steps by request code: a pick or a capture leads to startPhotoZoom, and the crop
 * result is saved over localFile, uploaded, and its returned URL kept in avatar. setProfile later
 * sends avatar, so it is empty unless an upload has already succeeded.
 */
package com.synenix.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.synenix.android.fragment.MainViewPagerFragmentActivity;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.net.util.WithTripParam;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.ui.PopUi;
import com.synenix.android.util.LocalHelper;
import com.synenix.android.util.TextUtil;
import com.synenix.android.util.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterProfileActivity extends BaseActivity{
	/**
	 * Request codes for startActivityForResult; onActivityResult uses these values to tell the
	 * gallery, camera and crop results apart.
	 */
	static final int REQUEST_CODE_PICK_IMAGE = 0x12;
	static final int REQUEST_CODE_CAPTURE_CAMEIA = 0x11;
	static final int REQUEST_PHOTO_RESOULT = 0x13;
	/**
	 * Name of the single scratch image under WithTripParam.PATH_IMAGE, reused for picked, captured
	 * and cropped pictures alike.
	 */
	static final String PHONE_FILE = "cc_phone.png";
	/**
	 * Null when external storage is not mounted or the file could not be created; the head-image
	 * click then refuses to start, and onResume tries again.
	 */
	File localFile;
	ImageView ivHead;
	EditText etName,etComany,etPost;
	Button btnSubmit;
	ProgressBar pbLoading;
	DisplayImageOptions options;
	/**
	 * Set only by a successful upload, otherwise stays empty; setProfile then leaves the avatar
	 * parameter out.
	 */
	String avatar = "";
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results skip every branch and go straight to the super call.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_PICK_IMAGE) {
				try {
					// Gallery pick: copies the chosen content into localFile so the crop step
					// works on a file URI. The streams are closed only on success; an IOException
					// shows a toast and skips cropping.
					InputStream inputStream = getContentResolver().openInputStream(data.getData());					
				    FileOutputStream fileOutputStream = new FileOutputStream(localFile);
				    copyStream(inputStream, fileOutputStream);
				    fileOutputStream.close();
				    inputStream.close();
				    startPhotoZoom(Uri.fromFile(localFile));
				} catch (final IOException e) {
					ToastUtil.show(getApplicationContext(), getResources()
								.getString(R.string.save_file_fail));
				}
			}else if(requestCode == REQUEST_CODE_CAPTURE_CAMEIA){
				// The camera already wrote to this same path through EXTRA_OUTPUT, so cropping
				// starts from that file and data is not read.
				startPhotoZoom(Uri.fromFile(new File(WithTripParam.PATH_IMAGE,PHONE_FILE)));				
			} else if (requestCode == REQUEST_PHOTO_RESOULT) {
				// The crop intent asked for return-data, so the 64x64 bitmap comes back in the
				// "data" extra rather than in a file.
				Bitmap bmap = data.getParcelableExtra("data");
				if (bmap == null) {
					// the crop app handed back no picture
					ToastUtil.show(getApplicationContext(), getResources().getString(R.string.no_picture));
					return;
				}
				// Overwrites localFile with the cropped PNG before the upload; the bitmap is
				// recycled right after, so nothing may use it later.
				saveImage(bmap, localFile);
				bmap.recycle();
				showDialogMessage(R.string.busy_submit);
				RequestParams params = new RequestParams();
				try {
					// The request carries the file, a thumb flag and the file's MD5, and cer is
					// built by TextUtil.getCerMap from the same thumb and md5file values.
					params.put("file", localFile);
					params.put("thumb", 1);
					params.put("md5file", TextUtil.MD5OfFile(localFile));
					HashMap<String, String> map=new HashMap<String, String>();
					map.put("thumb", "1");
					map.put("md5file",TextUtil.MD5OfFile(localFile));
					params.put("cer", TextUtil.getCerMap(map));				
					HttpUtil.post("https://api.travel-app.example/Utility/applyUpload", params, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {		
							dimissDialog();							
							String result = new String(responseBody);
							try {
								JSONObject data = new JSONObject(result);
								// State "0" means success: the returned url becomes avatar, is
								// saved under the avatar key and is shown in ivHead, with the
								// progress bar visible while it loads.
								if(data.get("state").toString().equals("0")){
									avatar = data.get("url").toString();
									LocalHelper.SaveLocal(getApplicationContext(), "avatar", avatar);
									imageLoader.displayImage(avatar, ivHead,
											options, new SimpleImageLoadingListener() {
												@Override
												public void onLoadingStarted(String imageUri, View view) {
													pbLoading.setVisibility(View.VISIBLE);
												}
												@Override
												public void onLoadingFailed(String imageUri, View view,
														FailReason failReason) {
													pbLoading.setVisibility(View.GONE);
													ToastUtil.show(RegisterProfileActivity.this, getResources().getString(R.string.file_check_sd_card));
												}
												@Override
												public void onLoadingComplete(String imageUri, View view,
														Bitmap loadedImage) {
													pbLoading.setVisibility(View.GONE);
												}
											});
								}else{
									// Any other state shows the server's error text; a body that
									// is not valid JSON is only logged.
									MessageShow.showToast(data.get("error").toString(), RegisterProfileActivity.this);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}					
						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							dimissDialog();
							// Either way the user sees the same save-failed toast.
							if(responseBody != null){
								String result = new String(responseBody);
								ToastUtil.show(getApplicationContext(), getResources()
										.getString(R.string.save_file_fail));
							}else{
								ToastUtil.show(getApplicationContext(), getResources()
										.getString(R.string.save_file_fail));
							}
						}
					});
				} catch (FileNotFoundException e) {
					// Reached when params.put cannot open localFile.
					ToastUtil.show(getApplicationContext(), getResources()
							.getString(R.string.no_picture));
					e.printStackTrace();
				}				
				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because a window feature cannot be requested once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register_profile);
		ivHead = (ImageView) findViewById(R.id.iv_head);
		etName = (EditText) findViewById(R.id.et_name);
		etComany = (EditText) findViewById(R.id.et_company);		
		etPost = (EditText) findViewById(R.id.et_post);
		btnSubmit = (Button) findViewById(R.id.btn_submit);
		pbLoading = (ProgressBar) findViewById(R.id.loading);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {				
				// Only the name is required. The trimmed name, the current avatar URL, the post
				// and the company are sent, and the post goes out as title.
				if(checkDataInput()){
					setProfile(etName.getText().toString().trim(),
							avatar,
							etPost.getText().toString().trim(),
							etComany.getText().toString().trim());	
				}						
			}
		});
		

		
		ivHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a scratch file there is nowhere for camera or gallery output to go, so
				// the picker is not offered.
				if (localFile == null) {
					ToastUtil.show(getApplicationContext(), getResources()
							.getString(R.string.check_sd_card));
	                return;
	            }
				PopUi.showSelectPicture(RegisterProfileActivity.this,
						new PopUi.ICallPictureListener() {
							@Override
							public void startCarmer() {
								takePhoto();
							}
							@Override
							public void choosePicture() {
								showFileChoose();
							}
						});
			}
		});
		// First attempt to create the scratch file; onResume repeats it while the field is still
		// null.
		localFile = createFile(WithTripParam.PATH_IMAGE, PHONE_FILE);
		// Display settings for the uploaded avatar: a failure drawable for empty or failed URIs,
		// disk caching, exact scaling, RGB_565 bitmaps, EXIF orientation and a 300 ms fade-in.
		options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.url_image_failed)
			.showImageOnFail(R.drawable.url_image_failed)
			.resetViewBeforeLoading(true).cacheOnDisk(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();	
		
	}	
	
	/**
	 * Returns false and shows a toast when the trimmed name is empty; for example "   " trims to
	 * "" and is rejected.
	 */
	public boolean checkDataInput(){
		boolean bSuccess = true;		
		if(etName.getText().toString().trim().equals("")){
			ToastUtil.show(getApplicationContext(), getResources().getString(R.string.name_null));
			bSuccess = false;
		}
		return bSuccess;
	}
	/**
	 * Sends the profile as GET parameters along with the application's session id. The avatar key
	 * is left out when the URL is blank, for example before any upload.
	 */
	public void setProfile(String name,String avatar,String title,String company){
		HashMap<String, String> param = new HashMap<String, String>();	
		param.put("name", name);
		if(!avatar.trim().equals(""))
			param.put("avatar", avatar);
		param.put("title", title);
		param.put("company", company);
		param.put("ssid",((WithTripApplication) getApplication()).getSSID());
		showDialogMessage(R.string.busy_create_trip);
		HttpUtil.get("https://api.travel-app.example/UserProfile/setProfile", new RequestParams(param),
		new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				String result = new String(responseBody);								
				dimissDialog();
				JSONObject objdata;					
				try {
					objdata = new JSONObject(result);
					// The state is read as text and parsed to an int; 0 means success.
					int  state= Integer.parseInt(objdata.get("state").toString());
					if(state == 0){
						// On success the profile flag, the returned profile fields and the
						// reminder settings are all stored locally before the main screen opens.
						LocalHelper.SaveLocal(RegisterProfileActivity.this, "has_profile", "1");
						JSONObject objProfile = objdata.getJSONObject("profile");
						HashMap<String,String> profileMap=new HashMap<String, String>();
						profileMap.put("avatar", objProfile.get("avatar").toString());
						profileMap.put("name", objProfile.get("name").toString());
						profileMap.put("job_title", objProfile.get("job_title").toString());
						profileMap.put("company", objProfile.get("company").toString());
						profileMap.put("has_auth", objProfile.get("has_auth").toString());
						profileMap.put("user_id", objProfile.get("user_id").toString());
						LocalHelper.SaveLocal(RegisterProfileActivity.this, profileMap);
                        // Each reminder is stored twice: once converted by
                        // TextUtil.ConvertTimeRemind under remind1 to remind6, and once raw under
                        // its own key below. The numbering pairs flight with 1, train 2, hotel 3,
                        // meeting 4, party 5 and other 6.
                        LocalHelper.setArrayData(RegisterProfileActivity.this,
                                "remind3", TextUtil.ConvertTimeRemind(objProfile.get("hotel_remind").toString()));
                        LocalHelper.setArrayData(RegisterProfileActivity.this,
                                "remind6", TextUtil.ConvertTimeRemind(objProfile.get("other_remind").toString()));
                        LocalHelper.setArrayData(RegisterProfileActivity.this,
                                "remind4", TextUtil.ConvertTimeRemind(objProfile.get("meeting_remind").toString()));
                        LocalHelper.setArrayData(RegisterProfileActivity.this,
                                "remind1", TextUtil.ConvertTimeRemind(objProfile.get("flight_remind").toString()));
                        LocalHelper.setArrayData(RegisterProfileActivity.this,
                                "remind2", TextUtil.ConvertTimeRemind(objProfile.get("train_remind").toString()));
                        LocalHelper.setArrayData(RegisterProfileActivity.this,
                                "remind5", TextUtil.ConvertTimeRemind(objProfile.get("party_remind").toString()));
                        
                        LocalHelper.SaveLocal(RegisterProfileActivity.this,
            					"hotel_remind",objProfile.get("hotel_remind").toString());
            			LocalHelper.SaveLocal(RegisterProfileActivity.this,
            					"other_remind",objProfile.get("other_remind").toString());
            			LocalHelper.SaveLocal(RegisterProfileActivity.this,
            					"meeting_remind",objProfile.get("meeting_remind").toString());
            			LocalHelper.SaveLocal(RegisterProfileActivity.this,
            					"flight_remind",objProfile.get("flight_remind").toString());
            			LocalHelper.SaveLocal(RegisterProfileActivity.this,
            					"train_remind",objProfile.get("train_remind").toString());
            			LocalHelper.SaveLocal(RegisterProfileActivity.this,
            					"party_remind",objProfile.get("party_remind").toString());
            			
						// Finishing removes this screen, so pressing back does not return to
						// registration.
						Intent intent = new Intent(RegisterProfileActivity.this,MainViewPagerFragmentActivity.class);
						startActivity(intent);
						finish();
					}else{
						MessageShow.showToast(objdata.get("error").toString(), RegisterProfileActivity.this);
					}
				} catch (JSONException e) {
					MessageShow.show(e.getMessage(), RegisterProfileActivity.this);
				}								
			}					
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				dimissDialog();
				// Without a body, the only sign of failure is that the dialog closes.
				if(responseBody != null){
					String result = new String(responseBody);
					MessageShow.show(result, RegisterProfileActivity.this);
				}
			}
		});	
	}
	
	public void takePhoto(){
		// The camera writes the full picture straight into localFile through EXTRA_OUTPUT; the
		// REQUEST_CODE_CAPTURE_CAMEIA branch then crops it.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Uri u = Uri.fromFile(localFile);
			i.putExtra(MediaStore.EXTRA_OUTPUT, u);
			startActivityForResult(i, REQUEST_CODE_CAPTURE_CAMEIA);
		} else {
			ToastUtil.show(getApplicationContext(), getResources().getString(
					R.string.check_sd_card));
		}
	}
	public void showFileChoose() {
		// Gallery pick limited to image types; the REQUEST_CODE_PICK_IMAGE branch copies the
		// result into localFile.
		Intent i = new Intent(Intent.ACTION_PICK, null);
		i.setType("image/*");
		startActivityForResult(i, REQUEST_CODE_PICK_IMAGE);
	}
	/**
	 * Returns the file after creating its directory and an empty file if they are missing, or null
	 * when storage is not mounted or creation throws. An existing file is reused as it is, not
	 * truncated.
	 */
	public File createFile(String path,String name){		
		File file = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File dir = new File(path);
			if(!dir.exists()){
				dir.mkdirs();
			}
			file = new File(path, name);
            if(!file.exists()){
            	try {
					file.createNewFile();
				} catch (IOException e) {
					ToastUtil.show(getApplicationContext(), getResources()
							.getString(R.string.file_creat_fail));
					e.printStackTrace();
					file = null;
				}
            }
		}else{
			ToastUtil.show(getApplicationContext(), getResources()
						.getString(R.string.check_sd_card));
		}
		return file;
	}
	protected void onResume() {
		super.onResume();
		// Tries again to create the scratch file, for example when storage was mounted while this
		// screen was in the background.
		if(localFile == null){
			localFile = createFile(WithTripParam.PATH_IMAGE, PHONE_FILE);
		}
	};
	public void startPhotoZoom(Uri uri) {
		// Asks a crop activity for a 1:1 region scaled to 64 by 64 and returned as a bitmap in the
		// result intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 64);
		intent.putExtra("outputY", 64);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_PHOTO_RESOULT);
	}	
	/**
	 * Writes the bitmap as PNG, a lossless format, so the quality 100 has no effect. If the file
	 * cannot be opened it only shows a toast, and the caller still uploads whatever localFile
	 * holds.
	 */
	public void saveImage(Bitmap bitmap,File localFile){
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(localFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ToastUtil.show(getApplicationContext(), getResources()
					.getString(R.string.save_file_fail));
		}finally{
			if(fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	/**
	 * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so callers
	 * close both.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}
	
}
