/*
 * Holds one video directory entry for a list: its bucket id and name, how many videos it holds, a
 * data string, a date and a new flag, each set and read through plain accessors. It always reports
 * TYPE_DATA as its list item type.
 */
package com.lorvonor.musicplayer.mp3.hd.player.sak.vid;

public class viddir_item implements ListItem {
	private long bucketId;
	private String bucketName;
	private int totalCount;
	private String data;
	private String dateTaken;
	private boolean newTag;
	@Override
	public int getType() {
		return TYPE_DATA;
	}
	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public int getTotalCount() {
		return totalCount;
	}
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
	/**
	 * Returns the same int as getTotalCount.
	 */
	public int getTotalCountString() {
		return totalCount;
	}
	public String getDateTaken() {
		return dateTaken;
	}
	
	public void setDateTaken(String dateTaken) {
		this.dateTaken = dateTaken;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}



	public long getBucketId() {
		return bucketId;
	}

	public void setBucketId(long bucketId) {
		this.bucketId = bucketId;
	}

	public boolean isNewTag() {
		return newTag;
	}

	public void setNewTag(boolean newTag) {
		this.newTag = newTag;
	}
}
