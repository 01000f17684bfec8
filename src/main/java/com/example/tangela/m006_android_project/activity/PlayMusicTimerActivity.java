/*
 * Lets the user pick how long music should play: one of three preset durations, or a custom hour
 * and minute chosen on two number pickers. onCreate reads the current choice from the "MusicTimer"
 * extra, and init marks the matching row with its check image. PlayDurationBtn then handles every
 * click by view id. A confirmed choice is returned under "PlayMusicTimer" with result code 206,
 * and the activity finishes. SetT builds the text for a custom choice from the hour and minute
 * resource strings.
 */
package com.example.tangela.m006_android_project.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.numberpi.NumberPicker_blue;
import com.example.tangela.m006_android_project.util.MyTimeUtil;

public class PlayMusicTimerActivity extends Activity {

    Context context;

    /*上个界面传过来的时间*/
    String PastTimer;
    /**
     * Panel holding the two pickers; it is visible only while a custom time is being edited.
     */
    LinearLayout ly_custom_np;
    NumberPicker_blue custom_hour, custom_min;

    /**
     * Holds the custom time as "hours:minutes". PlayDurationBtn splits this text on ":" to preload
     * the pickers, so it must keep that format.
     */
    TextView tv_custom_time;

    ImageView iv_time1,iv_time2,iv_time3,iv_time_custom;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play_duration);

        context=PlayMusicTimerActivity.this;

        // The caller must supply this extra, because init calls equals on it and a missing extra
        // would leave it null.
        PastTimer = this.getIntent().getStringExtra("MusicTimer");

        init();
    }

    /*银蛇所有的View*/
    private void init() {

        iv_time1 = (ImageView) findViewById(R.id.iv_time1);
        iv_time2 = (ImageView) findViewById(R.id.iv_time2);
        iv_time3 = (ImageView) findViewById(R.id.iv_time3);
        iv_time_custom = (ImageView) findViewById(R.id.iv_time_custom);

        ly_custom_np = (LinearLayout) findViewById(R.id.ly_custom_np);
        tv_custom_time = (TextView) findViewById(R.id.tv_custom_time);

        custom_hour = (NumberPicker_blue) findViewById(R.id.custom_hour);
        // Hours range 0 to 23 and minutes 0 to 59, so a custom time can be at most 23:59.
        custom_hour.setMaxValue(23);
        custom_hour.setMinValue(0);
        custom_hour.setFocusable(true);
        custom_hour.setFocusableInTouchMode(true);

        custom_min = (NumberPicker_blue) findViewById(R.id.custom_min);
        custom_min.setMaxValue(59);
        custom_min.setMinValue(0);
        custom_min.setFocusable(true);
        custom_min.setFocusableInTouchMode(true);

        // Only the three preset strings are matched exactly; any other value falls through to the
        // custom branch.
        if (PastTimer.equals(getResources().getString(R.string.time1))){
            iv_time1.setVisibility(View.VISIBLE);
            iv_time2.setVisibility(View.INVISIBLE);
            iv_time3.setVisibility(View.INVISIBLE);
            iv_time_custom.setVisibility(View.INVISIBLE);
            ly_custom_np.setVisibility(View.INVISIBLE);
            tv_custom_time.setVisibility(View.INVISIBLE);
        }
        else if (PastTimer.equals(getResources().getString(R.string.time2))){

            iv_time1.setVisibility(View.INVISIBLE);
            iv_time2.setVisibility(View.VISIBLE);
            iv_time3.setVisibility(View.INVISIBLE);
            iv_time_custom.setVisibility(View.INVISIBLE);
            ly_custom_np.setVisibility(View.INVISIBLE);
            tv_custom_time.setVisibility(View.INVISIBLE);
        }
        else if (PastTimer.equals(getResources().getString(R.string.time3))){
            iv_time1.setVisibility(View.INVISIBLE);
            iv_time2.setVisibility(View.INVISIBLE);
            iv_time3.setVisibility(View.VISIBLE);
            iv_time_custom.setVisibility(View.INVISIBLE);
            ly_custom_np.setVisibility(View.INVISIBLE);
            tv_custom_time.setVisibility(View.INVISIBLE);
        }
        else {
            iv_time1.setVisibility(View.INVISIBLE);
            iv_time2.setVisibility(View.INVISIBLE);
            iv_time3.setVisibility(View.INVISIBLE);
            iv_time_custom.setVisibility(View.VISIBLE);
            ly_custom_np.setVisibility(View.INVISIBLE);
            tv_custom_time.setVisibility(View.VISIBLE);
            // Splits the stored text on the hour string and keeps the part before it as hours. It
            // then cuts the rest at the minute string for minutes, so hour 1 and minute 30 display
            // as "1:30". A part that SetT left out (hour or minute 0) shows as 0.
            String hour = getResources().getString(R.string.hour), minute = getResources().getString(R.string.minute);
            String[] hm = PastTimer.contains(hour) ? PastTimer.split(hour, -1) : new String[]{"0", PastTimer};
            tv_custom_time.setText(hm[0]+":"+(hm[1].contains(minute) ? hm[1].split(minute)[0] : "0"));
        }

    }

    public void PlayDurationBtn(View view) {

        // Each preset row shows its own check image and hides the rest. It then returns its preset
        // string and closes the screen.
        switch (view.getId()) {
            case R.id.duration_back:

                this.finish();
                break;

            case R.id.rl_time1:

                iv_time1.setVisibility(View.VISIBLE);
                iv_time2.setVisibility(View.INVISIBLE);
                iv_time3.setVisibility(View.INVISIBLE);
                iv_time_custom.setVisibility(View.INVISIBLE);

                ly_custom_np.setVisibility(View.INVISIBLE);
                tv_custom_time.setVisibility(View.INVISIBLE);

                Intent intent1=new Intent();
                intent1.putExtra("PlayMusicTimer",getResources().getString(R.string.time1));
                // The caller must check for result code 206. The visibility changes just above are
                // seen only briefly before finish.
                setResult(206,intent1);

                this.finish();
                break;

            case R.id.rl_time2:

                iv_time1.setVisibility(View.INVISIBLE);
                iv_time2.setVisibility(View.VISIBLE);
                iv_time3.setVisibility(View.INVISIBLE);
                iv_time_custom.setVisibility(View.INVISIBLE);

                ly_custom_np.setVisibility(View.INVISIBLE);
                tv_custom_time.setVisibility(View.INVISIBLE);

                Intent intent2=new Intent();
                intent2.putExtra("PlayMusicTimer",getResources().getString(R.string.time2));
                setResult(206,intent2);

                this.finish();
                break;

            case R.id.rl_time3:

                iv_time1.setVisibility(View.INVISIBLE);
                iv_time2.setVisibility(View.INVISIBLE);
                iv_time3.setVisibility(View.VISIBLE);
                iv_time_custom.setVisibility(View.INVISIBLE);

                ly_custom_np.setVisibility(View.INVISIBLE);
                tv_custom_time.setVisibility(View.INVISIBLE);

                Intent intent3=new Intent();
                intent3.putExtra("PlayMusicTimer",getResources().getString(R.string.time3));
                setResult(206,intent3);

                this.finish();
                break;

            // Only opens the picker panel and sets no result. If a custom time is already shown,
            // the pickers start from its two numbers.
            case R.id.rl_time_custom:


                ly_custom_np.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(tv_custom_time.getText().toString())){
                    custom_hour.setValue(Integer.valueOf(tv_custom_time.getText().toString().split(":")[0]));

                    custom_min.setValue(Integer.valueOf(tv_custom_time.getText().toString().split(":")[1]));
                }
                break;


            // Hides the panel and the custom label without returning a result. The check images
            // keep their state.
            case R.id.tv_custom_cancle:

                ly_custom_np.setVisibility(View.INVISIBLE);
                tv_custom_time.setVisibility(View.INVISIBLE);

                break;

            case R.id.tv_custom_sure:


                iv_time1.setVisibility(View.INVISIBLE);
                iv_time2.setVisibility(View.INVISIBLE);
                iv_time3.setVisibility(View.INVISIBLE);
                iv_time_custom.setVisibility(View.VISIBLE);

                ly_custom_np.setVisibility(View.INVISIBLE);
                tv_custom_time.setVisibility(View.VISIBLE);

                // The label shows the raw picker values without padding, so hour 1 and minute 5
                // become "1:5".
                tv_custom_time.setText(custom_hour.getValue()+":"+custom_min.getValue());

                Intent intent4=new Intent();

                // The returned value uses SetT's format rather than the label's colon form, so the
                // caller sees hour and minute text.
                intent4.putExtra("PlayMusicTimer",SetT(custom_hour.getValue(),custom_min.getValue()));
                setResult(206,intent4);
                this.finish();
                break;
        }
    }

    /*自定义时间设置*/
    private String SetT(int hour,int min){

        // Parts that are zero are left out. Hour 2 and minute 0 give only the hour part, and hour
        // 0 and minute 0 give an empty string.
        String time ="";

        if (hour > 0){
            // Each number is passed through MyTimeUtil.PutoffZerotiInt before its unit text is
            // appended.
            time = MyTimeUtil.PutoffZerotiInt(hour)+getResources().getString(R.string.hour);
        }

        if (min >0){

            time = time+MyTimeUtil.PutoffZerotiInt(min)+getResources().getString(R.string.minute);

        }

        return time;
    }

    @Override
    protected void onPause() {
        // Only calls through to the base class.
        super.onPause();

    }

}
