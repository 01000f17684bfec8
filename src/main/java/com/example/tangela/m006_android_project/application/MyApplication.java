/*
 * Holds app-wide static state and the single link to the "right" device (`right_ble`), and offers
 * static helpers that pass commands to that link. `SetMainActivity` must run first: it sets the
 * `context` and `activity` that `start_right` and `anew_ble` hand to `R_Setble`, and it creates
 * the three shared lists. `start_right` builds the link. Each write helper checks `right_ble` for
 * null, swallows any exception the write throws and, in most cases, then sleeps on the calling
 * thread. `QueryAlarmById` reads one alarm row from `AlarmDB` into an int array.
 */
package com.example.tangela.m006_android_project.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.ble.R_Setble;
import com.example.tangela.m006_android_project.db.AlarmDB;
import com.umeng.commonsdk.UMConfigure;

import java.util.ArrayList;

public class MyApplication extends Application{
	/**
	 * Stays null until `start_right` gets a non-null address, and is set back to null by `delble`;
	 * every static helper tests it before writing.
	 */
	public static R_Setble right_ble=null;
	Activity activity;
    public static Context context;
    public static int al=0;
    public static boolean IsGetSongName=false;
    public static int CurrentGridViewItem = -1;
    public static int CurrentTfSongItem = -1;
    public static int PlayTfSongItem = -1;
    public static int SongId = 0;
    public static boolean IsGetSongLits=false;



	public String isContect;//连接状态
	public String right_mDeviceAddress=null;

	public static int AlarmAddId = 1;
    public static ArrayList<Integer> AlarmIdnoUse;
    public static ArrayList<Integer> AddTimer;

	@Override
	public void onCreate() {
		super.onCreate();
         UMConfigure.init(this,UMConfigure.DEVICE_TYPE_PHONE,"YOUR_UMENG_APP_KEY");//初始化组件化基础库

	}

	public static int GetAllSongItem = 1;
	public static boolean IsGetAllSong = true;
	/**
	 * Replaces `AlarmIdnoUse`, `AddTimer` and `TimerArraylist` with new empty lists, so calling it
	 * again drops their earlier contents; the activity becomes both the instance field and the
	 * static `context`.
	 */
	public void SetMainActivity(Activity Mainactivity){
		this.activity = Mainactivity;
		context=Mainactivity;
        AlarmIdnoUse = new ArrayList<Integer>();
        AddTimer = new ArrayList<Integer>();
        TimerArraylist = new ArrayList<Integer>();

		isContect=activity.getResources().getString(R.string.tv_contect);
	}
	/**
	 * The address is stored even when null, but a link is only built for a non-null one, and
	 * `right_ble` is overwritten by the new link.
	 */
	public void start_right (String right_mDeviceAddress){
		this.right_mDeviceAddress = right_mDeviceAddress;
		if(right_mDeviceAddress !=null)
			right_ble = new R_Setble(context,activity, right_mDeviceAddress,"right");
	}

