package com.aldevex.search;

import com.aldevex.FilterCriteria;

import java.util.List;

/**
 * Receives the outcome of a property search.
 */
public interface PropertyQueryListener {

  /**
   * @return the list to report, in place of the one found
   */
  List<IHomeAnnotation> onProcessPropertySearchResults(FilterCriteria criteria, List<IHomeAnnotation> list, int count);

  void onPropertySearchCompleted(FilterCriteria criteria, List<IHomeAnnotation> list, int count);

  void onTooManyPropertySearchResults(FilterCriteria criteria);

  void onPropertySearchError(FilterCriteria criteria, Exception error);

  void onPropertySearchCancelled(FilterCriteria criteria);
}
