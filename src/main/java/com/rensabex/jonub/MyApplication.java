/*
 * Another Application subclass that adds no fields or overrides to android.app.Application.
 */
package com.rensabex.jonub;

import android.app.Application;

public class MyApplication extends Application {
}
