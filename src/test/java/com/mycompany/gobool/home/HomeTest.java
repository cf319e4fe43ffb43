/*
 * Drives the Home screen under Robolectric against the device directory that Phone lays out. It
 * checks the rate shown, building a dtbo image for a typed rate, installing it with a reboot, the
 * failures when nothing valid was built, and the links to More and back to MainActivity. Each test
 * starts Home, rebuilds the directory, keeps the partition's initial text and clears the
 * activities started during setup.
 */
package com.mycompany.gobool.home;

import static com.mycompany.gobool.Phone.DEVICE;
import static com.mycompany.gobool.Phone.PARTITION;
import static com.mycompany.gobool.Phone.await;
import static com.mycompany.gobool.Phone.confirm;
import static com.mycompany.gobool.Phone.decode;
import static com.mycompany.gobool.Phone.tap;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.mycompany.gobool.MainActivity;
import com.mycompany.gobool.Phone;
import com.mycompany.gobool.R;
import com.mycompany.gobool.more.More;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private Home home;
    private String phone60;

    @Before
    public void start() throws Exception {
        home = Robolectric.buildActivity(Home.class).setup().get();
        Phone.layOut(home);
        phone60 = decode(PARTITION);
        // Clearing here leaves only the intents started by the test itself for
        // getNextStartedActivity to return.
        shadowOf(home).clearNextStartedActivities();
    }

    private String log() {
        return ((TextView) home.findViewById(R.id.log)).getText().toString();
    }

    /**
     * Taps install and answers the reboot dialog that follows.
     */
    private void install() {
        home.findViewById(R.id.install).performClick();
        confirm("重启");
    }

    @Test
    public void showsTheRateAndCopiesTheTools() {
        assertEquals("60 Hz", ((TextView) home.findViewById(R.id.numStatusTitle)).getText().toString());
        for (String tool : new String[]{"mkdtimg", "dtc", "imjtool.android.arm64", "build.sh", "mkdir.sh", "dec.sh"}) {
            assertTrue(tool, new File(home.getFilesDir(), tool).length() > 0);
        }
    }

    @Test
    public void buildsTheImageThenInstallsItAndReboots() throws Exception {
        // An empty rate, and then one too large for an int, must both be refused: the log stays
        // empty and the button stays clickable.
        home.findViewById(R.id.modification).performClick();
        ((EditText) home.findViewById(R.id.input_text)).setText("99999999999");
        home.findViewById(R.id.modification).performClick();
        assertEquals("", log());
        assertTrue(home.findViewById(R.id.modification).isClickable());

        ((EditText) home.findViewById(R.id.input_text)).setText("90");
        home.findViewById(R.id.modification).performClick();
        // Installing while the build runs only shows a wait toast.
        home.findViewById(R.id.install).performClick();
        assertEquals("请等待编译完成！", ShadowToast.getTextOfLatestToast());
        await(home.findViewById(R.id.modification)::isClickable);
        // Home's log ends here with two newlines.
        assertTrue(log(), log().endsWith("编译完成！点击重启按钮后才会刷入dtbo\n\n"));
        assertEquals(phone60.replace("<0x3c>", "<0x5a>"), decode(new File(DEVICE, "sdcard/dtbo_90.img")));

        // another app writes over the copy on sdcard
        Files.copy(PARTITION.toPath(), new File(DEVICE, "sdcard/dtbo_90.img").toPath(), REPLACE_EXISTING);
        // The partition gets the 90 Hz image although the sdcard copy was reset to the original,
        // so install does not flash that copy.
        install();
        assertTrue(log(), log().contains("刷入dtbo\n"));
        assertEquals(phone60.replace("<0x3c>", "<0x5a>"), decode(PARTITION));
        assertTrue(new File(DEVICE, "rebooted").exists());
    }

    @Test
    public void installFailsWithNothingBuiltAndAfterAFailedBuild() throws Exception {
        install();
        assertEquals("刷入失败！", ShadowToast.getTextOfLatestToast());

        // Without build.sh the build fails and its log mentions main3; an image placed on sdcard
        // from elsewhere is still not installed, so no reboot happens.
        assertTrue(new File(home.getFilesDir(), "build.sh").delete());
        Files.copy(PARTITION.toPath(), new File(DEVICE, "sdcard/dtbo_90.img").toPath());
        ((EditText) home.findViewById(R.id.input_text)).setText("90");
        home.findViewById(R.id.modification).performClick();
        await(home.findViewById(R.id.modification)::isClickable);
        assertTrue(log(), log().contains("main3"));
        install();
        assertFalse(new File(DEVICE, "rebooted").exists());
    }

    @Test
    public void moreOpensMoreAndItsOldUiButtonOpensMainActivity() {
        home.findViewById(R.id.moreSetting).performClick();
        assertEquals(More.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // More's old-UI button is checked starting from a stored new-UI setting, which it turns
        // false before starting MainActivity.
        home.getSharedPreferences("Config", Context.MODE_PRIVATE).edit().putBoolean("isNewUI", true).apply();
        More more = Robolectric.buildActivity(More.class).setup().get();
        tap(more, "旧界面");
        assertFalse(more.getSharedPreferences("Config", Context.MODE_PRIVATE).getBoolean("isNewUI", true));
        assertEquals(MainActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
    }
}
