/*
 * Lets the user create or edit one alarm: the "stype" extra picks add mode, which takes its id
 * from "id", or update mode, which loads the row named by "uplistid" from AlarmDB into the
 * widgets. The pickers, day toggles, dialogs and the ring screen's result all write into shared
 * fields (ringstyle, alarm_ring, vol, alarm_list, alarm_repeat, dayofweek), which the save button
 * packs into one app.Write_Alarm call with command 0xa2 while a waiting dialog is shown. The alarm
 * row is written to the database only later, when an "AddAlarm" broadcast arrives and the stored
 * "AddAlarm" preference reads 1. After that, a handler message ends the screen with result 0xcb.
 * Each dialog is inflated once on first use and then reused.
 */
package com.example.tangela.m006_android_project.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.db.AlarmDB;
import com.example.tangela.m006_android_project.db.LoveSongsDB;
import com.example.tangela.m006_android_project.db.MorningSongsDB;
import com.example.tangela.m006_android_project.db.NightSongsDB;
import com.example.tangela.m006_android_project.db.SongsDB;
import com.example.tangela.m006_android_project.numberpi.NumberPicker;
import com.example.tangela.m006_android_project.util.EnglishCharFilter;
import com.example.tangela.m006_android_project.util.SPUtils;
import com.example.tangela.m006_android_project.util.T;
import com.example.tangela.m006_android_project.view.GifView;

import java.util.Calendar;

