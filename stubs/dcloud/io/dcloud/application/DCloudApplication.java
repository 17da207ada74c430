/*
 * 替身（stand-in）：厂商 SDK 的 Application 基类，任何仓库都拿不到。
 * 只提供 MoaiApp 用到的部分：它就是一个普通的 android.app.Application。
 */
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
