/*
 * Loads res/raw/app_config.json once into a JSONObject and serves its values by key, converting
 * them into the shapes callers need: Bundles, lists of Bundles, option lists and theme lists.
 * createInstance must run before any getInstance call, or getInstance returns null; the
 * application calls it in onCreate. Strings beginning with "@" become resource ids through
 * toResourceId, both for a top-level key and for values inside a bundle. parseRelativeDate is a
 * static helper that does not touch the settings.
 */
package com.aldevex.config;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import com.aldevex.R;
import com.aldevex.overlay.FieldFormatList;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.ThemeItem;
import com.aldevex.search.ThemeList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Scanner;

/**
 * The app's settings, read from res/raw/app_config.json. A string value "@type/name" names a
 * resource of the app.
 */
public class AppConfig {

  /**
   * Set by createInstance and replaced by each later call.
   */
  private static AppConfig instance;

  private final Context context;
  private final JSONObject settings;

  private AppConfig(Context context) {
    this.context = context;
    InputStream in = context.getResources().openRawResource(R.raw.app_config);
    try {
      // The "\\A" delimiter matches only at the start of the input, so next() returns the whole
      // file as one string.
      settings = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }
    catch (JSONException e) {
      // Invalid JSON becomes an unchecked exception, so the app stops at start-up instead of
      // running without settings.
      throw new IllegalStateException("The settings file is not valid JSON", e);
    }
  }

  /**
   * Reads the settings; the application calls this at start-up.
   */
  public static void createInstance(Context context) {
    instance = new AppConfig(context);
  }

  public static AppConfig getInstance() {
    return instance;
  }

  public String getPackageName() {
    return context.getPackageName();
  }

  public boolean hasValue(String key) {
    return settings.has(key);
  }

  public String getString(String key) {
    // Gives null, not an empty string, when the key is absent.
    return settings.optString(key, null);
  }

  public int getInt(String key) {
    // A missing or non-numeric value gives 0, just as optBoolean gives false.
    return settings.optInt(key);
  }

  public boolean getBoolean(String key) {
    return settings.optBoolean(key);
  }

  public boolean isEnabled(String key) {
    return getBoolean(key);
  }

  /**
   * @return the id of the resource that the value names, or 0
   */
  public int getResourceId(String key) {
    return toResourceId(getString(key));
  }

  private int toResourceId(String name) {
    // Plain strings without "@" give 0, the same as an absent value.
    if (name == null || !name.startsWith("@")) {
      return 0;
    }
    // getIdentifier receives "type/name" with no default type; for example, "@drawable/pin" is
    // looked up as "drawable/pin" in the app package, and an unknown resource gives 0.
    return context.getResources().getIdentifier(name.substring(1), null, context.getPackageName());
  }

  public Bundle getBundle(String key) {
    JSONObject object = settings.optJSONObject(key);
    return object == null ? null : toBundle(object);
  }

  /**
   * An object's values as a Bundle: resource names as ids, string arrays as string lists, and a
   * "fieldFormatList" array of {field, format, default} as a FieldFormatList.
   */
  private Bundle toBundle(JSONObject object) {
    Bundle bundle = new Bundle();
    // Each key falls into at most one branch below; values of other kinds, such as nested objects
    // or JSON null, are left out of the bundle.
    for (Iterator<String> keys = object.keys(); keys.hasNext();) {
      String name = keys.next();
      Object value = object.opt(name);
      // The name is checked before the value's type, so a "fieldFormatList" array becomes a
      // FieldFormatList and not a string list.
      if ("fieldFormatList".equals(name)) {
        FieldFormatList formatList = new FieldFormatList();
        JSONArray formats = (JSONArray) value;
        for (int index = 0; index < formats.length(); index++) {
          JSONObject format = formats.optJSONObject(index);
          formatList.addFieldFormat(format.optString("field"), format.optString("format", null),
              format.optString("default", null), null);
        }
        bundle.putParcelable(name, formatList);
      }
      else if (value instanceof JSONArray) {
        ArrayList<String> strings = new ArrayList<String>();
        for (int index = 0; index < ((JSONArray) value).length(); index++) {
          // optString turns each element into text, so [1, 2] becomes the strings "1" and "2".
          strings.add(((JSONArray) value).optString(index));
        }
        bundle.putStringArrayList(name, strings);
      }
      else if (value instanceof String && ((String) value).startsWith("@")) {
        bundle.putInt(name, toResourceId((String) value));
      }
      else if (value instanceof String) {
        bundle.putString(name, (String) value);
      }
      else if (value instanceof Integer) {
        bundle.putInt(name, (Integer) value);
      }
      else if (value instanceof Number) {
        bundle.putDouble(name, ((Number) value).doubleValue());
      }
      else if (value instanceof Boolean) {
        bundle.putBoolean(name, (Boolean) value);
      }
    }
    return bundle;
  }

