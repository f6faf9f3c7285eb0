/*
 * Tests the per-day photo album of the current watch against a backend and an object store that
 * the tests fill themselves. setUp signs a member in with one watch, writes one real JPEG to the
 * store and inserts thirteen album rows. Each test opens BabyPictureActivity, waits for the first
 * day row and then drives it through clicks, popup menus and touch events. Results are checked
 * both on screen and in the rows and request parameters the backend recorded. `day`, `cell` and
 * `choose` hold the layout and menu steps that the tests share.
 */
package com.brasavel.capsule.ui.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.standin.ObjectStoreStandIn;
import com.brasavel.utils.ScreenUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The current watch's album by day (BabyPictureActivity): more photos of a day, liking a day,
 * choosing photos to delete or to share outside, and one photo full size with its delete.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public World world = new World();

    private ObjectStoreStandIn store;
    private long holder;

    /**
     * A member signed in with one watch of theirs ("Kid 01"), the main screen open and the watch
     * stored as current; returns the watch's id.
     */
    static long signedInWithWatch(World world) {
        // The watch is bound to the member before sign-in, so the sign-in already sees it as
        // theirs.
        long me = world.signUp("0811111111", "secret");
        long watch = world.bindWatch(me, "860000000000001", "15", "0899999999");
        // Waiting for the sign-in screen to finish ensures that the main screen intent it started
        // is the next one taken below.
        World.await(World.signIn("0811111111", "secret")::isFinishing);
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, World.nextStarted(MainTabActivity.class)).setup().get();
        // The main screen stores the current watch asynchronously; returning before it is set
        // would leave the album with no watch to load.
        World.await(() -> DBAdapter.getCurrentHolder(main) != null);
        return watch;
    }

    /**
     * Builds a map from alternating key/value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a repeated
     * key keeps its last value.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Before
    public void setUp() throws Exception {
        // The store runs on its own folder under the rule's temporary folder, so each test starts
        // with an empty store.
        store = ObjectStoreStandIn.start(0, tmp.newFolder("store"), "album");
        holder = signedInWithWatch(world);
        // what the watch uploaded: 11 photos on 3 May, 2 on 2 May (ids 101.., newest last)
        Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.rgb(67, 160, 71));
        // Only album/1.jpg is written, so fileId 101 is the one photo whose full-size image can
        // really be fetched; the other URLs point at files that do not exist.
        try (FileOutputStream out = new FileOutputStream(new File(store.getFolder(), "album/1.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // For i from 1 to 13, fileIds run 101 to 113 and uploadTime grows by 1000 ms per photo. i
        // = 1 and 2 go to the earlier day and i = 3 to 13 (11 photos) to the later one.
        for (int i = 1; i <= 13; i++) {
            String url = store.getEndpoint() + "/album/" + i + ".jpg";
            world.backend.insert("albumFile", map("fileId", 100 + i, "holderId", holder, "day", i <= 2 ? "2024-05-02" : "2024-05-03",
                    "uploadTime", 1714600000000L + i * 1000, "url", url, "thumbnailUrl", url));
        }
    }

    @After
    public void tearDown() {
        // Stops the store that setUp started.
        store.stop();
    }

    private BabyPictureActivity album;

    private BabyPictureActivity openAlbum() {
        album = Robolectric.buildActivity(BabyPictureActivity.class).setup().get();
        // The list fills asynchronously; a present first day row marks the first page as loaded.
        World.await(() -> day(0) != null);
        return album;
    }

    /** The row of the i-th day as laid out now (row 0 of the list is the pull-to-refresh header), or null. */
    private View day(int i) {
        // Each call measures and lays out the list at 480×4000 px so that its view holders exist.
        // This tall size keeps a whole page of days on screen at once, and later touch coordinates
        // rely on it.
        RecyclerView list = album.findViewById(R.id.refresh_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // The offset is 1 because adapter position 0 is the header, and holders with a negative
        // view type are reported as no day at all.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i + 1);
        return row == null || row.getItemViewType() < 0 ? null : row.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static GridView grid(View row) {
        return row.findViewById(R.id.picture_gridview);
    }

    /**
     * getView is called with no recycled view, so every call builds a fresh cell from the
     * adapter's current data and listeners.
     */
    private static View cell(View row, int i) {
        GridView grid = grid(row);
        return grid.getAdapter().getView(i, null, grid);
    }

    @Test
    public void daysListNewestFirstAndMoreOfADayLoadsTheRest() {
        // Adds one photo on each of three older days, giving five days in all. With four days per
        // page, the fifth (the 28th) only arrives after pulling up.
        for (int d = 28; d <= 30; d++) {
            world.backend.insert("albumFile", map("fileId", 200 + d, "holderId", holder, "day", "2024-04-" + d, "uploadTime", 1714000000000L + d));
        }
        openAlbum();
        View may3 = day(0);
        assertEquals("05", text(may3, R.id.picture_date_month));
        assertEquals("03", text(may3, R.id.picture_date_day));
        assertEquals("Kid 01 uploaded 11 photos", text(may3, R.id.picture_title));
        // The later day has 11 photos but its grid starts with 9 cells, which is why "load more"
        // is shown; the earlier day's 2 photos all fit and hide it.
        assertEquals(9, grid(may3).getAdapter().getCount());
        assertEquals(View.VISIBLE, may3.findViewById(R.id.picture_load_more).getVisibility());
        assertEquals("Kid 01 uploaded 2 photos", text(day(1), R.id.picture_title));
        assertEquals(View.GONE, day(1).findViewById(R.id.picture_load_more).getVisibility());

        may3.findViewById(R.id.picture_load_more).performClick();
        World.await(() -> grid(day(0)).getAdapter().getCount() == 11);
        assertEquals(View.GONE, day(0).findViewById(R.id.picture_load_more).getVisibility());
        // Loading the rest of one day leaves the other day's grid unchanged.
        assertEquals(2, grid(day(1)).getAdapter().getCount());

        // four days a page; pulling up at the end of the list loads the days before the last one
        assertEquals("29", text(day(3), R.id.picture_date_day));
        assertEquals(null, day(4));
        RecyclerView list = album.findViewById(R.id.refresh_view);
        // This touch sequence drags from y 3900 up to 3000, a 900 px pull at the bottom of the
        // laid-out list.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 3900, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 3000, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 3000, 0));
        World.await(() -> day(4) != null);
        assertEquals("28", text(day(4), R.id.picture_date_day));
        // The next page is requested from the date of the last day shown (the 29th), and the reply
        // brings the 28th.
        assertEquals("2024-04-29", world.backend.lastParams("holderAlbum/set/list").get("fromDate"));
    }

    @Test
    public void aDayIsLikedOnce() {
        BabyPictureActivity first = openAlbum();
        // Both screens load before any like exists, so the second one's local state never learns
        // of the like made on the first.
        BabyPictureActivity second = openAlbum();
        album = first;
        day(0).findViewById(R.id.picture_favor).performClick();
        // The favor button's background resource changes only after the server accepts the like.
        World.await(() -> shadowOf(day(0).findViewById(R.id.picture_favor).getBackground()).getCreatedFromResId() == R.drawable.icon_favor_pressed);
        assertEquals("2024-05-03", world.backend.rows("upvote").get(0).get("day"));
        // A second click on the same screen gets its toast without a request, so no second upvote
        // row is written.
        day(0).findViewById(R.id.picture_favor).performClick();
        assertEquals(first.getString(R.string.baby_picture_already_favor), ShadowToast.getTextOfLatestToast());

        // a screen opened before the like is told by the server (40602)
        ShadowToast.reset();
        album = second;
        day(0).findViewById(R.id.picture_favor).performClick();
        World.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(first.getString(R.string.baby_picture_already_favor), ShadowToast.getTextOfLatestToast());
        // The server turns the second screen's attempt away, so the single upvote row stays.
        assertEquals(1, world.backend.rows("upvote").size());
    }

    private void choose(int menuItem, int... cells) {
        // The top-right button opens a popup, and the chosen item puts the screen into choosing
        // mode. That is why each cell must show its choose marker before it is clicked, and why
        // button_layout then confirms the choice.
        album.findViewById(R.id.act_abs_btn_right).performClick();
        PopupWindow menu = shadowOf(album.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(menuItem).performClick();
        for (int i : cells) {
            View cell = cell(day(0), i);
            assertEquals(View.VISIBLE, cell.findViewById(R.id.gridView_choose).getVisibility());
            cell.performClick();
        }
        album.findViewById(R.id.button_layout).performClick();
    }

    @Test
    public void chosenPhotosAreDeleted() {
        openAlbum();
        assertEquals(View.VISIBLE, album.findViewById(R.id.act_abs_tr_img).getVisibility());
        // Cells 0 and 1 of the later day are its two newest photos, fileIds 113 and 112. They are
        // sent in that order, and 13 − 2 = 11 rows remain.
        choose(R.id.menu_delete, 0, 1);
        World.await(() -> "Kid 01 uploaded 9 photos".equals(text(day(0), R.id.picture_title)));
        assertEquals("[113,112]", world.backend.lastParams("holderAlbum/delete").get("fileIds"));
        assertEquals(11, world.backend.rows("albumFile").size());
        assertEquals(View.GONE, album.findViewById(R.id.button_layout).getVisibility());
    }

    @Test
    public void chosenPhotosAreSharedOutsideThroughThePreview() {
        openAlbum();
        // Cell 2 of the later day is its third newest photo, fileId 111, so the preview gets
        // album/11.jpg.
        choose(R.id.menu_share, 2);
        Intent preview = shadowOf(album).getNextStartedActivity();
        assertEquals(PreviewPictureActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(Arrays.asList(store.getEndpoint() + "/album/11.jpg"), preview.getStringArrayListExtra("shareList"));
    }

    @Test
    public void photoShownFullSizeAndDeleted() {
        openAlbum();
        // the oldest photo of 2 May is the one in the store
        cell(day(1), 1).performClick();
        // The full-size screen is started for a result, and the album reacts to that result only
        // when receiveResult hands it back below.
        ShadowActivity.IntentForResult open = shadowOf(album).getNextStartedActivityForResult();
        BabySinglePictureActivity single = Robolectric.buildActivity(BabySinglePictureActivity.class, open.intent).setup().get();
        ImageView picture = single.findViewById(R.id.single_picture);
        World.await(() -> picture.getDrawable() instanceof BitmapDrawable);
        int width = ScreenUtils.getScreenWidth(single);
        assertEquals(width, picture.getLayoutParams().width);
        // The picture fills the screen width and keeps the 600×400 aspect ratio: a 480 px width
        // gives 480 × 400 / 600 = 320 px.
        assertEquals(width * 400 / 600, picture.getLayoutParams().height);

        single.findViewById(R.id.single_picture_delete).performClick();
        // The delete waits for the right-hand button of the confirm dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_right).performClick();
        World.await(single::isFinishing);
        assertEquals("[101]", world.backend.lastParams("holderAlbum/delete").get("fileIds"));
        shadowOf(album).receiveResult(open.intent, shadowOf(single).getResultCode(), null);
        // After the result returns, the earlier day drops from 2 photos to 1.
        World.await(() -> "Kid 01 uploaded 1 photos".equals(text(day(1), R.id.picture_title)));
    }
}
