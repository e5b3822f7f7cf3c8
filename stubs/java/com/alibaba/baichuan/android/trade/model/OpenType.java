// Stand-in for the Alibaba Baichuan SDK (not on Maven Central): how a page is opened.
package com.alibaba.baichuan.android.trade.model;

public enum OpenType {
    Native
}
