/*
 * Static helpers that convert a reminder bitmask to and from positions in TIME_REMIND, turn Unix
 * timestamps given in seconds (mostly as strings) into local date text with SimpleDateFormat,
 * build relative-time phrases, check text with regular expressions, produce lowercase hex MD5 and
 * SHA-1 digests and a SHA-1 signature over a sorted map, and convert between dp and px. The
 * methods share no mutable fields. The only shared state is the "search_history" SharedPreferences
 * file: save appends to it and reads it back, and initAutoComplete reads it to fill an
 * AutoCompleteTextView dropdown. Any per-key history must be written by save before
 * initAutoComplete can show entries for that key.
 */
package com.synenix.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.synenix.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every public member is static, so callers use the class without creating an instance; only
 * getWeekDay needs one.
 */
public class TextUtil {
    /**
     * The reminder values that a bitmask selects from, seven entries: bit i of the mask picks
     * entry i, so only bits 0 to 6 have any effect.
     */
    static final int[] TIME_REMIND = { 300, 900, 1800, 3600, 7200, 10800, 86400 };
    /**
     * A_DAY equals 24 times A_HOUR, 86,400,000.
     */
    public final static long A_HOUR = 3600000;
    public final static long A_DAY = 24 * 3600000L;

    /**
     * Reads the decimal string as a bitmask, starting from the lowest bit, and returns the
     * selected TIME_REMIND values as strings. For "5", binary "101" reversed is "101", so bits 0
     * and 2 give {"300", "1800"}. A mask with no bits below 7 set returns a one-element array
     * holding an empty string, because "".split("#") yields [""]. Non-numeric input throws
     * NumberFormatException.
     */
    public static String[] ConvertTimeRemind(String time) {
        // Reversing the binary string puts bit 0 first, so the loop index equals the bit position.
        String ints = new StringBuffer(Integer.toBinaryString(Integer.parseInt(time))).reverse().toString();
        int index = 0;
        StringBuffer sbtime = new StringBuffer();
        for (char c : ints.toCharArray()) {
            if (c == '1') {
                // Bits beyond the table are skipped, but index still advances so later positions
                // stay aligned.
                if (index < TIME_REMIND.length) {
                    sbtime.append(TIME_REMIND[index]);
                    sbtime.append("#");
                }
            }
            index++;
        }
        return sbtime.toString().split("#");
    }
    /**
     * 位索引制
     * 
     * @param time
     * @return
     */
    public static int[] ConvertTimeRemindInts(String time) {
        // Null or empty input returns an empty array, before parseInt would throw.
        if (time == null || time.equals("")) {
            return new int[0];
        }
        // Same bit walk as ConvertTimeRemind, but it records bit positions instead of table
        // values: "5" gives {0, 2}.
        String ints = new StringBuffer(Integer.toBinaryString(Integer.parseInt(time))).reverse().toString();
        int index = 0;
        StringBuffer sbtime = new StringBuffer();
        for (char c : ints.toCharArray()) {
            if (c == '1') {
                if (index < TIME_REMIND.length) {
                    sbtime.append(index);
                    sbtime.append("#");
                }
            }
            index++;
        }
        // With no in-range bit set the buffer is empty; without this check, split would return
        // [""] and parseInt would throw.
        if (sbtime.length() == 0) {
            return new int[0];
        }
        String[] timeIndex = sbtime.toString().split("#");
        int[] re = new int[timeIndex.length];
        for (int i = 0; i < timeIndex.length; i++) {
            re[i] = Integer.parseInt(timeIndex[i]);
        }
        return re;
    }
    
    
    /**
     * Inverse of the String overload: it sums 1 shifted left by each position, so [0, 2] gives 1 +
     * 4 = "5". A repeated position is added twice, so [2, 2] gives 8, which decodes back as
     * position 3. An empty list gives "0".
     */
    public static String ConvertTimeRemindInts(ArrayList<Integer> time){
        int sum = 0;
        for (Integer integer : time) {
            sum += 1<<integer;
        }
        return String.valueOf(sum);
    }