  public ArrayList<Bundle> getBundleList(String key) {
    JSONArray array = settings.optJSONArray(key);
    if (array == null) {
      return null;
    }
    // The bundles keep the array's order.
    ArrayList<Bundle> bundles = new ArrayList<Bundle>(array.length());
    for (int index = 0; index < array.length(); index++) {
      bundles.add(toBundle(array.optJSONObject(index)));
    }
    return bundles;
  }

  /**
   * An array of {value, type, number, group, matchType} as an option list.
   */
  public OptionList getOptionList(String key) {
    JSONArray array = settings.optJSONArray(key);
    if (array == null) {
      return null;
    }
    OptionList options = new OptionList();
    for (int index = 0; index < array.length(); index++) {
      JSONObject option = array.optJSONObject(index);
      // number defaults to -1 and matchType to ANY; a matchType naming no MatchType constant makes
      // valueOf throw IllegalArgumentException.
      options.add(new OptionItem(option.optString("value"), option.optString("type", null), option.optInt("number", -1),
          option.optString("group", null), OptionItem.MatchType.valueOf(option.optString("matchType", "ANY"))));
    }
    return options;
  }

  /**
   * An array of {status, text, ribbon} colours ("#RRGGBB") as a theme.
   */
  public ThemeList getThemeList(String key) {
    JSONArray array = settings.optJSONArray(key);
    if (array == null) {
      return null;
    }
    ThemeList themes = new ThemeList();
    for (int index = 0; index < array.length(); index++) {
      JSONObject theme = array.optJSONObject(index);
      themes.add(new ThemeItem(theme.optString("status"), toColor(theme.optString("text", null)),
          toColor(theme.optString("ribbon", null))));
    }
    return themes;
  }

  private static int toColor(String color) {
    // -1 stands for a colour the theme entry leaves out; Color.parseColor throws on any text it
    // cannot parse.
    return color == null ? -1 : Color.parseColor(color);
  }

  /**
   * @param text a signed number and a unit, such as "-30 days": days, weeks, months or years
   * @return the date that far from now
   */
  public static Date parseRelativeDate(String text) {
    // The text needs both a number and a unit. For example, "-30 days" splits into "-30" and
    // "days", stays on DAY_OF_YEAR and moves the calendar 30 days back.
    String[] parts = text.trim().split("\\s+");
    String unit = parts[1].toLowerCase();
    // Any unit that starts with none of week, month or year counts as days.
    int field = Calendar.DAY_OF_YEAR;
    if (unit.startsWith("week")) {
      field = Calendar.WEEK_OF_YEAR;
    }
    else if (unit.startsWith("month")) {
      field = Calendar.MONTH;
    }
    else if (unit.startsWith("year")) {
      field = Calendar.YEAR;
    }
    Calendar calendar = Calendar.getInstance();
    calendar.add(field, Integer.parseInt(parts[0]));
    return calendar.getTime();
  }
}
