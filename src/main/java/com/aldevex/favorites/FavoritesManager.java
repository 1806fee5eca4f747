/*
 * Answers whether an MLS number is among the favourites stored as the "favorites" string set of
 * the private "APP_PREFS" preferences. createInstance, called at start-up, must come before
 * getInstance.
 */
package com.aldevex.favorites;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;

/**
 * The favourite listings, saved by MLS number as the string set "favorites" of "APP_PREFS".
 */
public class FavoritesManager {

  private static FavoritesManager instance;

  private final SharedPreferences preferences;

  private FavoritesManager(Context context) {
    preferences = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
  }

  public static void createInstance(Context context) {
    instance = new FavoritesManager(context);
  }

  public static FavoritesManager getInstance() {
    return instance;
  }

  public boolean isFavorite(String mlsNumber) {
    // A missing set counts as empty, so every number is then not a favourite.
    return preferences.getStringSet("favorites", Collections.<String>emptySet()).contains(mlsNumber);
  }
}
