/*
 * Lets the user pick a ring from ten built-in songs or from a user song list, and hands the choice
 * back to the activity that started it. onCreate reads the current "ring" name and "ringstyle"
 * from the launching intent and marks the matching song icon as selected. SettingRingBtn handles
 * taps on the song rows and on the cancel and confirm icons. onActivityResult accepts a song name
 * coming back from TfSongActivity. Ringsong and Ringstyle hold the pending choice shared by all
 * three, and only the confirm icon returns them, under result code 202.
 */
package com.example.tangela.m006_android_project.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.tangela.m006_android_project.R;

public class SettingRingActivity extends AppCompatActivity {

    Context context;
    /**
     * One selection icon per built-in song. Every branch that selects one of them clears the other
     * nine, so at most one is ever shown as selected.
     */
    ImageView iv_song1, iv_song2, iv_song3, iv_song4, iv_song5, iv_song6;
    ImageView iv_song7, iv_song8, iv_song9, iv_song10;
    /**
     * Name of the pending ring. For a built-in song it is the text of R.string.songN; for a user
     * song it is the name received from the intent or from TfSongActivity.
     */
    String Ringsong;
    /**
     * 0 means Ringsong is one of the ten built-in names and 1 means it is a user song. It is
     * returned to the caller under the key "ringstyle".
     */
    int Ringstyle = 0;
    /**
     * Shows the user song's name. It is written only when a user song is chosen and is not cleared
     * when a built-in song is picked later.
     */
    TextView tv_ring_tf;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seting_ring);
        context = this;
        // The views must be looked up before the intent is handled, because every branch below
        // changes their selected state.
        init();

        Intent ring = getIntent();
        String r = ring.getStringExtra("ring");
        // A missing "ringstyle" extra counts as 0, so a caller that passes only "ring" gets the
        // built-in matching path.
        int ringstyle = ring.getIntExtra("ringstyle", 0);

        if (ringstyle == 0) {
            Ringstyle = 0;

            // Matching compares r with the localized song strings, so the caller must pass exactly
            // the text of R.string.songN. If r matches none of the ten, no icon is selected and
            // Ringsong is left unset, which the confirm icon would then return.
            if (r.equals(getResources().getString(R.string.song1))) {
                iv_song1.setSelected(true);
                iv_song2.setSelected(false);
                iv_song3.setSelected(false);
                iv_song4.setSelected(false);
                iv_song5.setSelected(false);
                iv_song6.setSelected(false);
                iv_song7.setSelected(false);
                iv_song8.setSelected(false);
                iv_song9.setSelected(false);
                iv_song10.setSelected(false);
                // Each branch stores the resource text rather than r; the two are equal by the
                // check above, so the value returned does not change.
                Ringsong = getResources().getString(R.string.song1);
            } else if (r.equals(getResources().getString(R.string.song2))) {
                iv_song1.setSelected(false);
                iv_song2.setSelected(true);
                iv_song3.setSelected(false);
                iv_song4.setSelected(false);
                iv_song5.setSelected(false);
                iv_song6.setSelected(false);
                iv_song7.setSelected(false);
                iv_song8.setSelected(false);
                iv_song9.setSelected(false);
                iv_song10.setSelected(false);
                Ringsong = getResources().getString(R.string.song2);
            } else if (r.equals(getResources().getString(R.string.song3))) {
                iv_song1.setSelected(false);
                iv_song2.setSelected(false);
                iv_song3.setSelected(true);
                iv_song4.setSelected(false);
                iv_song5.setSelected(false);
                iv_song6.setSelected(false);
                iv_song7.setSelected(false);
                iv_song8.setSelected(false);
                iv_song9.setSelected(false);
                iv_song10.setSelected(false);
                Ringsong = getResources().getString(R.string.song3);
            } else if (r.equals(getResources().getString(R.string.song4))) {
                iv_song1.setSelected(false);
                iv_song2.setSelected(false);
                iv_song3.setSelected(false);
                iv_song4.setSelected(true);
                iv_song5.setSelected(false);
                iv_song6.setSelected(false);
                iv_song7.setSelected(false);
                iv_song8.setSelected(false);
                iv_song9.setSelected(false);
                iv_song10.setSelected(false);
                Ringsong = getResources().getString(R.string.song4);
            } else if (r.equals(getResources().getString(R.string.song5))) {
                iv_song1.setSelected(false);
                iv_song2.setSelected(false);
                iv_song3.setSelected(false);
                iv_song4.setSelected(false);
                iv_song5.setSelected(true);
                iv_song6.setSelected(false);
                iv_song7.setSelected(false);
                iv_song8.setSelected(false);
                iv_song9.setSelected(false);
                iv_song10.setSelected(false);
                Ringsong = getResources().getString(R.string.song5);
            } else if (r.equals(getResources().getString(R.string.song6))) {
                iv_song1.setSelected(false);
                iv_song2.setSelected(false);
                iv_song3.setSelected(false);
                iv_song4.setSelected(false);
                iv_song5.setSelected(false);
                iv_song6.setSelected(true);
                iv_song7.setSelected(false);
                iv_song8.setSelected(false);
                iv_song9.setSelected(false);
                iv_song10.setSelected(false);
                Ringsong = getResources().getString(R.string.song6);
            } else if (r.equals(getResources().getString(R.string.song7))) {
                iv_song1.setSelected(false);
                iv_song2.setSelected(false);
                iv_song3.setSelected(false);
                iv_song4.setSelected(false);
                iv_song5.setSelected(false);
                iv_song6.setSelected(false);
                iv_song7.setSelected(true);
                iv_song8.setSelected(false);
                iv_song9.setSelected(false);
                iv_song10.setSelected(false);
                Ringsong = getResources().getString(R.string.song7);
            } else if (r.equals(getResources().getString(R.string.song8))) {
                iv_song1.setSelected(false);
                iv_song2.setSelected(false);
                iv_song3.setSelected(false);
                iv_song4.setSelected(false);
                iv_song5.setSelected(false);
                iv_song6.setSelected(false);
                iv_song7.setSelected(false);
                iv_song8.setSelected(true);
                iv_song9.setSelected(false);
                iv_song10.setSelected(false);
                Ringsong = getResources().getString(R.string.song8);
            } else if (r.equals(getResources().getString(R.string.song9))) {
                iv_song1.setSelected(false);
                iv_song2.setSelected(false);
                iv_song3.setSelected(false);
                iv_song4.setSelected(false);
                iv_song5.setSelected(false);
                iv_song6.setSelected(false);
                iv_song7.setSelected(false);
                iv_song8.setSelected(false);
                iv_song9.setSelected(true);
                iv_song10.setSelected(false);
                Ringsong = getResources().getString(R.string.song9);
            } else if (r.equals(getResources().getString(R.string.song10))) {
                iv_song1.setSelected(false);
                iv_song2.setSelected(false);
                iv_song3.setSelected(false);
                iv_song4.setSelected(false);
                iv_song5.setSelected(false);
                iv_song6.setSelected(false);
                iv_song7.setSelected(false);
                iv_song8.setSelected(false);
                iv_song9.setSelected(false);
                iv_song10.setSelected(true);
                Ringsong = getResources().getString(R.string.song10);
            }
        } else {
            // Any non-zero style is treated as a user song. For example, a caller passing
            // ringstyle 2 gets every icon cleared, r shown in tv_ring_tf, and Ringstyle set back
            // to 1 before it is returned.
            iv_song1.setSelected(false);
            iv_song2.setSelected(false);
            iv_song3.setSelected(false);
            iv_song4.setSelected(false);
            iv_song5.setSelected(false);
            iv_song6.setSelected(false);
            iv_song7.setSelected(false);
            iv_song8.setSelected(false);
            iv_song9.setSelected(false);
            iv_song10.setSelected(false);
            tv_ring_tf.setText(r);
            Ringsong = r;
            Ringstyle = 1;
        }


    }

    /**
     * Runs after setContentView, so the lookups resolve against activity_seting_ring. It must
     * finish before any handler touches these fields.
     */
    private void init() {
        tv_ring_tf = (TextView) findViewById(R.id.tv_ring_tf);
        iv_song1 = (ImageView) findViewById(R.id.iv_song1);
        iv_song2 = (ImageView) findViewById(R.id.iv_song2);
        iv_song3 = (ImageView) findViewById(R.id.iv_song3);
        iv_song4 = (ImageView) findViewById(R.id.iv_song4);
        iv_song5 = (ImageView) findViewById(R.id.iv_song5);
        iv_song6 = (ImageView) findViewById(R.id.iv_song6);
        iv_song7 = (ImageView) findViewById(R.id.iv_song7);
        iv_song8 = (ImageView) findViewById(R.id.iv_song8);
        iv_song9 = (ImageView) findViewById(R.id.iv_song9);
        iv_song10 = (ImageView) findViewById(R.id.iv_song10);
    }

    /**
     * Dispatches on the id of the tapped view. Row taps only change the pending choice; nothing
     * reaches the caller until the confirm icon is pressed.
     */
    public void SettingRingBtn(View v) {
        switch (v.getId()) {
            case R.id.iv_setting_ring_delete:
                // Finishes without calling setResult, so the caller receives RESULT_CANCELED with
                // no data and keeps its old ring.
                finish();
                break;
            case R.id.iv_setting_ring_hook:
                Intent i = new Intent();
                i.putExtra("ring", Ringsong);
                i.putExtra("ringstyle", Ringstyle);
                // The caller must check for code 202. It receives whatever Ringsong and Ringstyle
                // hold right now, which is the initial choice from the intent if the user tapped
                // nothing.
                setResult(202, i);
                finish();
                break;
            // Each row case selects its own icon, clears the rest, and sets Ringstyle to 0,
            // replacing any user song chosen earlier. For example, tapping rl_song3 leaves only
            // iv_song3 selected, with Ringsong equal to the song3 text and Ringstyle 0.
            case R.id.rl_song1:
                iv_song1.setSelected(true);
                iv_song2.setSelected(false);
                iv_song3.setSelected(false);
                iv_song4.setSelected(false);
                iv_song5.setSelected(false);
                iv_song6.setSelected(false);
                iv_song7.setSelected(false);
                iv_song8.setSelected(false);
                iv_song9.setSelected(false);
                iv_song10.setSelected(false);
                Ringsong = getResources().getString(R.string.song1);
                Ringstyle=0;
                break;
            case R.id.rl_song2:
                iv_song1.setSelected(false);
                iv_song2.setSelected(true);
                iv_song3.setSelected(false);
                iv_song4.setSelected(false);
                iv_song5.setSelected(false);
                iv_song6.setSelected(false);
                iv_song7.setSelected(false);
                iv_song8.setSelected(false);
                iv_song9.setSelected(false);
                iv_song10.setSelected(false);
                Ringsong = getResources().getString(R.string.song2);
                Ringstyle=0;
                break;
            case R.id.rl_song3:
                iv_song1.setSelected(false);
                iv_song2.setSelected(false);
                iv_song3.setSelected(true);
                iv_song4.setSelected(false);
                iv_song5.setSelected(false);
                iv_song6.setSelected(false);
                iv_song7.setSelected(false);
                iv_song8.setSelected(false);
                iv_song9.setSelected(false);
                iv_song10.setSelected(false);
                Ringsong = getResources().getString(R.string.song3);
                Ringstyle=0;
                break;
            case R.id.rl_song4:
                iv_song1.setSelected(false);
                iv_song2.setSelected(false);
                iv_song3.setSelected(false);
                iv_song4.setSelected(true);
                iv_song5.setSelected(false);
                iv_song6.setSelected(false);
                iv_song7.setSelected(false);
                iv_song8.setSelected(false);
                iv_song9.setSelected(false);
                iv_song10.setSelected(false);
                Ringsong = getResources().getString(R.string.song4);
                Ringstyle=0;
                break;
            case R.id.rl_song5:
                iv_song1.setSelected(false);
                iv_song2.setSelected(false);
                iv_song3.setSelected(false);
                iv_song4.setSelected(false);
                iv_song5.setSelected(true);
                iv_song6.setSelected(false);
                iv_song7.setSelected(false);
                iv_song8.setSelected(false);
                iv_song9.setSelected(false);
                iv_song10.setSelected(false);
                Ringsong = getResources().getString(R.string.song5);
                Ringstyle=0;
                break;
            case R.id.rl_song6:
                iv_song1.setSelected(false);
                iv_song2.setSelected(false);
                iv_song3.setSelected(false);
                iv_song4.setSelected(false);
                iv_song5.setSelected(false);
                iv_song6.setSelected(true);
                iv_song7.setSelected(false);
                iv_song8.setSelected(false);
                iv_song9.setSelected(false);
                iv_song10.setSelected(false);
                Ringsong = getResources().getString(R.string.song6);
                Ringstyle=0;
                break;
            case R.id.rl_song7:
                iv_song1.setSelected(false);
                iv_song2.setSelected(false);
                iv_song3.setSelected(false);
                iv_song4.setSelected(false);
                iv_song5.setSelected(false);
                iv_song6.setSelected(false);
                iv_song7.setSelected(true);
                iv_song8.setSelected(false);
                iv_song9.setSelected(false);
                iv_song10.setSelected(false);
                Ringsong = getResources().getString(R.string.song7);
                Ringstyle=0;
                break;
            case R.id.rl_song8:
                iv_song1.setSelected(false);
                iv_song2.setSelected(false);
                iv_song3.setSelected(false);
                iv_song4.setSelected(false);
                iv_song5.setSelected(false);
                iv_song6.setSelected(false);
                iv_song7.setSelected(false);
                iv_song8.setSelected(true);
                iv_song9.setSelected(false);
                iv_song10.setSelected(false);
                Ringsong = getResources().getString(R.string.song8);
                Ringstyle=0;
                break;
            case R.id.rl_song9:
                iv_song1.setSelected(false);
                iv_song2.setSelected(false);
                iv_song3.setSelected(false);
                iv_song4.setSelected(false);
                iv_song5.setSelected(false);
                iv_song6.setSelected(false);
                iv_song7.setSelected(false);
                iv_song8.setSelected(false);
                iv_song9.setSelected(true);
                iv_song10.setSelected(false);
                Ringsong = getResources().getString(R.string.song9);
                Ringstyle=0;
                break;
            case R.id.rl_song10:
                iv_song1.setSelected(false);
                iv_song2.setSelected(false);
                iv_song3.setSelected(false);
                iv_song4.setSelected(false);
                iv_song5.setSelected(false);
                iv_song6.setSelected(false);
                iv_song7.setSelected(false);
                iv_song8.setSelected(false);
                iv_song9.setSelected(false);
                iv_song10.setSelected(true);
                Ringsong = getResources().getString(R.string.song10);
                Ringstyle=0;
                break;
            case R.id.rl_song_user:
                // Request code 2 is the value onActivityResult checks. The current choice stays as
                // it is until that result arrives.
                Intent song = new Intent(this, TfSongActivity.class);
                startActivityForResult(song,2);
                break;
            default:
                break;
        }
    }

    /**
     * Only request 2 with result 204 changes the choice. Any other result, such as
     * TfSongActivity's cancel icon, which finishes without a result, leaves the previous choice in
     * place.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                switch (resultCode) {
                    case 204:
                        // The name arrives under "TfSong" and becomes a style-1 choice. All ten
                        // icons are cleared so that a built-in song and a user song are never
                        // shown as chosen together.
                        Ringsong = data.getStringExtra("TfSong");
                        Ringstyle=1;
                        tv_ring_tf.setText(Ringsong);
                        iv_song1.setSelected(false);
                        iv_song2.setSelected(false);
                        iv_song3.setSelected(false);
                        iv_song4.setSelected(false);
                        iv_song5.setSelected(false);
                        iv_song6.setSelected(false);
                        iv_song7.setSelected(false);
                        iv_song8.setSelected(false);
                        iv_song9.setSelected(false);
                        iv_song10.setSelected(false);
                        break;
                }
                break;

        }

    }


}
