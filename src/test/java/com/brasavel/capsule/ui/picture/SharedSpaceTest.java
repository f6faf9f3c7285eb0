package com.brasavel.capsule.ui.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PaipaiPictureBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.standin.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The shared space ("paipai"): its top and picture grid, liking, the single-picture pages (delete
 * one's own, share to the space with a title, share outside through a rendered collage) and the
 * full-size view of one shared picture, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedSpaceTest {

    private static final int MEMBER = 7;
    private static final long HOLDER = 21;

    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start(0);
        App.REAL_API_HOST = backend.getBaseUrl();
        User user = new User();
        user.setId(MEMBER);
        App.setUser(App.appContext, user);
        HolderBean holder = new HolderBean();
        holder.setHolderId(HOLDER);
        holder.setHolderName("Ann");
        holder.setIsAdmin(1);
        DBAdapter.updateAllHolders(App.appContext, Arrays.asList(holder));
        backend.insert("holder", map("holderId", HOLDER, "name", "Ann"));
        // two photos the watch uploaded, shared by this member to the space
        for (int i = 1; i <= 2; i++) {
            backend.insert("albumFile", map("fileId", 100 + i, "holderId", HOLDER, "uploadTime", 1714550400000L + i,
                    "url", backend.getBaseUrl() + "files/" + i + ".jpg", "thumbnailUrl", backend.getBaseUrl() + "files/t" + i + ".jpg"));
        }
        call(cb -> SWHttpApi.shareToPaipai(cb, MEMBER, HOLDER, "[101,102]", "At the beach", "Sand castles"));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private interface Call {
        void send(BaseApi.Callback callback);
    }

    private static ReturnBean<?> call(Call call) {
        final ReturnBean<?>[] out = new ReturnBean<?>[1];
        call.send(new BaseApi.SampleCallback() {
            @Override
            public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
                assertTrue(message, success);
                out[0] = result;
            }
        });
        await(() -> out[0] != null);
        return out[0];
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The shared pictures as the space's entry list gives them (paipai/list). */
    private PaipaiPictureBean firstShared() {
        List<?> list = (List<?>) call(cb -> SWHttpApi.getPaiPaiList(cb, MEMBER, 0, "", 0, 1, 10)).getObject();
        return (PaipaiPictureBean) list.get(0);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void spaceShowsItsTopAndPicturesAndALikeCountsOnce() {
        PaipaiPictureBean shared = firstShared();
        BabyCenterActivity center = start(BabyCenterActivity.class,
                new Intent().putExtra("PaipaiPictureBean", shared));
        final GridView grid = center.findViewById(R.id.baby_center_picture_list);
        await(() -> grid.getAdapter().getCount() == 2 && text(center.getWindow().getDecorView(), R.id.baby_center_baby_name).length() > 0);
        View root = center.getWindow().getDecorView();
        assertEquals("Ann", text(root, R.id.baby_center_baby_name));
        assertEquals("Sand castles", text(root, R.id.baby_center_baby_address));
        assertEquals("0", text(root, R.id.baby_center_watch_number));
        assertEquals(shared.getPaipaiId(), backend.lastParams("paipai/space/list").get("paipaiId"));

        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("At the beach", text(cell, R.id.picture_name));
        assertEquals("0", text(cell, R.id.favor_sum));
        cell.findViewById(R.id.image_favor).performClick();
        await(() -> "1".equals(text(cell, R.id.favor_sum)));
        assertEquals(1L, ((Number) backend.rows("paipai").get(1).get("zanNum")).longValue());
    }

    @Test
    public void ownPictureIsDeletedAndSharedAgainWithATitle() {
        BabyCenterActivity center = start(BabyCenterActivity.class,
                new Intent().putExtra("PaipaiPictureBean", firstShared()));
        final GridView grid = center.findViewById(R.id.baby_center_picture_list);
        await(() -> grid.getAdapter().getCount() == 2);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.gridView_picture).performClick();
        Intent open = shadowOf(center).getNextStartedActivityForResult().intent;
        CenterSinglePictureActivity single = start(CenterSinglePictureActivity.class, open);

        // the space's admin (who shared it) may share it again, with a title, and delete it
        single.findViewById(R.id.share_to_weixiaobao).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        ((EditText) share.findViewById(R.id.share_title)).setText("Again");
        ((EditText) share.findViewById(R.id.share_desc)).setText("Best one");
        share.findViewById(R.id.share_confirm).performClick();
        await(() -> backend.rows("paipai").size() == 3);
        Map<String, String> sent = backend.lastParams("holderAlbum/shareToPaipai");
        assertEquals("Again", sent.get("shareTitle"));
        assertEquals("[102]", sent.get("fileIds"));
        assertEquals(String.valueOf(HOLDER), sent.get("holderId"));

        assertEquals(View.VISIBLE, single.findViewById(R.id.center_picture_delete).getVisibility());
        single.findViewById(R.id.center_picture_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_right).performClick();
        await(single::isFinishing);
        assertEquals(BabyCenterActivity.DELETE_CODE, shadowOf(single).getResultCode());
        assertEquals(2, backend.rows("paipai").size());
        shadowOf(center).receiveResult(open, shadowOf(single).getResultCode(), null);
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void pictureSharedOutsideIsACollageJpegOfferedToOtherApps() {
        BabyCenterActivity center = start(BabyCenterActivity.class,
                new Intent().putExtra("PaipaiPictureBean", firstShared()));
        final GridView grid = center.findViewById(R.id.baby_center_picture_list);
        await(() -> grid.getAdapter().getCount() == 2);
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.gridView_picture).performClick();
        CenterSinglePictureActivity single = start(CenterSinglePictureActivity.class,
                shadowOf(center).getNextStartedActivityForResult().intent);
        single.findViewById(R.id.share_to_wechat_chat).performClick();
        Intent previewIntent = shadowOf(single).getNextStartedActivity();
        assertEquals(Arrays.asList(backend.getBaseUrl() + "files/1.jpg"), previewIntent.getStringArrayListExtra("shareList"));

        PreviewPictureActivity preview = start(PreviewPictureActivity.class, previewIntent);
        View shareButton = preview.findViewById(R.id.act_abs_btn_right);
        assertEquals(View.VISIBLE, shareButton.getVisibility());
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
        await(() -> backend.lastParams("paipai/view") != null);
        assertEquals(shared.getFileId(), backend.lastParams("paipai/view").get("fileId"));

        show.findViewById(R.id.single_picture_favor).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(show.getString(R.string.sucess), ShadowToast.getTextOfLatestToast());
        Map<String, Object> row = backend.rows("paipai").get(1);
        assertEquals(1L, ((Number) row.get("veiwNum")).longValue());
        assertEquals(1L, ((Number) row.get("zanNum")).longValue());
    }
}
