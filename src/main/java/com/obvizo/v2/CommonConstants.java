/*
 * A holder for app-wide string constants, read statically without an instance.
 */
package com.obvizo.v2;

public class CommonConstants {

    /**
     * The app's own URL scheme. Deep links into a section's item start with it.
     */
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "journalduluxe://";
}
