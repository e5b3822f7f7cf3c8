// Stand-in for Tencent XG push (not on Maven Central): a tap on a notification shown by the push
// service (which this stand-in never shows).
package com.tencent.android.tpush;

public class XGPushClickedResult {
}
