/*
 * Stand-in for com.baidu.frontia.FrontiaApplication (Baidu Frontia SDK, not served by any
 * registry). RenraBexApplication only extends it and calls super.onCreate(); here it is a
 * plain Application.
 */
package com.baidu.frontia;

import android.app.Application;

/**
 * No members: subclasses get plain Application behaviour, with no SDK setup in onCreate.
 */
public class FrontiaApplication extends Application {
}
