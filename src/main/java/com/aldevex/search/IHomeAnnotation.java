package com.aldevex.search;

import android.location.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One listing, as the listing server describes it.
 */
public interface IHomeAnnotation {

  String getStatus();

  String getDisplayStatus();

  OptionItem getPropertyType();

  /**
   * @return the number and board, such as "1234567:METRO"
   */
  String getMlsNumber();

  int getMlsId();

  Location getCoordinate();

  int getListingPrice();

  String getListingPriceAsString();

  int getFinishedSquareFeet();

  int getYearBuilt();

  int getBedrooms();

  double getBathrooms();

  String getAddress();

  String getCity();

  String getNeighborhood();

  String getDetails();

  Date getListDate();

  /**
   * @return the closing date
   */
  Date getDate();

  boolean isContingency();

  boolean isFeatured();

  boolean isGrouped();

  boolean isFavorite();

  void setFavorite(boolean favorite);

  String getLabelText();

  int getMarkerBackgroundColor(ThemeItem.ColorType colorType);

  String getImageUrl();

  int getImageCount();

  String getImageUrl(int width, int height, int index, boolean original);

  String getRequestAShowingUrl();

  /**
   * @return "yyyy-MM-dd" dates
   */
  ArrayList<String> getOpenHouseDates();

  ArrayList<String> getBrokerOpenHouseDates();

  boolean hasExtraBooleanField(String fieldName);

  boolean getExtraBooleanField(String fieldName);

  boolean hasExtraDateField(String fieldName);

  Date getExtraDateField(String fieldName);

  boolean hasExtraDoubleField(String fieldName);

  double getExtraDoubleField(String fieldName);

  List<String> getExtraStringField(String fieldName);

  /**
   * @return the text of any field by its name, "" when the listing has none
   */
  String getFieldValue(String fieldName);
}
