package com.sollerix.fanli.android.beans;

/**
 * The "orign" object of a goods row. No member of it is read.
 */
public class OrignBean {
}
