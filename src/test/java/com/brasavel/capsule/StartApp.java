package com.brasavel.capsule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.launch.LoginActivity;
import com.brasavel.standin.BackendStandIn;
import com.brasavel.standin.ObjectStoreStandIn;
import com.brasavel.standin.SignInStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;

/**
 * The program's start (README): brings up the stand-in servers on 127.0.0.1 where the app's
 * settings point, opens the launcher (the login screen), prints what it shows and saves a picture
 * of it under target/; then signs in as a member registered through the app's own calls, with one
 * watch, and does the same for the main screen. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        World world = new World();
        // The host strings must carry an explicit port, because URI.getPort returns -1 when they
        // don't.
        world.backend = BackendStandIn.start(URI.create(App.REAL_API_HOST).getPort());
        ObjectStoreStandIn.start(URI.create(App.REAL_FILE_HOST).getPort(),
                Files.createTempDirectory("store").toFile(), App.appContext.getString(R.string.file_bucket));
        SignInStandIn.start();
        System.out.println("Backend stand-in at " + App.REAL_API_HOST + ", object store at " + App.REAL_FILE_HOST);

        // the host's part: a phone with Google Play services, as the map needs
        World.phoneWithPlayServices();
        // setup() takes the screen through create, start, resume and visible, so its views are
        // attached and laid out before show reads them.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        show(login, "start-login.png");

        long member = world.signUp("0812345678", "secret");
        // Binding needs the member's id from signUp, so the watch can only be added after
        // registration.
        world.bindWatch(member, "860000000000001", "15", "0891234567");
        System.out.println("Signing in as 0812345678 / secret");
        login = World.signIn("0812345678", "secret");
        // Sign-in is answered asynchronously; the login screen finishing is what marks success.
        World.await(login::isFinishing);
        Intent main = World.nextStarted(MainTabActivity.class);
        MainTabActivity mainTab = Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
        World.await(() -> mainTab.getmCurrentHolder() != null);
        show(mainTab, "start-main.png");
    }

    /** Prints the texts of the screen's visible views and saves a picture of it under target/. */
    private static void show(Activity activity, String png) throws Exception {
        // The condition is already true, so this only runs one idle of the main looper, letting
        // posted layout and drawing steps finish before the screen is read.
        World.await(() -> true);
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(decor);
        // The screen is 360x640 dp at xhdpi's factor of 2, which is 720x1280 pixels; a view of
        // zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist,
        // or FileOutputStream throws.
        File file = new File("target", png);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden branch is
        // skipped with all its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString();
            // Buttons and other TextView subclasses print their text too. An empty field prints
            // its hint instead, so a hint Password shows as (Password).
            if (shown.isEmpty() && view instanceof EditText && text.getHint() != null) {
                shown = "(" + text.getHint() + ")";
            }
            if (!shown.isEmpty()) {
                System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
