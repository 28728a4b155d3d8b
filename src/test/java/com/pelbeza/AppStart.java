package com.pelbeza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.pelbeza.activities.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import app.support.PrefsHelper;

/**
 * The start: runs the app from its launcher under Robolectric against the backend stand-in (on the
 * port in -Dport, default 8080), signed in as an owner whose PG is laid out and has a tenant (or,
 * with -Dfresh=true, as a first install), lets the splash route, then prints the screen it reached
 * and saves a picture of it to target/screen.png. Not a test: run it with
 * {@code mvn -q test -Dtest=AppStart -Dport=8080}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver(Integer.parseInt(System.getProperty("port", "8080")));
        if (!Boolean.getBoolean("fresh")) {   // an owner back in the app, with a laid-out PG and a tenant
            driver.signIn("9876543210", driver.registerOwner("9876543210"));
            driver.addPg("Green Nest");
            driver.layOut(1, 2, 0, 3, 2);
            driver.checkIn("Ravi Kumar", "9000000011", 2, 6000);
            PrefsHelper.setFirstLaunch(driver.app, false);
        }
        Activity launcher = driver.launch(LauncherActivity.class, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity screen = driver.next(launcher);
        for (int i = 0; i < 50; i++) {   // the screen's calls answer; the dashboard's counts animate for 3 s
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.println("Texts: " + AppDriver.texts(root));
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
        driver.stop();
    }
}
