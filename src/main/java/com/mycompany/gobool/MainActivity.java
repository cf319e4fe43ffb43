/*
 * Legacy screen of a rooted-device refresh-rate tool, which forwards to Home when the "isNewUI"
 * preference is set. Otherwise it copies helper scripts from assets into the app's files
 * directory. The modify button runs main() on a worker thread to back up the dtbo partition and
 * build a new image with those scripts. Each image button instead picks a saved image path through
 * flashImg(). Both record a source in ifPath and a target partition in ofPath, and the reboot
 * dialog then writes ifPath onto ofPath with dd and reboots. The modify button's clickable state
 * doubles as the "build running" flag that reBoot() checks.
 */
package com.mycompany.gobool;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.mycompany.gobool.home.Home;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity implements View.OnLongClickListener {
    //输入路径、输出路径
    String ifPath = "";
    /**
     * Block device that the reboot dialog writes to; worker threads in main() and flashImg() set
     * it together with ifPath.
     */
    String ofPath = "";
    //ls -l dtbo 的结果
    String dtboListing = "";
    //dtbo位置
    String dtbo = "";
    //输入帧率
    String fps = "";
    /**
     * BtnModify is made unclickable while main() runs, and reBoot() reads that state to refuse
     * rebooting mid-build.
     */
    Button BtnModify, Restore;
    EditText ModifyFPS;
    TextView outputText, nowFPS;
    private Context ctx;
    /**
     * Display refresh rate read once in onCreate; main() passes it to the scripts truncated to an
     * int, so 60.0 becomes 60.
     */
    public float refresh;
    Button img1,img2,img3;
    /**
     * "Config" preferences hold "isNewUI" and the image paths saved under the keys "img1", "img2",
     * "img3" and "restorePath".
     */
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sharedPreferences = getSharedPreferences("Config", Context.MODE_PRIVATE);
        Intent intent = new Intent(this, Home.class);
        // When the new UI is chosen, this activity finishes at once and binds no views or
        // listeners.
        if(sharedPreferences.getBoolean("isNewUI",false)){
            startActivity(intent);
            finish();
        } else {
            refresh = getWindowManager().getDefaultDisplay().getRefreshRate();
            nowFPS = findViewById(R.id.NowFPS);
            nowFPS.setText("当前刷新率" + (int) refresh + "Hz");
            ModifyFPS = findViewById(R.id.FPSModify);
            outputText = findViewById(R.id.outputText);
            BtnModify = findViewById(R.id.build);
            Restore = findViewById(R.id.restore);
            img1=findViewById(R.id.img1);
            img2=findViewById(R.id.img2);
            img3=findViewById(R.id.img3);
            ctx = this;
            verifyPermission(this);
            init();
        }
    }

    /**
     * The first tap only stores isNewUI=true and warns; a second tap sees true, restarts this
     * activity, and its onCreate then forwards to Home.
     */
    public void newUI(View view){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if(sharedPreferences.getBoolean("isNewUI",false)){
            startActivity(new Intent(this, MainActivity.class));
            finish();

        }else{
            editor.putBoolean("isNewUI",true);
            editor.apply();
            Toast.makeText(this,"如果闪退或者出现bug，请清空app数据，确定进入请再次点击！",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public File getExternalFilesDir(String type) {
        return super.getExternalFilesDir(type);
    }

    @Override
    public WindowManager getWindowManager() {
        return super.getWindowManager();
    }

    public void BtnModify(View view) {
        //隐藏键盘
        InputMethodManager manager = ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE));
        // The keyboard is hidden first so the output text stays visible during the build.
        manager.hideSoftInputFromWindow(ModifyFPS.getWindowToken(), 0);
        try {
            // Only empty input is rejected here; the text is otherwise passed on as typed.
            if ("".equals(ModifyFPS.getText().toString())) {
                Toast.makeText(this, "请输入正确的帧率！", Toast.LENGTH_SHORT).show();
            } else {
                // Disabling the button before main() starts blocks both repeat builds and reboot
                // until main()'s finally block re-enables it.
                BtnModify.setClickable(false);
                main();
            }
        } catch (Exception e) {
            Log.e("AppUI", "Modify Error\n");
            e.printStackTrace();
        }
    }

    /**
     * doWhat is the preference key of the pressed button; an empty stored path opens EditDialog to
     * save one instead of flashing.
     */
    public void flashImg(String doWhat){
        String preference = sharedPreferences.getString(doWhat,"");
        if("".equals(preference)){
            EditDialog(doWhat, "终止！", "您尚未设置dtbo镜像路径，请输入镜像并点击保存", "取消", "保存");
            return;
        }
        ShellUtils.CommandResult commandResult;
        // The path is checked as root with ls, quoted so spaces or quotes in it stay one argument;
        // a non-zero exit stops here.
        commandResult=ShellUtils.execCommand("ls -l "+shellQuote(preference),true,true);
        if(commandResult.result != 0) {
            Toast.makeText(this, "文件不存在！", Toast.LENGTH_SHORT).show();
            outputText.setText(outputText.getText().toString() + commandResult.errorMsg + "\n");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("即将刷入dtbo");
        builder.setMessage("是否刷入dtbo？路径："+preference);
        // The button roles are swapped against their labels: the positive button cancels and the
        // negative one goes ahead.
        builder.setPositiveButton("取消", (dialogInterface, i) -> Toast.makeText(ctx, "已取消", Toast.LENGTH_SHORT).show());
        // The partition lookup runs on a new thread because execCommand blocks, and UI updates go
        // back through runOnUiThread.
        builder.setNegativeButton("确定", (dialogInterface, i) -> new Thread(() -> {
            try {
                //获取dtbo.img路径
                ShellUtils.CommandResult result_dtbo;
                // awk prints the tenth field of the listing, which is the link target when ls
                // shows "name -> target".
                result_dtbo = ShellUtils.execCommand("ls -l /dev/block/by-name/dtbo|awk '{print $10}'", true, true);
                if (result_dtbo.result != 0) {
                    // On failure the listing is run again without awk so the raw output appears in
                    // the log view.
                    String msg = ShellUtils.execCommand("ls -l /dev/block/by-name/dtbo", true, true).Msg;
                    runOnUiThread( () -> outputText.setText(outputText.getText() + "find dtbo error: code " + result_dtbo.result + "\n" + result_dtbo.errorMsg + "\n" + msg + "\n"));
                    runOnUiThread( () -> Toast.makeText(this, "出现错误！请查看日志输出", Toast.LENGTH_SHORT).show());
                    return;
                }
                // Records the paths that the reboot dialog flashes.
                ifPath = preference;
                ofPath = result_dtbo.successMsg;
                runOnUiThread( () -> Toast.makeText(this, "配置已设置！重启生效", Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                e.printStackTrace();
                //输出提示信息
                final String errorText = e.toString();
                runOnUiThread( () -> outputText.setText(errorText));
            }
        }).start());
        builder.show();
    }


    /**
     * Shows a custom input dialog; "sure" stores the typed text under doWhat, and an empty entry
     * leaves the key unset as far as flashImg() is concerned.
     */
    private void EditDialog(String doWhat,String _title,String _msg,String _cancel,String _sure) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = LayoutInflater.from(this).inflate(R.layout.edittextdialog, null);
        ((TextView) layout.findViewById(R.id.diaTitle)).setText(_title);
        ((TextView) layout.findViewById(R.id.diaMsg)).setText(_msg);
        TextView cancel = layout.findViewById(R.id.diaCancel);
        cancel.setText(_cancel);
        TextView sure = layout.findViewById(R.id.diaSure);
        sure.setText(_sure);
        EditText edittext = layout.findViewById(R.id.diaInput);
        Dialog dialog = builder.create();
        dialog.show();
        // The custom layout is set after show() because the dialog window has no content of its
        // own until then.
        dialog.getWindow().setContentView(layout);
        // AlertDialog windows block the soft keyboard by default; clearing this flag lets the
        // EditText receive input.
        dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(MainActivity.this,"cancel",Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(doWhat,edittext.getText().toString());
                editor.apply();
                dialog.dismiss();
                outputText.setText(outputText.getText().toString()+doWhat+" 保存成功\n");
            }
        });
    }

    /**
     * BtnModify being unclickable means main() has not reached its finally block yet.
     */
    public void reBoot(View view) {
        //编译未完成时不允许重启
        if (!BtnModify.isClickable()) {
            Toast.makeText(this, "请等待编译完成！", Toast.LENGTH_SHORT).show();
            return;
        }
        showRebootDialog();
    }

    //检测读写permission
    public void verifyPermission(AppCompatActivity activity) {
        // Asks for write-storage permission with request code 1 only when it is not already
        // granted.
        if (PermissionChecker.checkSelfPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //无权限
            ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        }
    }

    /**
     * Copies asset InName into the app's files directory as OutName in 1 KB chunks, replacing any
     * existing file; failures are only printed.
     */
    private void outputAssets(String InName, String OutName) {
        File file = new File(getFilesDir(), OutName);
        AssetManager AssetManger = getAssets();
        InputStream is;
        try {
            is = AssetManger.open(InName);
            FileOutputStream os = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            is.close();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * ifPath and ofPath hold whatever the latest completed main() or flashImg() run stored; both
     * start empty.
     */
    private void showRebootDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("重启");
        builder.setMessage("是否重启手机？");
        builder.setPositiveButton("取消", (dialogInterface, i) -> Toast.makeText(ctx, "已取消", Toast.LENGTH_SHORT).show());
        builder.setNegativeButton("确定", (dialogInterface, i) -> {
            try {
                outputText.setText(outputText.getText() + "正在刷入dtbo……\n");
                ShellUtils.CommandResult result_flash;
                // Runs on the main thread, so this callback waits for dd. It writes the image that
                // main() built or flashImg() chose onto its partition. Reboot happens only if dd
                // exits 0.
                result_flash = ShellUtils.execCommand("dd if=" + shellQuote(ifPath) + " of=" + ofPath, true, true);
                if (result_flash.result != 0) {
                    Toast.makeText(ctx, "刷入失败！", Toast.LENGTH_SHORT).show();
                    outputText.setText(outputText.getText() + result_flash.errorMsg);
                } else {
                    //刷入完成，执行重启命令
                    ShellUtils.execCommand("reboot", true, true);
                }
            } catch (Exception e) {
                Log.e("AppUI", "Reboot Error\n");
                e.printStackTrace();
            }
        });
        builder.show();
    }

    /**
     * Long press clears the path saved for that button by writing an empty string, which
     * flashImg() then treats as not set.
     */
    @Override
    public boolean onLongClick(View view) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String id;
        // Any view not listed falls to the default case and clears the empty key.
        switch (view.getId()){
            default:
                id = "";
                break;
            case R.id.img1:
                id = "img1";
                break;
            case R.id.img2:
                id = "img2";
                break;
            case R.id.img3:
                id = "img3";
                break;
            case R.id.restore:
                id = "restorePath";
                break;
        }
        editor.putString(id,"");
        editor.apply();
        Toast.makeText(ctx,"已删除 "+id+" 的配置",Toast.LENGTH_SHORT).show();
        return true;
    }


    //将参数包裹为单个shell参数
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /*
     *输出shell文件
     * */
    private void init() {
        // main() runs build.sh, mkdir.sh and dec.sh from the hard-coded files path, so these
        // copies must exist before the first build; dtc is copied twice.
        outputAssets("mkdtimg", "mkdtimg");
        outputAssets("dtc", "dtc");
        outputAssets("imjtool", "imjtool.android.arm64");
        outputAssets("build", "build.sh");
        outputAssets("dtc", "dtc");
        outputAssets("mkdir", "mkdir.sh");
        outputAssets("dec", "dec.sh");

        // Each image button flashes its saved path on tap, and a long press clears it through
        // onLongClick.
        Restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashImg("restorePath");
            }
        });

        Restore.setOnLongClickListener(this);
        img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashImg("img1");
            }
        });
        img1.setOnLongClickListener(this);

        img2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashImg("img2");
            }
        });
        img2.setOnLongClickListener(this);

        img3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashImg("img3");
            }
        });
        img3.setOnLongClickListener(this);


    }

    /**
     * Runs the build as root on a worker thread: it finds the dtbo partition, backs it up, runs
     * the three scripts in order, and only then records the built image and partition for the
     * reboot dialog. Any non-zero exit throws, which skips the rest.
     */
    public void main() {
        // The rate is read on the UI thread before the worker starts, since the worker must not
        // touch the EditText.
        fps=ModifyFPS.getText().toString();
        outputText.setText(outputText.getText().toString() + "正在进行，请稍等……\n");
        new Thread(() -> {
            try {
                ShellUtils.CommandResult result_dtbo;
                result_dtbo = ShellUtils.execCommand("cd /dev/block/by-name;ls -l dtbo", true, true);
                if (result_dtbo.result != 0) {
                    throw new Exception("main1" + result_dtbo.errorMsg);
                }
                dtboListing = result_dtbo.successMsg;
                // Keeps the text from the first "/" on, so a listing ending in "dtbo ->
                // /dev/block/X" gives "/dev/block/X"; with no slash, substring(-1) throws and the
                // error branch runs.
                dtbo = dtboListing.substring(dtboListing.indexOf("/"));
                ShellUtils.CommandResult result_dd;
                // Copies the current partition to sdcard/dtbo.img as a backup before anything is
                // built.
                result_dd = ShellUtils.execCommand("dd if="+ dtbo +" of=sdcard/dtbo.img", true, true);
                if (result_dd.result != 0) {
                    throw new Exception("main2 "+ result_dd.errorMsg);
                }
                runOnUiThread( () -> outputText.setText(outputText.getText() + "正在编译dtbo……\n"));
                // build.sh gets the quoted requested rate and the current rate; input 90 on a 60
                // Hz display gives the arguments '90' 60.
                String[] cmd0 = {"chmod 777 -R /data/data/com.mycompany.gobool/files/;sh /data/data/com.mycompany.gobool/files/build.sh " + shellQuote(fps) + " " + (int) refresh};
                ShellUtils.CommandResult result_build;
                result_build = ShellUtils.execCommand(cmd0, true, true);
                if (result_build.result != 0) {
                    throw new Exception("main3 " + result_build.errorMsg);
                }
                // mkdir.sh takes no arguments and runs between build.sh and dec.sh.
                String[] cmd1 = {"chmod 777 -R /data/data/com.mycompany.gobool/files/;sh /data/data/com.mycompany.gobool/files/mkdir.sh "};
                ShellUtils.CommandResult result_mkdir;
                result_mkdir = ShellUtils.execCommand(cmd1, true, true);
                if (result_mkdir.result != 0) {
                    throw new Exception("main4 " + result_mkdir.errorMsg);
                }
                // dec.sh gets the same two arguments as build.sh.
                String[] cmd2 = {"chmod 777 -R /data/data/com.mycompany.gobool/files/;sh /data/data/com.mycompany.gobool/files/dec.sh " + shellQuote(fps) + " " + (int) refresh};
                ShellUtils.CommandResult result_dec;
                result_dec = ShellUtils.execCommand(cmd2, true, true);
                if (result_dec.result != 0) {
                    throw new Exception("main5 " + result_dec.errorMsg);
                }
                runOnUiThread( () -> outputText.setText(outputText.getText() + "编译完成！点击重启按钮后才会刷入dtbo\n"));
                // The image name comes from the entered rate. For example, "90" gives the app's own
                // dtbo_90.img, the file the reboot dialog flashes, not its copy on sdcard.
                ifPath = "/data/data/com.mycompany.gobool/files/dtbo_" + fps + ".img";
                ofPath = dtbo;
            } catch (Exception e) {
                e.printStackTrace();
                // On any failure, the last 30 logcat lines at warning level or above, read without
                // root, are written to /sdcard/gobool.log for the user to share.
                FileUtils.saveData("/sdcard/gobool.log",FileUtils.string2bytes(ShellUtils.execCommand("logcat *:W -t 30",false,true).Msg));
                final String errorText = "\nshell执行错误，请检查root，截图/sdcard/gobool.log！" + "\n";
                runOnUiThread( () -> outputText.setText(outputText.getText() + errorText));
            } finally {
                //无论成功与否都恢复按钮可点击
                runOnUiThread( () -> BtnModify.setClickable(true));
            }
        }).start();
    }
}
