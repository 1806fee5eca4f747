/*
 * An eagerly created, process-wide singleton that reads the broker reciprocity image address from
 * the app configuration on each call.
 */
package com.aldevex.util;

import com.aldevex.config.AppConfig;

/**
 * The MLS that the app shows.
 */
public class MlsManager {

  private static final MlsManager instance = new MlsManager();

  public static MlsManager getInstance() {
    return instance;
  }

  public String getBrokerReciprocityImageUrl() {
    return AppConfig.getInstance().getString("mraBrokerReciprocityImageUrl");
  }
}
