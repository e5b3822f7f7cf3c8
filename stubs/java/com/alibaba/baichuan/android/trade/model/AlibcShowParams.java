// Stand-in for the Alibaba Baichuan SDK (not on Maven Central).
package com.alibaba.baichuan.android.trade.model;

public class AlibcShowParams {
    public void setOpenType(OpenType openType) {
    }
}
