package com.aldevex.util;

/**
 * The search that a query works for.
 */
public interface SearchListener {

  boolean isCancelled();
}
