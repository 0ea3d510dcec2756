/*
 * Reads a text map line by line into a handler. It calls before first and after last, passes every
 * raw line to line, and passes key:value lines to element as well.
 */
package com.quariro.th01.convert.sinf.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapParser {

    public static void parse(InputStream is, MapHandler handler) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(is));

        handler.before();

        String line = null;
        while ((line = r.readLine()) != null) {
            handler.line(line);
            // The whole line must match, so "RowData:01 __ 60" gives key RowData and value "01 __
            // 60". The key ends at the first colon, and the value may hold only word characters,
            // spaces and dots. A line with any other character reaches line() only.
            Matcher m = Pattern.compile("(\\w+):([\\w \\.]+)").matcher(line);
            if (m.matches()) {
                handler.element(m.group(1), m.group(2));
            }
        }

        handler.after();
    }

}
