package com.example.tangela.m006_android_project.listview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The same list as XListView, used by AllMusicListFragment1.
 */
public class XListViewnoDelete extends XListView {

    public XListViewnoDelete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
