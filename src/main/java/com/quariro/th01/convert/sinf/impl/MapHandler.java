/*
 * Callbacks a map parser drives: before, then line and element per line, then after.
 */
package com.quariro.th01.convert.sinf.impl;

public interface MapHandler {

    void before();

    void line(String line);

    void element(String k, String v);

    void after();

}
