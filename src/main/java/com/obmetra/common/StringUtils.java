/*
 * Converts strings to and from numbers, booleans and dates, and adds small helpers for searching,
 * splitting, padding and checking text. Most converters take a default that is returned for null
 * or empty input, and the numeric and date parsers also return it when parsing fails. Date text
 * goes through per-thread clones of four global formats, so each thread works on its own format
 * objects. useDateFormat replaces the globals and bumps g_dateCounter, and each thread re-clones
 * lazily the next time one of its getters sees that the counter has changed. getValueBetween and
 * getValueBetweenJson can step through one string over several calls by sharing a Ptr cursor.
 */
package com.obmetra.common;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils
{
	/**
	 * Each thread gets its own ThreadLocalStruct, built on that thread's first get().
	 */
	static private ThreadLocal<ThreadLocalStruct> _threadLocal = new ThreadLocal<ThreadLocalStruct>(){
		protected synchronized ThreadLocalStruct initialValue(){return new ThreadLocalStruct();}};

	/**
	 * Use this class to cache convert to date from string
	 * We clone the g_format to avoid multiple threads needing to obtain a lock
	 */
	static class ThreadLocalStruct
	{
		/**
		 * Starts at -1 so that it differs from the global counter's starting value of 0.
		 */
		volatile int dateCounter = -1;
		DateFormat dateFormat,timeFormat,dateTimeFormat,dateTimeMillisFormat;
		
		// these don't change at run time, so don't make them cloned thread local
		final DateFormat sortableDateFormat = new SimpleDateFormat("yyyy/MM/dd",Locale.US);
		final DateFormat sortableDateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.US);
		
		void setFromGlobalIFNeeded()
		{
			// Clones from the current globals on first use and again whenever g_dateCounter has
			// moved. The counter is recorded only after all four clones are made.
			if(dateFormat == null || dateCounter != g_dateCounter){
				// If the global changes, update the format
				dateFormat = (DateFormat)g_dateFormat.clone();
				timeFormat = (DateFormat)g_timeFormat.clone();
				dateTimeFormat = (DateFormat)g_dateTimeFormat.clone();
				dateTimeMillisFormat = (DateFormat)g_dateTimeMillisFormat.clone();
				dateCounter = g_dateCounter;
			}
		}
	}
	
	/**
	 * Float.valueOf parses the whole string, so "1.5x" yields def. The double, Integer and long
	 * variants below work the same way.
	 */
	static public float tofloat(String str,float def)
	{
		if(str!=null && str.length()>0){
			try{
				def = Float.valueOf(str);
			}catch(NumberFormatException ex){
			}
		}
		return def;
	}
	static public float tofloat(String str)
	{
		return tofloat(str,0.0f);
	}
	static public Float toFloat(String str,Float def)
	{
		if(str!=null && str.length()>0){
			try{
				def = Float.valueOf(str);
			}catch(NumberFormatException ex){
			}
		}
		return def;
	}
	static public Float toFloat(String str)
	{
		return toFloat(str,null);
	}
	static public double todouble(String str,double def)
	{
		if(str!=null && str.length()>0){
			try{
				def = Double.valueOf(str);
			}catch(NumberFormatException ex){
			}
		}
		return def;
	}
	static public double todouble(String str)
	{
		return todouble(str,0.0);
	}
	static public Double toDouble(String str,Double def)
	{
		if(str!=null && str.length()>0){
			try{
				def = Double.valueOf(str);
			}catch(NumberFormatException ex){
			}
		}
		return def;
	}
	static public Double toDouble(String str)
	{
		return toDouble(str,null);
	}
	/**
	 * Unlike the other integer parsers, this one is lenient and parses only the leading run of
	 * digits, after an optional '-'. So "12abc" gives 12. "abc", "-" and "+5" give an empty or
	 * bare-sign substring, which throws and yields def. A value too large for int also throws and
	 * yields def.
	 */
	static public int toint(String str,int def)
	{
		if(str!=null && str.length()>0){
			try{
				int i=0;
				if(str.length()>0 && str.charAt(0)=='-')i=1;
				for(;i<str.length();i++){
					char c = str.charAt(i);
					if(c<'0' || c>'9')break;
				}
				def = Integer.valueOf(str.substring(0,i));
			}catch(NumberFormatException ex){
			}
		}
		return def;
	}
	static public int toint(String str)
	{
		return toint(str,0);
	}
	/**
	 * Strict: "12abc" gives def here, whereas toint gives 12.
	 */
	static public Integer toInteger(String str,Integer def)
	{
		if(str!=null && str.length()>0){
			try{
				def = Integer.valueOf(str);
			}catch(NumberFormatException ex){
			}
		}
		return def;
	}
	static public Integer toInteger(String str)
	{
		return toInteger(str,null);
	}
	static public long tolong(String str,long def)
	{
		if(str!=null && str.length()>0){
			try{
				def = Long.valueOf(str);
			}catch(NumberFormatException ex){
			}
		}
		return def;
	}
	static public long tolong(String str)
	{
		return tolong(str,0);
	}
	static public Long toLong(String str,Long def)
	{
		if(str!=null && str.length()>0){
			try{
				def = Long.valueOf(str);
			}catch(NumberFormatException ex){
			}
		}
		return def;
	}
	static public Long toLong(String str)
	{
		return toLong(str,null);
	}

	/**
	 * Bumped by useDateFormat. Each thread compares it with its own copy to decide whether to
	 * re-clone the global formats.
	 */
	static public volatile int g_dateCounter = 0;
	static public DateFormat getDateFormat()
	{
		ThreadLocalStruct dbi = _threadLocal.get();
		dbi.setFromGlobalIFNeeded();
		return dbi.dateFormat;
	}
	static public DateFormat getTimeFormat()
	{
		ThreadLocalStruct dbi = _threadLocal.get();
		dbi.setFromGlobalIFNeeded();
		return dbi.timeFormat;
	}

	static public DateFormat getDateTimeFormat()
	{
		ThreadLocalStruct dbi = _threadLocal.get();
		dbi.setFromGlobalIFNeeded();
		return dbi.dateTimeFormat;
	}

	static public DateFormat getDateTimeMillisFormat()
	{
		ThreadLocalStruct dbi = _threadLocal.get();
		dbi.setFromGlobalIFNeeded();
		return dbi.dateTimeMillisFormat;
	}
	
	/**
	 * The sortable formats are fixed per thread and are not touched by useDateFormat.
	 */
	static public DateFormat getSortableDateFormat()
	{
		ThreadLocalStruct dbi = _threadLocal.get();
		return dbi.sortableDateFormat;
	}

	static public DateFormat getSortableDateTimeFormat()
	{
		ThreadLocalStruct dbi = _threadLocal.get();
		return dbi.sortableDateTimeFormat;
	}
	
	static public String sortableDateToString(Date date,String strdefault)
	{
		return (date!=null) ? getSortableDateFormat().format(date) : strdefault;
	}
	static public String sortableDateToString(Date date)
	{
		return sortableDateToString(date,"");
	}
	static public String sortableDateTimeToString(Date date,String strdefault)
	{
		return (date!=null) ? getSortableDateTimeFormat().format(date) : strdefault;
	}
	static public String sortableDateTimeToString(Date date)
	{
		return sortableDateTimeToString(date,"");
	}
	
	static public DateFormat g_dateFormat = new SimpleDateFormat("MM/dd/yyyy",Locale.US);
	static public DateFormat g_timeFormat = new SimpleDateFormat("hh:mm:ssa",Locale.US);
	static public DateFormat g_dateTimeFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ssa",Locale.US);
	static public DateFormat g_dateTimeMillisFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss.SSSa",Locale.US);

	/**
	 * Builds the date, time, date-time and millisecond formats from one date pattern. british
	 * selects a 24-hour clock ("HH:mm:ss") instead of a 12-hour clock with an AM/PM marker. The
	 * new formats use the default locale, unlike the initial US-locale globals. An invalid pattern
	 * throws before any global is assigned, so it is logged and the old formats stay in place.
	 */
	static public void useDateFormat(String format,boolean british)
	{
		try{
			final String f2 = british?"HH:mm:ss":"hh:mm:ssa";
			SimpleDateFormat timeformat = new SimpleDateFormat(f2);
			SimpleDateFormat dateformat = new SimpleDateFormat(format);
			SimpleDateFormat dtformat = new SimpleDateFormat(format+" "+f2);
			g_timeFormat = timeformat;
			g_dateFormat = dateformat;
			g_dateTimeFormat = dtformat;
			
			g_dateTimeMillisFormat = new SimpleDateFormat(format+" "+(british?"HH:mm:ss.SSS":"hh:mm:ss.SSSa"));
			// increment the counter. The next time a thread accesses the cached thread local format
			// it will know that the format is different
			g_dateCounter++;
		}catch(Exception ex){
			Log.e("rc_commons", "unknown date format "+format, ex);
		}
	}

	/**
	 * Tries the full date-time pattern first and falls back to the date-only pattern. With the
	 * default US formats, "03/04/2021 10:11:12AM" matches the first, and "03/04/2021" fails it and
	 * matches the second.
	 */
	static public Date toDateTime(String str, Date def)
	{
		Date date = null;
		if(str!=null && str.length()>0){
			try{
				date = getDateTimeFormat().parse(str);
			}catch(ParseException ex){
			}
			if(date==null){
				try{
					date = getDateFormat().parse(str);
				}catch(ParseException ex2){
				}
			}
		}
		return (date!=null) ? date : def;
	}
	
	/**
	 * The default is the current moment, so unparsable input yields now rather than null.
	 */
	static public Date toDateTime(String str)
	{
		return toDateTime(str,new Date());
	}
	
	static public String dateTimeToString(Date date,String strdefault)
	{
		return (date!=null) ? getDateTimeFormat().format(date) : strdefault;
	}
	static public String dateTimeToString(Date date)
	{
		return dateTimeToString(date,"");
	}
	static public String dateTimeMillisToString(Date date,String strdefault)
	{
		return (date!=null) ? getDateTimeMillisFormat().format(date) : strdefault;
	}
	static public String dateTimeMillisToString(Date date)
	{
		return dateTimeMillisToString(date,"");
	}
	
	/**
	 * Keeps only the text before the first space, so "03/04/2021 10:11:12AM" is parsed as
	 * "03/04/2021".
	 */
	static public Date toDate(String str, Date def)
	{
		Date date = null;
		if(str!=null && str.length()>0){
			int i = str.indexOf(' ');
			if(i>-1){
				str =str.substring(0,i);	// just the date not the time
			}
			try{
				date = getDateFormat().parse(str);
			}catch(ParseException ex){
			}
		}
		return (date!=null) ? date : def;
	}

	static public Date toDate(String str)
	{
		return toDate(str,new Date());
	}

	static public String dateToString(Date date,String strdefault)
	{
		return (date!=null) ? getDateFormat().format(date) : strdefault;
	}
	static public String dateToString(Date date)
	{
		return dateToString(date,"");
	}
	
	/**
	 * Only null returns def. Any other input, including an empty or unparsable string, returns
	 * today's date. When parsing succeeds, its hours, minutes and seconds are copied onto that
	 * date, and the milliseconds are those of the current moment.
	 */
	static public Date toTime(String str, Date def)
	{
		if(str!=null){
			Date dnow = new Date();
			try{
				Date date;
				date = getTimeFormat().parse(str);
				dnow.setHours(date.getHours());
				dnow.setMinutes(date.getMinutes());
				dnow.setSeconds(date.getSeconds());
			}catch(Exception ex){
			}
			// falls back to the current time if the string can't be parsed
			def = dnow;
		}
		return def;
	}
	static public Date toTime(String str)
	{
		return toTime(str,new Date());
	}
	static public String timeToString(Date date,String strdefault)
	{
		return (date!=null) ? getTimeFormat().format(date) : strdefault;
	}
	static public String timeToString(Date date)
	{
		return timeToString(date,"");
	}

	/**
	 * parseBoolean is true only for "true" in any case. A non-empty string such as "yes" or "1"
	 * gives false, not def.
	 */
	static public boolean toboolean(String str,boolean def)
	{
		if(str!=null && str.length()>0)
			def = Boolean.parseBoolean(str);
		return def;
	}
	static public boolean toboolean(String str)
	{
		return toboolean(str,false);
	}
	static public Boolean toBoolean(String str,Boolean def)
	{
		if(str!=null && str.length()>0)
			def = Boolean.parseBoolean(str)?true:false;
		return def;
	}
	/**
	 * Defaults to false, not null, so this never returns null.
	 */
	static public Boolean toBoolean(String str)
	{
		return toBoolean(str,false);
	}

	/**
	 * Only the first character counts, so "Yes" gives true and "no" gives false. Any other first
	 * character keeps def.
	 */
	static public boolean ynToboolean(String str,boolean def)
	{
		if(str!=null && str.length()>0){
			switch(str.charAt(0)){
				case 'Y':
				case 'y':
					def=true;
					break;
				case 'N':
				case 'n':
					def=false;
			} 
		}
		return def;
	}
	static public boolean ynToboolean(String str)
	{
		return ynToboolean(str,false);
	}

	/**
	 * Returns def boxed for null, empty or unrecognised input, so the result is never null.
	 */
	static public Boolean ynToBoolean(String str,boolean def)
	{
		Boolean ret = def;
		if(str!=null && str.length()>0){
			switch(str.charAt(0)){
			case 'Y':
			case 'y':
				ret=new Boolean(true);
				break;
			case 'N':
			case 'n':
				ret=new Boolean(false);
				break;
			default:	
				ret=new Boolean(def);
			} 
		}
		return ret;
	}
	static public Boolean ynToBoolean(String str)
	{
		return ynToBoolean(str,false);
	}

	static public String ynToString(boolean b)
	{
		return b?"Y":"N";
	}
	static public String ynToString(Boolean b)
	{
		return (b==null)?null:b?"Y":"N";
	}

	/**
	 * Same rules as ynToboolean, with 'T' and 'F' as the recognised first characters.
	 */
	static public boolean tfToboolean(String str,boolean def)
	{
		if(str!=null && str.length()>0){
			switch(str.charAt(0)){
				case 'T':
				case 't':
					def=true;
					break;
				case 'F':
				case 'f':
					def=false;
			} 
		}
		return def;
	}
	static public boolean tfToboolean(String str)
	{
		return tfToboolean(str,false);
	}
	static public Boolean tfToBoolean(String str,boolean def)
	{
		Boolean ret = def;
		if(str!=null && str.length()>0){
			switch(str.charAt(0)){
			case 'T':
			case 't':
				ret=new Boolean(true);
				break;
			case 'F':
			case 'f':
				ret=new Boolean(false);
				break;
			default:	
				ret=new Boolean(def);
			} 
		}
		return ret;
	}
	static public Boolean tfToBoolean(String str)
	{
		return tfToBoolean(str,false);
	}

	static public String tfToString(boolean b)
	{
		return b?"T":"F";
	}
	static public String tfToString(Boolean b)
	{
		return (b==null)?null:b?"T":"F";
	}

	static public String toString(Object o,String strdefault)
	{
		return o!=null?o.toString():strdefault;
	}
	static public String toString(Object o)
	{
		return toString(o,"");
	}

	/**
	 * splitter is a regular expression. The limit of -1 keeps trailing empty fields, so "a,,b,"
	 * split on "," gives ["a","","b",""].
	 */
	static public String[] split(String str,String splitter)
	{
		if(str==null||splitter==null)
			return null;
		return str.split(splitter,-1);
	}
	/**
	 * Null elements are skipped, and a separator goes only between appended items, so [a, null, b]
	 * with "," gives "a,b".
	 */
	static public String merge(List<?> col,String separator)
	{
		StringBuilder sb = new StringBuilder();
		for(Object obj : col){
			if(obj!=null){
				if(sb.length()>0)sb.append(separator);
				sb.append(obj.toString());
			}
		}
		return sb.toString();
	}
	/**
	 * With afterSearchStr set, this returns the index just past the match. In "key=val", searching
	 * for "=" gives 3, or 4 when afterSearchStr is set. A miss returns -1 either way.
	 */
	static public int indexOf(String str, String searchstr,int startPos,boolean afterSearchStr)
	{
		if(str==null || searchstr==null)
			return -1;
		int pos2 = str.indexOf(searchstr,startPos);
		if(pos2<0)
			return pos2;
		if(afterSearchStr)
			pos2+=searchstr.length();
		return pos2;
	}
	/**
	 * Two nulls compare as not equal.
	 */
	static public boolean equals(String str,String strwith)
	{
		return (str!=null && strwith!=null && str.equals(strwith));
	}
	static public boolean startsWith(String str,String strwith)
	{
		return (str!=null && strwith!=null && str.startsWith(strwith));
	}
	
	static public boolean isEmpty(String str)
	{
		return str==null||str.length()==0;
	}
	
	/**
	 * Strips at most one leading and one trailing quote, checked separately, so they need not
	 * match. "'abc\"" gives abc, and a lone "\"" gives an empty string.
	 */
	static public String removeQuotes(String s1)
	{
		if(s1!=null){
			if(s1.length()>0&&(s1.charAt(0)=='"'||s1.charAt(0)=='\'')) s1=s1.substring(1);
			if(s1.length()>0&&(s1.charAt(s1.length()-1)=='"'||s1.charAt(s1.length()-1)=='\'')) s1=s1.substring(0,s1.length()-1);
		}
		return s1;
	}

	/**
	 * 
	 * @param cookiestr
	 * @return key,valuetable of cookiestr
	 */
	static public HashMap<String,String> parseKeyValuePairs(String cookiestr,String splitChar,boolean bToUpper)
	{
		// splitChar is a regex. A pair with no '=' or with '=' first is dropped, and "a=" maps to
		// "". The key is uppercased when asked, then trimmed and unquoted. The value is unquoted
		// but not trimmed. Duplicate keys keep the last value. Example: "a=1; b='x'" split on ";"
		// gives A to "1" and B to "x".
		HashMap<String,String> data = new HashMap<String,String>();
		if(cookiestr==null)return data;
		String[] pairs = cookiestr.split(splitChar);
		for(String pair : pairs){
			String[] kv = null;
			int pos = pair.indexOf('=');
			if(pos > 0){
				if(pos+1<=pair.length()){
					kv = new String[]{pair.substring(0,pos),pos+1<pair.length()?pair.substring(pos+1):""};
				}
			}
			if(kv!=null && kv.length==2 && kv[0]!=null && kv[1]!=null){
				String key = kv[0];
				if(bToUpper)
					key = key.toUpperCase();
				data.put(removeQuotes(key.trim()), removeQuotes(kv[1]));
			}
		}
		return data;
	}
	static public HashMap<String,String> parseKeyValuePairs(String cookiestr,String splitChar)
	{
		return parseKeyValuePairs(cookiestr,splitChar,true);
	}
	/**
	 * Returns the text after start and before the next end. A null end means up to the string's
	 * end, and an empty start means from the cursor. On success the cursor moves past end. If
	 * start or end is not found, the result is null and the cursor is unchanged. For "a=[1] b=[2]"
	 * with "[" and "]" from 0, the first call returns "1" and sets the cursor to 5. The second
	 * returns "2" with the cursor at 11, and a third returns null because 11 is not below the
	 * length.
	 */
	static public String getValueBetween(String str,String start,String end,Ptr<Integer> startAt)
	{
		String ret = null;
		if(str!=null){
			int pos1 = 0;
			if(startAt!=null){
				pos1 = startAt.get();
				if(pos1<0||pos1>=str.length()) return ret;
			}
			if(start!=null && start.length()>0)
				pos1 = indexOf(str,start,pos1,true);
			if(pos1>=0){
				int pos2;
				if(end!=null){
					pos2 = str.indexOf(end,pos1);
					if(pos2>=0 && startAt!=null)
						startAt.set(pos2+end.length());
				}else{
					pos2=str.length();
					if(startAt!=null)
						startAt.set(pos2);	// match to end
				}
				if(pos2>=0) ret = str.substring(pos1,pos2);
			}
		}
		return ret;
	}
	static public String getValueBetween(String str,String start,String end)
	{
		return getValueBetween(str,start,end,null);
	}
	/**
	 * Counts the bytes before the first zero, bounded by maxlen and the array's end. For
	 * {65,66,0,67} from 0, the result is 2.
	 */
	static public int strlen(byte[] data,int start,int maxlen)
	{
		int max = start+maxlen;
		if(max>data.length)max=data.length;
		int cnt=0;
		for(int i=start;i<max;i++){
			if(data[i]==0)break;
			cnt++;
		}
		return cnt;
	}
	static public boolean contains(String str,String withStr)
	{
		return (str!=null && withStr!=null && str.contains(withStr));
	}
	/**
	 * Left-pads to the given width, so "7" with 3 and '0' gives "007". Longer strings are returned
	 * unchanged.
	 */
	static public String toStringMinPlaces(String str,int places, char padc)
	{
		if(str!=null && str.length() < places){
			char[] c = new char[places-str.length()];
			Arrays.fill(c,padc);
			str = new String(c)+str;
		}
		return str;
	}

	/**
	 * A negative value is padded on its magnitude and then prefixed, so -5 with 3 places gives
	 * "-005". Negating as a long keeps Integer.MIN_VALUE from overflowing.
	 */
	static public String toStringMinDecimalPlaces(int iNum, int nplaces)
	{
		if(iNum<0)
			return "-"+toStringMinPlaces(Long.toString(-(long)iNum),nplaces,'0');
		return toStringMinPlaces(Integer.toString(iNum),nplaces,'0');
	}
	
	static Pattern g_patternEmailAddress = null;
	
	static public boolean isEmailAddressValid(String email)
	{
		if(isEmpty(email))
			return false;
		if(g_patternEmailAddress==null){
			synchronized(StringUtils.class){
				if(g_patternEmailAddress==null){
					g_patternEmailAddress = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");
				}
			}
		}
		Matcher mat = g_patternEmailAddress.matcher(email);
		return mat.matches();
	}

	/**
	 * Each run of non-word characters becomes one underscore, so "my file.txt" gives "my_file_txt"
	 * and "a..b" gives "a_b".
	 */
	public static String removeBadCharsFromFilename(String name)
	{
		if(name!=null)
			name = name.replaceAll("([^\\w]|\\.)+", "_");
		return name;
	}
	/**
	 * An empty toAdd adds nothing, not even the separator.
	 */
	public static StringBuilder appendWithSeparator(StringBuilder sb,String separator,String toAdd)
	{
		if(sb==null)return null;
		if(isEmpty(toAdd))
			return sb;
		if(sb.length()>0)sb.append(separator);
		sb.append(toAdd);
		return sb;
	}

	/**
	 * Decodes as UTF-8. Any exception returns df.
	 */
	public static String toString(byte[] bytes,String df)
	{
		String ret=df;
		if(bytes!=null){
			try{
				ret = new String(bytes,"UTF-8");
			}catch(Exception ex){
				ret=df;
			}
		}
		return ret;
	}
	public static String toString(byte[] bytes)
	{
		return toString(bytes,null);
	}

	/**
	 * If no value is found, retries with every space removed from name, so "\"id\" : " becomes
	 * "\"id\":". A failed first attempt leaves the cursor unchanged, so the retry starts from the
	 * same place.
	 */
	static public String getValueBetweenJson(String str,String name,String end,Ptr<Integer> startAt)
	{
		String ret = getValueBetween(str, name, end, startAt);
		if(ret==null && name!=null)
			ret = getValueBetween(str,name.replaceAll(" ", ""),end,startAt);
		return ret;
	}
	static public String getValueBetweenJson(String str,String name,String end)
	{
		return getValueBetweenJson(str,name,end,null);

	}
	
	
}
