/*
 * Builds the byte frames sent to the device. Frames begin with the command byte, most with a
 * length byte next, and some end with an XOR of all earlier bytes. `getbyte` picks a frame by
 * command code and returns null for codes it does not list. Two-byte values go high byte first in
 * the timer frames and low byte first in the song frames. The time frame carries the seconds
 * elapsed since the start of 2000, local time, as hex bytes.
 */
package com.example.tangela.m006_android_project.ble;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Write_ble {

	/**
	 * The `0xE0` case falls through to `0xF0`, so both build the four-byte checksummed frame.
	 */
	public byte[] getbyte(int command, int info) {
		byte[] data = null;
		switch (command) {

			case 0xE0: // 空闲

			case 0xF0: // 测试模式

				data = WritebyFour(command, info); // 4个字节
				break;
			case 0xA1: // 设置时间
				// `info` is ignored here; the frame depends only on the current clock.
				data =settime(); // 6个字节
				break;

			case 0xA0:
			case 0xAB: // 音乐播放时间
			case 0xAC: // 音量
			case 0xAD: // 播放模式
			case 0xB2: //设置闹钟
			case 0xB3: //播放列表
			case 0xB4:
			case 0xB6:
				data =write_two(command, info); // 2个字节
				break;
			case 0xA3: // 定时关机
			case 0xA7: // 歌曲播放
			case 0xA9: // 设置播放歌曲列表
				data = cancel(command, info);//3个字节
				break;

		}
		return data;
	}
	/**
	 * Three bytes: command, a fixed 0x01, then the low 8 bits of `io`.
	 */
	private byte[] cancel(int command, int io) {
		byte[] data = {(byte) command, (byte) 0x01, (byte) io};
		return  data;
	}

	private byte[] write_two(int command, int io) {
		byte[] data = {(byte) command, (byte) io};
		return data;
	}
	/**
	 * Eight bytes. `play_second` goes high byte first, e.g. 300 gives 0x01 and 0x2C; values above
	 * 65535 lose bits when the high byte is cast.
	 */
	public byte[] WriteMusicTimer(int command,int music_state,int start_hour,int start_min,int play_second,int play_list) {
		byte[] data = {(byte) command, 0x06,(byte)music_state,(byte)start_hour,(byte)start_min,(byte)(play_second/256),(byte)(play_second%256),(byte)(play_list)};
		return data;
	}

	/**
	 * Five bytes, with `start_second` high byte first, e.g. 90 gives 0x00 and 0x5A.
	 */
	public byte[] WriteTimer(int command,int time_state,int start_second) {
		byte[] data = {(byte) command, 0x03,(byte)time_state,(byte)(start_second/256),(byte)(start_second%256)};
		return data;
	}

	public byte[] SetMusicVoice(int command,int voice) {
		byte data[] = new byte[5];
		data[0] = (byte)command; //设置命令
		data[1] = (byte)2; //数据长度
		data[2] = (byte)0x0C; //事件
		data[3] =(byte)voice; //音量
		// XOR check of bytes 0 to 3. For command 0xAC and volume 5: 0xAC ^ 0x02 = 0xAE, ^ 0x0C =
		// 0xA2, ^ 0x05 = 0xA7.
		data[4] =(byte)(data[0]^data[1]^data[2]^data[3]);
		return data;
	}

	public byte[] SetMusicPlayMode(int command,int mode) {
		byte data[] = new byte[5];
		data[0] = (byte)command; //设置命令
		data[1] = (byte)2; //数据长度
		data[2] = (byte)0x0D; //事件
		data[3] =(byte)mode; //播放模式
		data[4] =(byte)(data[0]^data[1]^data[2]^data[3]);
		return data;
	}

	public byte[] SetMusicPlayCurrentTime(int command,int mode) {
		byte data[] = new byte[5];
		data[0] = (byte)command; //设置命令
		data[1] = (byte)2; //数据长度
		data[2] = (byte)0x10; //事件
		data[3] =(byte)mode; //播放时间
		data[4] =(byte)(data[0]^data[1]^data[2]^data[3]);
		return data;
	}

 /*
 写闹钟
  */
	public byte[] SetAlarm(int command, int id,int alarm_check,int hour,int min,int ringstyle,int ring,int vol,int alarm_list,int repeat,int dayofweek) {
		// Thirteen bytes with no checksum; byte 3 is 0x01, where `DeleteAlarm` writes 0x00.
		byte data[] = new byte[13];
		data[0] = (byte)command; //设置命令
		data[1] = 0x0b; //数据长度
		data[2] =(byte) id; //闹钟id号
		data[3] = 0x01;  //闹钟设置
		data[4] = (byte)alarm_check;  //闹钟开启/关闭
		data[5] = (byte)hour;  //闹钟时间时/分
		data[6] = (byte)min;
		// With `ringstyle` 1, byte 7 holds the ring's high byte with the top bit set, e.g. ring
		// 300 gives 0x81 and byte 8 gives 0x2C. Any other style sends 0 here, so only the low byte
		// of `ring` goes out.
		if (1 == ringstyle) {
			data[7] = (byte) ((ring / 256) | 0x80);
		} else {
			data[7] =0x00;
		}
		data[8] = (byte) (ring % 256); //铃声id号
		data[9] =(byte)vol; //音量
		data[10] =(byte)alarm_list; //播放列表
		data[11] =(byte)repeat; //重复模式
		data[12] =(byte)dayofweek; //星期几
		return data;
	}
	public byte[] DeleteAlarm(int command, int id,int musiclist) {
		// Same 13-byte layout as `SetAlarm`, but only the command, id and list are filled; every
		// other field is zero.
		byte data[] = new byte[13];
		data[0] = (byte)command; //设置命令
		data[1] = 0x0b; //数据长度
		data[2] =(byte) id; //闹钟id号
		data[3] = 0x00;  //闹钟设置
		data[4] = 0;  //闹钟开启/关闭
		data[5] = 0;  //闹钟时间时/分
		data[6] = 0;
		data[7] = 0;
		data[8] = 0;
		data[9] = 0; //音量
		data[10] =(byte)musiclist; //播放列表
		data[11] = 0; //重复模式
		data[12] = 0; //星期几
		return data;
	}


	private byte[] WritebyFour(int command,int io) {
		byte[] data = new byte[4];
		data[0] = (byte) command;
		data[1] = (byte) 0x01;
		data[2] = (byte) io;
		// Four-byte frame whose last byte is the XOR of the first three.
		data[3] = (byte) (data[0] ^ data[1] ^ data[2]);
		return data;
	}
	public byte[] WritetoSongName(int command, int songId) {
		byte[] data = new byte[6];
		data[0] = (byte) command;
		data[1] = (byte) 0x03;//命令长度
		data[2] = (byte) 0x09;//事件符号
		// Low byte first, e.g. song 513 gives 0x01 and then 0x02.
		data[3] = (byte) (songId  % 256);//Songid低位
		data[4] = (byte) (songId / 256);//Songid高位
		data[5] = (byte) (data[0]^data[1]^data[2]^data[3]^data[4]);
		return data;
	}

	public byte[] WritePlaySongId(int command, int songId){
		byte [] data = new byte[6];
		data[0] = (byte) command;//功能选择
		data[1] = (byte) 0x03;//命令长度
		data[2] = (byte) 0x01;//事件符号
		data[3] = (byte) (songId  % 256);//Songid低位
		data[4] = (byte) (songId / 256);//Songid高位
		data[5] = (byte) (data[0]^data[1]^data[2]^data[3]^data[4]);
		return data;
	}

	private byte[]SetTime() {
		long timer_t = (System.currentTimeMillis() / 1000) - 946656000L;
		byte[] sendata = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
		sendata[0] = (byte) 0xA1;
		sendata[1] = 0x04;
		sendata[2] = (byte) ((timer_t >> 24) & 0xFF);
		sendata[3] = (byte) ((timer_t >> 16) & 0xFF);
		sendata[4] = (byte) ((timer_t >> 8) & 0xFF);
		sendata[5] = (byte) ((timer_t) & 0xFF);
		return sendata;
	}

	/**
	 * Each pair of hex digits becomes one byte, most significant first, after `A1 04`. For
	 * example, 0x2A3B4C5D gives `2a3b4c5d` and then bytes 2A 3B 4C 5D. `toHexString` adds no
	 * leading zeros, so the frame length follows the value.
	 */
	private byte[]settime() {
		int date=0;
		try {
			date=daysBetween();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String datetoHex=Integer.toHexString(date);
		byte[] data= null ;
		int hexsize=0;
		if(datetoHex.length()%2==1){
			hexsize=datetoHex.length()/2+1;
		}else{
			hexsize=datetoHex.length()/2;
		}

		data = new byte[2+hexsize] ;
		data[0]=(byte) 0xA1;
		data[1]=(byte) 0x04;

		for (int i = 0; i < hexsize; i++) {
			String s=datetoHex.substring(i * 2 + 0, i * 2 + 2);
			int result=0;
			for (char c: s.toCharArray()){
				result = (result*16)+Character.digit(c, 16);
			}
			data[i+2]=(byte) result;
		}
		return data;
	}
	/**
	 * 计算从2000-1-1 00:00:00到现在的秒数
	 * @return 秒数
	 * @throws ParseException
	 */
	public int daysBetween() throws ParseException {
		// Both dates are parsed in the default time zone. Formatting and reparsing `now` drops its
		// milliseconds before the difference is divided by 1000. `parseInt` throws
		// `NumberFormatException` once the count exceeds the int range.
		Date aDate = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date smdate = sdf.parse("2000-1-1 00:00:00");
		smdate = sdf.parse(sdf.format(smdate));
		aDate = sdf.parse(sdf.format(aDate));
		Calendar cal = Calendar.getInstance();
		cal.setTime(smdate);
		long time1 = cal.getTimeInMillis();
		cal.setTime(aDate);
		long time2 = cal.getTimeInMillis();
		long between_days=(time2-time1)/1000;
		return Integer.parseInt(String.valueOf(between_days));
	}


}
