/*
 * Holds a single mutable, globally shared integer threshold, 3 by default.
 */
package com.bravonex.baselib;

public class Limits {
  public static int threshold = 3;
}
