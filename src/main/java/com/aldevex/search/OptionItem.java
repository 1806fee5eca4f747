package com.aldevex.search;

import java.io.Serializable;

/**
 * One choice of a settings list or of the filter criteria: its value, the type and number that the
 * settings give it, and the group and match type of an extra option field.
 */
public class OptionItem implements Serializable {

  public enum MatchType {
    ALL, ANY
  }

  private final String value;
  private final String type;
  private final int number;
  private final String group;
  private final MatchType matchType;

  public OptionItem(String value) {
    this(value, null, -1, null, MatchType.ANY);
  }

  public OptionItem(String value, String type, int number, String group, MatchType matchType) {
    this.value = value;
    this.type = type;
    this.number = number;
    this.group = group;
    this.matchType = matchType;
  }

  public String getValue() {
    return value;
  }

  public String getType() {
    return type;
  }

  public int getNumber() {
    return number;
  }

  public int getIntValue() {
    return Integer.parseInt(value.trim());
  }

  public String getGroup() {
    return group;
  }

  public MatchType getMatchType() {
    return matchType;
  }
}
