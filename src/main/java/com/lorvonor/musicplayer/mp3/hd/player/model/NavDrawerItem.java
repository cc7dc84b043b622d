/*
 * Holds one navigation drawer entry: a title and a flag for showing a notification marker, each
 * readable and replaceable through plain getters and setters.
 */
package com.lorvonor.musicplayer.mp3.hd.player.model;

public class NavDrawerItem {
	private boolean showNotify;
	private String title;

	public NavDrawerItem() {
	}

	public NavDrawerItem(boolean showNotify, String title) {
		this.showNotify = showNotify;
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public boolean isShowNotify() {
		return this.showNotify;
	}

	public void setShowNotify(boolean showNotify) {
		this.showNotify = showNotify;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
