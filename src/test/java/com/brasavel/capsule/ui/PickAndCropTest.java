/*
 * Runs the avatar flow through three activities started for a result. UserInfoActivity starts
 * SelectPictureActivity with need_crop, which starts CropperImageActivity. Each result is handed
 * back by hand with receiveResult, because the activities are built separately. The device's image
 * list comes from a provider registered for the "media" authority that always returns one row
 * pointing at a 600 x 400 JPEG. Saving uploads the crop to the object store, and the test reads it
 * back to check that it is a square JPEG.
 */
package com.brasavel.capsule.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.setting.UserInfoActivity;
import com.brasavel.standin.ObjectStoreStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Picking a photo from the device's pictures and cropping it, started from a PictureActivity
 * (the profile's avatar): the square crop comes back to it and is saved as the avatar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickAndCropTest {

    /**
     * The temporary folder holds both the photo and the store's folder, and it is removed after
     * each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public World world = new World();

    /**
     * Read by the provider's query, so it must be set before any picture list is loaded.
     */
    private File photo;

    @Before
    public void setUp() throws Exception {
        // a 600 x 400 photo in the camera folder, listed by the device's media store
        File dir = tmp.newFolder("DCIM", "Camera");
        photo = new File(dir, "beach.jpg");
        // The NATIVE graphics mode lets this bitmap be drawn and compressed into real JPEG bytes,
        // so the cropper has real pixels to load.
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(30, 136, 229));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answers every media query, whatever the URI, projection or selection, with one row whose
        // DATA column is the photo's path. The write methods change nothing.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                cursor.addRow(new Object[]{photo.getPath()});
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                // Every URI in the authority reports itself as a JPEG.
                return "image/jpeg";
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    @Test
    public void chosenPhotoIsCroppedSquareAndSavedAsTheCallersAvatar() throws Exception {
        // the object store at the file host, where the avatar upload goes
        ObjectStoreStandIn store = World.fileHost(tmp.newFolder("store"));
        // The store is stopped in finally, so a failed assertion does not leave it running.
        try {
            pickCropAndSave(store);
        } finally {
            store.stop();
        }
    }

    private void pickCropAndSave(ObjectStoreStandIn store) throws Exception {
        world.signUp("0811111111", "secret");
        // The profile screen needs a signed-in user, so sign-in completes before it is built.
        World.await(World.signIn("0811111111", "secret")::isFinishing);
        UserInfoActivity me = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        me.findViewById(R.id.userAvatar).performClick();
        // Tapping the avatar must start the picker for a result, with need_crop asking for the
        // crop step.
        ShadowActivity.IntentForResult pick = shadowOf(me).getNextStartedActivityForResult();
        assertTrue(pick.intent.getBooleanExtra("need_crop", false));

        SelectPictureActivity select = Robolectric.buildActivity(SelectPictureActivity.class, pick.intent).setup().get();
        GridView grid = select.findViewById(R.id.gv_pictures);
        // cell 0 takes a photo; cell 1 is the one photo of the store
        assertEquals(2, grid.getAdapter().getCount());
        // The view passed is the adapter's own cell for position 1, the stored photo; position 0
        // would open the camera.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);

        ShadowActivity.IntentForResult crop = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(CropperImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        CropperImageActivity cropper = Robolectric.buildActivity(CropperImageActivity.class, crop.intent).setup().get();
        cropper.findViewById(R.id.btn_crop).performClick();
        assertTrue(cropper.isFinishing());
        // The cropper's result is handed to the picker as the answer to its crop request, and the
        // picker then finishes with RESULT_OK.
        shadowOf(select).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());

        // the caller gets the cropped file and saves it as the avatar
        shadowOf(me).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // Saving uploads the file and then sends member/update with the avatar's URL in
        // fullAvatar.
        me.findViewById(R.id.btSave).performClick();
        World.await(() -> world.backend.lastParams("member/update") != null);
        String url = world.backend.lastParams("member/update").get("fullAvatar");
        String bucket = App.appContext.getString(R.string.file_bucket);
        // The object key is what follows "/bucket/". For example, with bucket "b" and URL
        // ".../b/avatars/x.jpg", indexOf finds "/b/", and adding 1 + 2 skips past it, leaving
        // "avatars/x.jpg".
        byte[] saved = store.getObject(bucket, url.substring(url.indexOf("/" + bucket + "/") + bucket.length() + 2));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Decodes only the header, which gives the MIME type and size without reading pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(saved, 0, saved.length, size);
        assertEquals("image/jpeg", size.outMimeType);
        // the 3:2 photo cut to a square (to a pixel)
        assertTrue(size.outWidth + "x" + size.outHeight, Math.abs(size.outWidth - size.outHeight) <= 1);
        // The shorter side of the 600 x 400 photo is 400, so a square crop can be at most 400
        // wide; the lower bound rules out a tiny image.
        assertTrue(size.outWidth > 100 && size.outWidth <= 400);
    }
}
