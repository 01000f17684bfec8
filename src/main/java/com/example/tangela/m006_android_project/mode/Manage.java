package com.example.tangela.m006_android_project.mode;

/**
 * One stored timer: its shown time ("<n>"+minute), name, icon, TimerDB id and whether its row is
 * checked in ManageActivity.
 */
public class Manage {

	private String time;

	private String manage_style;

	private int imgId;

	private int id;

	private boolean isChecked;

	public Manage(String time, String manage_style, int imgId, int id) {
		this.time = time;
		this.manage_style = manage_style;
		this.imgId = imgId;
		this.id = id;
	}

	public String getTime() {
		return time;
	}

	public String getManage_style() {
		return manage_style;
	}

	public int getImgId() {
		return imgId;
	}

	public int getId() {
		return id;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean checked) {
		isChecked = checked;
	}
}