public class AddAlarmActivity extends Activity implements NumberPicker.Formatter {
	Context context;
	MyApplication app;
	/**
	 * Used only in add mode, where onCreate replaces it with the "id" extra; 1 is also the
	 * fallback when that extra is absent.
	 */
	int alarmId = 1;
	NumberPicker num_hour;
	NumberPicker num_min;
	CheckBox cb_sun, cb_mon, cb_tu, cb_wen, cb_thu, cb_fir, cb_sta;
	/**
	 * Weekday bitmask sent on save: 0x02 Monday, 0x04 Tuesday up to 0x80 Sunday; bit 0x01 is never
	 * set here. It is rebuilt from the day toggles on every save, and the receiver stores whatever
	 * the last save computed.
	 */
	int dayofweek = 0;
	TextView tv_add_alarm_name;
	/**
	 * With ringstyle 0 this is the built-in ring index 1..10, matching SetRing and SetAlarmRing;
	 * otherwise it holds one past app.CurrentTfSongItem, which update mode sets from the stored
	 * value that is also used as the songsDB id.
	 */
	int alarm_ring = 1;
	SeekBar alarm_vol_seekbar;
	/**
	 * Mirrors the seek bar's progress; 20 is kept if the bar is never moved and no stored row is
	 * loaded.
	 */
	int vol = 20;
	/**
	 * Follow-on music list code: 0 all, 1 love, 2 morning, 3 night, 4 nothing (the default);
	 * SetMusicList turns it into a label.
	 */
	int alarm_list = 4;
	/**
	 * Repeat code: 1, 3 or 5, or 0xff for the all_time choice.
	 */
	int alarm_repeat = 1;
	/**
	 * 0 means a built-in ring chosen by name; any other value means the ring comes from the song
	 * tables.
	 */
	int ringstyle = 0;
	ImageView back;
	TextView title;
	AlarmDB alarmDB;
	SongsDB songsDB;
	LoveSongsDB loveSongsDB;
	MorningSongsDB morningSongsDB;
	NightSongsDB nightSongsDB;
	String Stype;
	/**
	 * Set only in update mode; it names the row to load, the id passed to Write_Alarm and the row
	 * the receiver updates.
	 */
	int uplistid;
	TextView tv_add_alarm_times;
	TextView tv_add_alarm_ring;
	TextView tv_add_alarm_after_list;
	Dialog RepeatDialog;
	private RelativeLayout rl_repeat_one;
	private RelativeLayout rl_repeat_three;
	private RelativeLayout rl_repeat_five;
	private RelativeLayout rl_repeat_all;
	private ImageView iv_repeat_one;
	private ImageView iv_repeat_three;
	private ImageView iv_repeat_five;
	private ImageView iv_repeat_all;
	private ImageView iv_repeat_all_music_list;
	private ImageView iv_repeat_love_music_list;
	private ImageView iv_repeat_morning_music_list;
	private ImageView iv_repeat_night_music_list;
	private ImageView iv_repeat_nothing;
	private RelativeLayout rl_repeat_all_music_list;
	private RelativeLayout rl_repeat_love_music_list;
	private RelativeLayout rl_repeat_morning_music_list;
	private RelativeLayout rl_repeat_night_music_list;
	private RelativeLayout rl_repeat_nothing;
	Dialog MusicListDialog;
	/**
	 * Request code for the ring screen, checked in onActivityResult.
	 */
	public final static int REQUEST_ring = 1;
	Dialog EditAlarmNameDialog;
	Dialog WaittingDialog;
	/**
	 * The seven Cb* strings hold either a localized day name or "" and are filled by SetCb just
	 * before each save; their concatenation is parsed again by SetAlarmofweek.
	 */
	String CbMon = "";
	String CbTue = "";
	String CbWen = "";
	String CbThu = "";
	String CbFri = "";
	String CbSat = "";
	String CbSun = "";
	/**
	 * 0 when the chosen follow-on list has songs or "nothing" is chosen; 1 to 4 mark an empty all,
	 * love, morning or night list and make the list dialog's save button show a warning instead of
	 * committing.
	 */
	int IsListNull = 0;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_alarm);
		context = this;
		app = (MyApplication) getApplication();
		Intent add_intent = getIntent();
		// The caller must supply "stype", because the equals calls here and in init throw if it is
		// missing; any value other than "add" or "update" leaves both branches and both save paths
		// inert.
		Stype = add_intent.getStringExtra("stype");
		if (Stype.equals("add")) {
			alarmId = add_intent.getIntExtra("id", 1);
		} else {
			uplistid = add_intent.getIntExtra("uplistid", 0);
		}
		// The receiver is registered only after init, so any "AddAlarm" broadcast finds the
		// pickers, label views and AlarmDB already in place.
		init();
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}

	private void init() {
		alarmDB = new AlarmDB(context);
		songsDB = new SongsDB(context);
		loveSongsDB = new LoveSongsDB(context);
		morningSongsDB = new MorningSongsDB(context);
		nightSongsDB = new NightSongsDB(context);
		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.add_alarm));
		tv_add_alarm_after_list = (TextView) findViewById(R.id.tv_add_alarm_after_list);
		tv_add_alarm_times = (TextView) findViewById(R.id.tv_add_alarm_times);
		tv_add_alarm_ring = (TextView) findViewById(R.id.tv_add_alarm_ring);
		tv_add_alarm_name = (TextView) findViewById(R.id.tv_add_alarm_name);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		num_hour = (NumberPicker) findViewById(R.id.num_hour);
		// Both pickers use this activity's format, so 7 shows as "07".
		num_hour.setFormatter(this);
		num_hour.setMaxValue(23);
		num_hour.setMinValue(0);
		num_hour.setFocusable(true);
		num_hour.setFocusableInTouchMode(true);

		num_min = (NumberPicker) findViewById(R.id.num_min);
		num_min.setFormatter(this);
		num_min.setMaxValue(59);
		num_min.setMinValue(0);
		num_min.setFocusable(true);
		num_min.setFocusableInTouchMode(true);

		cb_sun = (CheckBox) findViewById(R.id.cb_sun);
		cb_mon = (CheckBox) findViewById(R.id.cb_mon);
		cb_tu = (CheckBox) findViewById(R.id.cb_tu);
		cb_wen = (CheckBox) findViewById(R.id.cb_wen);
		cb_thu = (CheckBox) findViewById(R.id.cb_thu);
		cb_fir = (CheckBox) findViewById(R.id.cb_fir);
		cb_sta = (CheckBox) findViewById(R.id.cb_sta);
		// Day toggles use the view's selected state, not the CheckBox checked state; AddAlarmBtn
		// flips it and save reads it, so both must keep using isSelected.
		cb_sun.setSelected(false);
		cb_mon.setSelected(false);
		cb_tu.setSelected(false);
		cb_wen.setSelected(false);
		cb_thu.setSelected(false);
		cb_fir.setSelected(false);
		cb_sta.setSelected(false);

		// Every progress change overwrites vol, so the last position at save time is what is sent.
		alarm_vol_seekbar = (SeekBar) findViewById(R.id.alarm_vol_seekbar);// 声音
		alarm_vol_seekbar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						vol = progress;
					}
				});

		// Column order read from the cursor: 1 hour, 2 minute, 3 weekday mask, 5 ringstyle, 6
		// ring, 7 volume, 8 list, 9 repeat, 10 name. If several rows come back, the last one wins;
		// if none come back, the widgets keep the add-mode defaults without the current time.
		if (Stype.equals("update")) {
			Cursor c = alarmDB.QueryAllAlarmbyId(context, uplistid);
			Log.e("addalarm", "====uplistid====" + uplistid + "==addalarm==c="
					+ c.getCount());
			while (c.moveToNext()) {
				Log.e("addalarm", "====uplistid==cu.getString(0)=="
						+ c.getString(0) + "---" + c.getInt(1) + "---"
						+ c.getInt(2) + "----" + c.getInt(3) + "----"
						+ c.getInt(4) + "----" + c.getInt(5) + "------"
						+ c.getInt(6) + "----" + c.getInt(7) + "---"
						+ c.getInt(8) + "----" + c.getInt(9) + "----"
						+ c.getInt(10));
				num_hour.setValue(c.getInt(1));
				num_min.setValue(c.getInt(2));
				// SetWeek only turns toggles on, which is enough because all seven were cleared
				// just above.
				SetWeek(c.getInt(3));
				ringstyle = c.getInt(5);
				// For ringstyle 0 the stored number becomes a built-in song label; otherwise it is
				// looked up by id in songsDB, and if no row matches, the ring label keeps its
				// layout text.
				if (c.getInt(5) == 0) {
					tv_add_alarm_ring.setText(SetRing(c.getInt(6)));
				} else {
					app.CurrentTfSongItem = c.getInt(6) - 1;
					Cursor cu = songsDB.QuerybyId(context, c.getInt(6));
					while (cu.moveToNext()) {
						tv_add_alarm_ring.setText(cu.getString(0));
						Log.e("addalarm",
								"====uplistid==cu.getString(0)==" + cu.getString(0) + "---");
					}
					cu.close();
				}
				alarm_ring = c.getInt(6);
				// vol is also assigned directly because setProgress fires the listener only when
				// the progress actually changes.
				alarm_vol_seekbar.setProgress(c.getInt(7));
				vol = c.getInt(7);
				tv_add_alarm_after_list.setText(SetMusicList(c.getInt(8)));
				alarm_list = c.getInt(8);
				tv_add_alarm_times.setText(SetRepeatTimes(c.getInt(9)));
				alarm_repeat = c.getInt(9);
				// An empty stored name shows the default alarm label, and that label text is what
				// the receiver later saves as the name.
				if (TextUtils.isEmpty(c.getString(10))) {
					tv_add_alarm_name.setText(getResources().getString(R.string.alarm));
				} else {
					tv_add_alarm_name.setText(c.getString(10));
				}
			}
			c.close();
		} else if (Stype.equals("add")) {
			// New alarms start at the current hour and minute; all other settings keep their field
			// defaults.
			Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);// 小时
			int minute = c.get(Calendar.MINUTE);// 分
			num_hour.setValue(hour);
			num_min.setValue(minute);
		}

	}

	@Override
	public String format(int value) {
		String tmpStr = String.valueOf(value);
		if (value < 10) {
			tmpStr = "0" + tmpStr;
		}
		return tmpStr;
	}

	/**
	 * Decodes the weekday mask into toggles, for example 0x22 selects Monday and Friday; bit 0x01
	 * is ignored.
	 */
	private void SetWeek(int week) {
		if ((week & 0x02) == 0x02) {
			cb_mon.setSelected(true);
		}
		if ((week & 0x04) == 0x04) {
			cb_tu.setSelected(true);
		}
		if ((week & 0x08) == 0x08) {
			cb_wen.setSelected(true);
		}
		if ((week & 0x10) == 0x10) {
			cb_thu.setSelected(true);
		}
		if ((week & 0x20) == 0x20) {
			cb_fir.setSelected(true);
		}
		if ((week & 0x40) == 0x40) {
			cb_sta.setSelected(true);
		}
		if ((week & 0x80) == 0x80) {
			cb_sun.setSelected(true);
		}
	}

	/**
	 * Unknown codes fall back to the "nothing" label, and MusicListDialog later preselects by
	 * comparing against these same labels.
	 */
	private String SetMusicList(int list) {
		String mli = getResources().getString(R.string.nothing);
		switch (list) {
		case 0:
			mli = getResources().getString(R.string.all_music_list);
			break;
		case 1:
			mli = getResources().getString(R.string.love_music_list);
			break;
		case 2:
			mli = getResources().getString(R.string.morning_music_list);
			break;
		case 3:
			mli = getResources().getString(R.string.night_music_list);
			break;
		case 4:
			mli = getResources().getString(R.string.nothing);
			break;
		}
		return mli;
	}

	/**
	 * An unknown code is shown as three_times, while alarm_repeat keeps the raw stored value until
	 * the repeat dialog is saved.
	 */
	private String SetRepeatTimes(int re) {
		String repeat = getResources().getString(R.string.three_times);
		switch (re) {
		case 1:
			repeat = getResources().getString(R.string.one_time);
			break;
		case 3:
			repeat = getResources().getString(R.string.three_times);
			break;
		case 5:
			repeat = getResources().getString(R.string.five_times);
			break;
		case 255:
			repeat = getResources().getString(R.string.all_time);
			break;
		}
		return repeat;
	}

	/**
	 * Single click entry point that dispatches on the tapped view's id.
	 */
	public void AddAlarmBtn(View v) {
		switch (v.getId()) {
		case R.id.ly_add_alarm_ring:
			Intent ring = new Intent(AddAlarmActivity.this,
					SettingRingActivity.class);
			// The current label and ringstyle go to the ring screen so it can show the present
			// choice; its answer comes back through onActivityResult with REQUEST_ring.
			ring.putExtra("ring", tv_add_alarm_ring.getText().toString());
			ring.putExtra("ringstyle", ringstyle);
			startActivityForResult(ring, REQUEST_ring);
			break;
		case R.id.ly_repeat:
			RepeatDialog(tv_add_alarm_times.getText().toString());
			break;
		case R.id.ly_alarm_name:
			EditAlarmDialog(tv_add_alarm_name.getText().toString());
			break;
		case R.id.ly_after_alarm_music:
			MusicListDialog(tv_add_alarm_after_list.getText().toString());
			break;
		// Each day case toggles the selected state only; nothing is sent until save.
		case R.id.cb_sun:
			if (cb_sun.isSelected()) {
				cb_sun.setSelected(false);
			} else {
				cb_sun.setSelected(true);
			}
			break;
		case R.id.cb_mon:
			if (cb_mon.isSelected()) {
				cb_mon.setSelected(false);
			} else {
				cb_mon.setSelected(true);
			}
			break;
		case R.id.cb_tu:
			if (cb_tu.isSelected()) {
				cb_tu.setSelected(false);
			} else {
				cb_tu.setSelected(true);
			}
			break;
		case R.id.cb_wen:
			if (cb_wen.isSelected()) {
				cb_wen.setSelected(false);
			} else {
				cb_wen.setSelected(true);
			}
			break;
		case R.id.cb_thu:
			if (cb_thu.isSelected()) {
				cb_thu.setSelected(false);
			} else {
				cb_thu.setSelected(true);
			}
			break;
		case R.id.cb_fir:
			if (cb_fir.isSelected()) {
				cb_fir.setSelected(false);
			} else {
				cb_fir.setSelected(true);
			}
			break;
		case R.id.cb_sta:
			if (cb_sta.isSelected()) {
				cb_sta.setSelected(false);
			} else {
				cb_sta.setSelected(true);
			}
			break;
		case R.id.add_alarm_save:
			// Because the non-short-circuit | evaluates both sides, SPUtils.get runs even when
			// app.right_ble is null. Save goes on only when right_ble is set and the stored
			// "M006_tv_contect" text equals the tv_contected string.
			if ((app.right_ble == null | !SPUtils.get(context, "M006_tv_contect",getResources().getString(R.string.tv_contect)).toString().equals(getResources().getString(R.string.tv_contected)))) {
				T.showShort(context,getResources().getString(R.string.blue_unconnect));
				return;
			}
			// The waiting dialog stays up until the receiver dismisses it after the "AddAlarm"
			// reply.
			DialogWaitting();
			// Days go through localized strings before becoming bits. For example, Monday and
			// Friday selected gives mon + fir, which SetAlarmofweek turns into 0x02 + 0x20 = 0x22.
			// SetCb and SetAlarmofweek must use the same string resource for each day.
			SetCb(cb_sun.isSelected(), cb_mon.isSelected(),
					cb_tu.isSelected(), cb_wen.isSelected(),
					cb_thu.isSelected(), cb_fir.isSelected(),
					cb_sta.isSelected());
			String cb = CbMon + CbTue + CbWen + CbThu + CbFri + CbSat + CbSun;
			Log.e("tag", "====addalarmactivity==cb==" + cb);
			SetAlarmofweek(cb);
			Log.e("tag", "====addalarmactivity==dayofweek==" + dayofweek
					+ "--ringstyle--" + ringstyle + "--alarm_ring--"
					+ alarm_ring);
			// Both modes send the same fields in the same order; only the alarm id differs,
			// uplistid for update and alarmId for add.
			if (Stype.equals("update")) {
				app.Write_Alarm(0xa2, uplistid, 1, num_hour.getValue(),
						num_min.getValue(), ringstyle, alarm_ring, vol,
						alarm_list, alarm_repeat, dayofweek);
			} else if (Stype.equals("add")) {
				app.Write_Alarm(0xa2, alarmId, 1, num_hour.getValue(),
						num_min.getValue(), ringstyle, alarm_ring, vol,
						alarm_list, alarm_repeat, dayofweek);
			}
			break;
		}
	}

	/**
	 * The icon preselection from the current label happens only when the dialog is first built;
	 * later openings keep whatever icons were last tapped. The four rows behave as a single
	 * choice, and the save button commits both the label and alarm_repeat.
	 */
	public void RepeatDialog(String add_alarm_times) {
		if (RepeatDialog == null) {
			View v = LayoutInflater.from(context).inflate(
					R.layout.dialog_repeat, null);
			rl_repeat_one = (RelativeLayout) v.findViewById(R.id.rl_repeat_one);
			rl_repeat_three = (RelativeLayout) v
					.findViewById(R.id.rl_repeat_three);
			rl_repeat_five = (RelativeLayout) v
					.findViewById(R.id.rl_repeat_five);
			rl_repeat_all = (RelativeLayout) v.findViewById(R.id.rl_repeat_all);

			iv_repeat_one = (ImageView) v.findViewById(R.id.iv_repeat_one);
			iv_repeat_three = (ImageView) v
					.findViewById(R.id.iv_repeat_three);
			iv_repeat_five = (ImageView) v.findViewById(R.id.iv_repeat_five);
			iv_repeat_all = (ImageView) v.findViewById(R.id.iv_repeat_all);
			if (add_alarm_times.equals(getResources().getString(R.string.one_time))) {
				iv_repeat_one.setSelected(true);
				iv_repeat_three.setSelected(false);
				iv_repeat_five.setSelected(false);
				iv_repeat_all.setSelected(false);
			} else if (add_alarm_times.equals(getResources().getString(R.string.three_times))) {
				iv_repeat_one.setSelected(false);
				iv_repeat_three.setSelected(true);
				iv_repeat_five.setSelected(false);
				iv_repeat_all.setSelected(false);
			} else if (add_alarm_times.equals(getResources().getString(R.string.five_times))) {
				iv_repeat_one.setSelected(false);
				iv_repeat_three.setSelected(false);
				iv_repeat_five.setSelected(true);
				iv_repeat_all.setSelected(false);
			} else if (add_alarm_times.equals(getResources().getString(R.string.all_time))) {
				iv_repeat_one.setSelected(false);
				iv_repeat_three.setSelected(false);
				iv_repeat_five.setSelected(false);
				iv_repeat_all.setSelected(true);
			}
			rl_repeat_one.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					iv_repeat_one.setSelected(true);
					iv_repeat_three.setSelected(false);
					iv_repeat_five.setSelected(false);
					iv_repeat_all.setSelected(false);
				}
			});
			rl_repeat_three.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					iv_repeat_one.setSelected(false);
					iv_repeat_three.setSelected(true);
					iv_repeat_five.setSelected(false);
					iv_repeat_all.setSelected(false);
				}
			});
			rl_repeat_five.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					iv_repeat_one.setSelected(false);
					iv_repeat_three.setSelected(false);
					iv_repeat_five.setSelected(true);
					iv_repeat_all.setSelected(false);
				}
			});
			rl_repeat_all.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					iv_repeat_one.setSelected(false);
					iv_repeat_three.setSelected(false);
					iv_repeat_five.setSelected(false);
					iv_repeat_all.setSelected(true);
				}
			});
			v.findViewById(R.id.btn_save_repeat).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// If no icon is selected, for example when the label matched none of
							// the four strings, save changes nothing and only closes the dialog.
							if (iv_repeat_one.isSelected()) {
								tv_add_alarm_times.setText(getResources().getString(R.string.one_time));
								alarm_repeat = 1;
							} else if (iv_repeat_three.isSelected()) {
								tv_add_alarm_times.setText(getResources().getString(R.string.three_times));
								alarm_repeat = 3;
							} else if (iv_repeat_five.isSelected()) {
								tv_add_alarm_times.setText(getResources().getString(R.string.five_times));
								alarm_repeat = 5;
							} else if (iv_repeat_all.isSelected()) {
								tv_add_alarm_times.setText(getResources().getString(R.string.all_time));
								alarm_repeat = 0xff;
							}
							RepeatDialog.dismiss();
						}
					});
			RepeatDialog = new Dialog(context, R.style.WarmRemindDialog);
			RepeatDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			RepeatDialog.setContentView(v);
			RepeatDialog.setCanceledOnTouchOutside(false);
			RepeatDialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Returning false leaves the key unconsumed, so back still closes the dialog
					// through the normal cancel path; only outside taps are blocked.
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					}
					return false;
				}
			});
			Window window = RepeatDialog.getWindow();
			window.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams lp = window.getAttributes();
			// The dialog spans the display width minus 100 pixels, centred.
			lp.width = window.getWindowManager().getDefaultDisplay().getWidth() - 100;
			window.setAttributes(lp);
		}
		RepeatDialog.show();
	}

	/**
	 * Built once like RepeatDialog. Tapping a list row selects it and counts that table's songs,
	 * so an empty table sets IsListNull; the save button then warns instead of committing, and the
	 * user must pick another row to clear the flag.
	 */
	public void MusicListDialog(String add_alarm_after_list) {
		if (MusicListDialog == null) {
			View v = LayoutInflater.from(context).inflate(
					R.layout.dialog_music_list, null);
			rl_repeat_all_music_list = (RelativeLayout) v
					.findViewById(R.id.rl_repeat_all_music_list);
			rl_repeat_love_music_list = (RelativeLayout) v
					.findViewById(R.id.rl_repeat_love_music_list);
			rl_repeat_morning_music_list = (RelativeLayout) v
					.findViewById(R.id.rl_repeat_morning_music_list);
			rl_repeat_night_music_list = (RelativeLayout) v
					.findViewById(R.id.rl_repeat_night_music_list);
			rl_repeat_nothing = (RelativeLayout) v
					.findViewById(R.id.rl_repeat_nothing);

			iv_repeat_all_music_list = (ImageView) v
					.findViewById(R.id.iv_repeat_all_music_list);
			iv_repeat_love_music_list = (ImageView) v
					.findViewById(R.id.iv_repeat_love_music_list);
			iv_repeat_morning_music_list = (ImageView) v
					.findViewById(R.id.iv_repeat_morning_music_list);
			iv_repeat_night_music_list = (ImageView) v
					.findViewById(R.id.iv_repeat_night_music_list);
			iv_repeat_nothing = (ImageView) v
					.findViewById(R.id.iv_repeat_nothing);
			if (add_alarm_after_list.equals(getResources().getString(R.string.all_music_list))) {
				iv_repeat_all_music_list.setSelected(true);
				iv_repeat_love_music_list.setSelected(false);
				iv_repeat_morning_music_list.setSelected(false);
				iv_repeat_night_music_list.setSelected(false);
				iv_repeat_nothing.setSelected(false);
			} else if (add_alarm_after_list.equals(getResources().getString(R.string.love_music_list))) {
				iv_repeat_all_music_list.setSelected(false);
				iv_repeat_love_music_list.setSelected(true);
				iv_repeat_morning_music_list.setSelected(false);
				iv_repeat_night_music_list.setSelected(false);
				iv_repeat_nothing.setSelected(false);
			} else if (add_alarm_after_list.equals(getResources().getString(R.string.morning_music_list))) {
				iv_repeat_all_music_list.setSelected(false);
				iv_repeat_love_music_list.setSelected(false);
				iv_repeat_morning_music_list.setSelected(true);
				iv_repeat_night_music_list.setSelected(false);
				iv_repeat_nothing.setSelected(false);
			} else if (add_alarm_after_list.equals(getResources().getString(R.string.night_music_list))) {
				iv_repeat_all_music_list.setSelected(false);
				iv_repeat_love_music_list.setSelected(false);
				iv_repeat_morning_music_list.setSelected(false);
				iv_repeat_night_music_list.setSelected(true);
				iv_repeat_nothing.setSelected(false);
			} else {
				iv_repeat_nothing.setSelected(true);
				iv_repeat_all_music_list.setSelected(false);
				iv_repeat_love_music_list.setSelected(false);
				iv_repeat_morning_music_list.setSelected(false);
				iv_repeat_night_music_list.setSelected(false);
			}

			rl_repeat_nothing.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Choosing "nothing" never needs songs, so it always clears the empty-list
					// flag.
					IsListNull = 0;
					iv_repeat_nothing.setSelected(true);
					iv_repeat_all_music_list.setSelected(false);
					iv_repeat_love_music_list.setSelected(false);
					iv_repeat_morning_music_list.setSelected(false);
					iv_repeat_night_music_list.setSelected(false);
				}
			});
			rl_repeat_all_music_list.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IsListNull = 0;
					iv_repeat_all_music_list.setSelected(true);
					iv_repeat_love_music_list.setSelected(false);
					iv_repeat_morning_music_list.setSelected(false);
					iv_repeat_night_music_list.setSelected(false);
					iv_repeat_nothing.setSelected(false);
					// The cursor is used only for its row count and is closed at once.
					Cursor all = songsDB.QueryAllSong(context);
					int al = all.getCount();
					all.close();
					if (al == 0) {
						IsListNull = 1;
					}
				}
			});
			rl_repeat_love_music_list.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IsListNull = 0;
					iv_repeat_all_music_list.setSelected(false);
					iv_repeat_love_music_list.setSelected(true);
					iv_repeat_morning_music_list.setSelected(false);
					iv_repeat_night_music_list.setSelected(false);
					iv_repeat_nothing.setSelected(false);
					Cursor love = loveSongsDB.QueryAllSong(context);
					int lo = love.getCount();
					love.close();
					if (lo == 0) {
						IsListNull = 2;
					}
				}
			});
			rl_repeat_morning_music_list
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							IsListNull = 0;
							iv_repeat_all_music_list.setSelected(false);
							iv_repeat_love_music_list.setSelected(false);
							iv_repeat_morning_music_list.setSelected(true);
							iv_repeat_night_music_list.setSelected(false);
							iv_repeat_nothing.setSelected(false);
							Cursor mor = morningSongsDB.QueryAllSong(context);
							int mo = mor.getCount();
							mor.close();
							if (mo == 0) {
								IsListNull = 3;
							}
						}
					});
			rl_repeat_night_music_list.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IsListNull = 0;
					iv_repeat_all_music_list.setSelected(false);
					iv_repeat_love_music_list.setSelected(false);
					iv_repeat_morning_music_list.setSelected(false);
					iv_repeat_night_music_list.setSelected(true);
					iv_repeat_nothing.setSelected(false);
					Cursor ni = nightSongsDB.QueryAllSong(context);
					int nn = ni.getCount();
					ni.close();
					if (nn == 0) {
						IsListNull = 4;
					}
				}
			});
			v.findViewById(R.id.btn_save_music_list).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Only case 0 commits the choice and closes the dialog; cases 1 to 4
							// leave it open with a warning naming the empty list.
							switch (IsListNull) {
							case 0:
								if (iv_repeat_all_music_list.isSelected()) {
									tv_add_alarm_after_list.setText(getResources().getString(R.string.all_music_list));
									alarm_list = 0;
								} else if (iv_repeat_love_music_list.isSelected()) {
									tv_add_alarm_after_list.setText(getResources().getString(R.string.love_music_list));
									alarm_list = 1;
								} else if (iv_repeat_morning_music_list.isSelected()) {
									tv_add_alarm_after_list.setText(getResources().getString(R.string.morning_music_list));
									alarm_list = 2;
								} else if (iv_repeat_night_music_list.isSelected()) {
									tv_add_alarm_after_list.setText(getResources().getString(R.string.night_music_list));
									alarm_list = 3;
								} else {
									tv_add_alarm_after_list.setText(getResources().getString(R.string.nothing));
									alarm_list = 4;
								}
								MusicListDialog.dismiss();
								break;
							case 1:
								T.showLong(context,getResources().getString(R.string.all_music_list_null));
								break;
							case 2:
								T.showLong(context,getResources().getString(R.string.love_music_null));
								break;
							case 3:
								T.showLong(context,getResources().getString(R.string.morning_music_null));
								break;
							case 4:
								T.showLong(context,getResources().getString(R.string.night_music_null));
								break;
							}
						}
					});
			MusicListDialog = new Dialog(context, R.style.WarmRemindDialog);
			MusicListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			MusicListDialog.setContentView(v);
			MusicListDialog.setCanceledOnTouchOutside(false);
			MusicListDialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					}
					return false;
				}
			});
			Window window = MusicListDialog.getWindow();
			window.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = window.getWindowManager().getDefaultDisplay().getWidth() - 100;
			window.setAttributes(lp);
		}
		MusicListDialog.show();
	}

	/**
	 * The field is filled with the current name only when the dialog is first built. Confirming
	 * only changes the label; the name reaches the database from that label's text when the
	 * receiver stores the alarm.
	 */
	private void EditAlarmDialog(String alarm_name) {
		if (EditAlarmNameDialog == null) {
			View v = LayoutInflater.from(context).inflate(R.layout.dialog_alarm_name, null);
			final EditText ed_alarm_name = (EditText) v.findViewById(R.id.ed_alarm_name);
			ed_alarm_name.setText(alarm_name);
			// Input passes through EnglishCharFilter constructed with 16.
			ed_alarm_name.setFilters(new InputFilter[] { new EnglishCharFilter(16) });
			v.findViewById(R.id.tv_alarm_name_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditAlarmNameDialog.dismiss();
				}
			});
			v.findViewById(R.id.tv_alarm_name_sure).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tv_add_alarm_name.setText(ed_alarm_name.getText()
							.toString());
					EditAlarmNameDialog.dismiss();
				}
			});
			EditAlarmNameDialog = new Dialog(context, R.style.WarmRemindDialog);
			EditAlarmNameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			EditAlarmNameDialog.setContentView(v);
			EditAlarmNameDialog.setCanceledOnTouchOutside(false);
			EditAlarmNameDialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					}
					return false;
				}
			});
			Window window = EditAlarmNameDialog.getWindow();
			window.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = window.getWindowManager().getDefaultDisplay().getWidth() - 100;
			window.setAttributes(lp);
		}
		EditAlarmNameDialog.show();
	}

	/**
	 * Only result code 0xca from the ring screen is handled; a null data intent or a missing extra
	 * raises an exception that is caught and printed, leaving the ring unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_ring:
			switch (resultCode) {
			case 0xca:
				try {
					String r = data.getStringExtra("ring");
					ringstyle = data.getIntExtra("ringstyle", 0);
					tv_add_alarm_ring.setText(r);
					// For a built-in ring the returned name is mapped back to 1..10; otherwise
					// alarm_ring becomes one past app.CurrentTfSongItem, read at the moment the
					// result arrives.
					if (ringstyle == 0) {
						SetAlarmRing(r);
					} else {
						alarm_ring = app.CurrentTfSongItem + 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			break;
		}
	}

	/**
	 * Reverse of SetRing: a name equal to the song3 string gives 3, and a name matching none of
	 * the ten gives one past app.CurrentTfSongItem.
	 */
	private void SetAlarmRing(String ring) {
		if (ring.equals(getResources().getString(R.string.song1))) {
			alarm_ring = 1;
		} else if (ring.equals(getResources().getString(R.string.song2))) {
			alarm_ring = 2;
		} else if (ring.equals(getResources().getString(R.string.song3))) {
			alarm_ring = 3;
		} else if (ring.equals(getResources().getString(R.string.song4))) {
			alarm_ring = 4;
		} else if (ring.equals(getResources().getString(R.string.song5))) {
			alarm_ring = 5;
		} else if (ring.equals(getResources().getString(R.string.song6))) {
			alarm_ring = 6;
		} else if (ring.equals(getResources().getString(R.string.song7))) {
			alarm_ring = 7;
		} else if (ring.equals(getResources().getString(R.string.song8))) {
			alarm_ring = 8;
		} else if (ring.equals(getResources().getString(R.string.song9))) {
			alarm_ring = 9;
		} else if (ring.equals(getResources().getString(R.string.song10))) {
			alarm_ring = 10;
		} else {
			alarm_ring = app.CurrentTfSongItem + 1;
		}
	}

	/**
	 * Index 1..10 to built-in ring label; any other value falls back to song1.
	 */
	private String SetRing(int r) {
		String rin = getResources().getString(R.string.song1);
		switch (r) {
		case 1:
			rin = getResources().getString(R.string.song1);
			break;
		case 2:
			rin = getResources().getString(R.string.song2);
			break;
		case 3:
			rin = getResources().getString(R.string.song3);
			break;
		case 4:
			rin = getResources().getString(R.string.song4);
			break;
		case 5:
			rin = getResources().getString(R.string.song5);
			break;
		case 6:
			rin = getResources().getString(R.string.song6);
			break;
		case 7:
			rin = getResources().getString(R.string.song7);
			break;
		case 8:
			rin = getResources().getString(R.string.song8);
			break;
		case 9:
			rin = getResources().getString(R.string.song9);
			break;
		case 10:
			rin = getResources().getString(R.string.song10);
			break;
		}
		return rin;
	}

	/**
	 * Writes each Cb* field fresh on every call, so an unchecked day always becomes "" and cannot
	 * leak from an earlier save.
	 */
	private void SetCb(boolean cbsun, boolean cbmon, boolean cbtue,
			boolean cbwed, boolean cbthu, boolean cbfri, boolean cbsat) {
		if (cbsun) {
			CbSun = getResources().getString(R.string.sun);
		} else {
			CbSun = "";
		}
		if (cbmon) {
			CbMon = getResources().getString(R.string.mon);
		} else {
			CbMon = "";
		}
		if (cbtue) {
			// Tuesday is stored with R.string.thu, and SetAlarmofweek tests R.string.thu for bit
			// 0x04, so the two methods stay in step.
			CbTue = getResources().getString(R.string.thu);
		} else {
			CbTue = "";
		}
		if (cbwed) {
			CbWen = getResources().getString(R.string.wen);
		} else {
			CbWen = "";
		}
		if (cbthu) {
			CbThu = getResources().getString(R.string.thus);
		} else {
			CbThu = "";
		}
		if (cbfri) {
			CbFri = getResources().getString(R.string.fir);
		} else {
			CbFri = "";
		}
		if (cbsat) {
			CbSat = getResources().getString(R.string.sta);
		} else {
			CbSat = "";
		}
	}

	private void SetAlarmofweek(String week) {
		// Reset first, because the mask is rebuilt in full from the string on each save.
		dayofweek = 0;
		if (week.contains(getResources().getString(R.string.mon))) {
			// Each day has its own bit, so += acts like a bitwise OR; all seven days give 0x02 +
			// 0x04 + 0x08 + 0x10 + 0x20 + 0x40 + 0x80 = 0xFE.
			dayofweek += 0x02;
		}
		if (week.contains(getResources().getString(R.string.thu))) {
			dayofweek += 0x04;
		}
		if (week.contains(getResources().getString(R.string.wen))) {
			dayofweek += 0x08;
		}
		if (week.contains(getResources().getString(R.string.thus))) {
			dayofweek += 0x10;
		}
		if (week.contains(getResources().getString(R.string.fir))) {
			dayofweek += 0x20;
		}
		if (week.contains(getResources().getString(R.string.sta))) {
			dayofweek += 0x40;
		}
		if (week.contains(getResources().getString(R.string.sun))) {
			dayofweek += 0x80;
		}
	}

	/**
	 * Waitting
	 */
	private void DialogWaitting() {
		// Built once and reshown on each save; only the receiver dismisses it, though the back key
		// can still cancel it.
		if (WaittingDialog == null) {
			View v = LayoutInflater.from(context).inflate(
					R.layout.dialog_waitting, null);
			GifView gifView_d = ((GifView) v.findViewById(R.id.gifview_d));
			gifView_d.setMovieResource(R.raw.waiting);
			WaittingDialog = new Dialog(context, R.style.WarmRemindDialog);
			WaittingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			WaittingDialog.setContentView(v);
			WaittingDialog.setCanceledOnTouchOutside(false);
			WaittingDialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					}
					return false;
				}
			});
			Window window = WaittingDialog.getWindow();
			window.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = window.getWindowManager().getDefaultDisplay().getWidth() - 100;
			window.setAttributes(lp);
		}
		WaittingDialog.show();
	}

	/**
	 * Message 0 sets result 0xcb with an empty intent and closes the screen; posting it lets
	 * onReceive finish before the activity ends.
	 */
	Handler han = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Intent i = new Intent();
				setResult(0xcb, i);
				finish();
				break;
			}
		}
	};

	/**
	 * Handles the "AddAlarm" reply that follows a save. The stored "AddAlarm" preference must read
	 * 1 for success; then the alarm row is written with the current widget values and the
	 * dayofweek from the last save, and the screen closes. Any other value only shows a failure
	 * message. Either way the waiting dialog is dismissed.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("AddAlarm")) {
				// The context used here is the one passed to onReceive, not the activity field of
				// the same name.
				if (Integer.valueOf(SPUtils.get(context, "AddAlarm", 0).toString()) == 1) {
					if (Stype.equals("update")) {
						alarmDB.UpdateAlarm(context, uplistid, num_hour
								.getValue(), num_min.getValue(), dayofweek, 1,
								ringstyle, alarm_ring, vol, alarm_list,
								alarm_repeat, tv_add_alarm_name.getText()
										.toString());
						T.showShort(context, getResources().getString(R.string.update_alarm_success));
					} else if (Stype.equals("add")) {
						// Add mode also stores its row through UpdateAlarm, keyed by alarmId.
						alarmDB.UpdateAlarm(context, alarmId, num_hour
								.getValue(), num_min.getValue(), dayofweek, 1,
								ringstyle, alarm_ring, vol, alarm_list,
								alarm_repeat, tv_add_alarm_name.getText()
										.toString());
						// Takes the first entry off MyApplication.AlarmIdnoUse and makes the next
						// entry the new AlarmAddId; if the list is now empty, AlarmAddId keeps its
						// old value.
						MyApplication.AlarmIdnoUse.remove(0);
						if (MyApplication.AlarmIdnoUse.size() != 0) {
							MyApplication.AlarmAddId = MyApplication.AlarmIdnoUse.get(0);
						}
						T.showShort(context, getResources().getString(R.string.add_alarm_success));
					}
					han.sendEmptyMessage(0);
				} else {
					T.showShort(context, getResources().getString(R.string.add_alarm_fail));
				}
				if (WaittingDialog != null) {
					WaittingDialog.dismiss();
				}
			}
		}
	};

	/**
	 * Filter that matches only the "AddAlarm" action.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("AddAlarm");
		return intentFilter;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mGattUpdateReceiver != null) {
			// Undoes the registration made in onCreate so the receiver cannot fire after the
			// activity is gone.
			unregisterReceiver(mGattUpdateReceiver);
		}
		// Drops any pending finish message so it cannot run on a destroyed activity.
		han.removeCallbacksAndMessages(null);
	}
}
