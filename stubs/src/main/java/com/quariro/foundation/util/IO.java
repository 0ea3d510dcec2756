package com.quariro.foundation.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the platform's IO helper: reads the resource beside a class as text.
 */
public final class IO {

    private IO() {
    }

    public static String resourceAsString(Class<?> c, String name) throws IOException {
        InputStream is = c.getResourceAsStream(name);
        if (is == null) {
            throw new IOException("Resource " + name + " not found beside " + c.getName());
        }
        try {
            return IOUtils.toString(is, StandardCharsets.UTF_8);
        } finally {
            is.close();
        }
    }
}
