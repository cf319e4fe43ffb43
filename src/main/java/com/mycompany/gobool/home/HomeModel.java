/*
 * Runs the root shell pipeline that rebuilds the dtbo image and later flashes it. modification
 * starts a thread that finds the dtbo block device, dumps it, and runs the bundled build, mkdir
 * and dec scripts with the rate and refresh. After that it records the image path and the target
 * partition. install later asks for confirmation in a dialog, then uses dd to write that image
 * back and reboots. Log lines go into a rolling list of ten entries, and ctx is shared with the
 * presenter, which sets it before any build runs.
 */
package com.mycompany.gobool.home;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.mycompany.gobool.ShellUtils;

import java.util.LinkedList;

public class HomeModel implements IHome.Model {
    Context ctx;
    Integer rate;
    /**
     * Holds at most ten entries; addLog drops the oldest entry first.
     */
    private LinkedList<String> logs = new LinkedList<>();
    String res = "";
    String dtbo = "";

    /**
     * These stay empty until a build thread finishes all five steps, and are read later by the
     * confirm button's dd.
     */
    String ifPath = "", ofPath = "";

    @Override
    public void modification(Bean bean) {
        rate = bean.rate;
        int refresh = bean.refresh;
        // The cast requires the Context to be an Activity, which runOnUiThread needs so the
        // background thread can reach the views.
        Activity act = (Activity) bean.ctx;
        ctx = bean.ctx;

        // 显示修改帧率
        addLog("修改帧率为" + rate + "hz");

        addLog("正在进行，请稍等……");

        // Each step checks the shell exit code and throws on a non-zero result, tagged main1 to
        // main5 with stderr. The catch then reports which step failed.
        new Thread(() -> {
            try {
                // 执行命令寻找dtbo路径
                ShellUtils.CommandResult r = ShellUtils.execCommand("cd /dev/block/by-name;ls -l dtbo", true, true);
                if (r.result != 0)
                    throw new Exception("main1" + r.errorMsg);
                res = r.successMsg;
                // The substring starts at the first "/", so in an "ls -l" symlink line such as
                // "dtbo -> /dev/block/sda20" it keeps the target path. Without a "/",
                // substring(-1) throws and the catch reports it.
                dtbo = res.substring(res.indexOf("/"));

                // 执行命令导出dtbo
                r = ShellUtils.execCommand("dd if=" + dtbo + " of=sdcard/dtbo.img", true, true);
                if (r.result != 0)
                    throw new Exception("main2" + r.errorMsg);

                // upLog goes through Home.updatelog to set the TextView, so it has to run on the
                // UI thread.
                act.runOnUiThread(() -> upLog("正在编译dtbo……\n"));

                // 执行命令修改dtbo
                String com = "chmod 777 -R /data/data/com.mycompany.gobool/files/" + ";sh /data/data/com.mycompany.gobool/files/build.sh "
                        + rate + " " + refresh;
                r = ShellUtils.execCommand(new String[]{com}, true);
                if (r.result != 0)
                    throw new Exception("main3" + r.errorMsg);

                // 构建编译文件
                com = "chmod 777 -R /data/data/com.mycompany.gobool/files/" + ";sh /data/data/com.mycompany.gobool/files/mkdir.sh ";
                r = ShellUtils.execCommand(new String[]{com}, true);
                if (r.result != 0)
                    throw new Exception("main4" + r.errorMsg);

                // 执行命令，拼装
                com = "chmod 777 -R /data/data/com.mycompany.gobool/files/" + ";sh /data/data/com.mycompany.gobool/files/dec.sh "
                        + rate + " " + refresh;
                r = ShellUtils.execCommand(new String[]{com}, true);
                if (r.result != 0)
                    throw new Exception("main5" + r.errorMsg);

                act.runOnUiThread(() -> upLog("编译完成！点击重启按钮后才会刷入dtbo\n"));

                // Set only after every step succeeds; a failed run keeps the previous values. Rate
                // 120, for example, flashes files/dtbo_120.img onto the partition found in step
                // one.
                ifPath = "/data/data/com.mycompany.gobool/files/dtbo_" + rate + ".img";
                ofPath = dtbo;
            } catch (Exception e) {
                e.printStackTrace();
                final String s = e.toString();
                act.runOnUiThread(() -> upLog("\n错误！！！\n" + s + "\n"));
            } finally {
                // Runs on success and on failure, which frees the Home install guard in every
                // case.
                act.runOnUiThread(() -> bean.view.setClickable(true));
            }
        }).start();
    }


    @Override
    public void install() {
        addLog("刷入dtbo");
        showRebootDialog();
    }

    public void upLog(String s) {
        addLog(s);
        ((Home) ctx).updatelog();
    }

    @Override
    public String getLog() {
        // Appends a newline after every entry, so an entry that already ends in "\n" leaves a
        // blank line. An empty list returns "".
        StringBuffer buffer = new StringBuffer();
        for (String log : logs) {
            buffer.append(log);
            buffer.append("\n");
        }
        return buffer.toString();
    }

    private void addLog(String log) {
        // Checking before the add keeps the list at ten; adding an eleventh entry first removes
        // the oldest.
        if (logs.size() >= 10) {
            logs.pollFirst();
        }
        logs.addLast(log);
    }

    // 显示一个Dialog
    private void showRebootDialog() {
        // 获取构建器
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // 设置标题
        builder.setTitle("重启");
        // 设置内容
        builder.setMessage("是否重启手机？");
        // 设置取消按钮
        builder.setPositiveButton("取消",
                (dialog, i) -> Toast.makeText(ctx, "已取消", Toast.LENGTH_SHORT).show());
        // 设置确定按钮
        builder.setNegativeButton("确定", (dialog, i) -> {
            try {
                addLog("正在刷入dtbo……\n");
                // 刷入dtbo
                ShellUtils.CommandResult r = ShellUtils.execCommand("dd if=" + ifPath + " of=" + ofPath, true, true);
                if (r.result != 0) {
                    Toast.makeText(ctx, "刷入失败！", Toast.LENGTH_SHORT).show();
                    addLog(r.errorMsg);
                } else {
                    ShellUtils.execCommand("reboot", true, true);
                }
            } catch (Exception e) {
                Log.e("AppUI", "Reboot Error\n");
                e.printStackTrace();
                addLog(e.toString());
            }
        });
        // 显示dialog
        builder.show();
    }
}
