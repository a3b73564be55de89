/*
 * Tests the game's AppActivity under Robolectric, started through Host. The checks cover three
 * things. First, that the activity registers itself with the Lua bridges and first draws a black
 * surface. Second, that ToLuaFunction reports the package, the app version and the language and
 * country codes from the default locale. Third, that saveToGallery inserts one MediaStore row per
 * existing file and broadcasts a media scan.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.garrerex.YGFamily.ToLuaFunction;

import host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppActivityTest {
    private final Host host = new Host();

    @Test
    public void gameStartsAndHandsItselfToTheLuaBridges() throws Exception {
        AppActivity activity = host.start(AppActivity.class);
        // Starting the activity is enough to make it the context that both Lua bridge classes hand
        // out.
        assertSame(activity, ToLuaFunction.getContext());
        assertSame(activity, AVOSAppActivity.getAppActivity());

        File shot = new File("target/shots/game-first.png");
        host.step("shot " + shot);
        byte[] png = java.nio.file.Files.readAllBytes(shot.toPath());
        Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The centre pixel must be opaque black.
        assertEquals(0xFF000000, b.getPixel(b.getWidth() / 2, b.getHeight() / 2)); // the engine's empty surface
    }

    @Test
    public void deviceQueriesAnswerFromManifestAndLocale() throws Exception {
        host.start(AppActivity.class);
        assertEquals("com.xd.byg.zenlelix", ToLuaFunction.getPackName());
        assertEquals("1.0.0", ToLuaFunction.getAppVersion());
        // Rows of language, country and expected code: Chinese maps to zhcn, except TW and HK,
        // which map to zhtw; English maps to enus; French falls back to zhcn.
        String[][] cases = {{"zh", "CN", "zhcn"}, {"zh", "SG", "zhcn"}, {"zh", "TW", "zhtw"}, {"zh", "HK", "zhtw"},
                {"en", "GB", "enus"}, {"fr", "FR", "zhcn"}};
        for (String[] c : cases) {
            Locale.setDefault(new Locale(c[0], c[1]));
            // The message names the failing locale, for example zh_HK.
            assertEquals(c[0] + "_" + c[1], c[2], ToLuaFunction.getCurrentLanguage());
            assertEquals(c[1], ToLuaFunction.getCurrentCountry());
        }
    }

    @Test
    public void saveToGalleryKeepsThePictureUnderItsNameAndAsksForAScan() throws Exception {
        host.start(AppActivity.class);
        File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "snap.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ToLuaFunction.saveToGallery(pic.getPath());
        // A path with no file behind it must add no insert, which the count of one below confirms.
        ToLuaFunction.saveToGallery(new File(pic.getParent(), "missing.png").getPath());

        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        ContentValues values = inserts.get(0).getContentValues();
        // The display name drops the extension: "snap.png" is stored as "snap".
        assertEquals("snap", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getDeletedUris().isEmpty());
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(scan.getData().toString().equals("file://" + pic.getPath()));

        // The only dot in this path is in the folder name, and the file still gets its own insert.
        File noExtension = new File(pic.getParent(), "shots.d/snap");
        noExtension.getParentFile().mkdirs();
        java.nio.file.Files.copy(pic.toPath(), noExtension.toPath());
        ToLuaFunction.saveToGallery(noExtension.getPath());
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().size());
    }
}
