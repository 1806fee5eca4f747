package com.aldevex.search;

import java.util.ArrayList;

/**
 * A theme: the colours of the listing statuses.
 */
public class ThemeList extends ArrayList<ThemeItem> {

  /**
   * @return the colour of the status, ignoring case, or -1 when the theme has none for it
   */
  public int getColor(String status, ThemeItem.ColorType colorType) {
    for (ThemeItem item : this) {
      if (item.getStatus().equalsIgnoreCase(status)) {
        return item.getColor(colorType);
      }
    }
    return -1;
  }
}
