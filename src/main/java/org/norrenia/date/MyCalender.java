/*
 * Wraps a Calendar set to UTC and exposes its year, month, day, hour, quarter and week numbers as
 * strings, either raw or zero-padded. The calendar, its date and the formatted dateTime string are
 * static, so every instance shares them and each constructor resets them for all. The getFormat
 * year, month, day and hour methods cut pieces out of dateTime, which only the constructors and
 * addHour refresh, while the other getters read the calendar directly.
 */
package org.norrenia.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MyCalender {
	private static Calendar calendar = null;
	private static Date date = null;
	/**
	 * The pattern puts the year at 0..4, the month at 5..7, the day at 8..10 and the hour at
	 * 11..13, which are the substring offsets the getFormat methods rely on.
	 */
	private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	static {
		// Hours are counted in UTC, which has no daylight saving, so every hour label occurs once.
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	private static String dateTime = null;
	
	/**
	 * Starts at the current moment in UTC.
	 */
	public MyCalender() {
		calendar = Calendar.getInstance(simpleDateFormat.getTimeZone());
		date = calendar.getTime();
		dateTime = simpleDateFormat.format(date);
	}

	/**
	 * @param year
	 *            start year, must be within 1900..2100
	 **/
	public MyCalender(int year) {
		calendar = Calendar.getInstance(simpleDateFormat.getTimeZone());
		// clear() leaves the unset fields such as milliseconds at zero, so the start is exactly
		// midnight on 1 January.
		calendar.clear();
		if(!(year >=1900 && year <=2100)){
			throw new IllegalArgumentException("error year value:"+year);
		}
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, 0);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		
		date = calendar.getTime();
		dateTime = simpleDateFormat.format(date);
	}
	/**
	 * These setters change the calendar only; dateTime and the getFormat values keep the old date
	 * until addHour or a constructor runs.
	 */
	public void setYear(int value){
		calendar.set(Calendar.YEAR, value);
	}
	public void setMonth(int  value){
		calendar.set(Calendar.MONTH, value);
	}
	public  void setDay(int day) {
		calendar.set(Calendar.DAY_OF_MONTH, day);
	}
	
	
	/**
	 * @param amount
	 *            number of hours added to the calendar
	 **/
	public void addHour(int amount){
		// Calendar carries the change over midnight, month ends and year ends, and dateTime is
		// then reformatted so the padded getters follow.
		calendar.add(Calendar.HOUR, amount);
		date = calendar.getTime();
		dateTime = simpleDateFormat.format(date);
	}
	/**
	 * adds one hour
	 **/
	public void addHour(){
		addHour(1);
	}

	/**
	 * get week of year of the calender
	 */
	public String getWeekOfYear() {
		int currentYear = Integer.parseInt(getYear());
		int currentMonth = Integer.parseInt(getMonth());
		// In late December WEEK_OF_YEAR can already read 1 for the next year. In that case the
		// week is taken as one past the value from getMaxWeekNumOfYear, so 52 gives "53".
		if(currentMonth == 12 && calendar.get(Calendar.WEEK_OF_YEAR)==1){
			return String.valueOf(getMaxWeekNumOfYear(currentYear) + 1);
		}else{
			return String.valueOf(calendar.get(Calendar.WEEK_OF_YEAR));
		}
	}
	
	public String getFormatWeekOfYear() {
		int currentYear = Integer.parseInt(getYear());
		int currentMonth = Integer.parseInt(getMonth());
		if(currentMonth == 12 && calendar.get(Calendar.WEEK_OF_YEAR)==1){
			// The same rule, padded to two digits, so week 5 gives "05".
			return  String.format("%02d", (getMaxWeekNumOfYear(currentYear) + 1));
		}else{
			return  String.format("%02d", calendar.get(Calendar.WEEK_OF_YEAR));
		}	
	}
	/**
	 * get week of month of the calender
	 */
	public  String getWeekOfMonth() {
		return String.valueOf(calendar.get(Calendar.WEEK_OF_MONTH));
	}
	
	
	/**
	 * Not padded, unlike the other getFormat methods.
	 */
	public String getFormatWeekOfMonth() {
		return getWeekOfMonth();
	}

	/**
	 * get DayOfWeek (in week ) of the calender
	 */
	public String getDayOfWeek() {
		// Uses Calendar numbering, where Sunday is 1 and Saturday is 7.
		return String.valueOf(calendar.get(Calendar.DAY_OF_WEEK));
	}
	/**
	 * get DayOfYear (in YEAR ) of the calender
	 */
	public String getDayOfYear() {
		return String.valueOf(calendar.get(Calendar.DAY_OF_YEAR));
	}
	
	public String getFormatDayOfYear() {
		return  String.format("%03d", (calendar.get(Calendar.DAY_OF_YEAR)));
	}
	/**
	 * get Year of the calender
	 */
	public String getYear() {
		return String.valueOf(calendar.get(Calendar.YEAR));
	}
	public String getFormatYear() {
		return dateTime.substring(0, 4);
	}
	
	/**
	 * get month  of the calender
	 */
	public String getMonth() {
		return String.valueOf(calendar.get(Calendar.MONTH) + 1);
	}
	
	public String getFormatMonth() {
		// For example, "2014-03-05 07:00:00" gives "03".
		return dateTime.substring(5, 7);
	}
	/**
	 * get Day  of the calender
	 */
	public String getDay() {
		return String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
	}
	
	public String getFormatDay() {
		return dateTime.substring(8, 10);
	}
	
	public String getHour() {
		return String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
	}
	public String getFormatHour() {
		return dateTime.substring(11, 13);
	}
	
	public String getQuarter() throws Exception {
		// The month here is 1..12, so "11" falls in quarter "4".
		String month = getMonth();
		if(month.compareTo("1")==0||
		   month.compareTo("2")==0||
		   month.compareTo("3")==0){
			return "1";
		}else if(month.compareTo("4")==0||
				month.compareTo("5")==0||
				month.compareTo("6")==0){
			return "2";
		}else if(month.compareTo("7")==0||
				month.compareTo("8")==0||
				month.compareTo("9")==0){
			return "3";
		}else if(month.compareTo("10")==0||
				month.compareTo("11")==0||
				month.compareTo("12")==0){
			return "4";
		}else{
			throw new Exception("error month value:"+month);
		}
	}
	
	public String getFormatQuarter() throws Exception {
		return getQuarter();
	}
	
	public String getDateTime(){
		return this.dateTime;
	}
	
	/**
     * @return week number of the last moment of the given year
     */
    public int getMaxWeekNumOfYear(int year) {
        // Uses a fresh GregorianCalendar in the default time zone, not the shared UTC calendar.
        Calendar c = new GregorianCalendar();
        c.set(year, Calendar.DECEMBER, 31, 23, 59, 59);
        return getWeekOfYear(c.getTime());
    }
 
    /**
     * Weeks start on Monday, and week 1 must lie entirely within the year, so days before the
     * first Monday count as the previous year's last week.
     */
    public static int getWeekOfYear(Date date) {
        Calendar c = new GregorianCalendar();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setMinimalDaysInFirstWeek(7);
        c.setTime(date);
        return c.get(Calendar.WEEK_OF_YEAR);
    }
}
