package com.aldevex;

import android.app.Application;

import com.aldevex.config.AppConfig;
import com.aldevex.favorites.FavoritesManager;

/**
 * Reads the settings and sets up the favourites at start-up.
 */
public class MlsApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    AppConfig.createInstance(this);
    FavoritesManager.createInstance(this);
  }
}
