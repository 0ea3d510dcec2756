/*
 * Integer remainder helper exposed to templates.
 */
package com.quariro.th01.convert.mpd.impl;

public class MpdUtil {
   /**
    * Sign follows number: mod(-7, 3) returns -1.
    */
   public int mod(int number, int by) {
      return number % by;
   }
}
