/*
 * Holds an inclusive filter range; the int getters map an open side to Integer.MIN_VALUE or
 * Integer.MAX_VALUE, so integer comparisons need no null check.
 */
package com.aldevex.search;

import java.io.Serializable;

/**
 * A range of a filter; a null bound leaves that side open.
 */
public class RangeValue implements Serializable {

  private final Double minValue;
  private final Double maxValue;

  public RangeValue(Double minValue, Double maxValue) {
    this.minValue = minValue;
    this.maxValue = maxValue;
  }

  public int getIntMinValue() {
    return minValue == null ? Integer.MIN_VALUE : minValue.intValue();
  }

  public int getIntMaxValue() {
    return maxValue == null ? Integer.MAX_VALUE : maxValue.intValue();
  }

  /**
   * Both ends count as inside: with bounds 100 and 200, the values 100 and 200 pass and 200.5
   * fails.
   */
  public boolean isValueInRange(double value) {
    return (minValue == null || value >= minValue) && (maxValue == null || value <= maxValue);
  }
}
