// Stand-in for the Alibaba Baichuan SDK (not on Maven Central): the affiliate (taoke) ids of a
// trade, which the stand-in AlibcTrade does not use.
package com.alibaba.baichuan.trade.biz.core.taoke;

public class AlibcTaokeParams {
    public AlibcTaokeParams(String pid, String unionId, String subPid) {
    }

    public void setPid(String pid) {
    }
}
