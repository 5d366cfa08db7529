/*
 * Holds process-wide state shared by screens and sets up image loading once at startup. The
 * per-date maps of trips, indices, colors and read flags are handed out by reference, so callers
 * change the shared instances, while the setters replace a map whole. The session id is read from
 * local storage on first use and cached after that.
 */
package com.synenix.android;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.synenix.android.data.BaseTrip;
import com.synenix.android.util.LocalHelper;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * WithTrip应用程序主类，保存应用程序全局变量
 */
public class WithTripApplication extends Application {

	public final static boolean DEBUG = false;
	private HashMap<DateTime, Integer> dateIndex = new HashMap<DateTime, Integer>();
	private HashMap<DateTime, ArrayList<BaseTrip>> dateTrip = new HashMap<DateTime, ArrayList<BaseTrip>>();
	private HashMap<DateTime, Integer> tripColor = new HashMap<DateTime, Integer>();
	private HashMap<DateTime, Boolean> tripRead = new HashMap<DateTime, Boolean>();
	private int not_read_num;
	public HashMap<DateTime, ArrayList<BaseTrip>> getDateTrip() {
		return dateTrip;
	}

	public void setDateTrip(HashMap<DateTime, ArrayList<BaseTrip>> dateTrip) {
		this.dateTrip = dateTrip;
	}

	public int getNot_read_num() {
		return not_read_num;
	}

	public void setNot_read_num(int not_read_num) {
		this.not_read_num = not_read_num;
	}

	public HashMap<DateTime, Boolean> getTripRead() {
		return tripRead;
	}

	public void setTripRead(HashMap<DateTime, Boolean> tripRead) {
		this.tripRead = tripRead;
	}

	public HashMap<DateTime, Integer> getTripColor() {
		return tripColor;
	}

	public void setTripColor(HashMap<DateTime, Integer> tripColor) {
		this.tripColor = tripColor;
	}

	public HashMap<DateTime, Integer> getDateIndex() {
		return dateIndex;
	}

	public void setDateIndex(HashMap<DateTime, Integer> dateIndex) {
		this.dateIndex = dateIndex;
	}

	/**
	 * Static, so the cached session id outlives this instance. Storage is read only while the
	 * field is null, so a null result is retried on the next call.
	 */
	static String SSID;

	public String getSSID() {
		if (SSID == null) {
			SSID = LocalHelper.getDataByKey(this, "ssid");
		}
		return SSID;
	}

	public void onCreate() {
		super.onCreate();
		File cacheDir = StorageUtils.getOwnCacheDirectory(
				getApplicationContext(), "/withtrip/cache");
		// Uses three loader threads below normal priority, an unlimited disk cache in the
		// withtrip/cache directory with hash-code file names, and last-in-first-out queueing, so
		// the newest requests load first. Copies in memory are decoded to at most 200 by 200, kept
		// once per image and held through weak references.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 1)
				.threadPoolSize(3)
				.diskCache(new UnlimitedDiscCache(cacheDir))
				.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCacheExtraOptions(200, 200)
				.memoryCache(new WeakMemoryCache()).build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	public void onTerminate() {
		super.onTerminate();
	}
}
