/*
 * Opens account-tab entries under Robolectric and checks the guide, customer-service and crop
 * screens. fromAccountTab clicks an entry on the account tab and passes the started intent on to
 * build the screen. The guide test checks each row's web address, and the customer-service test
 * checks that copying the support id triggers no offer, while text copied elsewhere is offered
 * once for a search. The crop test covers CropActivity closing at once without a path, and
 * returning a cropped file when given one.
 */
package com.sollerix.fanli.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.sollerix.fanli.android.activity.CropActivity;
import com.sollerix.fanli.android.activity.CustomActivity;
import com.sollerix.fanli.android.activity.GuideActivity;
import com.sollerix.fanli.android.activity.LoginActivity;
import com.sollerix.fanli.android.activity.MainActivity;
import com.sollerix.fanli.android.activity.RegActivity;
import com.sollerix.fanli.android.activity.SearchActivity;
import com.sollerix.fanli.android.activity.WebActivity;
import com.sollerix.fanli.android.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InfoPagesTest extends AppTest {

    @Test
    public void guideRowsOpenTheirPagesInTheWebScreen() {
        // The intent started from the account tab is used as is to build the guide screen.
        Activity guide = Robolectric.buildActivity(GuideActivity.class, fromAccountTab(R.id.ll_guide)).setup().get();
        int[] rows = {R.id.ll_guide1, R.id.ll_guide2, R.id.ll_guide3, R.id.ll_guide4};
        // The page paths follow the order of the rows.
        String[] pages = {"guide/coupon", "guide", "guide/profit", "guide/invite"};
        for (int i = 0; i < rows.length; i++) {
            guide.findViewById(rows[i]).performClick();
            Intent web = shadowOf(guide).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            assertEquals("https://www.rebate-app.example/pages/" + pages[i] + ".html", web.getStringExtra("url"));
        }
    }

    @Test
    public void supportIdCopyIsIgnoredButTextCopiedElsewhereIsOfferedOnceForAGoodsSearch() {
        ActivityController<CustomActivity> custom = Robolectric.buildActivity(CustomActivity.class, fromAccountTab(R.id.ll_custom)).setup();
        // Copying puts the support id on the clipboard and confirms it with a toast.
        custom.get().findViewById(R.id.tv_copy).performClick();
        assertEquals("support-account-01", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("微信号已复制", ShadowToast.getTextOfLatestToast());
        // Resuming right after copying the support id offers no search.
        custom.pause().resume();
        // New text copied elsewhere, with spaces on both sides.
        clipboard().setPrimaryClip(ClipData.newPlainText("", " 连衣裙 "));
        // These three screens are set up while the clip is present; none of them shows a dialog.
        for (Class<? extends Activity> entry : Arrays.asList(WelcomeActivity.class, LoginActivity.class, RegActivity.class)) {
            Robolectric.buildActivity(entry).setup();
        }
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        // Resuming the custom screen now offers a search for the copied text; its positive button
        // accepts it.
        custom.pause().resume();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work, so the search screen is started before the intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent search = shadowOf(custom.get()).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The search key arrives trimmed of the surrounding spaces.
        assertEquals("连衣裙", search.getStringExtra("key"));
        custom.pause().resume();
        // Still one dialog after another resume, so the same clip is offered only once.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void cropWithoutPathClosesAtOnceAndConfirmReturnsTheCroppedFile() throws Exception {
        CropActivity none = Robolectric.buildActivity(CropActivity.class).setup().get();
        // Without a "path" extra the screen finishes straight away and reports the result as
        // cancelled.
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());

        File photo = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 300 by 200 PNG is written to the cache to serve as the photo.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CropActivity crop = Robolectric.buildActivity(CropActivity.class,
                new Intent(context, CropActivity.class).putExtra("path", photo.getPath())).setup().get();
        // Confirming finishes with RESULT_OK and the path of the cropped file.
        crop.findViewById(R.id.tv_select).performClick();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        String path = shadowOf(crop).getResultIntent().getStringExtra("path");
        Bitmap cropped = BitmapFactory.decodeFile(path);
        // The 300 by 200 source comes back as a 200 by 200 square.
        assertEquals(200, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
    }

    private Intent fromAccountTab(int entry) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_account).performClick();
        // Idles the main looper after the tab click, so the pending fragment transaction runs and
        // the entry view exists before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(entry).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private ClipboardManager clipboard() {
        // Returns the system clipboard that both the app and the test read and write.
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }
}
