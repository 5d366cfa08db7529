/*
 * Turns a list of trips into rows of a swipeable list grouped by day, with a pinned day header
 * that follows scrolling. getView fills one shared row layout through a cached ViewHolder. Each
 * row gets a day header that shows only when its day differs from the previous row, an unread dot,
 * a cancel label, a type-specific icon, title and time, an optional inviter avatar, and a delete
 * button that reports to IItemListener. getHeaderState and configureHeader answer
 * SwipelisChildView's pinned-header queries, and onScroll triggers them with the first visible
 * position. The trip list is kept by reference, so rows reflect whatever that list holds when they
 * are bound.
 */
package com.synenix.android.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.synenix.android.R;
import com.synenix.android.data.AirTripType;
import com.synenix.android.data.BaseTrip;
import com.synenix.android.data.FireTripType;
import com.synenix.android.data.HotelTripType;
import com.synenix.android.util.TextUtil;
import com.synenix.android.view.SwipeListView;
import com.synenix.android.view.SwipelisChildView;

import java.util.ArrayList;

public class TripAdapter extends BaseAdapter implements SwipelisChildView.HeaderAdapter,
        AbsListView.OnScrollListener {

    private LayoutInflater inflater;

    /**
     * Used for the font asset, localized day labels and colors in both getView and
     * configureHeader.
     */
    private Context mContext;

    /**
     * Items are read by position; every item's getType must parse as an integer in 0..6.
     */
    private ArrayList<BaseTrip> mdata;

    RelativeLayout front;

    /**
     * Used after a delete to close the row that was swiped open.
     */
    SwipeListView swipeListView;

    /**
     * Built once in the constructor and shared by every avatar load.
     */
    DisplayImageOptions options;

    /**
     * May be null; delete clicks then do nothing.
     */
    private IItemListener clicklistener;

    private boolean isAccept = false;

    /**
     * Records the position most recently passed to configureHeader.
     */
    private int lastItem = 0; // 最后配置头部的位置

    /**
     * Caches the child views of one inflated row; it is stored as the row's tag so recycled rows
     * skip findViewById.
     */
    static class ViewHolder {
        Button btnAppoint;

        Button btnDelete;
        ImageView iconImage;

        TextView tv_trip_title;

        TextView tv_trip_time;

        TextView cancel;
        // 是否未读
        ImageView tvNotRead;
        // 行程开始时间
        TextView tvStartTime;
        public ImageView ivInviterAvatar;
    }

    @Override
    public int getItemViewType(int position) {// 通过行程的type区分item类型
        // Throws NumberFormatException for a non-numeric type; the switch in getView maps 1 to
        // air, 2 to train, 3 to hotel, 4 to meeting, 5 to party and 6 to other.
        return Integer.parseInt(mdata.get(position).getType());
    }

    @Override
    public int getViewTypeCount() {// item类型总计数
        // ListView requires every value from getItemViewType to lie in 0..getViewTypeCount()-1, so
        // types must stay within 0..6.
        return 7;
    }

    public TripAdapter(Context mContext, ArrayList<BaseTrip> data, SwipeListView swipeListView,
            LayoutInflater inflater) {
        super();
        this.mContext = mContext;
        this.mdata = data;
        this.swipeListView = swipeListView;
        // An empty URI or a failed load shows the fallback drawable. resetViewBeforeLoading clears
        // a recycled avatar before the new one arrives, so a reused row never briefly shows
        // another trip's inviter. RoundedBitmapDisplayer(90) rounds with a 90 px corner radius,
        // and RGB_565 uses 2 bytes per pixel instead of 4.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.url_image_failed)
                .showImageOnFail(R.drawable.url_image_failed).resetViewBeforeLoading(true)
                .cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(90)).build();
        this.inflater = inflater;
    }

    /**
     * 提供了{@link IItemListener}接口接收事件
     * 
     * @param itemlistener
     */
    public void setItemListener(IItemListener itemlistener) {
        clicklistener = itemlistener;
    }

    @Override
    public int getCount() {
        return mdata.size();
    }

    @Override
    public BaseTrip getItem(int position) {
        return mdata.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever items are inserted or removed.
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View mView = convertView;
        final BaseTrip aTrip = mdata.get(position);
        int type = getItemViewType(position);
        ViewHolder holder = null;

        // Loaded from assets on every bind but applied only when a new row is inflated.
        Typeface typeFace = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Thin.ttf");
        // 创建ImageLoader
        ImageLoader imageLoader = ImageLoader.getInstance();
        String timeStart = aTrip.getTime_start();
        boolean isCancle = false;
        boolean isAccept = false;
        String has_cancel = aTrip.getIs_cancel();
        String has_accepted = aTrip.getHas_accepted();
        String has_read = aTrip.getHas_read();
        // Any non-null value other than "0" counts as cancelled, so "1" or "2" both mark it; null
        // leaves it false.
        if (has_cancel != null)
            isCancle = has_cancel.equals("0") ? false : true;
        if (has_accepted != null)
            isAccept = aTrip.getHas_accepted().equals("0") ? false : true;

        if (mView == null) {
            // All trip types share this one layout; the view type only selects which switch branch
            // fills it.
            mView = inflater.inflate(R.layout.main_trip_item_type_of, null);
            holder = new ViewHolder();
            holder.iconImage = (ImageView) mView.findViewById(R.id.icon_image);

            holder.tv_trip_title = (TextView) mView.findViewById(R.id.tv_from_place);
            holder.tv_trip_time = (TextView) mView.findViewById(R.id.tv_hotel_time);
            holder.tv_trip_time.setTypeface(typeFace);
            holder.tv_trip_time.getPaint().setFakeBoldText(true);

            holder.btnDelete = (Button) mView.findViewById(R.id.btn_delete);
            holder.cancel = (TextView) mView.findViewById(R.id.cancel_text);
            holder.tvNotRead = (ImageView) mView.findViewById(R.id.tv_not_read);

            holder.tvStartTime = (TextView) mView.findViewById(R.id.tv_start_time);
            holder.ivInviterAvatar = (ImageView) mView.findViewById(R.id.iv_phone_img);
            mView.setTag(holder);

        } else {
            holder = (ViewHolder) mView.getTag();
        }

        // 行程时间
        if (TextUtil.dateDiffOfToday(timeStart).equals(
                mContext.getResources().getString(R.string.trip_adap_jt))) {// 今天
            holder.tvStartTime.setText(TextUtil.ConvertYearMonthDayCH3(aTrip.getTime_start()) + " "
                    + mContext.getResources().getString(R.string.trip_adap_jt));
            holder.tvStartTime.setTextColor(mContext.getResources().getColor(R.color.blue));// 蓝色
        } else if (TextUtil.dateDiffOfToday(timeStart).equals(
                mContext.getResources().getString(R.string.trip_adap_zt))) {// 昨天
            holder.tvStartTime.setText(TextUtil.ConvertYearMonthDayCH3(aTrip.getTime_start()) + " "
                    + mContext.getResources().getString(R.string.trip_adap_zt));
            holder.tvStartTime.setTextColor(mContext.getResources().getColor(R.color.text_time_black));
        } else if (TextUtil.dateDiffOfToday(timeStart).equals(
                mContext.getResources().getString(R.string.trip_adap_mt))) {// 明天
            holder.tvStartTime.setText(TextUtil.ConvertYearMonthDayCH3(aTrip.getTime_start()) + " "
                    + mContext.getResources().getString(R.string.trip_adap_mt));
            holder.tvStartTime.setTextColor(mContext.getResources().getColor(R.color.text_time_black));
        } else {
            holder.tvStartTime.setText(TextUtil.ConvertMonthDayHMWeek(aTrip.getTime_start()));
            holder.tvStartTime.setTextColor(mContext.getResources().getColor(R.color.text_time_black));
        }
        // 通过前后时间判断是否是同一天
        if (position == 0) {
            holder.tvStartTime.setVisibility(TextView.VISIBLE);
        } else {
            // 如果与前面相同则隐藏
            BaseTrip lastTrip = getItem(position - 1);
            if (TextUtil.ConvertYearMonthDay3(lastTrip.getTime_start()).equals(
                    TextUtil.ConvertYearMonthDay3(timeStart))) {
                holder.tvStartTime.setVisibility(TextView.GONE); // 前后时间相等则隐藏本条的头部
            } else {
                holder.tvStartTime.setVisibility(TextView.VISIBLE);
            }
        }

        // Only "1" counts as read. INVISIBLE rather than GONE keeps the dot's space, so row layout
        // does not shift.
        if (has_read.equals("1")) {// 已读就隐藏
            holder.tvNotRead.setVisibility(ImageView.INVISIBLE);
        } else {
            holder.tvNotRead.setVisibility(ImageView.VISIBLE);
        }
        // Each branch sets the cancel label, icon, title and time. The casts rely on type 1 items
        // being AirTripType, type 2 FireTripType and type 3 HotelTripType, and a mismatch throws
        // ClassCastException. Types 4 to 6 use only BaseTrip fields.
        switch (type) {

            case 1:// air 1
                // Cancelled rows show the cancel text; otherwise it is INVISIBLE so the title
                // keeps its place.
                if (isCancle) {// 已取消状态
                    holder.cancel.setVisibility(TextView.VISIBLE);
                    holder.cancel.setText(mContext.getResources().getString(R.string.trip_adap_yqx));
                } else {
                    holder.cancel.setVisibility(TextView.INVISIBLE);
                }

                holder.iconImage.setBackgroundResource(R.drawable.flight_icon_big_color);
                holder.tv_trip_title.setText(((AirTripType) aTrip).getFlight() + " "
                        + ((AirTripType) aTrip).getAirport_from_lite());
                holder.tv_trip_time.setText(TextUtil.ConvertHM(((AirTripType) aTrip).getTime_start()));

                break;
            case 2:// fire 2
                if (isCancle) {// 已取消状态
                    holder.cancel.setVisibility(TextView.VISIBLE);
                    holder.cancel.setText(mContext.getResources().getString(R.string.trip_adap_yqx));
                } else {
                    holder.cancel.setVisibility(TextView.INVISIBLE);
                }
                holder.iconImage.setBackgroundResource(R.drawable.train_icon_pig_color);
                holder.tv_trip_time.setText(TextUtil.ConvertHM(((FireTripType) aTrip).getTime_start()));
                holder.tv_trip_title.setText(((FireTripType) aTrip).getTrain() + " "
                        + ((FireTripType) aTrip).getStation_from());

                break;
            case 3:// hotel 3
                if (isCancle) {// 已取消状态
                    holder.cancel.setVisibility(TextView.VISIBLE);
                    holder.cancel.setText(mContext.getResources().getString(R.string.trip_adap_yqx));
                } else {
                    holder.cancel.setVisibility(TextView.INVISIBLE);
                }
                holder.iconImage.setBackgroundResource(R.drawable.hotel_icon_big_color);
                holder.tv_trip_time.setText(TextUtil.ConvertHM(((HotelTripType) aTrip).getTime_start()));
                holder.tv_trip_title.setText(((HotelTripType) aTrip).getHotel_name());

                break;
            case 4:// meeting 4
                if (isCancle) {// 已取消状态
                    holder.cancel.setVisibility(TextView.VISIBLE);
                    holder.cancel.setText(mContext.getResources().getString(R.string.trip_adap_yqx));
                } else {
                    holder.cancel.setVisibility(TextView.INVISIBLE);
                }
                holder.iconImage.setBackgroundResource(R.drawable.meeting_icon_big_color);
                holder.tv_trip_time.setText(TextUtil.ConvertHM(aTrip.getTime_start()));
                holder.tv_trip_title.setText(aTrip.getName());

                break;
            case 5:// party 5
                if (isCancle) {// 已取消状态
                    holder.cancel.setVisibility(TextView.VISIBLE);
                    holder.cancel.setText(mContext.getResources().getString(R.string.trip_adap_yqx));
                } else {
                    holder.cancel.setVisibility(TextView.INVISIBLE);
                }
                holder.iconImage.setBackgroundResource(R.drawable.party_icon_big_color);
                holder.tv_trip_time.setText(TextUtil.ConvertHM(aTrip.getTime_start()));

                holder.tv_trip_title.setText(aTrip.getName());

                break;
            case 6:// other 6
                if (isCancle) {// 已取消状态
                    holder.cancel.setVisibility(TextView.VISIBLE);
                    holder.cancel.setText(mContext.getResources().getString(R.string.trip_adap_yqx));
                } else {
                    holder.cancel.setVisibility(TextView.INVISIBLE);
                }
                holder.iconImage.setBackgroundResource(R.drawable.others_icon_big_color);
                holder.tv_trip_time.setText(TextUtil.ConvertHM(aTrip.getTime_start()));

                holder.tv_trip_title.setText(aTrip.getName());

                break;

        }
        if (!aTrip.getParent_id().trim().equals("")) {// ivInviterAvatar 是否设置邀请者的头像
            if (aTrip.getInviter_image().trim().equals("")) {
                holder.ivInviterAvatar.setVisibility(ImageView.VISIBLE);
                imageLoader.displayImage("drawable://2130837838",
                        holder.ivInviterAvatar, options);
            } else {
                holder.ivInviterAvatar.setVisibility(ImageView.VISIBLE);
                imageLoader.displayImage(aTrip.getInviter_image(), holder.ivInviterAvatar, options);
            }
        } else {
            holder.ivInviterAvatar.setVisibility(ImageView.INVISIBLE);
        }

        // btnDelete 的点击事件
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The opened row closes only after the listener has been told; with no listener
                // the row stays swiped open.
                if (clicklistener != null) {
                    clicklistener.delEvent(aTrip);
                    swipeListView.closeOpenedItems();
                }
            }
        });

        ((SwipeListView) parent).recycle(mView, position);
        return mView;

    }

    /**
     * Tells the pinned header how to draw for the top visible position. Out-of-range positions
     * hide it. If the next row is on the same day, the header stays VISIBLE. If the next row
     * starts a new day, it is PUSHED_UP so the incoming header can slide it away. The last row has
     * no successor and returns VISIBLE. For example, with days A, A, B, position 0 gives VISIBLE
     * and position 1 gives PUSHED_UP.
     */
    @Override
    public int getHeaderState(int position) {
        // 位置越界时不显示头部
        if (position < 0 || position >= mdata.size())
            return PINNED_HEADER_GONE;
        // 判断下面的时间是否与当前位置的时间在同一天
        if (position < mdata.size() - 1) {
            // 当前位置加1，即跟下个对象比较
            BaseTrip nextTrip = getItem(position + 1);
            BaseTrip currentTrip = mdata.get(position);
            boolean isSameDay = TextUtil.ConvertYearMonthDay3(nextTrip.getTime_start()).equals(
                    TextUtil.ConvertYearMonthDay3(currentTrip.getTime_start()));
            return (isSameDay ? PINNED_HEADER_VISIBLE : PINNED_HEADER_PUSHED_UP);
        }
        return PINNED_HEADER_VISIBLE;
    }

    /**
     * Writes the day label for the pinned header with the same rules as the row header in getView.
     * Unlike getHeaderState it does not range-check position, so callers must pass a valid index.
     */
    @Override
    public void configureHeader(View header, int position) {
        // 把头部替换上面滑动到顶部的那个View
        TextView date = (TextView) header.findViewById(R.id.section_text);
        // 与上面getView中的判断是一致的

        if (TextUtil.dateDiffOfToday(mdata.get(position).getTime_start())
                .equals(mContext.getResources().getString(R.string.trip_adap_jt))) {// 今天
            date.setText(TextUtil.ConvertYearMonthDayCH3(mdata.get(position).getTime_start()) + " "
                    + mContext.getResources().getString(R.string.trip_adap_jt));
            date.setTextColor(mContext.getResources().getColor(R.color.blue));// 蓝色
        } else if (TextUtil.dateDiffOfToday(mdata.get(position).getTime_start())
                .equals(mContext.getResources().getString(R.string.trip_adap_zt))) {// 昨天
            date.setText(TextUtil.ConvertYearMonthDayCH3(mdata.get(position).getTime_start()) + " "
                    + mContext.getResources().getString(R.string.trip_adap_zt));
            date.setTextColor(mContext.getResources().getColor(R.color.text_time_black));
        } else if (TextUtil.dateDiffOfToday(mdata.get(position).getTime_start())
                .equals(mContext.getResources().getString(R.string.trip_adap_mt))) {// 明天
            date.setText(TextUtil.ConvertYearMonthDayCH3(mdata.get(position).getTime_start()) + " "
                    + mContext.getResources().getString(R.string.trip_adap_mt));
            date.setTextColor(mContext.getResources().getColor(R.color.text_time_black));
        } else {
            date.setText(TextUtil.ConvertMonthDayHMWeek(mdata.get(position).getTime_start()));
            date.setTextColor(mContext.getResources().getColor(R.color.text_time_black));
        }
        lastItem = position;
    }

    /**
     * Only a SwipelisChildView gets its pinned header reconfigured for the first visible position;
     * other list types are ignored.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // 滚动时更新悬浮的头部
        if (view instanceof SwipelisChildView) {

            ((SwipelisChildView) view).configureHeaderView(firstVisibleItem);
        }

    }

    /**
     * Scroll state changes need no handling, since onScroll alone drives the header.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Callbacks for the host screen; in this adapter only delEvent is invoked, from the delete
     * button.
     */
    public interface IItemListener {
        public void appoint(int position);

        // 删除
        public void delEvent(BaseTrip aTrip);

        public void state(int position);
    }

}
