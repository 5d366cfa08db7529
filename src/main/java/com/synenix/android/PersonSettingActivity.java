/*
 * Lets the user edit their own profile: name, job title, company, avatar and a list of tags, with
 * every change sent to a remote API before the screen and local storage are updated. onCreate
 * binds the views, fills them from values cached by LocalHelper, wires the click handlers and
 * fetches the tag list from the server. An avatar change runs through a chain of activities
 * (camera or gallery, then crop) whose results meet in onActivityResult, are uploaded in
 * updatePhoto, and end in setProfile with the returned URL. Tags live in tagsString as one
 * '|'-joined string that addTagList renders into tagAddLayout after each add, delete or fetch.
 */
package com.synenix.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.net.util.WithTripParam;
import com.synenix.android.ui.MessageShow;
import com.synenix.android.ui.PopUi;
import com.synenix.android.ui.PopUi.ICallPictureListener;
import com.synenix.android.ui.PopUi.IDeleteTagListener;
import com.synenix.android.ui.PopUi.IInputPersonListener;
import com.synenix.android.util.LocalHelper;
import com.synenix.android.util.MultiMediaUtil;
import com.synenix.android.util.TextUtil;
import com.synenix.android.util.ToastUtil;
import com.synenix.android.view.MyLinearLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonSettingActivity extends BaseActivity{
	
	
	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to pick the next
	 * step of the avatar flow.
	 */
	private final int CHOOSE_FILE = 1; //选择文件
	private final int START_CARMER = 2; //拍照
	private final int ZOOM_OK = 3; //剪切图片完成
	private final String FILE_NAME = "cc_phone.png";
	/**
	 * One shared file for the whole avatar flow: the camera writes here, a gallery pick is copied
	 * here, the crop reads from here, the cropped bitmap is saved back here, and this file is what
	 * gets hashed and uploaded.
	 */
	String file_path = WithTripParam.PATH_IMAGE+"/"+FILE_NAME;
	ImageView profile_image;
	
	/**
	 * Holds the URL the upload endpoint returns; updatePhoto passes it on to setProfile.
	 */
	String avatar = "";
	File avaterFile;
	
	TextView tvName;
	TextView tvJobTitle;
	TextView tvCompany;
	
	LinearLayout backLayout;
	
	MyLinearLayout tagAddLayout;
	
	TextView addTag;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built in setData and reused by setProfile when it reloads the avatar, so setData must run
	 * before any profile update can finish.
	 */
	DisplayImageOptions options;
	
	ProgressBar loading;
	
	//提醒按钮
	TextView alarm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.person_setting_activity);
		
		// Views must be bound before setData and setClick touch them.
		initView();
		
		setData();
		
		setClick();
		
		addTagList();
		// Fetches the server's tag list asynchronously; its success handler replaces whatever
		// addTagList has drawn.
		getTags();
	}
	
	/**
	 * tagsArrayList mirrors the split tagsString; deleteTags removes from it and rebuilds
	 * tagsString from what is left.
	 */
	String[] tagList;
	ArrayList<String> tagsArrayList = new ArrayList<String>();
	
	private void addTagList(){
		if(tagsString != null && !tagsString.equals("")){
			// The pipe is escaped because split takes a regex. For example "work|travel" gives two
			// entries and two tag views.
			tagList = tagsString.split("\\|");
			// Clearing first keeps the list from collecting duplicates, since every add, delete
			// and fetch calls this again.
			tagsArrayList.clear();
			for (String string : tagList) {
				tagsArrayList.add(string);
				addTagText(string);
			}
		}
	}

	
	private void setData(){
		//设置加载图片等待
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.url_image_loading)// 设置图片正在加载的时候的的图片
				.showImageForEmptyUri(R.drawable.push)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.push)// 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true) // 图片exif参数
				.displayer(new RoundedBitmapDisplayer(20)) // 设置成圆角图片
				.build(); // 创建配置过得DisplayImageOption对象
		
		// The avatar URL comes from the local cache, so the picture shows even before any network
		// call; the listener only toggles the spinner and warns on failure.
		imageLoader.displayImage(LocalHelper.getDataByKey(getApplicationContext(), "avatar"), profile_image, options, new SimpleImageLoadingListener(){

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				loading.setVisibility(View.VISIBLE);
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				loading.setVisibility(View.GONE);
				ToastUtil.show(PersonSettingActivity.this, getResources().getString(R.string.file_check_sd_card));
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				loading.setVisibility(View.GONE);
			}
			
		});
		
		tvName.setText(LocalHelper.getDataByKey(getApplicationContext(), "name"));
		tvCompany.setText(LocalHelper.getDataByKey(getApplicationContext(), "company"));
		tvJobTitle.setText(LocalHelper.getDataByKey(getApplicationContext(), "job_title"));
	}
	
	private void setClick(){
		backLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		profile_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopUi.showSelectPicture(PersonSettingActivity.this, new ICallPictureListener() {
					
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
		
		tvName.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PopUi.showInputPerson(PersonSettingActivity.this, getString(R.string.notify_input_name),tvName.getText().toString(), new IInputPersonListener() {
					
					@Override
					public void submit(String str) {
						// Empty strings mean "unchanged": setProfile only stores and displays the
						// fields that are non-empty.
						setProfile(str, "", "", "");
					}
				}, false);
				
			}
		});
		
		tvJobTitle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PopUi.showInputPerson(PersonSettingActivity.this, getString(R.string.notify_input_job),tvJobTitle.getText().toString(), new IInputPersonListener() {
					
					@Override
					public void submit(String str) {
						// The current name is always sent along with the edited field.
						setProfile(tvName.getText().toString().trim(), "", str, "");
					}
				}, false);
				
			}
		});
		
		tvCompany.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PopUi.showInputPerson(PersonSettingActivity.this, getString(R.string.notify_input_comany),tvCompany.getText().toString(), new IInputPersonListener() {
					
					@Override
					public void submit(String str) {
						setProfile(tvName.getText().toString().trim(), "", "", str);
					}
				}, false);
				
			}
		});
		
		addTag.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The last argument true is passed only for the tag prompt; the other three
				// prompts pass false.
				PopUi.showInputPerson(PersonSettingActivity.this, "\u6dfb\u52a0\u6807\u7b7e", "", new IInputPersonListener() {
					
					@Override
					public void submit(String str) {
						addTag(str);
					}
				},true);
			}
		});
	}
	
	
	private void initView() {
		profile_image = (ImageView) findViewById(R.id.imageView1);
		
		tvName = (TextView) findViewById(R.id.tv_name);
		tvJobTitle = (TextView) findViewById(R.id.tv_job_title);
		tvCompany = (TextView) findViewById(R.id.tv_company);
		
		backLayout = (LinearLayout) findViewById(R.id.ib_back);
		
		tagAddLayout = (MyLinearLayout) findViewById(R.id.tag_add_layout);
		
		addTag = (TextView) findViewById(R.id.add_tag);
		
		// Creates an empty placeholder so the camera and the FileOutputStream in onActivityResult
		// always have an existing target, with its parent folders in place.
		avaterFile = new File(file_path);
		loading = (ProgressBar) findViewById(R.id.loading);
		if (!avaterFile.exists()) {
			try {
				avaterFile.getParentFile().mkdirs();
				avaterFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	} 

	/**
	 *  选择手机中的头像
	 */
	private void showFileChoose() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		// Limits the picker to images in external media; the chosen item's content Uri comes back
		// through onActivityResult under CHOOSE_FILE.
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, CHOOSE_FILE);
	}
	
	/**
	 * 设置个人信息
	 */
	public void setProfile(final String name,final String avatar,final String title,final String company){
		//实例化参数
		HashMap<String,String> params = new HashMap<String, String>();
		params.put("name", name);
		params.put("avatar",avatar);
		params.put("title",title);
		params.put("company",company);
		params.put("ssid",((WithTripApplication) getApplication())
				.getSSID());
		
		showDialogMessage(R.string.busy_set_person_info);
		
		// Any field sent empty is skipped when the reply is applied. The progress dialog is closed
		// in both callbacks before anything else is done.
		HttpUtil.get("https://api.travelcard.example/UserProfile/setProfile",new RequestParams(params), new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				dimissDialog();
				try {
					JSONObject objdata = new JSONObject(result);
					// A state of 0 means success; any other value is paired with an "error" text
					// that is shown as a toast.
					int state = Integer.parseInt(objdata.get("state").toString());
					
					if (state == 0) {
						//修改成功
						JSONObject objProfile = objdata.getJSONObject("profile");
						if(!name.equals("")){
							// The stored value comes from the server's profile object, while the
							// text view shows what was sent.
							LocalHelper.SaveLocal(getApplicationContext(), "name", objProfile.get("name").toString());
							tvName.setText(name);
						}
						
						if(!title.equals("")){
							LocalHelper.SaveLocal(getApplicationContext(), "job_title", objProfile.get("job_title").toString());
							tvJobTitle.setText(title);
						}
						
						if(!company.equals("")){
							LocalHelper.SaveLocal(getApplicationContext(), "company", objProfile.get("company").toString());
							tvCompany.setText(company);
						}
						
						if(!avatar.equals("")){
							LocalHelper.SaveLocal(getApplicationContext(), "avatar", objProfile.get("avatar").toString());
							
							// The cache now holds the new URL, so the image is reloaded from it
							// with the same options as in setData.
							imageLoader.displayImage(LocalHelper.getDataByKey(getApplicationContext(), "avatar"), profile_image, options, new SimpleImageLoadingListener(){

								@Override
								public void onLoadingStarted(String imageUri, View view) {
									loading.setVisibility(View.VISIBLE);
								}

								@Override
								public void onLoadingFailed(String imageUri, View view,
										FailReason failReason) {
									loading.setVisibility(View.GONE);
									ToastUtil.show(getApplicationContext(), getResources().getString(R.string.file_check_sd_card));
								}

								@Override
								public void onLoadingComplete(String imageUri, View view,
										Bitmap loadedImage) {
									loading.setVisibility(View.GONE);
								}
								
							});
						}
					}else{
						MessageShow.showToast(objdata.get("error").toString(), getApplicationContext());
					}
				} catch (JSONException e) {
					MessageShow.show(e.getMessage(), getApplicationContext());
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				dimissDialog();
				// A failure with no body closes the dialog without any message.
				if(responseBody != null){
					String result = new String(responseBody);
					MessageShow.show(result, getApplicationContext());
				}
			}
		});
	}
	
	@Override
	public void onActivityResult( int requestCode,  int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, camera or crop returns something other than RESULT_OK and leaves the
		// avatar as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CHOOSE_FILE:
				if(resultCode == RESULT_OK){
					try {
						// A content Uri cannot be handed straight to the crop step as a file, so
						// the picked image is copied into avaterFile first; try-with-resources
						// closes both streams before the crop reads the file.
						try (InputStream inputStream = getContentResolver().openInputStream(data.getData());
								FileOutputStream fileOutputStream = new FileOutputStream(avaterFile)) {
							copyStream(inputStream, fileOutputStream);
						}
						startPhotoZoom(Uri.fromFile(avaterFile));
					} catch (IOException e) {
						ToastUtil.show(getApplicationContext(), getResources().getString(R.string.save_file_fail));
					}
				}
				break;
			case START_CARMER:  // 当选择的是拍照时
				// 判断SDCard是否存在
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// The camera wrote the full photo into avaterFile through the "output" extra,
					// so the result intent is not read here; only the file is cropped.
					startPhotoZoom(Uri.fromFile(avaterFile));
				}
				break;
			case ZOOM_OK: // 剪切图片完成后更新头像
				// The crop returns its bitmap inside the intent, so there is nothing to update
				// without it.
				if (data != null ) {
					updatePhoto(data);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 启动相机拍照
	 */
	private void takePhoto() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		File dir = new File(WithTripParam.PATH_IMAGE);      
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// "output" is the key MediaStore.EXTRA_OUTPUT stands for, so the camera saves the
		// full-size image to this file instead of returning a thumbnail.
		intent.putExtra("output", Uri.fromFile(avaterFile));//指定图片放置的路径
		startActivityForResult(intent, START_CARMER);
	}

	/**
	 * 拍完照后进行裁剪，返回ZOOM_OK
	 * @param uri
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// An aspect of 1:1 and an output of 64 by 64 give a small square avatar. Because
		// return-data is true, the bitmap comes back in the "data" extra that updatePhoto reads.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 64);
		intent.putExtra("outputY", 64);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, ZOOM_OK);
	}
	
	/**
	 * 剪切完毕后进行更新
	 * @param data
	 */
	private void updatePhoto(Intent data) {
		// 取得剪切后的图片并保存到SDCard
		Bitmap bmap = data.getParcelableExtra("data");
		if (bmap == null) {
			// the crop app handed back no picture
			ToastUtil.show(getApplicationContext(), getResources().getString(R.string.no_picture));
			return;
		}
		
		// PATH_IMAGE plus FILE_NAME is the same path as avaterFile, so the cropped image replaces
		// the raw photo before it is hashed and uploaded.
		MultiMediaUtil.savePhotoToSDCard(bmap, WithTripParam.PATH_IMAGE, FILE_NAME);
		// The bitmap is not used after it is saved, so its pixels are released right away.
		bmap.recycle();
		
		//上传文件
		showDialogMessage(R.string.busy_submit);
		try {
			RequestParams params=new RequestParams();
			params.put("thumb",1);
			// The MD5 is computed twice: once as a plain request field, and once inside the map
			// that getCerMap turns into the "cer" value.
			params.put("md5file", TextUtil.MD5OfFile(avaterFile));
		    HashMap<String,String> param=new HashMap<String,String>();
		    param.put("thumb",1+"");
		    param.put("md5file", TextUtil.MD5OfFile(avaterFile));
		    params.put("cer", TextUtil.getCerMap(param));
		    // Adding the File is the step that can throw FileNotFoundException, which the catch
		    // below reports as "no picture".
		    params.put("file",avaterFile);
		    HttpUtil.post("https://api.travelcard.example/Utility/applyUpload", params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					dimissDialog();
					String result=new String(responseBody);
					JSONObject data;
					try {
						data = new JSONObject(result);
						if(data.get("state").toString().equals("0")){
							avatar=data.get("url").toString();
							// A second request stores the uploaded URL as the avatar; title and
							// company are sent empty so they stay as they are.
							setProfile(tvName.getText().toString().trim(), avatar, "", "");
						}else{
							MessageShow.showToast(data.get("error").toString(), PersonSettingActivity.this);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					dimissDialog();
					if(responseBody != null){
						String result = new String(responseBody);
						ToastUtil.show(getApplicationContext(), getResources().getString(R.string.upload_file_fail)+result);
					}else{
						ToastUtil.show(getApplicationContext(), getResources().getString(R.string.upload_file_fail));
					}
				}
			});
		} catch (FileNotFoundException e) {
			ToastUtil.show(getApplicationContext(), getResources().getString(R.string.no_picture));
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Writes the bitmap as PNG; for this lossless format the quality value 100 has no effect. The
	 * stream is closed in finally even if compress fails, and an error while closing is only
	 * printed.
	 */
	public void saveImage(Bitmap bitmap, File localFile) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(localFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ToastUtil.show(getApplicationContext().getApplicationContext(), getResources().getString(R.string.save_file_fail));
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Copies until read returns -1, writing only the bytes actually read. For example a 2500-byte
	 * stream is written in blocks of 1024, 1024 and 452. Neither stream is closed here; the caller
	 * owns them.
	 */
	public static void copyStream(InputStream input, OutputStream output)  
	        throws IOException  
	{  
	    byte[] buffer = new byte[1024];  
	    int bytesRead;  
	    while ((bytesRead = input.read(buffer)) != -1)  
	    {  
	        output.write(buffer, 0, bytesRead);  
	    }  
	}


	public void getTags() {
		// 实例化参数
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ssid", ((WithTripApplication) getApplication())
				.getSSID());

		HttpUtil.get("https://api.travelcard.example/Tag/lists", new RequestParams(params),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String result = new String(responseBody);
						try {
							JSONObject objdata = new JSONObject(result);
							int state = Integer.parseInt(objdata.get(
									"state").toString());
							
							if (state == 0) {
								// 获取成功
								tagsString="";
								tagAddLayout.removeAllViews();
								tagsString = objdata.getString("tag_namse");
								addTagList();
								LocalHelper.SaveLocal(getApplicationContext(), "tag", tagsString);
							} else {
								MessageShow.showToast(objdata.get(
										"error").toString(),PersonSettingActivity.this);
							}
						} catch (JSONException e) {
							MessageShow.show(e.getMessage(),PersonSettingActivity.this);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						if (responseBody != null) {
							String result = new String(responseBody);
							MessageShow.show(result,PersonSettingActivity.this);
						}
					}
				});

	}
	
	String tagsString = "";
	public void addTag(final String tagName) {
		// 实例化参数
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ssid", ((WithTripApplication) getApplication())
				.getSSID());
		params.put("tag_name", tagName);

		HttpUtil.get("https://api.travelcard.example/Tag/add", new RequestParams(params),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String result = new String(responseBody);
						try {
							JSONObject objdata = new JSONObject(result);
							int state = Integer.parseInt(objdata.get(
									"state").toString());

							if (state == 0) {
								// The tag the server returns is appended with a pipe, or stands
								// alone if the list was empty. For example "a|b" plus "c" gives
								// "a|b|c".
								if(!tagsString.equals("")){
									tagsString = tagsString+"|"+objdata.getString("tag");
								}else{
									tagsString = objdata.getString("tag");
								}
								
								// removeAllViews must run before addTagList, which only adds
								// views; without it every tag would appear twice.
								tagAddLayout.removeAllViews();
								addTagList();
								LocalHelper.SaveLocal(getApplicationContext(), "tag", tagsString);
							} else {
								MessageShow.showToast(objdata.get(
										"error").toString(),PersonSettingActivity.this);
							}
						} catch (JSONException e) {
							MessageShow.show(e.getMessage(),PersonSettingActivity.this);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						if (responseBody != null) {
							String result = new String(responseBody);
							MessageShow.show(result,PersonSettingActivity.this);
						}
					}
				});

	}
	
	@SuppressWarnings("deprecation")
	private void addTagText(String tagString){
		TextView tagView = new TextView(getApplicationContext());
		//设置文字内容   
		tagView.setText(tagString);
		// Stores the tag name on the view, so the click handler reads it from the clicked view
		// instead of from a captured variable.
		tagView.setTag(tagString);
		Drawable drawable= getResources().getDrawable(R.drawable.remove_person);
		// setCompoundDrawables draws using the bounds set here, so the delete icon is drawn 35 by
		// 35 px at the right of the text.
		drawable.setBounds(0, 0, 35, 35);//第一0是距左边距离，第二0是距上边距离，35分别是长宽 
		tagView.setCompoundDrawables(null, null, drawable, null);//放在右边  
		tagView.setBackgroundResource(R.drawable.tag_text_bg_blue);
		tagView.setTextColor(getResources().getColor(R.color.white));
		
		MyLinearLayout.LayoutParams params = new MyLinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Sets the layout parameter's horizontalSpacing field to 30 for each tag view.
		params.horizontalSpacing = 30;
		
		tagView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				PopUi.showDeleteTag(PersonSettingActivity.this, (String) v.getTag(), new IDeleteTagListener() {
					
					@Override
					public void deleteTag(String tag) {
						deleteTags(tag);
					}
					
				});
			}
		});
		
		tagAddLayout.addView(tagView,params);
	}
	
	public void deleteTags(final String tag) {
		// 实例化参数
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ssid", ((WithTripApplication) getApplication())
				.getSSID());
		params.put("tag_name", tag);

		HttpUtil.get("https://api.travelcard.example/Tag/delete", new RequestParams(params),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String result = new String(responseBody);
						try {
							JSONObject objdata = new JSONObject(result);
							int state = Integer.parseInt(objdata.get(
									"state").toString());
							
							if (state == 0) {
								// 删除
								tagsArrayList.remove(tag);
								if(tagsArrayList.size()!=0){
									// Joins the remaining tags with pipes and no trailing
									// separator. For example, removing "b" from [a, b, c] gives
									// "a|c".
									StringBuffer sBuffer = new StringBuffer();
									for (int i = 0; i < tagsArrayList.size(); i++) {
										sBuffer.append(tagsArrayList.get(i));
										if(i<tagsArrayList.size()-1){
											sBuffer.append("|");
										}
									}
									tagsString = sBuffer.toString();
								}else{
									tagsString = "";
								}
								
								// The layout is redrawn from the rebuilt string, and the string is
								// cached under "tag" so the local copy matches the server.
								tagAddLayout.removeAllViews();
								addTagList();
								LocalHelper.SaveLocal(getApplicationContext(), "tag", tagsString);
							} else {
								MessageShow.showToast(objdata.get(
										"error").toString(), PersonSettingActivity.this);
							}
						} catch (JSONException e) {
							MessageShow.show(e.getMessage(), PersonSettingActivity.this);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						if (responseBody != null) {
							String result = new String(responseBody);
							MessageShow.show(result, PersonSettingActivity.this);
						}
					}
				});

	}

}
