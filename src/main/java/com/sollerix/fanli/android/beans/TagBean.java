package com.sollerix.fanli.android.beans;

/**
 * Hot search word from the server, JSON {"value": "..."}.
 */
public class TagBean {

    private String value;

    public String getValue() {
        return value;
    }
}
