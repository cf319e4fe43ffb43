/*
 * Home screen showing the display's current refresh rate, copying bundled tools into the app's
 * files directory at start, and passing button clicks to HomePresenter. A build click turns the
 * entered rate into a Bean and disables the build button until the model's background work ends.
 * The flash click checks that same button's clickable state, so it refuses to start while a build
 * is still running. The log text always comes from the presenter, which reads it from the model
 * and sets it on the log TextView.
 */
package com.mycompany.gobool.home;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.text.InputType;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.mycompany.gobool.BaseActivity;
import com.mycompany.gobool.R;
import com.mycompany.gobool.more.More;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;

public class Home extends BaseActivity<HomePresenter> implements IHome.View, View.OnClickListener {
    // -------- 布局 ---------
    private ExtendedEditText input;
    TextView nowFPS;
    private RelativeLayout modification, install;
    private ImageView more;
    private TextView log;

    // --------- 其他变量 ---------
    Context ctx;
    /**
     * The raw Display rate as a float, cut to an int for both the label and the Bean; for example,
     * 90.0 shows as "90 Hz".
     */
    public float refresh;
    private SharedPreferences sharedPreferences;

    @Override
    protected int getLayout() {
        return R.layout.home;
    }

    @Override
    protected HomePresenter initPresent() {
        return new HomePresenter(this);
    }

    @Override
    protected void initView() {
        input = findViewById(R.id.input_text);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        modification = findViewById(R.id.modification);
        modification.setOnClickListener(this);
        install = findViewById(R.id.install);
        install.setOnClickListener(this);
        log = findViewById(R.id.log);
        more = findViewById(R.id.moreSetting);
        more.setOnClickListener(this);
        ctx = this;
        //获取屏幕刷新率并显示
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        refresh = display.getRefreshRate();
        nowFPS = findViewById(R.id.numStatusTitle);
        nowFPS.setText((int) refresh + " Hz");

        sharedPreferences = getSharedPreferences("Config", MODE_PRIVATE);
        // 申请权限
        verifyPermission(this);

        // Runs on every launch, so each start replaces the copied tools with the bundled assets.
        initdata();
    }

    @Override
    protected void onPrepare() {

    }

    /**
     * The output names are the file names that HomeModel's shell commands later run from the files
     * directory.
     */
    protected void initdata() {

        // 把文件配置到/data/data/com.mycompany.gobool/files
        // 1.mkdtimg
        outputAssets("mkdtimg", "mkdtimg");
        // 2.dtc二进制
        outputAssets("dtc", "dtc");
        // 3.imjtool
        outputAssets("imjtool", "imjtool.android.arm64");
        // 4.build.sh
        outputAssets("build", "build.sh");
        // 5.dtc
        outputAssets("dtc", "dtc");
        // 6.mkdir.sh
        outputAssets("mkdir", "mkdir.sh");
        // 7.dec.sh
        outputAssets("dec", "dec.sh");
    }

    /**
     * Copies asset InName to the file OutName in getFilesDir(), for example asset imjtool to
     * imjtool.android.arm64. FileOutputStream truncates any existing file, and any failure is only
     * printed.
     */
    private void outputAssets(String InName, String OutName) {
        File infile = new File(getFilesDir(), OutName);
        AssetManager assetManager = getAssets();
        try {
            InputStream is = assetManager.open(InName);
            FileOutputStream fos = new FileOutputStream(infile);
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            // read returns -1 at end of stream. Writing just byteCount bytes keeps the last short
            // chunk from carrying stale buffer bytes.
            while ((byteCount = is.read(buffer)) != -1) {
                fos.write(buffer, 0, byteCount);
            }
            is.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void log(String logs) {
        log.setText(logs);
    }

    @Override
    public void toMore() {
        startActivity(new Intent(Home.this, More.class));
    }

    /**
     * Asks for the storage permission with request code 1 only when it is missing. Startup goes on
     * without waiting for the answer, and the model's dump to sdcard/dtbo.img depends on this
     * permission.
     */
    public void verifyPermission(AppCompatActivity activity) {
        if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1
            );
        }

    }

    @Override
    public void onClick(View v) {
        Bean bean = null;
        switch (v.getId()) {
            case R.id.modification:
                // 空判断
                if (input.getText().toString().length() > 0) {
                    //隐藏输入法
                    InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // 传值防止bug
                    v.setClickable(false);
                    bean = new Bean();
                    try {
                        // A value beyond int range, such as 99999999999, throws here. The catch
                        // then restores the button and breaks out of the switch before any
                        // presenter call.
                        bean.rate = Integer.valueOf(input.getText().toString());
                    } catch (NumberFormatException e) {
                        // 超出int范围的帧率同空输入一样不处理
                        v.setClickable(true);
                        break;
                    }
                    bean.ctx = ctx;
                    // Truncated rather than rounded, so a 59.94 Hz display is passed to the
                    // scripts as 59.
                    bean.refresh = (int) refresh;
                    bean.view = v;
                    // 去修改
                    presenter.modification(bean);
                    // 杂项完成后显示日志
                    presenter.log();
                }
                break;
            case R.id.install:
                // 刷入
                // 杂项完成后显示日志
                if (findViewById(R.id.modification).isClickable()) {
                    presenter.install();
                    presenter.log();
                } else {
                    Toast.makeText(this, "请等待编译完成！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.moreSetting:
                // 跳转设置页面
                toMore();
            default:
                break;
        }
    }
    // 更新view的log
    public void updatelog() {
        // Called by HomeModel.upLog inside runOnUiThread, so the TextView is updated on the UI
        // thread.
        presenter.log();
    }
}
