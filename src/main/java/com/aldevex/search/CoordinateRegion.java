package com.aldevex.search;

import java.io.Serializable;

/**
 * A region of the map, given by its bounding box.
 */
public interface CoordinateRegion extends Serializable {

  double getMinLatitude();

  double getMinLongitude();

  double getMaxLatitude();

  double getMaxLongitude();
}
