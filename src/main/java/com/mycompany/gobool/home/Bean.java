/*
 * Carries the entered rate, display refresh, context and clicked button from Home into the model.
 */
package com.mycompany.gobool.home;

import android.content.Context;
import android.view.View;

// 存放变量，用更方便
public class Bean {
    Context ctx;
    Integer rate;
    int refresh;
    View view;
}
