/*
 * A growable list of primitive int ids, kept in an array that doubles in length whenever it fills.
 */
package com.aldevex.util;

import java.util.Arrays;

/**
 * A growable list of partial property ids.
 */
public class PartialIdList {

  private int[] ids;
  private int size;

  public PartialIdList() {
    this(16);
  }

  public PartialIdList(int capacity) {
    // At least 1, so the doubling in add always grows the array; from a length of 0, size * 2
    // would stay 0.
    ids = new int[Math.max(capacity, 1)];
  }

  public void add(int id) {
    if (size == ids.length) {
      ids = Arrays.copyOf(ids, size * 2);
    }
    ids[size++] = id;
  }

  public int get(int index) {
    if (index >= size) {
      throw new IndexOutOfBoundsException("index " + index + ", size " + size);
    }
    return ids[index];
  }

  public int size() {
    return size;
  }
}
