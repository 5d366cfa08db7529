/*
 * Base for the app's screens: each instance is put into a static map keyed by its toString() on
 * create and taken out on destroy, so static helpers can find or finish screens from anywhere. The
 * map holds SoftReferences, so an entry may outlive its Activity object, and the helpers that
 * finish screens skip null referents. The class also supplies a shared image loader and a
 * non-cancelable progress dialog built from the progress_dialog layout.
 */
package com.synenix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.synenix.android.net.util.HttpUtil;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BaseActivity extends Activity {

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ProgressDialog progDialog = null;
	// 存放所有的Activity
	private final static HashMap<String, SoftReference<Activity>> allActity = new HashMap<String, SoftReference<Activity>>();

	/**
	 * 添加一个Activity
	 * 
	 * @param a
	 */
	public static void pushActivity(Activity a) {
		allActity.put(a.toString(), new SoftReference<Activity>(a));
	}
	/**
	 * 退出一个Activity
	 * 
	 * @param a
	 */
	public static void popActivity(Activity a) {
		allActity.remove(a.toString());
	}

	/**
	 * 判断Activity结束没有
	 * 
	 * @param a
	 * @return
	 */
	public static boolean containActivity(Activity a) {
		return allActity.containsKey(a.toString());
	}

	/**
	 * 查询一个Activity是否存在，该方法主要针对那些无法直接获得当前实例的Activity调用
	 * 
	 * @param activitystr
	 *            类名,eg：AppStartActivity
	 * @return
	 */
	public static boolean containActivity(String activitystr) {
		for (String key : allActity.keySet()) {
			// Substring match: a query of "ListActivity" is true if either an AreaListActivity or
			// a CityListActivity is registered.
			if (key.contains(activitystr)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 除了当前mainactivity外，finish掉其他所有Activity
	 * 
	 * @param objActivity
	 *            要排除的实例
	 */
	public static void popBesidesActivity(Activity objActivity) {
		String objActivityStr = objActivity.toString();// 要排除实例
		// 拿到当前所有Activity实例
		Iterator<String> activities = allActity.keySet().iterator();

		while (activities.hasNext()) {
			String currentActivity = activities.next();

			if (!currentActivity.equals(objActivityStr)) {
				// 拿到当前Activity
				Activity activity = allActity.get(currentActivity).get();
				if (activity != null) {
					activity.finish();
				}
				// Removed through the iterator so the map can shrink while being looped over;
				// entries whose activity was already collected are dropped as well.
				activities.remove();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pushActivity(this);
	}

	/**
	 * 方法描述：这里是描述关闭程序所有Activity
	 */
	public static void ExitApp() {
		Iterator<Map.Entry<String, SoftReference<Activity>>> activities = allActity.entrySet().iterator();
		
		while(activities.hasNext()){
			SoftReference<Activity> activityEntry = activities.next().getValue();
			Activity activity = activityEntry.get();
			if(activity != null){
				activity.finish();
			}
		}
		// Cleared after the loop because finish() only schedules destruction; when each onDestroy
		// later calls popActivity, its key is already gone.
		allActity.clear();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		popActivity(this);
	}

	/**
	 * 方法描述：
	 * 
	 * @param msg
	 *            显示资源ID
	 */
	public void showDialogMessage(int msg) {
		showDialogMessage(getResources().getString(msg));
	}

	/**
	 * 方法描述：
	 * 
	 * @param msg
	 *            显示字符串
	 */
	public void showDialogMessage(String msg) {
		View baseView = LayoutInflater.from(this).inflate(R.layout.progress_dialog, null);
		TextView dialog_msg = (TextView) baseView.findViewById(R.id.progress_dialog_msg);
		dialog_msg.setText(msg);
		progDialog = new ProgressDialog(this);
		progDialog.show();
		progDialog.setIndeterminate(false);
		// With cancelable false, Back does not cancel the dialog, so the cancel listener below
		// runs only if cancel() is called in code.
		progDialog.setCancelable(false);
		progDialog.setContentView(baseView);
		progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				progDialog.dismiss();
				// 取消本页面的http请求
				HttpUtil.getClient().cancelRequests(BaseActivity.this, true);
			}
		});
	}

	/**
	 * 方法描述：dimiss
	 */
	public void dimissDialog() {
		// Does nothing if no dialog has been shown yet; only the most recently created dialog is
		// dismissed.
		if (null != progDialog) {
			progDialog.dismiss();
		}
	}

}
