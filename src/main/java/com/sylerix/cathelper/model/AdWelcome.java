package com.sylerix.cathelper.model;

/** an entry of the config's launch_list */
public class AdWelcome {
	private String picture;
	private int duration;
	private String url;

	public String getPicture() {
		return picture;
	}

	public int getDuration() {
		return duration;
	}

	public String getUrl() {
		return url;
	}
}
