/*
 * Splash screen that fades its layout in over 1.5 seconds, then opens MainActivity and finishes
 * itself. The background image is chosen by the device language. When the launch intent carries
 * FLAG_ACTIVITY_BROUGHT_TO_FRONT, the screen finishes at once with no animation, so an already
 * running task simply returns to the front.
 */
package com.example.tangela.m006_android_project.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.example.tangela.m006_android_project.MainActivity;
import com.example.tangela.m006_android_project.R;

import java.util.Locale;

public class WelcomeActivity extends Activity {
    LinearLayout ly_welcome_bg;
    private View view;
    /**
     * 淡入动画
     */
    private Animation myAnimation_Alpha;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflated root is kept in view so that setAnimation can fade the whole layout.
        view = getLayoutInflater().inflate(R.layout.activity_weclome, null);
        setContentView(view);

        // 如果Activity是被带到前台的，则直接finish
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            setAnimation();
            ly_welcome_bg= (LinearLayout)findViewById(R.id.ly_welcome_bg);
            Locale locale = Locale.getDefault();
            // Only language "zh" gets the Chinese image. Any other language, for example "en" or
            // "fr", gets the English one.
            if (locale.getLanguage().equals("zh")) {
                ly_welcome_bg.setBackgroundResource(R.mipmap.activity_weclome);
            } else {
                ly_welcome_bg.setBackgroundResource(R.mipmap.activity_weclome_en);
            }
        }
    }

    private void setAnimation() {
        // The fade starts at alpha 0.1, so the screen is faintly visible from the first frame
        // rather than blank.
        myAnimation_Alpha = new AlphaAnimation(0.1f, 1.0f);
        myAnimation_Alpha.setDuration(1500);
        myAnimation_Alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Navigation waits for onAnimationEnd so MainActivity opens only after the fade.
                // finish removes the splash screen from the back stack, so Back does not return to
                // it.
                Intent login = new Intent(WelcomeActivity.this, MainActivity.class);
                startActivity(login);
                finish();
            }
        });
        view.startAnimation(myAnimation_Alpha);
    }

}
