/*
 * Declares an empty public class that holds no fields, constants or methods.
 */
package com.sollerix.fanli.android.utils;

public class Constants {
}
