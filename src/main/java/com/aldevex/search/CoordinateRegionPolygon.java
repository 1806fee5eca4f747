package com.aldevex.search;

import java.util.List;

/**
 * A polygon drawn on the map, given by its corners in order.
 */
public class CoordinateRegionPolygon implements CoordinateRegion {

  private final double[] latitudes;
  private final double[] longitudes;

  public CoordinateRegionPolygon(double[] latitudes, double[] longitudes) {
    this.latitudes = latitudes;
    this.longitudes = longitudes;
  }

  public double getMinLatitude() {
    return bound(latitudes, -1);
  }

  public double getMinLongitude() {
    return bound(longitudes, -1);
  }

  public double getMaxLatitude() {
    return bound(latitudes, 1);
  }

  public double getMaxLongitude() {
    return bound(longitudes, 1);
  }

  private static double bound(double[] values, int sign) {
    double result = values[0];
    for (double value : values) {
      if (Double.compare(value, result) == sign) {
        result = value;
      }
    }
    return result;
  }

  /**
   * Even-odd rule: a ray from the location crosses the edges an odd number of times when the
   * location lies inside.
   */
  public boolean containsLocation(double latitude, double longitude) {
    boolean inside = false;
    for (int i = 0, j = latitudes.length - 1; i < latitudes.length; j = i++) {
      if ((latitudes[i] > latitude) != (latitudes[j] > latitude)
          && longitude < (longitudes[j] - longitudes[i]) * (latitude - latitudes[i]) / (latitudes[j] - latitudes[i]) + longitudes[i]) {
        inside = !inside;
      }
    }
    return inside;
  }

  /**
   * @return true when the location lies inside any of the polygons
   */
  public static boolean isLocationInPolygonList(List<CoordinateRegionPolygon> polygonList, double latitude, double longitude) {
    for (CoordinateRegionPolygon polygon : polygonList) {
      if (polygon.containsLocation(latitude, longitude)) {
        return true;
      }
    }
    return false;
  }
}
