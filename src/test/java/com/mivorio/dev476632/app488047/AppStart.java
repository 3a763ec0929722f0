/*
 * A Robolectric run of a cold start. It resolves the launcher intent for the app's package, builds
 * Podcast13433 with it and waits through Device until the episode list has rows. It then prints
 * the toolbar title and each row's title and status. Last, it draws the decor view into a bitmap,
 * writes it as PNG, and tears down the activity before shutting down the device.
 */
package com.mivorio.dev476632.app488047;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as the launcher does, with the device's part done by Device, prints what the
 * episode list shows and saves a screenshot to target/app-start.png.
 * Run it alone with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Device device = new Device(RuntimeEnvironment.getApplication());
        Intent launch = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
        // setup() carries the activity through create, start, postCreate, resume and visible, so
        // the views are laid out before the wait.
        ActivityController<Podcast13433> controller = Robolectric.buildActivity(Podcast13433.class, launch).setup();
        Activity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        device.runUntil(() -> list.getChildCount() > 0);

        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // Only rows laid out on screen are children, so a long list prints just the visible ones;
        // an empty status shows as a trailing space.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.title_text)).getText()
                    + " " + ((TextView) row.findViewById(R.id.status_text)).getText());
        }

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw() put real pixels into this bitmap, which is sized to
        // the decor view.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller.pause().stop().destroy();
        device.shutDown();
    }
}
