// Stand-in for the Alibaba Baichuan SDK (not on Maven Central): the outcome of a trade (never
// reported here).
package com.alibaba.baichuan.trade.biz.context;

public class AlibcTradeResult {
}
