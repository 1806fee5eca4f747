/*
 * Tells whether favourites are on, from the "mraFavoritesEnabled" setting.
 */
package com.aldevex.favorites;

import com.aldevex.config.AppConfig;

public class FavoritesSettings {

  public static boolean isEnabled() {
    return AppConfig.getInstance().isEnabled("mraFavoritesEnabled");
  }
}
