/*
 * Drives MainActivity under Robolectric against a device directory that Phone lays out. It checks
 * what the screen shows, the dtbo image built for a typed refresh rate, saved image slots,
 * flashing on reboot and the switch to the new Home screen. Each test starts a fresh activity,
 * rebuilds the directory and records the partition's initial contents as text, so expectations are
 * that text with one value changed. Builds run off the main thread, so tests wait for the build
 * button to turn clickable again, and dialogs are answered through Phone.confirm.
 */
package com.mycompany.gobool;

import static com.mycompany.gobool.Phone.DEVICE;
import static com.mycompany.gobool.Phone.PARTITION;
import static com.mycompany.gobool.Phone.await;
import static com.mycompany.gobool.Phone.confirm;
import static com.mycompany.gobool.Phone.decode;
import static com.mycompany.gobool.Phone.tap;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mycompany.gobool.home.Home;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private String phone60;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The layout runs after the activity starts because it is placed around that activity's
        // files folder.
        Phone.layOut(activity);
        // This is the partition before any flash; its 60 Hz value appears in it as <0x3c>.
        phone60 = decode(PARTITION);
    }

    private String log() {
        return ((TextView) activity.findViewById(R.id.outputText)).getText().toString();
    }

    /**
     * Types the rate, starts the build and returns once the build button is clickable again, which
     * is how the app shows that the build has ended.
     */
    private void build(String rate) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.FPSModify)).setText(rate);
        activity.findViewById(R.id.build).performClick();
        await(activity.findViewById(R.id.build)::isClickable);
    }

    @Test
    public void showsTheRateCopiesTheToolsAndAsksForStorage() {
        assertEquals("当前刷新率60Hz", ((TextView) activity.findViewById(R.id.NowFPS)).getText().toString());
        for (String tool : new String[]{"mkdtimg", "dtc", "imjtool.android.arm64", "build.sh", "mkdir.sh", "dec.sh"}) {
            assertTrue(tool, new File(activity.getFilesDir(), tool).length() > 0);
        }
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void buildsTheImageForTheTypedRate() throws Exception {
        build("90");
        assertTrue(log(), log().endsWith("编译完成！点击重启按钮后才会刷入dtbo\n"));
        // 90 is 0x5a and 60 is 0x3c, so the built image must equal the original with only that
        // cell changed.
        assertEquals(phone60.replace("<0x3c>", "<0x5a>"), decode(new File(DEVICE, "sdcard/dtbo_90.img")));
    }

    @Test
    public void buildRefusesAnEmptyRateAndReportsAFailingStep() throws Exception {
        activity.findViewById(R.id.build).performClick();
        assertEquals("请输入正确的帧率！", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.build).isClickable());

        // Removing the by-name dtbo entry makes a shell step fail, which the app reports in its
        // log.
        assertTrue(new File(DEVICE, "dev/block/by-name/dtbo").delete());
        build("90");
        assertTrue(log(), log().endsWith("shell执行错误，请检查root，截图/sdcard/gobool.log！\n"));
        // With external storage unmounted, saving the log file is expected to fail and return
        // false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(FileUtils.saveData(new File(DEVICE, "sdcard/gobool.log").getPath(), new byte[1]));
    }

    @Test
    public void rebootWaitsForTheBuildThenFlashesItAndReboots() throws Exception {
        ((EditText) activity.findViewById(R.id.FPSModify)).setText("90");
        activity.findViewById(R.id.build).performClick();
        tap(activity, "重启");
        assertEquals("请等待编译完成！", ShadowToast.getTextOfLatestToast());
        await(activity.findViewById(R.id.build)::isClickable);

        // another app writes over the copy on sdcard
        Files.copy(PARTITION.toPath(), new File(DEVICE, "sdcard/dtbo_90.img").toPath(), REPLACE_EXISTING);
        // The partition still ends up with the 90 Hz image, so flashing does not take the sdcard
        // copy that was just overwritten.
        tap(activity, "重启");
        confirm("重启");
        assertEquals(phone60.replace("<0x3c>", "<0x5a>"), decode(PARTITION));
        assertTrue(new File(DEVICE, "rebooted").exists());
    }

    @Test
    public void rebootWithNothingToFlashFailsAndDoesNotReboot() {
        // With no build done there is nothing to flash, so there is a failure toast and no reboot
        // marker.
        tap(activity, "重启");
        confirm("重启");
        assertEquals("刷入失败！", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(DEVICE, "rebooted").exists());
    }

    @Test
    public void aSavedImageIsCheckedAndFlashedOnReboot() throws Exception {
        // With no saved path, tapping the slot opens a dialog that stores the typed path.
        activity.findViewById(R.id.img1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.diaInput)).setText("/sdcard/saved.img");
        dialog.findViewById(R.id.diaSure).performClick();
        assertTrue(log().endsWith("img1 保存成功\n"));

        // The path is saved but no file exists there yet, so the slot reports it missing.
        activity.findViewById(R.id.img1).performClick();
        assertEquals("文件不存在！", ShadowToast.getTextOfLatestToast());

        // Builds a real one-entry image at the saved path with the mkdtimg binary under
        // stubs/assets.
        Process mkdtimg = new ProcessBuilder("stubs/assets/mkdtimg", "create",
                DEVICE + "/sdcard/saved.img", DEVICE + "/panel.dtb").start();
        assertEquals(0, mkdtimg.waitFor());
        activity.findViewById(R.id.build).setClickable(false); // as a running build leaves it
        activity.findViewById(R.id.img1).performClick();
        confirm("即将刷入dtbo");
        await(() -> "配置已设置！重启生效".equals(ShadowToast.getTextOfLatestToast()));
        // Reboot is refused while the build button is unclickable, even though this image came
        // from a slot and not from a build.
        tap(activity, "重启");
        assertEquals("请等待编译完成！", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.build).setClickable(true);

        tap(activity, "重启");
        confirm("重启");
        assertEquals(decode(new File(DEVICE, "sdcard/saved.img")), decode(PARTITION));
        assertTrue(new File(DEVICE, "rebooted").exists());
    }

    @Test
    public void longPressClearsTheSavedPath() {
        activity.getSharedPreferences("Config", Context.MODE_PRIVATE).edit().putString("img1", "/sdcard/saved.img").apply();
        // A long press keeps the key but sets its path to an empty string.
        activity.findViewById(R.id.img1).performLongClick();
        assertEquals("已删除 img1 的配置", ShadowToast.getTextOfLatestToast());
        assertEquals("", activity.getSharedPreferences("Config", Context.MODE_PRIVATE).getString("img1", null));
    }

    @Test
    public void newUiIsStoredThenOpensHomeFromEveryStart() {
        shadowOf(activity).clearNextStartedActivities();
        // The first tap starts nothing; only the second one restarts MainActivity and finishes the
        // current activity.
        tap(activity, "新界面");
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(activity, "新界面");
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Once stored, the choice makes every new MainActivity forward to Home and finish itself.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Home.class.getName(), shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());
        assertTrue(restarted.isFinishing());
    }
}
