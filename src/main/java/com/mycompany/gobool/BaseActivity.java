/*
 * Fixes the start order for subclass screens: onCreate sets the layout, creates the presenter,
 * then runs initView and onPrepare, so both can use the views and the presenter; onDestroy
 * detaches the view from the presenter.
 */
package com.mycompany.gobool;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

//activity基类：设置布局，创建presenter，然后初始化view
public abstract class BaseActivity<P extends BaseActivityPresenter> extends AppCompatActivity {
    protected P presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        presenter = initPresent();
        initView();
        onPrepare();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.deleteView();
    }

    protected abstract int getLayout();

    protected abstract P initPresent();

    protected abstract void initView();

    protected abstract void onPrepare();
}
