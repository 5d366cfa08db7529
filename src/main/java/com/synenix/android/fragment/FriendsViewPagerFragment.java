/*
 * Hosts a two-page pager of friend lists, a collection page and an all-friends page, with tab
 * labels, a sliding cursor image and a badge for pending friend requests. onCreateView builds or
 * reclaims both page fragments, links the all-friends page to the badge through
 * INewFriendNumListener, registers a receiver for the contacts-sync broadcast, and sets the pager
 * adapter in a posted task. Tab taps move the pager, and page changes slide the cursor, recolour
 * the tabs and, on the all-friends page, refresh pending requests. When the sync broadcast
 * arrives, both pages reload from the database.
 */
package com.synenix.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenix.android.R;
import com.synenix.android.TwoDimensionCodeActivity;
import com.synenix.android.ui.PopUi;
import com.synenix.android.view.adapter.MyFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FriendsViewPagerFragment  extends  Fragment
{
	private TextView collectionTab;
	private TextView allFriendsTab;
	CollectionFragment  collectionFragment;
	AllFriendsFragment   allFriendsFragment;
	TextView  search;
	private int offset = 0; // 动画图片偏移量
	private int currIndex = 0; // 当前页卡编号
	private int bmpW; // 动画图片宽度
	private ViewPager viewPager; // 页卡内容
	private List<View> listViews;
	private ImageView cursor; // 动画图片

	ImageView  add_friends;
	
	/**
	 * The order sets the page index: 0 is the collection page and 1 is all friends, matching the
	 * tab listeners and onPageSelected.
	 */
	ArrayList<Fragment> fragment_list = new ArrayList<Fragment>();
	DataSysBroadcast receiver;
	INewFriendNumListener  iFriendNumListener;
	TextView new_friend_num;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	 View contactsLayout = inflater.inflate(R.layout.friends_fragment_layout, container, false);
    	 InitImageView( contactsLayout);
    	 InitTextView( contactsLayout);
    	 collectionFragment = new  CollectionFragment();
    	 allFriendsFragment = new  AllFriendsFragment();
    	 // After the screen is turned the activity's fragment manager brings back the pages it held,
    	 // and the pager shows those: take them, so the receiver, badge and tabs reach the shown pages.
    	 FragmentManager fm = getActivity().getSupportFragmentManager();
    	 // Only page 0 is looked up. When it is found, the lookup result for page 1 is used as is.
    	 Fragment kept = fm.findFragmentByTag("android:switcher:" + R.id.friends_viewpage + ":0");
    	 if (kept != null) {
    		 collectionFragment = (CollectionFragment) kept;
    		 allFriendsFragment = (AllFriendsFragment) fm.findFragmentByTag("android:switcher:" + R.id.friends_viewpage + ":1");
    	 }
    	 search = (TextView) contactsLayout.findViewById(R.id.search);
    	 search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  PopUi.showSearchFriend(	getActivity());
			}
		});
    	 
    	  // At zero the badge is made INVISIBLE, which keeps its layout space. Otherwise it shows
    	  // the count: 3 pending requests display "3".
    	  iFriendNumListener = new INewFriendNumListener() {
			
			@Override
			public void setNum(int  num) {
				if (num == 0) {
					new_friend_num.setVisibility(View.INVISIBLE);
				}else{
					new_friend_num.setText(num+"");
					new_friend_num.setVisibility(View.VISIBLE);
				}
				
			}
		};
		// Set on the same instance the pager will show, so replies from its getNewFriendList reach
		// this badge.
		allFriendsFragment.setNewFriendNumListener(iFriendNumListener);
    	 
        // Registered on the activity here and unregistered in onDestroyView.
        registerBroadcast();
    	 
    	 // Cleared first because onCreateView can run again on this fragment instance, and
    	 // appending again would duplicate the pages.
    	 fragment_list.clear();
    	 fragment_list.add(collectionFragment);
    	 fragment_list.add(allFriendsFragment);
    	 
    	 viewPager = (ViewPager) contactsLayout.findViewById(R.id.friends_viewpage);
		 // Posted: this view is added while the main pager runs the activity's fragment transactions,
		 // and an adapter set now would run them again from within (recursive entry).
		 viewPager.post(new Runnable() {
			public void run() {
				viewPager.setAdapter(new MyFragmentPagerAdapter(getActivity().getSupportFragmentManager(), fragment_list));
			}
		 });
		 
		 // Page 0 is the starting page, so its tab is coloured blue here; later changes are
		 // handled by onPageSelected.
		 viewPager.setCurrentItem(0);
		 collectionTab.setTextColor(getActivity().getResources().getColor(R.color.friend_tag_text_blue));
		 
		 // With two pages, this keeps both fragments alive off screen, so both exist when the sync
		 // broadcast calls them.
		 viewPager.setOffscreenPageLimit(2);
		 viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
    	 
    	 
		return contactsLayout;
    }
    
    /**
     * 初始化头标
     */
    private void InitTextView(View contactsLayout) {
    	collectionTab = (TextView) contactsLayout.findViewById(R.id.text1);
        allFriendsTab = (TextView) contactsLayout.findViewById(R.id.text3);
        new_friend_num = (TextView) contactsLayout.findViewById(R.id.new_friend_num);

        // Tab to page mapping: collectionTab selects page 0, allFriendsTab selects page 1.
        collectionTab.setOnClickListener(new MyOnClickListener(0));
        allFriendsTab.setOnClickListener(new MyOnClickListener(1));
	}
    
    @Override
    public void onResume() {
    	 super.onResume();
    }
    
	   /** 
     * 初始化动画 
     */  
    private void InitImageView(View contactsLayout) {  
        cursor = (ImageView)contactsLayout.findViewById(R.id.cursor);  
        // The cursor image's natural width, which sets the cursor spacing used by the page-change
        // listener.
        bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.icon_tab_winter_a).getWidth();// 获取图片宽度  
        DisplayMetrics dm = new DisplayMetrics();  
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);  
        int screenW = dm.widthPixels;// 获取分辨率宽度  
        // Centres the cursor in the left half of the screen. For example, screenW 720 and bmpW 60
        // give (360 - 60) / 2 = 150.
        offset = (screenW / 2 - bmpW) / 2;// 计算偏移量  
        Matrix matrix = new Matrix();  
        matrix.postTranslate(offset, 0);  
        cursor.setImageMatrix(matrix);// 设置动画初始位置  
        add_friends = (ImageView) contactsLayout.findViewById(R.id.add_friends);
        add_friends.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  Intent intent = new Intent();
		            intent.setClass(getActivity(), TwoDimensionCodeActivity.class);
		            startActivity(intent);
				
			}
		});
    }
    
    private void registerBroadcast() {
    	receiver = new DataSysBroadcast();
    	IntentFilter filter = new IntentFilter();
        filter.addAction("com.synenix.sync.contacts");
        // Registered on the activity, so it outlives this view unless onDestroyView unregisters
        // it.
        getActivity().registerReceiver(receiver, filter);
    } 
    
    @Override
	public void onDestroyView() {
		super.onDestroyView();
		if (receiver != null) {
			// The null check covers the case where registerBroadcast never ran.
			getActivity().unregisterReceiver(receiver);
		}
	}
    
    /**
     * Runs on the main thread, since it is registered without a handler, so both pages can touch
     * their views directly.
     */
    public class DataSysBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			//广播数据同步完成
			if (intent.getAction().equals("com.synenix.sync.contacts")) {
				
				// Both fields are assigned in onCreateView, which runs before the receiver is
				// registered.
				collectionFragment.getFriendFromDB();
				allFriendsFragment.getFriendFromDB();
			}
		}
	}
    
    /**
     * Callback through which AllFriendsFragment reports its pending-request count to this
     * fragment's badge.
     */
    public interface  INewFriendNumListener{
		 public void  setNum(int  num);
	 }
    
    /**
     * 头标点击监听
     */   
    public class MyOnClickListener implements View.OnClickListener {  
        private int index = 0;  

        public MyOnClickListener(int i) {  
            index = i;  
        }  
 
        @Override  
        public void onClick(View v) {  
        	// When the page actually changes, this makes the pager call onPageSelected, which
        	// slides the cursor and recolours the tabs.
        	viewPager.setCurrentItem(index);  
       }  

    }  
    
    /** 
     * 页卡切换监听 
     */  

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {  

        /**
         * These field initialisers read offset and bmpW when the listener is built, which happens
         * after InitImageView. For example, offset 150 and bmpW 60 give 360, half of a 720-pixel
         * screen.
         */
        int offsetToSecond = offset * 2 + bmpW; // 页卡1 -> 页卡2 偏移量  
        int offsetToThird = offsetToSecond * 2; // 页卡1 -> 页卡3 偏移量  
        
        @Override  
        public void onPageScrollStateChanged(int arg0) {  
  
        }  
    
        @Override  
        public void onPageScrolled(int arg0, float arg1, int arg2) {  
  
        }  
    
        @Override  
        public void onPageSelected(int position) {  
  
            Animation animation = null;  
            // The slide is chosen from the previous page: going from 1 to 0 moves the cursor from
            // offsetToSecond back to 0, and going from 0 to 1 moves it from offset to
            // offsetToSecond.
            switch (position) {  
            case 0:  
                if (currIndex == 1) {  
                    animation = new TranslateAnimation(offsetToSecond, 0, 0, 0);
                } 
                break;  
            case 1:
                if (currIndex == 0) {  
                    animation = new TranslateAnimation(offset, offsetToSecond, 0, 0);  
                } 
                // Each time the all-friends page is selected, it refreshes the pending requests
                // and therefore the badge.
                allFriendsFragment.getNewFriendList();
                break;  
            }  
            switch (position) {  
            case 0:
            	 collectionTab.setTextColor(getActivity().getResources().getColor(R.color.friend_tag_text_blue));
            	 allFriendsTab.setTextColor(getActivity().getResources().getColor(R.color.friend_tag_text_black));
            	 break;
            case 1:
            	 collectionTab.setTextColor(getActivity().getResources().getColor(R.color.friend_tag_text_black));
            	 allFriendsTab.setTextColor(getActivity().getResources().getColor(R.color.friend_tag_text_blue));
            	 
            }
              
            // Updated only after the animation is chosen, because that choice depends on the
            // previous page.
            currIndex = position;  
            animation.setFillAfter(true);// True:图片停在动画结束位置  
            // The slide lasts 200 ms.
            animation.setDuration(200);  
            cursor.startAnimation(animation);  
            
        }   

    }
}
