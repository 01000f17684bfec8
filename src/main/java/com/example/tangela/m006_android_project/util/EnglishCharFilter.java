package com.example.tangela.m006_android_project.util;

import android.text.InputFilter;

/**
 * Caps the text at max characters.
 */
public class EnglishCharFilter extends InputFilter.LengthFilter {

	public EnglishCharFilter(int max) {
		super(max);
	}
}
