/*
 * Shared helpers for the Robolectric tests. The device directory comes from the GOBOOL_DEVICE
 * environment variable and is rebuilt by stubs/phone.sh, and images are compared as dtc source
 * text. await and confirm run queued main-thread work, so the results of background builds and
 * dialog taps become visible. All helpers fail through JUnit assertions instead of returning
 * errors.
 */
package com.mycompany.gobool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The phone stand-in ($GOBOOL_DEVICE, laid out by stubs/phone.sh) as the tests and the start use it. */
public final class Phone {
    /**
     * With GOBOOL_DEVICE unset, new File receives null and throws, so this class cannot load.
     */
    public static final File DEVICE = new File(System.getenv("GOBOOL_DEVICE"));
    public static final File PARTITION = new File(DEVICE, "dev/block/sde12");

    /** Lays the phone out anew around the started activity's files folder. */
    public static void layOut(Activity activity) throws Exception {
        Process phone = new ProcessBuilder("sh", "stubs/phone.sh", activity.getFilesDir().getPath()).inheritIO().start();
        assertEquals(0, phone.waitFor());
    }

    /** Reads a DT table image and decompiles each of its entries with dtc. */
    public static String decode(File image) throws Exception {
        ByteBuffer table = ByteBuffer.wrap(Files.readAllBytes(image.toPath()));
        // Header words are read big-endian, ByteBuffer's default. Word 12 is the entry size, word
        // 16 the entry count and word 20 the offset of the first entry.
        assertEquals(0xd7b7ab1e, table.getInt(0));
        StringBuilder dts = new StringBuilder();
        for (int i = 0; i < table.getInt(16); i++) {
            // For example, with entries starting at 32 and 32 bytes each, entry 1 begins at 64;
            // its word 0 is the blob length and word 4 is its offset in the file.
            int entry = table.getInt(20) + i * table.getInt(12);
            Process dtc = new ProcessBuilder("dtc", "-q", "-I", "dtb", "-O", "dts").start();
            try (OutputStream in = dtc.getOutputStream()) {
                in.write(table.array(), table.getInt(entry + 4), table.getInt(entry));
            }
            dts.append(new String(dtc.getInputStream().readAllBytes()));
            assertEquals(0, dtc.waitFor());
        }
        return dts.toString();
    }

    /** Runs what the app's threads hand to the main thread until done holds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 600 times at 50 ms, about 30 seconds in all, idling the main looper between
        // checks.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Checks the title of the dialog shown last and taps its negative button, 确定 in the app. */
    public static void confirm(String title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first view that shows text. */
    public static void tap(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Throws IndexOutOfBoundsException when no view matches; a view matches when its text
        // contains the given text, ignoring case.
        views.get(0).performClick();
    }
}