    /**
     * 取得用户选择的时间，支持到分
     * 
     * @param user_time
     *            结构: yyyy年MM月dd日 HH:mm
     * @return String
     */
    public static String getTimeString(String user_time) {
        // Stays null when the text does not match the pattern, so callers receive null on a parse
        // failure.
        String re_time = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        Date d;
        try {
            d = sdf.parse(user_time);
            long millis = d.getTime();
            // Keeping the first ten digits of a 13-digit millisecond value drops the last three
            // digits, leaving whole seconds.
            re_time = String.valueOf(millis).substring(0, 10);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return re_time;
    }

    /**
     * Returns true if a date-like fragment appears anywhere in msg, because find() searches rather
     * than matching the whole text. The first pattern needs a year, month and day; the second
     * needs only a month and day; both allow an optional time and AM/PM.
     */
    public static boolean isTripMsg(String msg) {
        Pattern p = Pattern
                .compile("(\\d{1,4}[-|\\/|年|\\.]\\d{1,2}[-|\\/|月|\\.]\\d{1,2}([日|号])?(\\s)*"
                        + "(\\d{1,2}([点|时])?((:)?\\d{1,2}(分)?((:)?\\d{1,2}(秒)?)?)?)?(\\s)*(PM|AM)?)");
        Pattern p2 = Pattern
                .compile("(\\d{1,2}[-|\\/|月|\\.]\\d{1,2}([日|号])?(\\s)*"
                        + "(\\d{1,2}([点|时])?((:)?\\d{1,2}(分)?((:)?\\d{1,2}(秒)?)?)?)?(\\s)*(PM|AM)?)");
        Matcher m = p.matcher(msg);
        Matcher m2 = p2.matcher(msg);
        return m.find() || m2.find();
    }

    /**
     * 验证email符和规则
     * 
     * @param email
     * @return
     */
    public static boolean checkEmail(String email) {
        boolean flag = false;
        try {
            // matches() requires the whole string to fit, so surrounding spaces or text make it
            // false; a null email throws inside the try and also yields false.
            String check = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";
            Pattern regex = Pattern.compile(check);
            Matcher matcher = regex.matcher(email);
            flag = matcher.matches();
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    /**
     * 验证手机格式
     * 
     * @param mobiles
     * @return
     */
    public static boolean isMobileNO(String mobiles) {
        boolean flag = false;
        try {
            // Accepts exactly 11 digits starting with 1 whose second digit is 3 to 9; null input
            // is caught and returns false.
            Pattern p = Pattern.compile("^1[3456789][0-9]{9}$");
            Matcher m = p.matcher(mobiles);
            flag = m.matches();
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    /**
     * 验证是否包含地址头
     * 
     * @param remark
     * @return
     */
    public static boolean isContains(String remark) {
        boolean flag = false;
        try {
            // matches() needs the entire remark to be the bracketed form, so a remark with any
            // text before or after the bracket returns false.
            Pattern p = Pattern.compile("【地址：.*?】");
            Matcher m = p.matcher(remark);
            flag = m.matches();
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    /**
     * 计算时间差
     * 
     * @param startTime
     * @param endTime
     * @return
     */
    public static String dateDiff(String startTime, String endTime) {
        String s = "";
        if (startTime != null && !startTime.equals("") && endTime != null && !endTime.equals("")) {
            long startTimeL = Long.parseLong(startTime);
            long diff = Long.parseLong(endTime) - startTimeL;

            // Whole-day seconds come out first so each later unit uses only the remainder.
            long day = diff / (24 * 3600);
            long hour = (diff - day * 24 * 3600) / 3600;
            long min = (diff - day * 24 * 3600 - hour * 3600) / 60;

            StringBuffer sbLefttime = new StringBuffer();
            if (day > 0) {
                sbLefttime.append(day).append("天");
            }
            if (hour > 0) {
                sbLefttime.append(hour).append("小时");
            }
            if (min > 0) {
                sbLefttime.append(min).append("分钟");
            }
            s = sbLefttime.toString();
        }
        return s;
    }

    /**
     * 判断useTime 是否是网络消息
     * 
     * @param oldDate
     *            本地时间
     * @param newDate
     *            网络时间
     * @return 0 有新消息,8 没有新消息
     */
    public static int hasNewMessage(String oldDate, String newDate) {
        // Starts at 8, which is kept when newDate is empty or too early.
        int i = 8;
        SimpleDateFormat fm1 = new SimpleDateFormat("yyyy");
        if (newDate != null && !newDate.equals("")) {
            // newDate is in seconds and is multiplied by 1000 to build the Date; its local year
            // must be at least 1980 before any comparison is made.
            Date date = new Date(Long.parseLong(newDate) * 1000);
            if (Integer.parseInt(fm1.format(date)) >= 1980) {
                // An empty or null oldDate counts as 0, so any accepted newDate counts as new.
                // Non-numeric strings throw NumberFormatException.
                long oldTime = Long.parseLong(oldDate == null || oldDate.equals("") ? "0" : oldDate);
                long newTime = Long.parseLong(newDate);
                i = newTime > oldTime ? 0 : 8;
            }
        }
        return i;
    }

    /**
     * 计算时间差 startTime,endTime 时间戳
     * 
     * @param startTime
     * @param endTime
     * @return
     */
    public static String hotelDate(String startTime, String endTime) {
        String s = "";
        if (!startTime.equals("") && !endTime.equals("")) {
            long startTimeL = Long.parseLong(startTime);
            long diff = Long.parseLong(endTime) - startTimeL;

            long day = diff / (24 * 3600);
            long hour = (diff - day * 24 * 3600) / 3600;
            long min = (diff - day * 24 * 3600 - hour * 3600) / 60;

            StringBuffer sbLefttime = new StringBuffer();
            if (day > 0) {
                sbLefttime.append(day).append("天");
            }
            if (hour > 0) {
                sbLefttime.append(hour).append("小时");
            }
            s = sbLefttime.toString();
        }
        return s;
    }

    /**
     * 计算时间差 startTime,endTime 时间戳
     * 
     * @param startTime
     * @param endTime
     * @return
     */
    public static String messageDate(long startTime, long endTime) {
        long diff = endTime - startTime;

        long day = diff / (24 * 3600);
        long hour = (diff - day * 24 * 3600) / 3600;
        long min = (diff - day * 24 * 3600 - hour * 3600) / 60;

        StringBuffer sbLefttime = new StringBuffer();
        if (day > 0) {
            sbLefttime.append(day).append("天");
        }
        if (hour > 0) {
            sbLefttime.append(hour).append("小时");
        }
        if (min > 2) {
            sbLefttime.append(min).append("分钟");
        }
        String time;
        // The "min < 3" threshold matches the "min > 2" check above, so a value of 3 or more
        // minutes is shown as minutes.
        if (day == 0 && hour == 0 && min < 3) {
            time = "刚刚";
        } else if (day != 0) {
            time = String.valueOf(day) + "天前";
        } else if (hour != 0) {
            time = String.valueOf(hour) + "小时前";
        } else {
            time = String.valueOf(min) + "分钟前";
        }

        return time;
    }

    /**
     * 计算时间差
     * 
     * @param startTime
     * @param endTime
     * @return
     */
    public static String alarmDate(long startTime, long endTime) {
        String s = "";
        long diff = endTime - startTime;

        long day = diff / (24 * 3600);
        long hour = (diff - day * 24 * 3600) / 3600;
        long min = (diff - day * 24 * 3600 - hour * 3600) / 60;
        
        StringBuffer sbLefttime = new StringBuffer();
        if (day > 0) {
            sbLefttime.append(day).append("天");
        }
        if (hour > 0) {
            sbLefttime.append(hour).append("小时");
        }
        if (min > 2) {
            sbLefttime.append(min).append("分钟");
        }
        s = sbLefttime.toString();
        return s;
    }

    /**
     * 是否是同一天
     * 
     * @param startTime
     * @param endTime
     * @return
     */
    public static boolean isSameDate(long startTime, long endTime) {
        // Returns true when either timestamp is 0, so an unset time counts as the same day.
        boolean same = true;
        if (startTime != 0 && endTime != 0) {
            SimpleDateFormat fm1 = new SimpleDateFormat("yyyy-MM-dd");
            // Logs both formatted dates at error level on every call with non-zero inputs.
            Log.e("time", fm1.format(startTime*1000) + "----" + fm1.format(endTime*1000));
            // Timestamps are in seconds; the local calendar dates are compared as yyyy-MM-dd
            // strings.
            if (!fm1.format(startTime * 1000).equals(fm1.format(endTime * 1000))) {
                same = false;
            }
        }
        return same;
    }


    /**
     * 返回今天、明天、昨天，否则原样返回
     * 
     * @param endTime
     * @return
     */
    public static String dateDiffOfToday(String endTime) {
        long endTimeL = (Long.parseLong(endTime))*1000;
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting and then parsing the current date drops the time of day, giving local
        // midnight as today_m.
        String todayStr = format.format(date);
        Date today = null;
        try {
            today = format.parse(todayStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long today_m = today.getTime();
        long diff = (endTimeL - today_m);
        if(0<= diff && diff < 24 * 60 * 60 * 1000){
            endTime = "今天";
        }else if(24 * 60 * 60 * 1000<=diff && diff < 24 * 60 * 60 * 1000*2){
            endTime = "明天";
        }else if(diff <0 && diff >=-24 * 60 * 60 * 1000){
            endTime = "昨天";
        }

        return endTime;
    }

    /**
     * Pattern shared by the Convert* methods that follow: parse seconds, multiply by 1000, and
     * format in the default time zone. A string that is not a number leaves unixLong at 0, so the
     * epoch date is formatted instead of an exception being thrown.
     */
    public static String ConvertYearMonthDay4(String time_stamp) {
        SimpleDateFormat fm1 = new SimpleDateFormat("yyyy-MM-dd");
        long unixLong = 0;
        try {
            unixLong = Long.parseLong(time_stamp) * 1000;
        } catch (Exception ex) {
        }
        return fm1.format(unixLong);
    }

    /**
     * 月日
     * 
     * @param time_stamp
     * @return
     */
    public static String ConvertMD(String time_stamp) {
        SimpleDateFormat fm1 = new SimpleDateFormat("MM月dd日");
        long unixLong = 0;
        try {
            unixLong = Long.parseLong(time_stamp) * 1000;
        } catch (Exception ex) {
        }
        return fm1.format(unixLong);
    }

    /**
     * Slash-separated year/month/day, with the same epoch fallback.
     */
    public static String ConvertYearMonthDay3(String time_stamp) {
        SimpleDateFormat fm1 = new SimpleDateFormat("yyyy/MM/dd");
        long unixLong = 0;
        try {
            unixLong = Long.parseLong(time_stamp) * 1000;
        } catch (Exception ex) {
        }
        return fm1.format(unixLong);
    }

    /**
     * Chinese-labelled year, month and day.
     */
    public static String ConvertYearMonthDayCH3(String time_stamp) {
        SimpleDateFormat fm1 = new SimpleDateFormat("yyyy年MM月dd日");
        long unixLong = 0;
        try {
            unixLong = Long.parseLong(time_stamp) * 1000;
        } catch (Exception ex) {
        }
        return fm1.format(unixLong);
    }

    /**
     * Adds the day-name text from E, whose wording depends on the default locale.
     */
    public static String ConvertYearMonthDayWeek(String time_stamp) {
        SimpleDateFormat fm1 = new SimpleDateFormat("yyyy年MM月dd日E");
        long unixLong = 0;
        try {
            unixLong = Long.parseLong(time_stamp) * 1000;
        } catch (Exception ex) {
        }
        return fm1.format(unixLong);
    }

    /**
     * 年月日时分
     * 
     * @param time_stamp
     * @return
     */
    public static String ConvertMonthDayHM(String time_stamp) {
        SimpleDateFormat fm1 = new SimpleDateFormat("yyyy年MM月dd日HH时mm分");
        long unixLong = 0;
        try {
            unixLong = Long.parseLong(time_stamp) * 1000;
        } catch (Exception ex) {
        }
        return fm1.format(unixLong);
    }

    /**
     * Same layout as the pattern parsed by getTimeString, so its output can be fed back there.
     */
    public static String ConvertMonthDayHMItem(String time_stamp) {
        SimpleDateFormat fm1 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        long unixLong = 0;
        try {
            unixLong = Long.parseLong(time_stamp) * 1000;
        } catch (Exception ex) {
        }
        return fm1.format(unixLong);
    }

    /**
     * 分钟向上取到15分钟的倍数
     * 
     * @param time_stamp
     * @return
     */
    public static String ConvertMonthDayHMItem2(String time_stamp) {
        SimpleDateFormat fm1 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        SimpleDateFormat fm2 = new SimpleDateFormat("mm");
        long unixLong = 0;
        try {
            unixLong = Long.parseLong(time_stamp) * 1000;
        } catch (Exception ex) {
        }
        // The minute is read by formatting with "mm", so it is in the same time zone as the
        // output.
        int minute = Integer.parseInt(fm2.format(unixLong));
        // 整点和15分、30分、45分处理
        if (minute <= 15)
            unixLong += (long) ((15 - minute) * 60 * 1000);
        else if (minute > 15 && minute <= 30)
            unixLong += (long) ((30 - minute) * 60 * 1000);
        else if (minute > 30 && minute <= 45)
            unixLong += (long) ((45 - minute) * 60 * 1000);
        else if (minute > 45 && minute < 60)
            unixLong += (long) ((60 - minute) * 60 * 1000);

        return fm1.format(unixLong);
    }

    /**
     * Year with the Chinese suffix; ConvertY below is the same without it.
     */
    public static String ConvertYEAR(String time_stamp) {
        SimpleDateFormat fm1 = new SimpleDateFormat("yyyy年");
        long unixLong = 0;
        try {
            unixLong = Long.parseLong(time_stamp) * 1000;
        } catch (Exception ex) {
        }
        return fm1.format(unixLong);
    }

    public static String ConvertY(String time_stamp) {
        SimpleDateFormat fm1 = new SimpleDateFormat("yyyy");
        long unixLong = 0;
        try {
            unixLong = Long.parseLong(time_stamp) * 1000;
        } catch (Exception ex) {
        }
        return fm1.format(unixLong);
    }

    /**
     * Month-day and 24-hour time with no year.
     */
    public static String ConvertMonthDayHM2(String time_stamp) {
        SimpleDateFormat fm1 = new SimpleDateFormat("MM-dd HH:mm");
        long unixLong = 0;
        try {
            unixLong = Long.parseLong(time_stamp) * 1000;
        } catch (Exception ex) {
        }
        return fm1.format(unixLong);
    }
    /**
     * 年月日 星期
     * 
     * @param time_stamp
     * @return
     */
    public static String ConvertMonthDayHMWeek(String time_stamp) {
        SimpleDateFormat fm1 = new SimpleDateFormat("yyyy年MM月dd日");
        long unixLong = 0;
        String week = null;
        try {
            unixLong = Long.parseLong(time_stamp) * 1000;
            Calendar c= Calendar.getInstance();
            c.setTimeInMillis(unixLong);
            week = String.valueOf(c.get(Calendar.DAY_OF_WEEK));
            if("1".equals(week)){
                week="天";
            }else if("2".equals(week)){
                week="一";
            }else if("3".equals(week)){
                week="二";
            }else if("4".equals(week)){
                week="三";
            }else if("5".equals(week)){
                week="四";
            }else if("6".equals(week)){
                week="五";
            }else if("7".equals(week)){
                week="六";
            }
        } catch (Exception ex) {
        }
        return fm1.format(unixLong)+" 星期"+week;
    }
    
    /**
     * The ConvertH and ConvertM methods below take the hour and the minute alone from the same
     * conversion.
     */
    public static String ConvertHM(String time_stamp) {
        SimpleDateFormat fm1 = new SimpleDateFormat("HH:mm");
        long unixLong = 0;
        try {
            unixLong = Long.parseLong(time_stamp) * 1000;
        } catch (Exception ex) {
        }
        return fm1.format(unixLong);
    }

    public static String ConvertH(String time_stamp) {
        SimpleDateFormat fm1 = new SimpleDateFormat("HH");
        long unixLong = 0;
        try {
            unixLong = Long.parseLong(time_stamp) * 1000;
        } catch (Exception ex) {
        }
        return fm1.format(unixLong);
    }

    public static String ConvertM(String time_stamp) {
        SimpleDateFormat fm1 = new SimpleDateFormat("mm");
        long unixLong = 0;
        try {
            unixLong = Long.parseLong(time_stamp) * 1000;
        } catch (Exception ex) {
        }
        return fm1.format(unixLong);
    }

    /**
     * 9月5日 星期四
     * 
     * @param calendar
     * @return
     */
    public static String ConvertYMDE(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat("M月d日 E");
        return format.format(calendar.getTime());
    }

    /**
     * 月日 05月12日
     * 
     * @param time_stamp
     * @return
     */
    public static String ConvertYMD(String time_stamp) {
        SimpleDateFormat fm1 = new SimpleDateFormat("MM月dd日");
        long unixLong = 0;
        try {
            unixLong = Long.parseLong(time_stamp) * 1000;
        } catch (Exception ex) {
        }
        return fm1.format(unixLong);
    }

    /**
     * 09-29  12:12
     * 
     * @param time_stamp
     * @return
     */
    public static String ConvertYMDEHM(String time_stamp) {
        SimpleDateFormat fm1 = new SimpleDateFormat("MM-dd  HH:mm");
        long unixLong = 0;
        try {
            unixLong = Long.parseLong(time_stamp) * 1000;
        } catch (Exception ex) {
        }
        return fm1.format(unixLong);
    }

    /**
     * 以05月26日（换行）20:34形式展现时间（通用）
     * 
     * @param time_stamp
     * @return
     */
    public static String ConvertCommonMDEHM(String time_stamp) {
        SimpleDateFormat fm1 = new SimpleDateFormat("MM月dd日\nHH:mm");
        long unixLong = 0;
        try {
            unixLong = Long.parseLong(time_stamp) * 1000;
        } catch (Exception ex) {
        }
        return fm1.format(unixLong);
    }

    /**
     * UTF-8编码MD5计算
     * 
     * @param string
     * @return
     */
    public static String MD5(String string) {
        byte[] hash = null;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }
        if (hash != null) {
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Pads single-digit bytes such as 0x0a to "0a" so every byte takes two characters.
                if ((b & 0xFF) < 0x10) {
                    hex.append("0");
                }
                hex.append(Integer.toHexString(b & 0xFF));
            }
            return hex.toString();
        }
        return "";
    }

    /**
     * 计算md5
     * 
     * @param file
     * @return
     */
    public static String MD5OfFile(File file) {
        String s = null;
        if (file.isFile()) {
            // 数据的摘要值是二进制的数组。
            MessageDigest digest;
            byte[] buffer = new byte[1024];
            int len;
            try {
                digest = MessageDigest.getInstance("MD5");
                FileInputStream in = new FileInputStream(file);
                // Reads in 1024-byte chunks and updates with len, so the final short chunk is
                // hashed without stale buffer bytes.
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // BigInteger摘要数据封装为一个正的BigInteger数字
            BigInteger bigInt = new BigInteger(1, digest.digest());
            // %032x restores leading zeros that BigInteger drops, always giving 32 hex digits.
            s = String.format("%032x", bigInt);
        }
        return s;
    }

    /**
     * 使用 java.security.MessageDigest 类来建立 SHA1 信息摘要及获取实施。
     * 
     * @param decript
     * @return
     */
    public static String SHA1(String decript) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1");
            digest.update(decript.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            // 字节数组转换为 十六进制 数
            for (int i = 0; i < messageDigest.length; i++) {
                String shaHex = Integer.toHexString(messageDigest[i] & 0xFF);
                if (shaHex.length() < 2) {
                    hexString.append(0);
                }
                hexString.append(shaHex);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 按key排序拼接Map的value和key，并转化sha1
     * 
     * @param hashMap
     * @return
     */
    public static String getCerMap(Map<String, String> hashMap) {
        Iterator<Map.Entry<String, String>> it = hashMap.entrySet().iterator();
        StringBuffer cer = new StringBuffer();
        ArrayList<String> arrayListKey = new ArrayList<String>();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            arrayListKey.add(entry.getKey());
        }
        // With zero or one key there is nothing to reorder, so sorting is skipped.
        if (hashMap.size() > 1) {
            Collections.sort(arrayListKey, new Comparator<String>() {
                @Override
                public int compare(String object1, String object2) {
                    return object1.compareToIgnoreCase(object2);
                }
            });
        }
        for (int i = 0; i < arrayListKey.size(); i++) {
            cer.append(hashMap.get(arrayListKey.get(i)))
                    .append("SIGN_SALT_PLACEHOLDER");
        }
        for (int j = 0; j < arrayListKey.size(); j++) {
            cer.append(arrayListKey.get(j));
            if (j < arrayListKey.size() - 1)
                cer.append("SIGN_SALT_PLACEHOLDER");
        }
        return TextUtil.SHA1(cer.toString());
    }
    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context,float dipValue){
         // Adding 0.5 before truncating rounds positive values to the nearest pixel: at density
         // 1.5, 11 dp gives 16.5 + 0.5 = 17 px.
         final float scale = context.getResources().getDisplayMetrics().density;
         return (int) (dipValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dip(Context context,float pxValue){
         // Inverse of dip2px, with the same rounding: at density 1.5, 17 px gives 11.33 + 0.5,
         // which truncates to 11 dp.
         final float scale = context.getResources().getDisplayMetrics().density;
         return (int) (pxValue / scale + 0.5f);
    }
    public static int getAndroidSDKVersion(){
        int version=0;
        try {
            // Parses the string form of the API level; a value that cannot be parsed leaves 0.
            version=Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
        }
        return version;
    }
    
    /**
     * Appends the field's text plus a comma to the comma-joined history under key, then rebuilds
     * the dropdown from the stored list. The arr_adapter parameter is reassigned locally, so the
     * caller's variable keeps its old adapter; the new one reaches the view only through
     * setAdapter.
     */
    public static void save(String key,AutoCompleteTextView comboEditText,Context context,ArrayAdapter<String> arr_adapter) {
        String text = comboEditText.getText().toString();
        SharedPreferences mysp = context.getSharedPreferences("search_history", Context.MODE_PRIVATE);
        String old_text = mysp.getString(key, "");
        StringBuilder builder = new StringBuilder(old_text);
        // 过滤掉重复出现的搜索字符串
        builder.append(text + ",");
        // The write is skipped when "text," already occurs as a substring of the stored history,
        // so an entry that is the tail of an existing one, such as "b" after "ab", counts as
        // present.
        if (!old_text.contains(text + ",")) {
            SharedPreferences.Editor myeditor = mysp.edit();
            myeditor.putString(key, builder.toString());
            // commit() writes synchronously, so the getString just below sees the new value.
            myeditor.commit();
        }
        arr_adapter = new ArrayAdapter<String>(
               context,R.layout.simple_dropdown_item_1line,
                mysp.getString(key, "").split(","));
        comboEditText.setAdapter(arr_adapter);
    }

    /**
     * Loads the comma-joined history for key and shows at most the first five entries, which are
     * the oldest because save appends. An empty history splits to one empty entry.
     */
    public static void initAutoComplete(String key,AutoCompleteTextView comboEditText, Context context, ArrayAdapter<String> arr_adapter) {
        SharedPreferences sp = context.getSharedPreferences("search_history", Context.MODE_PRIVATE);
        String longhistory = sp.getString(key, "");
        String[] history_arr = longhistory.split(",");
        arr_adapter = new ArrayAdapter<String>(context,R.layout.simple_dropdown_item_1line, history_arr);
        // The dropdown background is set before the adapter on each call.
        comboEditText.setDropDownBackgroundResource(R.drawable.btn_common_bg_f);
        if (history_arr.length > 5) {
            String[] newArrays = new String[5];
            System.arraycopy(history_arr, 0, newArrays, 0, 5);
            arr_adapter = new ArrayAdapter<String>(context,R.layout.simple_dropdown_item_1line, newArrays);
        }
        comboEditText.setAdapter(arr_adapter);
    }
    /**
     * Maps a Calendar.DAY_OF_WEEK value as a string, "1" to "7", to the weekday word used after
     * "星期", with Sunday as "天". Any other input returns null. It is the same mapping as in
     * ConvertMonthDayHMWeek, but it is an instance method.
     */
    private String getWeekDay(String week){
        String weekDay = null;
        if ("1".equals(week)) {
            weekDay = "天";
        } else if ("2".equals(week)) {
            weekDay = "一";
        } else if ("3".equals(week)) {
            weekDay = "二";
        } else if ("4".equals(week)) {
            weekDay = "三";
        } else if ("5".equals(week)) {
            weekDay = "四";
        } else if ("6".equals(week)) {
            weekDay = "五";
        } else if ("7".equals(week)) {
            weekDay = "六";
        }
        return weekDay;
    }
    
    
}
