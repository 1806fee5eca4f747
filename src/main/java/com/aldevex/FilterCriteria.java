/*
 * Holds a property search's filter values in four maps keyed by field name (option lists,
 * booleans, ranges and dates), next to the search region, the drawn polygons and the featured,
 * favourites and open-house flags. Each value kind has a getter taking a PropertyField that
 * delegates to its by-name overload, and a setter taking the name, so a value stored under a name
 * is read back through the field whose getName matches it. The getExtra...FieldNames methods
 * return the names left once every PropertyField name is taken out. PropertySearchActivity reads
 * an instance back from an Intent extra as a Serializable.
 */
package com.aldevex;

import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.OptionItem;
import com.aldevex.search.PropertyField;
import com.aldevex.search.RangeValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A property search filter. Values are keyed by field name; a name that is no PropertyField's name
 * is an extra field, checked against the listing's extra fields.
 */
public class FilterCriteria implements Serializable {

  /**
   * One list per field name. setOptionValues stores the caller's list itself, so later changes to
   * that list show through here.
   */
  private final HashMap<String, ArrayList<OptionItem>> optionValues = new HashMap<String, ArrayList<OptionItem>>();
  private final HashMap<String, Boolean> booleanValues = new HashMap<String, Boolean>();
  private final HashMap<String, RangeValue> rangeValues = new HashMap<String, RangeValue>();
  private final HashMap<String, Date> dateValues = new HashMap<String, Date>();
  private CoordinateRegion locationSearchRegion;
  private ArrayList<CoordinateRegionPolygon> mapPolygonRegions;
  private boolean featuredOnly;
  private boolean favoritesOnly;
  private boolean openHousesOnly;
  /**
   * Stays BOTH until setOpenHousesOnly sets it together with the flag.
   */
  private HomeOptions.OpenHouseType openHouseType = HomeOptions.OpenHouseType.BOTH;

  public CoordinateRegion getLocationSearchRegion() {
    return locationSearchRegion;
  }

  public void setLocationSearchRegion(CoordinateRegion locationSearchRegion) {
    this.locationSearchRegion = locationSearchRegion;
  }

  public List<CoordinateRegionPolygon> getMapPolygonRegions() {
    return mapPolygonRegions;
  }

  public void setMapPolygonRegions(ArrayList<CoordinateRegionPolygon> mapPolygonRegions) {
    this.mapPolygonRegions = mapPolygonRegions;
  }

  public boolean isFeaturedOnly() {
    return featuredOnly;
  }

  public void setFeaturedOnly(boolean featuredOnly) {
    this.featuredOnly = featuredOnly;
  }

  public boolean isFavoritesOnly() {
    return favoritesOnly;
  }

  public void setFavoritesOnly(boolean favoritesOnly) {
    this.favoritesOnly = favoritesOnly;
  }

  public boolean isOpenHousesOnly() {
    return openHousesOnly;
  }

  public HomeOptions.OpenHouseType getOpenHouseType() {
    return openHouseType;
  }

  public void setOpenHousesOnly(boolean openHousesOnly, HomeOptions.OpenHouseType openHouseType) {
    this.openHousesOnly = openHousesOnly;
    this.openHouseType = openHouseType;
  }

  public boolean getBooleanValue(PropertyField field) {
    return getBooleanValue(field.getName());
  }

  public boolean getBooleanValue(String fieldName) {
    // A missing name and a stored false both give false; hasBooleanValue tells the two apart.
    // Boolean.TRUE.equals also absorbs the null that a missing name returns.
    return Boolean.TRUE.equals(booleanValues.get(fieldName));
  }

  public boolean hasBooleanValue(PropertyField field) {
    return booleanValues.containsKey(field.getName());
  }

  public void setBooleanValue(String fieldName, boolean value) {
    booleanValues.put(fieldName, value);
  }

  public RangeValue getRangeValue(PropertyField field) {
    return getRangeValue(field.getName());
  }

  public RangeValue getRangeValue(String fieldName) {
    return rangeValues.get(fieldName);
  }

  public void setRangeValue(String fieldName, RangeValue value) {
    rangeValues.put(fieldName, value);
  }

  public Date getDateValue(String fieldName) {
    return dateValues.get(fieldName);
  }

  /**
   * @return the date's milliseconds, or -1 when it is not set
   */
  public long getDateMilliseconds(PropertyField field) {
    Date date = dateValues.get(field.getName());
    // An unset date gives -1 rather than throwing, so callers can compare without a null check.
    return date == null ? -1 : date.getTime();
  }

  public void setDateValue(String fieldName, Date value) {
    dateValues.put(fieldName, value);
  }

  public ArrayList<OptionItem> getOptionValues(PropertyField field) {
    return getOptionValues(field.getName());
  }

  public ArrayList<OptionItem> getOptionValues(String fieldName) {
    return optionValues.get(fieldName);
  }

  public OptionItem getFirstOptionValue(PropertyField field) {
    return getFirstOptionValue(field.getName());
  }

  public OptionItem getFirstOptionValue(String fieldName) {
    ArrayList<OptionItem> values = optionValues.get(fieldName);
    // Gives null both when no list is stored and when the stored list is empty, otherwise the
    // first item in list order.
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  public void setOptionValues(String fieldName, ArrayList<OptionItem> values) {
    optionValues.put(fieldName, values);
  }

  public Set<String> getExtraBooleanFieldNames() {
    return extraFieldNames(booleanValues);
  }

  public Set<String> getExtraDateFieldNames() {
    return extraFieldNames(dateValues);
  }

  public Set<String> getExtraRangeFieldNames() {
    return extraFieldNames(rangeValues);
  }

  public Set<String> getExtraOptionFieldNames() {
    return extraFieldNames(optionValues);
  }

  private static Set<String> extraFieldNames(Map<String, ?> values) {
    // Works on a copy so that removing names leaves the map's own keys alone; for example, keys
    // "Pool" and one PropertyField's name give {"Pool"}.
    Set<String> names = new HashSet<String>(values.keySet());
    for (PropertyField field : PropertyField.values()) {
      names.remove(field.getName());
    }
    return names;
  }
}
