/*
 * Callback carrying either a typed result or a failure message.
 */
package com.mycompany.gobool;

//回调接口
public interface ValueCallBack<T>{
    void onSuccess(T t);
    void onFail(String v);
}
