/*
 * Wraps one listing's JSON object and reads each property from it on demand. Getters look up a
 * key, usually a PropertyField name, with the org.json opt methods, so a missing key gives an
 * empty string, zero, false or null instead of an error. Values that depend on the settings
 * (property type, marker colour, photo addresses) are looked up through AppConfig on every call,
 * so AppConfig must be created first. The favourite flag is the one value kept outside the JSON;
 * it is set from outside and travels with the JSON string when parcelled.
 */
package com.aldevex.search;

import android.graphics.Color;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.config.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A listing held as the JSON object that the listing server sends, keyed by field name (the
 * PropertyField names, plus PartialId, DisplayStatus, Latitude, Longitude, Neighborhood, Details,
 * Featured, Grouped, AgencyName, ImageUrl, ImageCount, ShowingUrl, OpenHouseDates,
 * BrokerOpenHouseDates and any extra fields). Dates are "yyyy-MM-dd".
 */
public class HomeAnnotation implements IHomeAnnotation, Parcelable {

  /**
   * Kept as passed, so every getter reads the caller's object.
   */
  private final JSONObject data;
  private boolean favorite;

  public HomeAnnotation(JSONObject data) {
    this.data = data;
  }

  public String getStatus() {
    return data.optString(PropertyField.PROPERTY_STATUS.getName());
  }

  public String getDisplayStatus() {
    // Without a DisplayStatus key, the status field's value is used.
    return data.optString("DisplayStatus", getStatus());
  }

  public OptionItem getPropertyType() {
    OptionList types = AppConfig.getInstance().getOptionList("mraPropertyTypeList");
    // The option list is rebuilt from the settings on every call, and there is no type when the
    // settings have no such list.
    return types == null ? null : types.getOptionItemByValue(data.optString(PropertyField.PROPERTY_TYPE.getName()));
  }

  public String getMlsNumber() {
    return data.optString(PropertyField.MLS.getName());
  }

  public int getMlsId() {
    // Gives -1 when the id is missing or not a number; getImageUrl puts this id into the photo
    // path.
    return data.optInt(PropertyField.MLS_ID.getName(), -1);
  }

  public Location getCoordinate() {
    // A missing latitude or longitude becomes NaN, the optDouble default.
    Location location = new Location("listing");
    location.setLatitude(data.optDouble("Latitude"));
    location.setLongitude(data.optDouble("Longitude"));
    return location;
  }

  public int getListingPrice() {
    return data.optInt(PropertyField.PRICE.getName());
  }

  public String getListingPriceAsString() {
    // For example, 325000 gives "$325,000", and a missing price gives "$0".
    return new DecimalFormat("$#,##0").format(getListingPrice());
  }

  public int getFinishedSquareFeet() {
    return data.optInt(PropertyField.SQR_FOOTAGE.getName());
  }

  public int getYearBuilt() {
    return data.optInt(PropertyField.YEAR_BUILT.getName());
  }

  public int getBedrooms() {
    return data.optInt(PropertyField.BEDROOMS.getName());
  }

  public double getBathrooms() {
    // The explicit 0 replaces optDouble's NaN default; a value such as 2.5 keeps its fraction.
    return data.optDouble(PropertyField.BATHROOMS.getName(), 0);
  }

  public String getAddress() {
    return data.optString(PropertyField.ADDRESS.getName());
  }

  public String getCity() {
    return data.optString(PropertyField.CITY.getName());
  }

  public String getNeighborhood() {
    return data.optString("Neighborhood");
  }

  public String getDetails() {
    return data.optString("Details");
  }

  public Date getListDate() {
    // A missing or unparsable date gives null.
    return parseDate(data.optString(PropertyField.LISTING_DATE.getName()));
  }

  public Date getDate() {
    return parseDate(data.optString(PropertyField.CLOSE_DATE.getName()));
  }

  public boolean isContingency() {
    return data.optBoolean(PropertyField.CONTINGENCY.getName());
  }

  public boolean isFeatured() {
    return data.optBoolean("Featured");
  }

  public boolean isGrouped() {
    return data.optBoolean("Grouped");
  }

  public boolean isFavorite() {
    return favorite;
  }

  public void setFavorite(boolean favorite) {
    this.favorite = favorite;
  }

  public String getLabelText() {
    return getDisplayStatus();
  }

