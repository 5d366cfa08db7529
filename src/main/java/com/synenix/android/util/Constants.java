/*
 * Collects the app's shared constants: broadcast action strings, integer message codes for map
 * search results, preference key names, a base web address and fixed map coordinates. Nothing is
 * computed; every value is a literal except the LatLng points, which are built once when the class
 * loads.
 */
package com.synenix.android.util;

import com.amap.api.maps2d.model.LatLng;

public class Constants {
	// 监听广播
	public static final int ERROR = 1001;
	/**
	 * Senders and receivers must use these action strings exactly, because Android matches intent
	 * actions as whole strings.
	 */
	public static final String MY_BORDER_ACTION = "com.synenix.myborder";
	public static final String PUSH_CLIEND_ID = "push_client_id";
	public static final String NOTICE_ACTION = "com.synenix.notice.action";
	// 路线、地理编码、POI 及公交查询的消息码
	public static final int ROUTE_START_SEARCH = 2000;
	public static final int ROUTE_END_SEARCH = 2001;
	public static final int ROUTE_BUS_RESULT = 2002;
	public static final int ROUTE_DRIVING_RESULT = 2003;
	public static final int ROUTE_WALK_RESULT = 2004;
	public static final int ROUTE_NO_RESULT = 2005;
	public static final int GEOCODER_RESULT = 3000;
	public static final int GEOCODER_NO_RESULT = 3001;
	public static final int POISEARCH = 4000;
	public static final int POISEARCH_NO_RESULT = 4001;
	public static final int POISEARCH_NEXT = 5000;
	public static final int BUSLINE_LINE_RESULT = 6001;
	public static final int BUSLINE_id_RESULT = 6002;
	public static final int BUSLINE_NO_RESULT = 6003;
	// 本地通知
	public static final String MY_BORDER_ACTION_SYN = "com.synenix.synbroadcast";
	public static final String MY_BORDER_ACTION_SAVE = "com.synenix.savetrips";
	public static final String MY_BORDER_ACTION_SYN_COMLPETE = "com.synenix.myborder.syn.complete";
	// 获取通讯录
	public static final String MY_BORDER_ACTION_GET_CONTACTS = "com.synenix.get.contacts";
	// 同步通讯录
	public static final String MY_BORDER_ACTION_SYNC_CONTACTS = "com.synenix.sync.contacts";
	// 是否第一次登陆的常量
	public static final String IS_FIRST_LOGIN = "is_first_login";

	// 第一次进入程序
	public static final String IS_FIRST = "is_first";

	// 是否打开过引导图
	public static final String IS_GUIDE = "is_guide";

	// 允许接收通知的常量
	public static final String IS_PUSH = "is_push";

	// 推送的常量
	public static final String CLIEND_ID = "client_id";

	// 标准地址
	public static final String WITHTRIP_WEB = "http://www.travelapp.example/m/";
	/**
	 * Each LatLng takes latitude first, then longitude, in decimal degrees; BEIJING, for example,
	 * is latitude 39.90403 north and longitude 116.407525 east.
	 */
	public static final LatLng BEIJING = new LatLng(39.90403, 116.407525);// 北京市经纬度
	public static final LatLng ZHONGGUANCUN = new LatLng(39.983456, 116.315495);// 北京市中关村经纬度
	public static final LatLng SHANGHAI = new LatLng(31.238068, 121.501654);// 上海市经纬度
	public static final LatLng FANGHENG = new LatLng(39.989614, 116.481763);// 方恒国际中心经纬度
	public static final LatLng CHENGDU = new LatLng(30.679879, 104.064855); // 成都市经纬度
	public static final LatLng XIAN = new LatLng(31.25964159, 121.45920038); // 测试西安
	public static final LatLng ZHENGZHOU = new LatLng(34.7466, 113.625367);// 郑州市经纬度
}
