package com.aldevex.search;

public class SearchDefaults {

  /**
   * The number of exact matches at which a search reports too many results.
   */
  public static int getMaxSearchResults() {
    return 200;
  }
}
