// Stand-in for JD Kepler SDK's KelperTask (not on Maven Central; the SDK spells it so): the handle
// of a pending JD open request, only held by callers here.
package com.kepler.jd.sdk.bean;

public class KelperTask {
}
