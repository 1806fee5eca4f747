package com.aldevex.search;

import java.util.ArrayList;

/**
 * A list of options from the settings.
 */
public class OptionList extends ArrayList<OptionItem> {

  /**
   * @return the option with this value, or null when there is none
   */
  public OptionItem getOptionItemByValue(String value) {
    for (OptionItem item : this) {
      if (item.getValue().equals(value)) {
        return item;
      }
    }
    return null;
  }
}
