/*
 * Stores small groups of string name/value pairs in private app files, one file per
 * SettingsCategory, and copies them to and from static fields on Globals and MainActivity.
 * writeSettings flattens a map into one string with record and field separators and a newline
 * marker, and readSettings splits it back into a map. Each typed save/read helper wraps one
 * category; the read helpers use a default when a key is missing. I/O errors are swallowed: a
 * write reports false and a read returns whatever it parsed, often an empty map.
 */
package image.pro;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class SettingsGlobals {
	/**
	 * Stands in for newlines because readSettings reads line by line and joins the lines without
	 * breaks, so raw newlines in values would be lost.
	 */
	public static final String EOL_replacement    = "_~EOL~_";
	/**
	 * Both separators are passed to String.split as regular expressions; the current ones hold no
	 * special characters, and values must not contain them or a record would split wrongly.
	 */
	public static String recordSeparator = "#~!~#";
	public static String fieldSeparator  = "-:#:-";
	
	/**
	 * The constant's name becomes the file suffix, as in "settingsdata.FILTERING", so renaming a
	 * constant changes which file is read.
	 */
	public enum SettingsCategory {
		FILTERING,
		FAVORITES,
		TRENDING_TIME_STAMP,
		TRENDING_KEYWORDS,
		RATING_PARAMETERS,
		SEARCH_COUNTER
	};
	
    public static boolean writeSettings(SettingsCategory category, HashMap<String, String> parametersValues, Context context) {
    	boolean success = false;
    	String outputStr = "";
    	String [] allKeys = parametersValues.keySet().toArray(new String[parametersValues.keySet().size()]);
    	for (int i = 0; i< allKeys.length; i++) {
    		String key   = allKeys[i];
    		// Values must be non-null, since replaceAll is called on each one.
    		String value = parametersValues.get(key).replaceAll("\n", EOL_replacement);
    		if (outputStr.length() != 0) outputStr += recordSeparator;
			outputStr += key + fieldSeparator + value;
    	}		
    	try {
    	    // MODE_PRIVATE replaces the whole file, so each call writes the full set of pairs for
    	    // the category.
    	    FileOutputStream outputFile = context.getApplicationContext().openFileOutput("settingsdata." + category, Context.MODE_PRIVATE);
    	    // Encodes with the platform default charset, which is what the InputStreamReader in
    	    // readSettings decodes with.
    	    outputFile.write(outputStr.getBytes());
    	    outputFile.close();
			success = true;
    	} catch (Exception e) {}
    	return success;
    }

    public static HashMap<String, String> readSettings(SettingsCategory category, Context context) {
    	HashMap<String, String> parametersValues = new HashMap<String, String>();
    	StringBuilder sb = new StringBuilder();
    	try {
		    FileInputStream inputStream = context.getApplicationContext().openFileInput("settingsdata." + category);
		    InputStreamReader inputReader = new InputStreamReader(inputStream);
		    BufferedReader buffReader = new BufferedReader(inputReader);
		    while (true) {
				String line = buffReader.readLine();
				if (line == null) break;
				sb.append(line);
			}
		    inputStream.close();
	    	String readStr = sb.toString();
	    	for (String record: readStr.split(recordSeparator)) {
	    		String [] name_value = record.split(fieldSeparator);
	    		// A pair with an empty value splits into one field because split drops trailing
	    		// empty strings, so "key-:#:-" is skipped and the key reads back as missing.
	    		if (name_value.length == 2) parametersValues.put(name_value[0], name_value[1].replaceAll(EOL_replacement, "\n"));
	    	}
    	} catch (Exception e) {}
    	return parametersValues;
    }
    
    public static void saveFilteringOptions(Context context) {
    	writeSettings(SettingsCategory.FILTERING, new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;
    		{ put("filteringOptions", Globals.filteringOptions);}
    	}, context);
    }

    public static void readFilteringOptions(Context context) {
    	HashMap<String, String> nameValue = readSettings(SettingsCategory.FILTERING, context);
    	// Used when no saved value exists, so a first run starts with large images and strict
    	// filtering.
    	Globals.filteringOptions = nameValue.containsKey("filteringOptions") ? nameValue.get("filteringOptions") : "size=imagesize-large~shape=~color=~style=~people=~filter=strict";
    }

    public static void saveFavorites(Context context) {
    	writeSettings(SettingsCategory.FAVORITES, Globals.favorites, context);
    }

	public static void readFavorites(Context context) {
		// Cleared first, so a failed read leaves no favorites.
		Globals.favorites.clear();
    	HashMap<String, String> nameValue = readSettings(SettingsCategory.FAVORITES, context);
    	for (String name: nameValue.keySet()) Globals.favorites.put(name, nameValue.get(name));
	}
	
	public static void setLastUpdateTimeStamp(Context context, final long stamp) {
    	writeSettings(SettingsCategory.TRENDING_TIME_STAMP, new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;
    		{ put("trendingTimeStamp", Long.toString(stamp));}
    	}, context);
	}
	
	public static long readLastUpdateTimeStamp(Context context) {
		// Returns -1 when the stamp is missing or cannot be parsed as a long.
		long timestamp = -1;
    	HashMap<String, String> nameValue = readSettings(SettingsCategory.TRENDING_TIME_STAMP, context);
    	if (nameValue.containsKey("trendingTimeStamp")) {
    		try { timestamp = Long.parseLong(nameValue.get("trendingTimeStamp"));
    		} catch (Exception e) {}
    	}
    	return timestamp;
	}
	
	public static void writeTrendingKeywords(Context context, final String trendingKeywordsLine) {
    	writeSettings(SettingsCategory.TRENDING_KEYWORDS, new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;
    		{ put("trendingKeywords", trendingKeywordsLine);}
    	}, context);
	} 
	
	public static String readTrendingKeywords(Context context) {
		String trendingKeywordsLine = "";
    	HashMap<String, String> nameValue = readSettings(SettingsCategory.TRENDING_KEYWORDS, context);
    	if (nameValue.containsKey("trendingKeywords")) trendingKeywordsLine = nameValue.get("trendingKeywords");
    	return trendingKeywordsLine;
	}

	public static void saveRatingParameters(Context context) {
    	HashMap<String, String> rParams = new HashMap<String, String>();
    	rParams.put("startCount",         Integer.toString(MainActivity.startCount));
    	rParams.put("lastRatingType",     Integer.toString(MainActivity.lastRatingType));
    	rParams.put("lastRatingVersion",  Integer.toString(MainActivity.lastRatingVersion));
    	rParams.put("lastMiliSecond",     Long.toString(MainActivity.lastMilliSecond));
    	writeSettings(SettingsCategory.RATING_PARAMETERS, rParams, context);
	}

	public static void readRatingParameters(Context context) {
    	HashMap<String, String> nameValue = readSettings(SettingsCategory.RATING_PARAMETERS, context);
    	// Each missing key defaults to 0; the key names must match those written in
    	// saveRatingParameters, including "lastMiliSecond".
    	MainActivity.startCount        = nameValue.containsKey("startCount")        ? Integer.parseInt(nameValue.get("startCount")) : 0;
    	MainActivity.lastRatingType    = nameValue.containsKey("lastRatingType")    ? Integer.parseInt(nameValue.get("lastRatingType")) : 0;
    	MainActivity.lastRatingVersion = nameValue.containsKey("lastRatingVersion") ? Integer.parseInt(nameValue.get("lastRatingVersion")) : 0;
    	MainActivity.lastMilliSecond   = nameValue.containsKey("lastMiliSecond")    ? Long.parseLong(nameValue.get("lastMiliSecond")) : 0;
	}

	public static void saveSearchCounter(Context context) {
    	HashMap<String, String> rParams = new HashMap<String, String>();
    	rParams.put("searchCounter", Integer.toString(Globals.searchCounter));
    	writeSettings(SettingsCategory.SEARCH_COUNTER, rParams, context);
	}

	public static void readSearchCounter(Context context) {
		HashMap<String, String> nameValue = readSettings(SettingsCategory.SEARCH_COUNTER, context);
		// A missing counter starts again at 0.
		Globals.searchCounter = nameValue.containsKey("searchCounter")  ? Integer.parseInt(nameValue.get("searchCounter")) : 0;
	}
	
}
