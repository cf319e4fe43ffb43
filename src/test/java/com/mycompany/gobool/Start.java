/*
 * Runs as a single test: it starts MainActivity, lays out the device directory around it and
 * prints the device path, the activity's name and every visible text on the screen.
 */
package com.mycompany.gobool;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start (mvn -q test -Dtest=Start): lays out the phone, starts the launcher activity under Robolectric, prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.layOut(activity);
        System.out.println("phone: " + Phone.DEVICE + "\n== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks depth-first: a shown TextView, buttons and edit fields included, prints its text, a
     * hidden one is skipped, and view groups recurse in child order.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
