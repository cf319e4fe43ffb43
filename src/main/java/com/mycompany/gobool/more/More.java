/*
 * Settings screen. Its one action, oldUI, stores isNewUI=false in the Config preferences, opens
 * MainActivity and finishes this screen.
 */
package com.mycompany.gobool.more;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.mycompany.gobool.BaseActivity;
import com.mycompany.gobool.MainActivity;
import com.mycompany.gobool.R;

public class More extends BaseActivity<MorePresenter> implements IMore.View, View.OnClickListener {

    @Override
    protected int getLayout() {
        return R.layout.more;
    }

    @Override
    protected MorePresenter initPresent() {
        return new MorePresenter(this);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void onPrepare() {

    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Takes a View parameter, matching the signature a layout onClick handler needs. apply()
     * updates the in-memory preferences at once and saves to disk in the background.
     */
    public void oldUI(View view){
        SharedPreferences.Editor editor = getSharedPreferences("Config", MODE_PRIVATE).edit();
        editor.putBoolean("isNewUI",false);
        editor.apply();
        Toast.makeText(this,"设置完成，如果闪退或者出现bug，请清空app数据",Toast.LENGTH_SHORT).show();
        startActivity(new Intent(More.this, MainActivity.class));
        finish();
    }
}
