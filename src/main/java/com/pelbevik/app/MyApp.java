package com.pelbevik.app;

import android.content.Context;

/**
 * 上下文持有。
 * 用静态引用持有 Application context。
 */
public class MyApp {
    public static Context context;
}
