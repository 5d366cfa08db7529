/*
 * Checks a server for a newer app build and downloads it. update() compares the installed
 * versionCode with the server's version, saves the download path, a short name and release notes
 * in the "infos" preferences, and shows a dialog when the server build is newer. Choosing the
 * dialog's canceltv starts a background download whose progress appears in a notification; at 100%
 * that notification becomes a tap-to-install entry. The "update" preference is "0" while a newer
 * build is pending and "1" once the app is current or the download has finished.
 */
package com.synenix.android.util;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RemoteViews;

import com.synenix.android.R;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.util.HttpUtil;
import com.synenix.android.ui.MessageShow;

import java.io.File;
import java.util.HashMap;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
    private Context mContext;
    /**
     * Set to true by the download dialog's cancel button.
     */
    private boolean cancelUpdate = false;
    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;
    private ProgressBar mProgress;
    private Dialog mDownloadDialog;
    private String mSavePath;
    private int progress;
    private Notification notif;
    private NotificationManager manager;
    private Button update;
    private  Button cancel;
    HashMap<String, String> mHashMap;
    SharedPreferences.Editor sharedata;
    /**
     * The dialogs are kept in fields so their own click listeners can dismiss them.
     */
    ToastMemberDialog tpdDialog ;
    ToastUpdateDialog updDialog;

    public UpdateManager(Context context)
    {
        this.mContext = context;
    }

    public void update()
    {
       final int versionCode = getVersionCode(mContext);
        getVersionName(mContext);
       HttpUtil.get("https://api.update.example/Andriodversion/version?ssid=YOUR_SSID&version=v3.2", null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                String result = new String(responseBody);
                try {
                    JSONObject objdata = new JSONObject(result);
                    // A state of 0 takes the update path; any other value shows the server's
                    // "error" text as a toast.
                    int  state = Integer.parseInt(objdata.get("state").toString());
                   if(state == 0 ){
                    // Dots are stripped so the version compares as an integer: "1.0.5" becomes
                    // 105, which is checked against the installed versionCode.
                    String   verString =objdata.getString("version").replace(".", "") ;
                    int serverVersion =Integer.parseInt(verString);
                     objdata.getString("path");
                    String apkMemo = objdata.getString("memo");
                       // memo must be at least six characters long: its first five become apkName,
                       // index 5 is skipped, and the rest becomes the notes; a shorter memo throws
                       // StringIndexOutOfBoundsException, which the JSONException catch does not
                       // handle.
                       String apkName=apkMemo.substring(0, 5);
                       String newMemo=apkMemo.substring(6, apkMemo.length());
                       // Path, name and notes are stored before the version check, so
                       // showNoticeDialog and downloadApk can read them from "infos" later.
                       sharedata=mContext.getSharedPreferences("infos", Context.MODE_PRIVATE).edit();
                       sharedata.putString("apkutl1", objdata.getString("path"));
                       sharedata.putString("apkName", apkName);
                       sharedata.putString("Memo", newMemo);
                       sharedata.commit();
                    // An equal or higher local code marks the app current with "1"; only a
                    // strictly newer server version stores "0" and shows the prompt.
                    if( versionCode>= serverVersion ){
                        sharedata=mContext.getSharedPreferences("infos", Context.MODE_PRIVATE).edit();
                        sharedata.putString("update", "1");
                        sharedata.commit();
                    }else if(versionCode < serverVersion){
                        sharedata=mContext.getSharedPreferences("infos", Context.MODE_PRIVATE).edit();
                        sharedata.putString("update", "0");
                        sharedata.commit();
                        showNoticeDialog();
                    }
                   }else{
                	   MessageShow.showToast(objdata.get("error").toString(), mContext);
                   }
                   } catch (JSONException e) {
                    MessageShow.show(e.getMessage(), mContext);
                }

            }

            // A failed request is ignored, leaving earlier preference values untouched.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {

            }
        });

   }
    private int getVersionCode(Context context)
    {
        // Stays 0 if the package lookup fails, which makes any positive server version look newer.
        int versionCode = 0;
        try
        {
        	
            versionCode =
                    context.getPackageManager().getPackageInfo("com.synenix.android",
                            PackageManager.GET_PERMISSIONS).versionCode;

        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return versionCode;
    }
    public String getVersionName(Context context)
    {
        // Returns "" when the package is not found.
        String versionName = "";
        try
        {
            versionName =
                    context.getPackageManager().getPackageInfo("com.synenix.android",
                            PackageManager.GET_PERMISSIONS).versionName;

        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return versionName;
    }
    private void showNoticeDialog()
    {
    	SharedPreferences getshare=mContext.getSharedPreferences("infos", Context.MODE_PRIVATE);
    	String  Memo=getshare.getString("Memo", null);
    	String apkName = getshare.getString("apkName", null);
       // Memo and apkName come from the preferences written in update(), so this must run after
       // that save.
       tpdDialog = new ToastMemberDialog(mContext,Memo);
       // show() must come first because it triggers onCreate, which binds tv_versionName, canceltv
       // and suretv.
       tpdDialog .show();
       tpdDialog.tv_versionName.setText("CC "+apkName);
       // canceltv starts the background download, while suretv below only closes the dialog.
       tpdDialog.canceltv.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View arg0) {
        	   tpdDialog.dismiss();
               showBackgroundUpdate();
           }
       });
       tpdDialog.suretv.setOnClickListener(new View.OnClickListener() {

           @Override
           public void onClick(View v) {
        	   tpdDialog.dismiss(); 
           }
       });
       // Tapping outside does not close the dialog, so the user must pick one of the two buttons.
       tpdDialog.setCanceledOnTouchOutside(false);
    }
    private void showDownloadDialog()
    {
       // As with the notice dialog, tv_cancel exists only after show(), and the download starts
       // while this dialog is on screen.
       updDialog = new ToastUpdateDialog(mContext,mContext.getResources().getString(R.string.update_sj));
        updDialog.show();
        updDialog.tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                updDialog.dismiss();
                cancelUpdate = true;
            }
        });
        updDialog.setCanceledOnTouchOutside(false);
        downloadApk();
    }
    private void showBackgroundUpdate() {
		// manager and notif are created here, before downloadApk, because its progress callback
		// writes to both.
		manager = (NotificationManager) mContext
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		notif = new Notification();
		notif.icon = R.drawable.icon;
		notif.tickerText = mContext.getResources().getString(R.string.update_jd);
		notif.contentView = new RemoteViews(mContext.getPackageName(), R.layout.update_content_view);
		// Every later notify call reuses id 0, so progress updates replace this notification
		// instead of adding new ones.
		manager.notify(0, notif);
		downloadApk();
	}
    private void downloadApk()
    {

        // The APK goes to the same fixed path that installApk and the completion branch later
        // check.
        String path = "/sdcard/withtrip/withtrip.apk";
        FinalHttp http = new FinalHttp();
        SharedPreferences getshare = mContext.getSharedPreferences("infos", Context.MODE_PRIVATE);
        // This is null if update() never stored a path.
        String apkUrl = getshare.getString("apkutl1", null);
        http.download(apkUrl,path,new AjaxCallBack<File>() {
            @Override
            public void onSuccess(File t) {
                super.onSuccess(t);
               ToastUtil.show(mContext,mContext.getResources().getString(R.string.update_wc));

            }

            @Override
            public void onLoading(long count, long current) {
                super.onLoading(count, current);
                // 更新通知栏中的下载进度
                int rate = (int) (100*current/count);
                notif.contentView.setTextViewText(R.id.content_view_text1,new StringBuilder(String.valueOf(rate)).append("%").toString());
                 notif.contentView.setProgressBar(R.id.content_view_progress, 100, rate, false);
                 manager.notify(0, notif);
                // At exactly 100 the notification switches to a finished state with sound and
                // auto-cancel, and if the file is present, tapping it opens the installer.
                if(rate ==100){
                    notif.contentView.setTextViewText(R.id.content_view_text1,mContext.getResources().getString(R.string.update_wc));
                    notif.contentView.setProgressBar(R.id.content_view_progress, 100, rate, false);
                    notif.defaults = Notification.DEFAULT_SOUND;
                    notif.flags |= Notification.FLAG_AUTO_CANCEL;
                    File  apkfile  = new File("/sdcard/withtrip/", "withtrip.apk");
                    if(apkfile.exists()){
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                                "application/vnd.android.package-archive");
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, i, 0);
                        notif.contentIntent = pIntent;
                        manager.notify(0, notif);
                        sharedata=mContext.getSharedPreferences("infos", Context.MODE_PRIVATE).edit();
                        sharedata.putString("update", "1");
                        sharedata.commit();

                    }

                }

            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
            }
        });

    }
    /**
     * Opens the package installer directly for the saved file and does nothing if the file is
     * missing; FLAG_ACTIVITY_NEW_TASK lets startActivity work from a Context that is not an
     * Activity.
     */
    private void installApk() {
        File  apkfile  = new File("/sdcard/withtrip/", "withtrip.apk");
        if(apkfile.exists()){
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                    "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(i);
        }
    }

}
