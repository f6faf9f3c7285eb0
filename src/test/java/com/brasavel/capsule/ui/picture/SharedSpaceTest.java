/*
 * Tests the shared space ("paipai") screens against the backend: the space's top and grid, liking,
 * the single-picture page of one's own picture and the full-size view. setUp reuses AlbumTest's
 * sign-in and map helpers, inserts two watch photos and shares both through SWHttpApi, which
 * leaves two paipai rows. Tests take the first entry of the space list as the intent extra that
 * opens each screen. They then check the views alongside the rows and parameters the backend
 * recorded. The grid shows the newer file first, so grid cell 0 is fileId 102 and paipai row index
 * 1, and cell 1 is fileId 101.
 */
package com.brasavel.capsule.ui.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.PaipaiPictureBean;
import com.brasavel.capsule.http.SWHttpApi;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The shared space ("paipai"): its top and picture grid, liking, the single-picture pages (delete
 * one's own, share to the space with a title, share outside through a rendered collage) and the
 * full-size view of one shared picture, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedSpaceTest {

    @Rule
    public World world = new World();

    private long member;
    private long holder;

    @Before
    public void setUp() {
        holder = AlbumTest.signedInWithWatch(world);
        // The signed-in user's id is the member that shares, lists and likes in every call below.
        member = App.getUser(App.appContext).getId();
        // two photos the watch uploaded, shared by this member to the space
        for (int i = 1; i <= 2; i++) {
            // Each photo has distinct full and thumbnail URLs under the backend's base URL, so a
            // test can tell which one a screen passes on.
            world.backend.insert("albumFile", AlbumTest.map("fileId", 100 + i, "holderId", holder, "uploadTime", 1714550400000L + i,
                    "url", world.backend.getBaseUrl() + "files/" + i + ".jpg", "thumbnailUrl", world.backend.getBaseUrl() + "files/t" + i + ".jpg"));
        }
        // This share happens before any screen opens, so every test starts with both pictures
        // already in the space.
        World.call(cb -> SWHttpApi.shareToPaipai(cb, member, holder, "[101,102]", "At the beach", "Sand castles"));
    }

    /** The shared pictures as the space's entry list gives them (paipai/list). */
    private PaipaiPictureBean firstShared() {
        // Only the first entry of the returned list is used, cast to PaipaiPictureBean; an empty
        // list would throw here.
        List<?> list = (List<?>) World.call(cb -> SWHttpApi.getPaiPaiList(cb, member, 0, "", 0, 1, 10)).bean.getObject();
        return (PaipaiPictureBean) list.get(0);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void spaceShowsItsTopAndPicturesAndALikeIsCounted() {
        PaipaiPictureBean shared = firstShared();
        BabyCenterActivity center = start(BabyCenterActivity.class,
                new Intent().putExtra("PaipaiPictureBean", shared));
        final GridView grid = center.findViewById(R.id.baby_center_picture_list);
        // The grid and the top are filled by separate loads, so the test waits for both: the two
        // cells and a non-empty baby name.
        World.await(() -> grid.getAdapter().getCount() == 2 && text(center.getWindow().getDecorView(), R.id.baby_center_baby_name).length() > 0);
        View root = center.getWindow().getDecorView();
        assertEquals("Mum", text(root, R.id.act_abs_tv_title));
        assertEquals("Kid 01", text(root, R.id.baby_center_baby_name));
        assertEquals("Sand castles", text(root, R.id.baby_center_baby_address));
        assertEquals("0", text(root, R.id.baby_center_watch_number));
        // The space content is requested with the paipaiId from the bean passed in the intent.
        assertEquals(shared.getPaipaiId(), world.backend.lastParams("paipai/space/list").get("paipaiId"));

        // A fresh cell is built, and the test keeps watching the same view object until its count
        // text changes.
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("At the beach", text(cell, R.id.picture_name));
        assertEquals("0", text(cell, R.id.favor_sum));
        cell.findViewById(R.id.image_favor).performClick();
        World.await(() -> "1".equals(text(cell, R.id.favor_sum)));
        // Grid cell 0 maps to paipai row index 1, which is where the like is counted.
        assertEquals(1L, ((Number) world.backend.rows("paipai").get(1).get("zanNum")).longValue());
    }

    @Test
    public void ownPictureIsDeletedAndSharedAgainWithATitle() {
        BabyCenterActivity center = start(BabyCenterActivity.class,
                new Intent().putExtra("PaipaiPictureBean", firstShared()));
        final GridView grid = center.findViewById(R.id.baby_center_picture_list);
        World.await(() -> grid.getAdapter().getCount() == 2);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.gridView_picture).performClick();
        Intent open = shadowOf(center).getNextStartedActivityForResult().intent;
        CenterSinglePictureActivity single = start(CenterSinglePictureActivity.class, open);

        // the space's admin (who shared it) may share it again, with a title, and delete it
        single.findViewById(R.id.share_to_weixiaobao).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        ((EditText) share.findViewById(R.id.share_title)).setText("Again");
        ((EditText) share.findViewById(R.id.share_desc)).setText("Best one");
        share.findViewById(R.id.share_confirm).performClick();
        // A successful re-share adds a third paipai row next to the two from setUp.
        World.await(() -> world.backend.rows("paipai").size() == 3);
        Map<String, String> sent = world.backend.lastParams("holderAlbum/shareToPaipai");
        assertEquals("Again", sent.get("shareTitle"));
        // Only the opened picture's file (102) is sent, under the watch's holder id.
        assertEquals("[102]", sent.get("fileIds"));
        assertEquals(String.valueOf(holder), sent.get("holderId"));

        assertEquals(View.VISIBLE, single.findViewById(R.id.center_picture_delete).getVisibility());
        single.findViewById(R.id.center_picture_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_right).performClick();
        World.await(single::isFinishing);
        assertEquals(BabyCenterActivity.DELETE_CODE, shadowOf(single).getResultCode());
        // The delete removes one row, bringing the count from 3 back to 2.
        assertEquals(2, world.backend.rows("paipai").size());
        // The grid loses its cell only when the DELETE_CODE result reaches the center screen.
        shadowOf(center).receiveResult(open, shadowOf(single).getResultCode(), null);
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void pictureSharedOutsideIsACollageJpegOfferedToOtherApps() {
        BabyCenterActivity center = start(BabyCenterActivity.class,
                new Intent().putExtra("PaipaiPictureBean", firstShared()));
        final GridView grid = center.findViewById(R.id.baby_center_picture_list);
        World.await(() -> grid.getAdapter().getCount() == 2);
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.gridView_picture).performClick();
        CenterSinglePictureActivity single = start(CenterSinglePictureActivity.class,
                shadowOf(center).getNextStartedActivityForResult().intent);
        single.findViewById(R.id.share_to_wechat_chat).performClick();
        Intent previewIntent = shadowOf(single).getNextStartedActivity();
        // Cell 1 is file 1, and the preview receives its full image URL, not the thumbnail.
        assertEquals(Arrays.asList(world.backend.getBaseUrl() + "files/1.jpg"), previewIntent.getStringArrayListExtra("shareList"));

        PreviewPictureActivity preview = start(PreviewPictureActivity.class, previewIntent);
        View shareButton = preview.findViewById(R.id.act_abs_btn_right);
        assertEquals(View.VISIBLE, shareButton.getVisibility());
        // The preview's top-right text reads as the share label.
        assertEquals(preview.getString(R.string.share), text(preview.getWindow().getDecorView(), R.id.act_abs_tr_tv));
        shareButton.performClick();
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        File jpeg = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(jpeg.length() > 0);
    }

    @Test
    public void fullSizeViewIsCountedAndLiked() {
        PaipaiPictureBean shared = firstShared();
        ShowSinglePictureActivity show = start(ShowSinglePictureActivity.class,
                new Intent().putExtra("PaipaiPictureBean", shared));
        View root = show.getWindow().getDecorView();
        assertEquals("At the beach", text(root, R.id.single_picture_title));
        assertEquals("Sand castles", text(root, R.id.single_picture_content));
        // The view is reported asynchronously, so the test waits until a paipai/view request has
        // been recorded.
        World.await(() -> world.backend.lastParams("paipai/view") != null);
        assertEquals(shared.getFileId(), world.backend.lastParams("paipai/view").get("fileId"));

        show.findViewById(R.id.single_picture_favor).performClick();
        World.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(show.getString(R.string.sucess), ShadowToast.getTextOfLatestToast());
        // Row index 1 holds both the view count and the like count of the opened picture.
        Map<String, Object> row = world.backend.rows("paipai").get(1);
        assertEquals(1L, ((Number) row.get("veiwNum")).longValue());
        assertEquals(1L, ((Number) row.get("zanNum")).longValue());
    }
}
