// Stand-in for MultiImageSelector (me.nereo, not on Maven Central): picks one image through the
// system picker (or the camera) via MultiImageSelectorActivity, which returns its file path in
// EXTRA_RESULT.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;

public class MultiImageSelector {
    /** ArrayList<String> of the chosen image file paths, in the result Intent. */
    public static final String EXTRA_RESULT = "select_result";
    static final String EXTRA_SHOW_CAMERA = "show_camera";

    private boolean mShowCamera;

    public static MultiImageSelector create() {
        return new MultiImageSelector();
    }

    public MultiImageSelector showCamera(boolean showCamera) {
        mShowCamera = showCamera;
        return this;
    }

    /** Only single selection is offered here, so the count has no effect. */
    public MultiImageSelector count(int count) {
        return this;
    }

    public MultiImageSelector single() {
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        intent.putExtra(EXTRA_SHOW_CAMERA, mShowCamera);
        activity.startActivityForResult(intent, requestCode);
    }
}
