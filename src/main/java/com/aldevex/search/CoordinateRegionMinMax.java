/*
 * A bounding box that keeps the four values exactly as given, in the argument order minimum
 * latitude, minimum longitude, maximum latitude, maximum longitude, the order
 * PropertySearchActivity uses for the default search region.
 */
package com.aldevex.search;

/**
 * A rectangular region.
 */
public class CoordinateRegionMinMax implements CoordinateRegion {

  private final double minLatitude;
  private final double minLongitude;
  private final double maxLatitude;
  private final double maxLongitude;

  public CoordinateRegionMinMax(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
    this.minLatitude = minLatitude;
    this.minLongitude = minLongitude;
    this.maxLatitude = maxLatitude;
    this.maxLongitude = maxLongitude;
  }

  public double getMinLatitude() {
    return minLatitude;
  }

  public double getMinLongitude() {
    return minLongitude;
  }

  public double getMaxLatitude() {
    return maxLatitude;
  }

  public double getMaxLongitude() {
    return maxLongitude;
  }
}
