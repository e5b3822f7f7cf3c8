/*
 * Declares an empty public class that defines no fields, actions or methods.
 */
package com.sollerix.fanli.android.utils;

public class CustomActions {
}