	public static boolean IsUnbind = false;
	public static boolean IsAnimationPlay = false;
	public static ArrayList<Integer> TimerArraylist;
	/**
	 * Returns false when there is no link; otherwise the result comes from the service's
	 * `refreshDeviceCache`.
	 */
	public boolean Refresh(){
		if(right_ble !=null)
			return right_ble.mBluetoothLeService.refreshDeviceCache();
		return false;
	}
	/**
	 * With no link, `right_ble.del()` throws a `NullPointerException`, which is caught and
	 * printed, and the field stays null.
	 */
	public void delble(){
		try {
			right_ble.del();
			right_ble=null;
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Only acts when a link exists: it unbinds the old one, binds a fresh `R_Setble` to the stored
	 * address, then blocks the caller for 100 ms.
	 */
	public void anew_ble(){
		if(right_ble !=null) {
			right_ble.del();
			right_ble = new R_Setble(context, activity, right_mDeviceAddress, "right");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The write can throw when the service is not bound yet; that exception is dropped. The 100 ms
	 * sleep runs even with no link, so back-to-back calls are at least 100 ms apart.
	 */
	public static void Write_ble(int command, int io){
		 try {
			 if(right_ble!=null)
				 right_ble.Write(command, io);
		 } catch (Exception e) {
			 
		 }
			 try {
				 Thread.sleep(100);
			 } catch (InterruptedException e) {
				 e.printStackTrace();
			 }
		 
}
	/**
	 * Unlike most write helpers, this one and the two song helpers below return at once without
	 * sleeping.
	 */
	public static void DeleteAlarm(int command, int id, int musiclist){
		try {
			if(right_ble!=null)
				right_ble.DeleteAlarm(command, id, musiclist);
		} catch (Exception e) {

		}
	}
	public static void WritetoSongName(int command, int SongId){
		 try {
			 if(right_ble!=null)
			 right_ble.WritetoSongName(command,SongId);
		 } catch (Exception e) {
			 
		 }
	}
	public static void WritePlaySongId(int command, int SongId){
		try {
			if(right_ble!=null)
			right_ble.WritePlaySongId(command, SongId);
		} catch (Exception e) {

		}
	}

	public static void WriteMusicVoice(int command,int voice){
		 try {
			 if(right_ble!=null)
			 right_ble.WriteMusicVoice(command,voice);
		 } catch (Exception e) {
			 
		 }
			 try {
				 Thread.sleep(100);
			 } catch (InterruptedException e) {
				 e.printStackTrace();
			 }
		 
}
	public static void WriteMusicTimer(int command,int music_state,int start_hour,int start_min,int play_second,int play_list){
		 try {
			 if(right_ble!=null)
			 right_ble.WriteMusicTimer(command,music_state,start_hour,start_min,play_second,play_list);
		 } catch (Exception e) {

		 }
			 try {
				 Thread.sleep(100);
			 } catch (InterruptedException e) {
				 e.printStackTrace();
			 }
		 
}
	public static void WriteTimer(int command,int time_state,int start_second){
		 try {
			 if(right_ble!=null)
			 right_ble.WriteTimer(command,time_state,start_second);
		 } catch (Exception e) {

		 }
			 try {
				 Thread.sleep(100);
			 } catch (InterruptedException e) {
				 e.printStackTrace();
			 }
		 
}
	public static void WriteMusicPlayMode(int command,int mode){
		 try {
			 if(right_ble!=null)
			 right_ble.WriteMusicPlayMode(command,mode);
		 } catch (Exception e) {
			 
		 }
			 try {
				 Thread.sleep(100);
			 } catch (InterruptedException e) {
				 e.printStackTrace();
			 }
	}
	/**
	 * This helper pauses 200 ms rather than the 100 ms used elsewhere.
	 */
	public static void SetMusicPlayCurrentTime(int command,int mode){
		try {
			if(right_ble!=null)
			right_ble.SetMusicPlayCurrentTime(command,mode);
		} catch (Exception e) {

		}
			 try {
				 Thread.sleep(200);
			 } catch (InterruptedException e) {
				 e.printStackTrace();
			 }
	}
	
	public static void Write_Alarm(int command,int id,int alarm_check,int hour,int min,int ringstyle,int ring,int vol,int alarm_list,int repeat,int dayofweek){
		try {
			if(right_ble!=null)
			 right_ble.WriteAlarm(command, id,alarm_check,hour,min,ringstyle,ring,vol,alarm_list,repeat,dayofweek);
		 } catch (Exception e) {

		 }
			 try {
				 Thread.sleep(100);
			 } catch (InterruptedException e) {
				 e.printStackTrace();
			 }
		 
}
	/**
	 * The caller's byte array goes to the link as it is, with no framing added.
	 */
	public static void WriteMusicList(byte[] musicBtye){
		try {
			if(right_ble!=null)
			 right_ble.WriteMusicList(musicBtye);
		 } catch (Exception e) {

		 }
			 try {
				 Thread.sleep(100);
			 } catch (InterruptedException e) {
				 e.printStackTrace();
			 }

}

	/**
	 * Returns nine zeros when no row matches; if several rows match, the loop leaves the last
	 * row's values. Index order follows cursor columns 0 to 8, and the cursor is closed before
	 * returning.
	 */
	public static int[] QueryAlarmById(Context context, int id){
		int[] Alarm = new int[9];

		AlarmDB alarmDB = new AlarmDB(context);
		Cursor c = alarmDB.QueryAllAlarmbyId(context,id);

		while (c.moveToNext()){
			Alarm[0] = c.getInt(0);		        //获取当前闹钟id号
			Alarm[1] = c.getInt(1);             //开启状态
			Alarm[2] = c.getInt(2);             //时
			Alarm[3] = c.getInt(3);             //分
			Alarm[4] = c.getInt(4);             //重复模式
			Alarm[5] = c.getInt(5);    //铃声id号
			Alarm[6] = c.getInt(6);            //音量
			Alarm[7] = c.getInt(7);		     //播放列表
			Alarm[8] = c.getInt(8);    //重复日期
		}
		c.close();
		return  Alarm;
	}
}
