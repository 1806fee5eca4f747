package com.aldevex.search;

/**
 * The listing fields that the search reads by name. Each name keys the field in the listing data,
 * the settings and the filter criteria.
 */
public enum PropertyField {
  PROPERTY_STATUS("PropertyStatus"),
  PROPERTY_TYPE("PropertyType"),
  PRICE("Price"),
  RENT("Rent"),
  MLS("MLS"),
  MLS_ID("MlsId"),
  ADDRESS("Address"),
  CITY("City"),
  STATE("State"),
  SQR_FOOTAGE("SqrFootage"),
  YEAR_BUILT("YearBuilt"),
  BEDROOMS("Bedrooms"),
  BATHROOMS("Bathrooms"),
  BROKER("Broker"),
  CONTINGENCY("Contingency"),
  FORECLOSED("Foreclosed"),
  LISTING_DATE("ListingDate"),
  OPEN_HOUSE_BEGIN_DATE("OpenHouseBeginDate"),
  OPEN_HOUSE_END_DATE("OpenHouseEndDate"),
  /** The closing date, which the app's own search rules read as the "Date" option. */
  CLOSE_DATE("Date");

  private final String name;

  PropertyField(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
