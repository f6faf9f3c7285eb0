package com.brasavel.capsule.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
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

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Picking a photo from the device's pictures and cropping it, as PictureActivity.showPopupMenu
 * starts it: the square crop comes back as a JPEG path under "selected_picture_path".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickAndCropTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File photo;

    @Before
    public void setUp() throws Exception {
        // a 600 x 400 photo in the camera folder, listed by the device's media store
        File dir = tmp.newFolder("DCIM", "Camera");
        photo = new File(dir, "beach.jpg");
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(30, 136, 229));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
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
    public void chosenPhotoIsCroppedSquareAndHandedBack() {
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), SelectPictureActivity.class)
                .putExtra("need_crop", true);
        SelectPictureActivity select = Robolectric.buildActivity(SelectPictureActivity.class, pick).setup().get();
        GridView grid = select.findViewById(R.id.gv_pictures);
        // cell 0 takes a photo; cell 1 is the one photo of the store
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);

        ShadowActivity.IntentForResult crop = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(CropperImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        CropperImageActivity cropper = Robolectric.buildActivity(CropperImageActivity.class, crop.intent).setup().get();
        cropper.findViewById(R.id.btn_crop).performClick();
        assertTrue(cropper.isFinishing());
        assertEquals(CropperImageActivity.RESULT_CODE_IMG_URI, shadowOf(cropper).getResultCode());

        shadowOf(select).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        String path = shadowOf(select).getResultIntent().getStringExtra(SelectPictureActivity.EXTRA_SELECTED_PICTURE_PATH);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        assertEquals("image/jpeg", size.outMimeType);
        // the 3:2 photo cut to a square (to a pixel)
        assertTrue(size.outWidth + "x" + size.outHeight, Math.abs(size.outWidth - size.outHeight) <= 1);
        assertTrue(size.outWidth > 100 && size.outWidth <= 400);
    }
}
