package com.aldevex.search;

/**
 * The colours of one status in a theme; -1 where the theme gives none.
 */
public class ThemeItem {

  public enum ColorType {
    TEXT, RIBBON
  }

  private final String status;
  private final int textColor;
  private final int ribbonColor;

  public ThemeItem(String status, int textColor, int ribbonColor) {
    this.status = status;
    this.textColor = textColor;
    this.ribbonColor = ribbonColor;
  }

  public String getStatus() {
    return status;
  }

  public int getColor(ColorType colorType) {
    return colorType == ColorType.TEXT ? textColor : ribbonColor;
  }
}
