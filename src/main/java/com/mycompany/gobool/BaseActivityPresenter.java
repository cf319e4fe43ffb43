/*
 * Presenter base tied to a BaseActivity subtype; subclasses define view removal.
 */
package com.mycompany.gobool;

//presenter基类
public abstract class BaseActivityPresenter<T extends BaseActivity> {
    protected abstract void deleteView();
}
