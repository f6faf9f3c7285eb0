/*
 * Drives the profile, feedback, about, FAQ and privacy-policy screens under Robolectric against a
 * local backend that each test starts and points App.REAL_API_HOST at. setUp inserts a member row
 * and logs in a User with that row's id, so screens that load the profile read the server's
 * values. Requests finish off the main thread, so every step that reaches the server waits with
 * World.await on something visible: a text, a toast, a HUD message or the screen finishing. Only
 * after that wait does a test read the parameters or rows the backend recorded. Only the avatar
 * test starts the object store, and tearDown stops it when it is set.
 */
package com.brasavel.capsule.ui.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.ui.FAQActivity;
import com.brasavel.capsule.ui.PrivacyPolicyActivity;
import com.brasavel.capsule.ui.SelectPictureActivity;
import com.brasavel.capsule.ui.WebViewActivity;
import com.brasavel.capsule.ui.friend.CodeScanActivity;
import com.brasavel.standin.BackendStandIn;
import com.brasavel.standin.ObjectStoreStandIn;
import com.brasavel.widget.edittext.CommonEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The own profile, feedback and the about pages against the backend and object store stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Each test gets a fresh folder for the object store's files and the cropped picture, and
     * JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendStandIn backend;
    /**
     * Null unless a test starts it, which is why tearDown checks it before stopping.
     */
    private ObjectStoreStandIn store;
    /**
     * The logged-in user, also kept as a field so a test can change its id and store it again.
     */
    private User me;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the backend take any free port, and getBaseUrl reports the one it got.
        backend = BackendStandIn.start(0);
        // This must be set before any activity is built, or the screens would call the default
        // host instead of this backend.
        App.REAL_API_HOST = backend.getBaseUrl();
        Map<String, Object> row = new HashMap<>();
        row.put("mobile", "0899000555");
        row.put("nickName", "Mum");
        row.put("tel", "0812345678");
        me = new User();
        // The id comes from the row the backend created, so the profile lookup finds the "Mum"
        // row. String.valueOf then parseInt accepts the id whatever numeric type insert returns.
        me.setId(Integer.parseInt(String.valueOf(backend.insert("member", row).get("memberId"))));
        me.setMobile("0899000555");
        // This differs from the row's "Mum": a screen showing "Mum" has read the server, and one
        // still showing "old name" has kept the local copy.
        me.setNickName("old name");
        App.setUser(App.appContext, me);
    }

    @After
    public void tearDown() {
        // This runs even when a test has already stopped the backend itself, as the feedback test
        // does.
        backend.stop();
        if (store != null) {
            store.stop();
        }
    }

    /** Clicks and waits until the screen shows the outcome of the server's reply. */
    private static void send(View view, BooleanSupplier shown) throws InterruptedException {
        // The click only starts the request. await then polls the condition, so the assertions
        // after send see the reply already applied.
        view.performClick();
        World.await(shown);
    }

    private static String text(Activity a, int id) {
        // CommonEditText is read through its own getText. Every other id must be a TextView, or
        // the cast throws.
        View v = a.findViewById(id);
        return (v instanceof CommonEditText ? ((CommonEditText) v).getText() : ((TextView) v).getText()).toString();
    }

    @Test
    public void profileFromTheServerIsSavedWithANewAvatar() throws Exception {
        // the object store where FileApi's client was pointed, once per process: the file_host setting
        store = World.fileHost(tmp.newFolder("store"));
        // Only create() is run, and the profile request it starts is awaited on the next line.
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).create().get();
        World.await(() -> "Mum".equals(text(info, R.id.userNickname)));
        assertEquals("0812345678", text(info, R.id.userTel));
        assertEquals("0899000555", text(info, R.id.userAccount));

        // Tapping the avatar must open the picture screen for a result, with cropping asked for.
        info.findViewById(R.id.userAvatar).performClick();
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(SelectPictureActivity.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getBooleanExtra(SelectPictureActivity.EXTRA_NEED_CROP, false));
        // These bytes are written as the crop and later compared with what the avatar URL serves.
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 7, 7};
        File cropped = tmp.newFile("crop.png");
        Files.write(cropped.toPath(), picture);
        // This hands the file path back as if the picture screen had returned it. Save then
        // uploads that file.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(SelectPictureActivity.EXTRA_SELECTED_PICTURE_PATH, cropped.getPath()));

        ((CommonEditText) info.findViewById(R.id.userNickname)).setText("Mummy");
        ((CommonEditText) info.findViewById(R.id.userTel)).setText("081 111 2222");
        // The screen finishes only after the update succeeds, so isFinishing marks the end of both
        // the upload and the update.
        send(info.findViewById(R.id.btSave), info::isFinishing);

        Map<String, String> sent = backend.lastParams("member/update");
        assertEquals("Mummy", sent.get("nickName"));
        // The tel was typed as "081 111 2222" and arrives as "0811112222", so the screen strips
        // the spaces before sending.
        assertEquals("0811112222", sent.get("tel"));
        // One URL ties three places together: the update request, the local user and the member
        // row. All three must match, and reading the URL must return the exact bytes written.
        String url = sent.get("fullAvatar");
        assertEquals(url, App.getUser(info).getAvatar());
        assertEquals("Mummy", App.getUser(info).getNickName());
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(picture, in.readAllBytes());
        }
        assertEquals(url, backend.rows("member").get(0).get("avatar"));
    }

    @Test
    public void profileRefusesEmptyFieldsAndShowsServerFailures() throws Exception {
        // No member row has id 999, so the profile load fails: the default failure message shows
        // and the nickname stays "old name".
        me.setId(999);
        App.setUser(App.appContext, me);
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).create().get();
        World.await(() -> info.getString(R.string.progress_dialog_msg_failed_default).equals(World.hud()));
        assertEquals("old name", text(info, R.id.userNickname));

        ((CommonEditText) info.findViewById(R.id.userTel)).setText("");
        // The tel is empty while the nickname is still "old name", so the phone toast shows.
        info.findViewById(R.id.btSave).performClick();
        assertEquals(info.getString(R.string.register_cell_phone_empty), ShadowToast.getTextOfLatestToast());
        ((CommonEditText) info.findViewById(R.id.userNickname)).setText("  ");
        // Both fields are now empty, yet the nickname toast shows. The nickname is therefore
        // checked before the tel, and spaces alone count as empty.
        info.findViewById(R.id.btSave).performClick();
        assertEquals(info.getString(R.string.add_capsule_nickname_hint), ShadowToast.getTextOfLatestToast());
        // Neither refused save reached the server.
        assertEquals(0, backend.count("member/update"));

        ((CommonEditText) info.findViewById(R.id.userNickname)).setText("Dad");
        ((CommonEditText) info.findViewById(R.id.userTel)).setText("0812345678");
        // The fields are valid but member 999 does not exist, so the update fails with
        // revise_failed and the screen must stay open.
        send(info.findViewById(R.id.btSave), () -> info.getString(R.string.revise_failed).equals(World.hud()));
        assertFalse(info.isFinishing());
    }

    @Test
    public void feedbackIsSentWithItsType() throws Exception {
        // setup() runs the full lifecycle. Submit starts disabled while the content is empty.
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        assertFalse(feedback.findViewById(R.id.btn_submit).isEnabled());
        ((RadioButton) feedback.findViewById(R.id.rb_location)).setChecked(true);
        ((EditText) feedback.findViewById(R.id.et_content)).setText("The map is late ");
        // The success toast is shown and the screen finishes.
        send(feedback.findViewById(R.id.btn_submit), feedback::isFinishing);
        assertEquals(feedback.getString(R.string.set_advice_info_hint), ShadowToast.getTextOfLatestToast());
        Map<String, Object> row = backend.rows("feedback").get(0);
        // Checking rb_location is what puts "2" in suggestType.
        assertEquals("2", row.get("suggestType"));
        // The trailing space typed in the content is trimmed before sending.
        assertEquals("The map is late", row.get("suggestContext"));
        // The mobile is taken from the logged-in user; it is never typed.
        assertEquals("0899000555", row.get("mobile"));

        FeedBackActivity offline = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) offline.findViewById(R.id.et_content)).setText("Again");
        // The backend is stopped before submit, so the request fails. The network-error toast
        // shows and the second screen stays open.
        backend.stop();
        send(offline.findViewById(R.id.btn_submit), () -> offline.getString(R.string.unknown_network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(offline.isFinishing());
    }

    private static String page(Activity a, String url) throws Exception {
        try (InputStream in = a.getAssets().open(url.replace("file:///android_asset/", ""))) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void aboutOpensItsPagesInTheWebView() throws Exception {
        AboutCapsuleActivity about = Robolectric.buildActivity(AboutCapsuleActivity.class).setup().get();
        // The version row reads as the app name, then " v", then the version.
        assertTrue(text(about, R.id.version_name).startsWith(about.getString(R.string.app_name) + " v"));
        // The FAQ row opens the shared WebViewActivity with the app name as its title and the
        // kidsFAQ.html asset as its page.
        about.findViewById(R.id.stvFaq).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(about.getString(R.string.app_name), text(web, R.id.act_abs_tv_title));
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("file:///android_asset/kidsFAQ.html", url);
        assertTrue(page(web, url).contains("Frequently asked questions"));

        // The website row uses the same web screen under the about_gfwz title. Its URL is not
        // checked.
        about.findViewById(R.id.stvWebsite).performClick();
        web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        assertEquals(about.getString(R.string.about_gfwz), text(web, R.id.act_abs_tv_title));

        // The wechat row shows a dialog, and its cancel button closes it.
        about.findViewById(R.id.stvWechat).performClick();
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr.isShowing());
        qr.findViewById(R.id.btn_cancel).performClick();
        assertFalse(qr.isShowing());
    }

    @Test
    public void faqShowsTheLocalPage() throws Exception {
        // FAQActivity loads its own asset page directly, without the shared web screen.
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        String url = shadowOf((WebView) faq.findViewById(R.id.faq_webview)).getLastLoadedUrl();
        assertEquals("file:///android_asset/WikyFAQ.html", url);
        assertTrue(page(faq, url).contains("bind a watch"));
    }

    @Test
    public void privacyPolicySwitchesLanguageAndAgreeingOpensTheScanner() throws Exception {
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        WebView web = (WebView) policy.findViewById(R.id.webview);
        // The policy opens in the English page. button_tr swaps it for the TR page and stays
        // checked.
        assertEquals("file:///android_asset/WikyEN.html", shadowOf(web).getLastLoadedUrl());
        policy.findViewById(R.id.button_tr).performClick();
        assertEquals("file:///android_asset/WikyTR.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(((RadioButton) policy.findViewById(R.id.button_tr)).isChecked());
        assertTrue(page(policy, shadowOf(web).getLastLoadedUrl()).contains("Privacy policy"));
        // Agreeing starts the code scanner. Disagreeing finishes the policy screen.
        policy.findViewById(R.id.button_agree).performClick();
        assertEquals(CodeScanActivity.class.getName(), shadowOf(policy).getNextStartedActivity().getComponent().getClassName());
        policy.findViewById(R.id.button_disagree).performClick();
        assertTrue(policy.isFinishing());
    }
}
