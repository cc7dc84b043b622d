/*
 * Holds one video's id, title, duration, URI string, path and date taken, and travels in intents
 * as a Parcelable; Act_vid_ply reads id, path and title from a list of them. As a list row it
 * always reports TYPE_DATA. The parcel carries id, title, duration, path and videoUri, in that
 * order.
 */
package com.lorvonor.musicplayer.mp3.hd.player.sak.vid;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoItem implements Parcelable, ListItem {
    /**
     * Android uses this to rebuild items from a parcel, for example in
     * getParcelableArrayListExtra, and to allocate typed arrays for them.
     */
    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        public final VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        public final VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };
    private final String duration;
    private final long id;
    private final String path;
    private final String title;
    private final String videoUri;
    private String dateTaken;

    public VideoItem(long id, String title, String duration, String videoUri, String path, String dateTaken) {
        this.id = id;
        this.title = title;
        this.duration = duration;
        this.videoUri = videoUri;
        this.path = path;
        this.dateTaken = dateTaken;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; path comes before videoUri
     * here, which is not the order of the public constructor's arguments.
     */
    private VideoItem(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.duration = in.readString();
        this.path = in.readString();
        this.videoUri = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public String getDateTaken() {
        return this.dateTaken;
    }

    public String getDuration() {
        return this.duration;
    }

    public long getId() {
        return this.id;
    }

    public String getPath() {
        return this.path;
    }

    public String getTitle() {
        return this.title;
    }

    public String getVideoUri() {
        return this.videoUri;
    }

    /**
     * The write order is the contract for the private constructor, so any change must be made in
     * both.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeString(this.duration);
        dest.writeString(this.path);
        dest.writeString(this.videoUri);
    }

    public int getType() {
        return ListItem.TYPE_DATA;
    }
}
