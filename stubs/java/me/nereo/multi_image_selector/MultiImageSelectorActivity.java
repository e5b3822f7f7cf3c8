// Stand-in for MultiImageSelector's picker screen (me.nereo, not on Maven Central): opens the
// system image picker (with the camera offered when asked), copies the chosen image to a cache file
// and returns its path in MultiImageSelector.EXTRA_RESULT.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MultiImageSelectorActivity extends Activity {
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(pick, null);
        if (getIntent().getBooleanExtra(MultiImageSelector.EXTRA_SHOW_CAMERA, false)) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        }
        startActivityForResult(chooser, REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Unlike the library, which returns the images' own paths and allows several, this copies
        // the one chosen image into the cache directory and returns that copy's path.
        File file = new File(getCacheDir(), "selected_" + System.currentTimeMillis() + ".jpg");
        try {
            if (resultCode != RESULT_OK || data == null) {
                setResult(RESULT_CANCELED);
            } else if (data.getData() != null) {
                try (InputStream in = getContentResolver().openInputStream(data.getData());
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                setResult(file);
            } else {
                // The camera without an output file returns a small Bitmap.
                try (OutputStream out = new FileOutputStream(file)) {
                    ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 95, out);
                }
                setResult(file);
            }
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void setResult(File file) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(file.getAbsolutePath());
        setResult(RESULT_OK, new Intent().putExtra(MultiImageSelector.EXTRA_RESULT, paths));
    }
}
