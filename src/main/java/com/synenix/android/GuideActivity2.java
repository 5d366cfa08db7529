/*
 * Shows a three-page swipeable introduction, each page an image with two text lines, plus a row of
 * indicator dots that follows the selected page. Its scroll callback is empty, so pages change
 * with the ViewPager's plain slide and no per-view animation. The last page's enter button stores
 * the first-run flag as false in the "is_first_login" preferences and opens RegisterActivity.
 * prepareData must run before the dots are accessed, and the image array length decides how many
 * dots exist.
 */
package com.synenix.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.android.view.adapter.GuidePageAdapter;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GuideActivity2 extends BaseActivity implements ViewPager.OnPageChangeListener {
	boolean misScrolled;
	private ViewPager mViewPager;
	private List<View> listview;
	private LinearLayout llPoints;
	View page1,page2,page3;
	ImageView page_image1,page_image2,page_image3;
    TextView page_text11,page_text12,page_text21,page_text22,page_text31,page_text32;
    TextView enter;
	/**
	 * Index of the enabled dot; onPageSelected keeps it between 0 and 2.
	 */
	private int previousSelectPosition = 0;
	int screenW;
	int screenH;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_activity);
		initView();
	}
	
	/**
	 * 获取引导页面背景资源ID
	 * 
	 */
	private int[] getImageResIDs() {
		// Entry i becomes the image of page i+1, and the array length of three also decides how
		// many dots prepareData creates.
		int[] imageRes = new int[] { R.drawable.guide_page_f,
				R.drawable.guide_page_g, R.drawable.guide_page_h };
		return imageRes;
	}
	
	/**
	 * 获取第一段描述信息
	 * 
	 */
	 private String[] getGuideText1() {
		 // Index i of this array and of getGuideText2 fill the two text lines of page i+1.
		 String[] texts=new String[] {getResources().getString(R.string.guide_bddsf),
				 getResources().getString(R.string.guide_fxxc),getResources().getString(R.string.guide_xcly)};
		 return texts;
	 }

	 private String[] getGuideText2() {
		 String[] texts=new String[] {getResources().getString(R.string.guide_tb_cc),
				 getResources().getString(R.string.guide_fx_cj),getResources().getString(R.string.guide_tl_jl)};
		 return texts;
	}

	 
	public void initView() {
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		llPoints = (LinearLayout) findViewById(R.id.ll_points);
		prepareData();
		LayoutInflater mInflater = this.getLayoutInflater();
		 page1 = mInflater.inflate(R.layout.guide_page_a, null);
		 page2 = mInflater.inflate(R.layout.guide_page_a, null);
		 // The third page uses its own layout. It must still contain guide_text1, guide_text2,
		 // guide_image and enter_text, or the lookups below return null and the calls on them
		 // throw.
		 page3 = mInflater.inflate(R.layout.guide_page_c, null);
         
		page_text11 = (TextView)page1.findViewById(R.id.guide_text1);
		page_text12 = (TextView)page1.findViewById(R.id.guide_text2);
		page_text21 = (TextView)page2.findViewById(R.id.guide_text1);
		page_text22 = (TextView)page2.findViewById(R.id.guide_text2);
		page_text31 = (TextView)page3.findViewById(R.id.guide_text1);
		page_text32 = (TextView)page3.findViewById(R.id.guide_text2);
		page_image1 = (ImageView)page1.findViewById(R.id.guide_image);
		page_image2 = (ImageView)page2.findViewById(R.id.guide_image);
		page_image3 = (ImageView)page3.findViewById(R.id.guide_image);
		page_text11.setText(getGuideText1()[0]);
		page_text12.setText(getGuideText2()[0]);
		page_text21.setText(getGuideText1()[1]);
		page_text22.setText(getGuideText2()[1]);
		page_text31.setText(getGuideText1()[2]);
		page_text32.setText(getGuideText2()[2]);
		page_image1.setImageResource(getImageResIDs()[0]);
		page_image2.setImageResource(getImageResIDs()[1]);
		page_image3.setImageResource(getImageResIDs()[2]);
		enter = (TextView) page3.findViewById(R.id.enter_text);
		enter.setVisibility(View.VISIBLE);
		enter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences sp = getSharedPreferences("is_first_login",Context.MODE_PRIVATE);
				// commit writes synchronously, so the flag is saved before the activity finishes
				// and the next screen starts.
				sp.edit().putBoolean("is_first", false).commit();
				finish();
				Intent intent = new Intent(GuideActivity2.this,
						RegisterActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out2);
			}
		});
		listview = new ArrayList<View>();

		listview.add(page1);
		listview.add(page2);
		listview.add(page3);

		// 设置适配器
		GuidePageAdapter adapter = new GuidePageAdapter(listview);
		// The highlight that follows the adapter setup needs the dots from prepareData; with
		// previousSelectPosition at 0, the first dot is highlighted.
		mViewPager.setAdapter(adapter);
		mViewPager.setOnPageChangeListener(this);
		// 初始化引导页的原点
		// 一开始获得焦点
		llPoints.getChildAt(previousSelectPosition).setEnabled(true);
		mViewPager.setCurrentItem(0);
		Display display = getWindowManager().getDefaultDisplay();
		screenW = display.getWidth();
		screenH = display.getHeight();
	}

	/**
	 * 准备引导页要显示的数据
	 * 
	 */
	private void prepareData() {
		int [] imageResIDs = getImageResIDs();
		for (int i = 0; i < imageResIDs.length; i++) {
			// 循环加入点点
			View view = new View(this);
			view.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.point_background));
			// 设置小圆点的大小
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(15, 15);
			// 设置左边距
			lp.leftMargin = 10;
			// Size and margin are raw pixels, and every dot starts disabled; only the current
			// page's dot is enabled later.
			view.setLayoutParams(lp);
			// 设置默认都是不获得焦点
			view.setEnabled(false);
			llPoints.addView(view);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
		
		
	}

	@SuppressLint("NewApi")
	@Override
	public void onPageSelected(int position) {
		// 把前一个点设置为默认
		llPoints.getChildAt(previousSelectPosition).setEnabled(false);
		// 把本次对应的点设置为焦点
		llPoints.getChildAt(position % listview.size()).setEnabled(true);
		// The previous dot is cleared before the new one is set, so selecting the same page again
		// still leaves its dot enabled. With three pages, the modulo leaves positions 0 to 2
		// unchanged.
		previousSelectPosition = position % listview.size();
						
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