  public int getMarkerBackgroundColor(ThemeItem.ColorType colorType) {
    ThemeList themes = AppConfig.getInstance().getThemeList("mraPropertyThemeList");
    // A missing theme list and a missing colour both end as -1 and so give a transparent marker.
    int color = themes == null ? -1 : themes.getColor(getDisplayStatus(), colorType);
    return color == -1 ? Color.TRANSPARENT : color;
  }

  public String getImageUrl() {
    return data.optString("ImageUrl");
  }

  public int getImageCount() {
    return data.optInt("ImageCount");
  }

  /**
   * @return the photo's address under mraPropertyImageBaseUrl, sized unless the original is asked
   *         for, or null when there is no such photo
   */
  public String getImageUrl(int width, int height, int index, boolean original) {
    String baseUrl = AppConfig.getInstance().getString("mraPropertyImageBaseUrl");
    // The index must lie in 0 to ImageCount - 1; with no ImageCount the count is 0, so every index
    // gives null.
    if (baseUrl == null || index < 0 || index >= getImageCount()) {
      return null;
    }
    String url = baseUrl + getMlsId() + "/" + index + ".png";
    // For example, MLS id 42, index 0, width 300 and height 200 give "(base)42/0.png?w=300&h=200",
    // or just "(base)42/0.png" when the original is asked for.
    return original ? url : url + "?w=" + width + "&h=" + height;
  }

  public String getRequestAShowingUrl() {
    return data.optString("ShowingUrl");
  }

  public ArrayList<String> getOpenHouseDates() {
    // Read through getExtraStringField, so both a single string and an array of strings work.
    return getExtraStringField("OpenHouseDates");
  }

  public ArrayList<String> getBrokerOpenHouseDates() {
    return getExtraStringField("BrokerOpenHouseDates");
  }

  public boolean hasExtraBooleanField(String fieldName) {
    // Only a JSON boolean counts; the string "true" does not.
    return data.opt(fieldName) instanceof Boolean;
  }

  public boolean getExtraBooleanField(String fieldName) {
    return data.optBoolean(fieldName);
  }

  public boolean hasExtraDateField(String fieldName) {
    // A field counts only when its text parses as a yyyy-MM-dd date.
    return getExtraDateField(fieldName) != null;
  }

  public Date getExtraDateField(String fieldName) {
    return parseDate(data.optString(fieldName));
  }

  public boolean hasExtraDoubleField(String fieldName) {
    // Only a JSON number counts; numeric text does not.
    return data.opt(fieldName) instanceof Number;
  }

  public double getExtraDoubleField(String fieldName) {
    return data.optDouble(fieldName);
  }

  /**
   * @return the field's strings (one, when it is not an array), or null when it is missing
   */
  public ArrayList<String> getExtraStringField(String fieldName) {
    Object value = data.opt(fieldName);
    if (value == null) {
      return null;
    }
    ArrayList<String> strings = new ArrayList<String>();
    // For example, ["a", "b"] gives [a, b], while "x" gives [x] and the number 5 gives ["5"].
    if (value instanceof JSONArray) {
      for (int index = 0; index < ((JSONArray) value).length(); index++) {
        strings.add(((JSONArray) value).optString(index));
      }
    }
    else {
      strings.add(value.toString());
    }
    return strings;
  }

  public String getFieldValue(String fieldName) {
    return data.optString(fieldName);
  }

  private static Date parseDate(String text) {
    try {
      // The empty string that optString gives for a missing key returns null without parsing; a
      // new formatter is made per call with a fixed US locale, and parse reads from the start of
      // the text.
      return text.isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text);
    }
    catch (ParseException e) {
      return null;
    }
  }

  /**
   * @return the listing's JSON, as it is stored
   */
  @Override
  public String toString() {
    return data.toString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The JSON string comes first and the favourite flag as 1 or 0 second; createFromParcel reads
    // them back in that order.
    dest.writeString(data.toString());
    dest.writeInt(favorite ? 1 : 0);
  }

  public static final Parcelable.Creator<HomeAnnotation> CREATOR = new Parcelable.Creator<HomeAnnotation>() {
    @Override
    public HomeAnnotation createFromParcel(Parcel source) {
      try {
        HomeAnnotation annotation = new HomeAnnotation(new JSONObject(source.readString()));
        annotation.setFavorite(source.readInt() == 1);
        return annotation;
      }
      catch (JSONException e) {
        // JSON that cannot be read back becomes an unchecked exception, because createFromParcel
        // cannot throw a checked one.
        throw new IllegalArgumentException(e);
      }
    }

    @Override
    public HomeAnnotation[] newArray(int size) {
      return new HomeAnnotation[size];
    }
  };
}
