/*
 * Shows a toast with the given text for the short or long platform duration, making a new toast on
 * each call.
 */
package com.example.tangela.m006_android_project.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short and long toasts.
 */
public class T {

	public static void showShort(Context context, CharSequence message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showLong(Context context, CharSequence message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
