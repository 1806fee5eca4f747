package com.aldevex.search;

public class HomeOptions {

  public enum OpenHouseType {
    PUBLIC, BROKER, BOTH
  }

  /**
   * The status types of the settings' status list.
   */
  public enum PropertyStatus {
    ACTIVE, CLOSED, FORECLOSURE;

    /**
     * @return the status type named by text, ignoring case, or null when there is none
     */
    public static PropertyStatus fromString(String text) {
      for (PropertyStatus status : values()) {
        if (status.name().equalsIgnoreCase(text)) {
          return status;
        }
      }
      return null;
    }
  }
}
