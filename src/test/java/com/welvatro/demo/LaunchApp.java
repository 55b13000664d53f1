/*
 * Follows the launcher one step. It reads the activity and service that MainActivity asked for,
 * then builds that activity from the same intent so it renders as it would after launch. Native
 * graphics mode makes the drawn picture come from real rendering.
 */
package com.welvatro.demo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from its launcher activity under Robolectric, prints the texts of the screen that
 * it opens and writes that screen to target/first-screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // the device's own id, which a device has and Robolectric leaves unset
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f2c9a41d7e3b086");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("Launcher " + main.getClass().getSimpleName() + " started "
                + shadowOf(main).getNextStartedService().getComponent().getClassName()
                + " and opened " + next.getComponent().getClassName());
        // The class comes from the started intent's component name, so this follows whatever
        // screen the launcher opens, and passing next keeps that intent's extras.
        ActivityController<?> screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup();
        View root = screen.get().getWindow().getDecorView();
        printTexts(root);
        // createBitmap rejects a zero width or height, so the decor view must already have been
        // laid out by setup.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/first-screen.png");
    }

    private static void printTexts(View view) {
        // Checks only the view's own visibility, not its parents'. Buttons and edit fields are
        // TextViews too, and an empty text prints the hint in brackets instead.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            CharSequence text = ((TextView) view).getText();
            System.out.println("  " + view.getClass().getSimpleName() + ": " + (text.length() > 0 ? text : "(" + ((TextView) view).getHint() + ")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
