/*
 * Shows the about screen: a title bar whose back arrow closes the activity, the app's own version
 * read from the package manager, and a firmware version taken from stored preferences when a
 * device is linked. onCreate stores context and the application object before init runs, because
 * init passes context to SPUtils. HelpBtn is a click handler that receives the clicked view; only
 * the help-center entry reacts.
 */
package com.example.tangela.m006_android_project.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.util.SPUtils;
import com.example.tangela.m006_android_project.util.T;

public class HelpActivity extends AppCompatActivity{

	TextView title;
	ImageView back;
	Context context;
	RelativeLayout rl_title_base;
	MyApplication app;

    TextView tv_app_ver,tv_fimware_ver;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		context=this;
		app=(MyApplication) getApplication();
		init();
	}
	
	private void init() {
		 title = (TextView) this.findViewById(R.id.title);
	     title.setText(getResources().getString(R.string.about));
		 back = (ImageView) this.findViewById(R.id.back);
	       back.setOnClickListener(new View.OnClickListener() {
	   		
	   			@Override
	   			public void onClick(View v) {
	   				finish();
	   				
	   			}
	   		});
		 rl_title_base=(RelativeLayout) this.findViewById(R.id.rl_title_base);
	     rl_title_base.setBackgroundResource(R.color.main_bg);

        tv_app_ver=(TextView) this.findViewById(R.id.tv_app_ver);
        tv_app_ver.setText(getVersion());
        // The firmware label keeps its layout text unless the check below passes:
        // MyApplication.right_ble must be non-null and the saved M006_tv_contect value must equal
        // the tv_contected string.
        tv_fimware_ver=(TextView) this.findViewById(R.id.tv_fimware_ver);
        // firmware version is shown only while a device is connected
        if(!(MyApplication.right_ble==null |
                !SPUtils.get(context,"M006_tv_contect",getResources().getString(R.string.tv_contect)).toString().equals(getResources().getString(R.string.tv_contected)))){
            // SoftwareVer is stored in hundredths and multiplied as a double, so a stored 200
            // displays as "V2.0"; a value never saved falls back to 0.
            tv_fimware_ver.setText("V"+Integer.valueOf(SPUtils.get(context,"SoftwareVer",0).toString())*0.01);
        }
	}

	 /**
	  * Builds "V" plus the package's versionName; if the lookup throws, the
	  * can_not_find_version_name string is returned instead, so callers always get text to
	  * display.
	  */
	 public  String getVersion() {
	        String versionName="";
	        try {
	            // ---get the package info---   
	            PackageManager pm = getPackageManager();
	            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
	            versionName=  "V"+pi.versionName;
	            Log.e("tag", "------"+getPackageName()+"----"+versionName);
	        } catch (Exception e) {
	            e.printStackTrace();
	            versionName = getString(R.string.can_not_find_version_name);
	        }
	        return versionName;
	    }
	public void HelpBtn(View v)
	{ 
		// Only tv_help_center has an action; every other id falls through to nothing.
		switch (v.getId()) {
		case R.id.tv_help_center: 
			T.showShort(context,getResources().getString(R.string.function_no));
			break;
		default:
			break;
		}
	}
}
