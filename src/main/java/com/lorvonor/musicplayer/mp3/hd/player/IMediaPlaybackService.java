/*
 * Carries a music playback service's calls across processes over Binder: the interface lists
 * playback, queue, track-detail, audio-effect and cast operations, Stub receives them on the
 * service side and Proxy sends them from a client. Stub.asInterface returns the service object
 * directly when it is in the caller's process and otherwise wraps the binder in a Proxy. Each
 * Proxy method writes an interface token and its arguments into a Parcel, sends them under a fixed
 * code, then reads a status marker and the result. Stub.onTransact reads the same values in the
 * same order, calls the matching method and writes the marker and result back.
 */
package com.lorvonor.musicplayer.mp3.hd.player;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method corresponds to one transaction code shared by Stub.onTransact and Proxy, so adding,
 * removing or renumbering a method means changing both sides together. The codes do not follow
 * declaration order: duration is code 13 while openFile is code 1. An implementation extends Stub
 * and fills in these methods without touching parcels.
 */
public abstract interface IMediaPlaybackService
  extends IInterface
{
  /**
   * Code 13: nothing is sent but the token, and the reply carries one long after the status
   * marker.
   */
  public abstract long duration()
    throws RemoteException;
  
  /**
   * Code 21: list goes first as a length-prefixed long array, then action as an int, and Stub
   * reads them in that order. Parcel sends a null list as length -1 and createLongArray on the
   * other side rebuilds it as null, so an implementation can receive a null list from a remote
   * caller.
   */
  public abstract void enqueue(long[] list, int action)
    throws RemoteException;
  
  public abstract long getAlbumId()
    throws RemoteException;
  
  public abstract String getAlbumName()
    throws RemoteException;
  
  public abstract long getArtistId()
    throws RemoteException;
  
  public abstract String getArtistName()
    throws RemoteException;
  
  public abstract long getAudioId()
    throws RemoteException;
  
  public abstract int getAudioSessionId()
    throws RemoteException;
  
  /**
   * Code 40: band is sent as an int and the reply is one int. The transport does no range check on
   * band, so whatever the caller passes reaches the implementation.
   */
  public abstract int getBandLevel(int band)
    throws RemoteException;
  
  /**
   * Code 41: the reply is an int array written with writeIntArray, so a null result from the
   * implementation arrives at a remote caller as null, and an array of any length passes through
   * unchanged.
   */
  public abstract int[] getBandLevelRange()
    throws RemoteException;
  
  /**
   * Code 54: the same shape as getBandLevel, one int in and one int out.
   */
  public abstract int getCenterFreq(int band)
    throws RemoteException;
  
  /**
   * Code 46: booleans on this interface travel as an int, 1 for true and 0 for false, and Proxy
   * reads any nonzero value as true.
   */
  public abstract boolean getEqEnabled()
    throws RemoteException;
  
  /**
   * Code 34: no arguments, one int in the reply.
   */
  public abstract int getMediaMountedCount()
    throws RemoteException;
  
  public abstract int getNumberOfBands()
    throws RemoteException;
  
  public abstract int getNumberOfPresets()
    throws RemoteException;
  
  public abstract String getPath()
    throws RemoteException;
  
  /**
   * Code 37: preset goes out as an int and the name comes back through writeString and readString,
   * which keep a null name as null.
   */
  public abstract String getPresetName(int preset)
    throws RemoteException;
  
  /**
   * This method, getQueuePosition, open, play and setShuffleMode declare no RemoteException.
   * Through Proxy they can still throw it, unchecked, so callers are not forced to catch it but
   * may still see it.
   */
  public abstract long[] getQueue();
  
  public abstract int getQueuePosition();
  
  public abstract int getQueueSize()
    throws RemoteException;
  
  public abstract int getRepeatMode()
    throws RemoteException;
  
  public abstract int getShuffleMode()
    throws RemoteException;
  
  /**
   * Code 12: position is sent as an int and the song id comes back as a long.
   */
  public abstract long getSongIdByPos(int position)
    throws RemoteException;
  
  public abstract String getTrackName()
    throws RemoteException;
  
  /**
   * Code 53; its counterpart releaseEqualizerHelper is code 52, and both carry no arguments and no
   * result.
   */
  public abstract void initEqualizerHelper()
    throws RemoteException;
  
  /**
   * Code 56, the highest code the Stub handles; isCastConnected is code 55.
   */
  public abstract void initCast()
    throws RemoteException;
  
  public abstract boolean isBassSupported()
    throws RemoteException;
  
  public abstract boolean isCastConnected()
    throws RemoteException;
  
  public abstract boolean isEqNull()
    throws RemoteException;
  
  public abstract boolean isPlaying()
    throws RemoteException;
  
  public abstract boolean isVirtualizerNull()
    throws RemoteException;
  
  public abstract boolean isEqualizerHelperNull()
    throws RemoteException;
  
  /**
   * Code 23: from is written before to, and Stub reads them in that order into separate locals, so
   * moveQueueItem(2, 5) arrives as from 2, to 5; swapping the reads would deliver from 5, to 2.
   */
  public abstract void moveQueueItem(int from, int to)
    throws RemoteException;
  
  /**
   * Code 11: force is encoded as 1 or 0; prev uses the same encoding under code 10.
   */
  public abstract void next(boolean force)
    throws RemoteException;
  
  /**
   * Code 3: the id array then position, the same layout as enqueue under code 21, so the code
   * alone tells the Stub which of the two to call.
   */
  public abstract void open(long[] list, int position);
  
  /**
   * Code 1: path is sent with writeString, so a null path reaches the implementation as null.
   */
  public abstract void openFile(String path)
    throws RemoteException;
  
  public abstract void pause()
    throws RemoteException;
  
  public abstract void play();
  
  public abstract long position()
    throws RemoteException;
  
  public abstract void prev(boolean force)
    throws RemoteException;
  
  public abstract void refreshSongDetail()
    throws RemoteException;
  
  public abstract void releaseEqualizerHelper()
    throws RemoteException;
  
  /**
   * Code 30: id is a long and the result an int; removeTracksByIds (code 31) takes an array of
   * such ids and removeTracks (code 29) a pair of int positions.
   */
  public abstract int removeTrack(long id)
    throws RemoteException;
  
  public abstract int removeTracks(int first, int last)
    throws RemoteException;
  
  public abstract int removeTracksByIds(long[] ids)
    throws RemoteException;
  
  /**
   * Code 15: the target position and the returned value both travel as longs.
   */
  public abstract long seek(long position)
    throws RemoteException;
  
  public abstract void setBassBoostStrength(int strength)
    throws RemoteException;
  
  /**
   * Code 42: band is written before level and Stub reads band first, so setBandLevel(2, -300)
   * arrives as band 2, level -300.
   */
  public abstract void setBandLevel(int band, int level)
    throws RemoteException;
  
  public abstract void setEnableAllEffects(boolean enabled)
    throws RemoteException;
  
  /**
   * Code 24: index as an int, then play as 1 or 0; setQueuePosition(3, true) sends 3 then 1, and
   * Stub rebuilds index 3 and play true.
   */
  public abstract void setQueuePosition(int index, boolean play)
    throws RemoteException;
  
  public abstract void setRepeatMode(int mode)
    throws RemoteException;
  
  public abstract void setReverbPreset(int preset)
    throws RemoteException;
  
  /**
   * Code 27: mode is a plain int; getShuffleMode's value comes back under code 28, and
   * setRepeatMode and getRepeatMode use codes 32 and 33 in the same way.
   */
  public abstract void setShuffleMode(int mode);
  
  public abstract void setVirtualizerStrength(int strength)
    throws RemoteException;
  
  public abstract void stop()
    throws RemoteException;
  
  /**
   * Code 38; getNumberOfPresets is code 36 and getPresetName code 37.
   */
  public abstract void usePreset(int preset)
    throws RemoteException;
  
  /**
   * Service-side half of the transport: a Binder that is also an IMediaPlaybackService, so the
   * subclass implementing the abstract methods can be handed out as an IBinder and reached either
   * directly in-process or through onTransact from another process. It stays abstract because it
   * implements none of the interface's operations itself.
   */
  public static abstract class Stub
    extends Binder
    implements IMediaPlaybackService
  {
    /**
     * Runs for every implementation, and it is what lets asInterface hand back the object itself
     * to callers in the same process.
     */
    public Stub()
    {
      // Registers this object under the descriptor so that queryLocalInterface on this binder
      // finds it. The descriptor must be the same string every enforceInterface and
      // writeInterfaceToken call uses, or both the in-process lookup and the token checks stop
      // matching.
      attachInterface(this, "com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
    }
    
    /**
     * Turns a raw IBinder into the interface; for a null binder it returns null rather than a
     * Proxy.
     */
    public static IMediaPlaybackService asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      // A binder living in this process answers with the object passed to attachInterface; a
      // binder from another process answers null, which falls through to the Proxy.
      IInterface localInterface = binder.queryLocalInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
      // The instanceof check guards the cast in case an object registered under the same
      // descriptor does not implement this interface; such an object is wrapped in a Proxy
      // instead.
      if ((localInterface != null) && ((localInterface instanceof IMediaPlaybackService))) {
        return (IMediaPlaybackService)localInterface;
      }
      // Each call creates a new Proxy; a Proxy keeps no state beyond the binder, so several
      // wrappers of one binder behave the same.
      return new Proxy(binder);
    }
    
    /**
     * Stub is its own binder, so the interface object and the Binder are the same instance.
     */
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * Dispatches one incoming transaction: code picks the method, data holds the token and
     * arguments written by Proxy, and reply receives the status marker and any result. It returns
     * true for every code it handles and defers the rest to Binder.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Codes 1 through 56 are handled below, and each case mirrors exactly one Proxy method that
      // sends the same number.
      switch (code)
      {
      case 1: 
        // Every case starts by checking the token Proxy writes first; a mismatch throws
        // SecurityException before any argument is read, and the check also moves the read
        // position past the token so the next read lands on the first argument.
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        // readString yields null when the sender wrote a null path.
        openFile(data.readString());
        // writeNoException puts down the status marker that Proxy's readException consumes; it has
        // to come before any result, because Proxy reads the marker first and the value after it.
        reply.writeNoException();
        // Returning true tells Binder the code was handled and the reply is to be sent back.
        return true;
      case 2: 
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        refreshSongDetail();
        reply.writeNoException();
        return true;
      case 3: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        // The array is read before position because Proxy.open writes it first. createLongArray
        // begins by reading an int length, so reading position first would take that length
        // instead: for list {7, 8} and position 1 it would get 2.
        long[] list = data.createLongArray();
        int position = data.readInt();
        open(list, position);
        reply.writeNoException();
        return true;
      }
      case 4: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        int queuePosition = getQueuePosition();
        reply.writeNoException();
        // The result follows the marker, matching Proxy.getQueuePosition, which calls
        // readException before readInt.
        reply.writeInt(queuePosition);
        return true;
      }
      case 5: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        boolean playing = isPlaying();
        reply.writeNoException();
        // Booleans cross as ints: true is written as 1 and false as 0, and the Proxy side counts
        // any nonzero value as true.
        reply.writeInt(playing ? 1 : 0);
        return true;
      }
      case 6: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        int queueSize = getQueueSize();
        reply.writeNoException();
        reply.writeInt(queueSize);
        return true;
      }
      case 7: 
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        stop();
        reply.writeNoException();
        return true;
      case 8: 
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        pause();
        reply.writeNoException();
        return true;
      case 9: 
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        play();
        reply.writeNoException();
        return true;
      case 10: 
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        // force arrives as the int Proxy.prev wrote, 1 or 0, and is turned back into a boolean by
        // comparing with zero.
        prev(data.readInt() != 0);
        reply.writeNoException();
        return true;
      case 11: 
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        next(data.readInt() != 0);
        reply.writeNoException();
        return true;
      case 12: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        // The position argument is read inline, with no range check, so an out-of-range position
        // reaches the implementation as it was sent.
        long songId = getSongIdByPos(data.readInt());
        reply.writeNoException();
        reply.writeLong(songId);
        return true;
      }
      case 13: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        long duration = duration();
        reply.writeNoException();
        reply.writeLong(duration);
        return true;
      }
      case 14: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        long position = position();
        reply.writeNoException();
        reply.writeLong(position);
        return true;
      }
      case 15: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        // Both the requested position and the result use readLong and writeLong, matching the
        // writeLong and readLong in Proxy.seek.
        long target = data.readLong();
        long result = seek(target);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case 16: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        String trackName = getTrackName();
        reply.writeNoException();
        reply.writeString(trackName);
        return true;
      }
      case 17: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        String albumName = getAlbumName();
        reply.writeNoException();
        reply.writeString(albumName);
        return true;
      }
      case 18: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        long albumId = getAlbumId();
        reply.writeNoException();
        reply.writeLong(albumId);
        return true;
      }
      case 19: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        String artistName = getArtistName();
        reply.writeNoException();
        reply.writeString(artistName);
        return true;
      }
      case 20: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        long artistId = getArtistId();
        reply.writeNoException();
        reply.writeLong(artistId);
        return true;
      }
      case 21: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        long[] list = data.createLongArray();
        // list is read on the line above, before data.readInt() runs in the argument list,
        // matching Proxy.enqueue, which writes the array and then action.
        enqueue(list, data.readInt());
        reply.writeNoException();
        return true;
      }
      case 22: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        long[] queue = getQueue();
        reply.writeNoException();
        // writeLongArray writes a null queue as length -1, and Proxy.getQueue's createLongArray
        // turns that back into null.
        reply.writeLongArray(queue);
        return true;
      }
      case 23: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        int from = data.readInt();
        int to = data.readInt();
        moveQueueItem(from, to);
        reply.writeNoException();
        return true;
      }
      case 24: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        int index = data.readInt();
        // index is read into a local first so the two ints are consumed in the order Proxy wrote
        // them; for setQueuePosition(3, true) the reads yield 3 and then 1.
        setQueuePosition(index, data.readInt() != 0);
        reply.writeNoException();
        return true;
      }
      case 25: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        String path = getPath();
        reply.writeNoException();
        reply.writeString(path);
        return true;
      }
      case 26: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        long audioId = getAudioId();
        reply.writeNoException();
        reply.writeLong(audioId);
        return true;
      }
      case 27: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        int mode = data.readInt();
        setShuffleMode(mode);
        reply.writeNoException();
        return true;
      }
      case 28: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        int shuffleMode = getShuffleMode();
        reply.writeNoException();
        reply.writeInt(shuffleMode);
        return true;
      }
      case 29: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        int first = data.readInt();
        int last = data.readInt();
        // first is read before last, so removeTracks(0, 4) arrives as first 0, last 4, and the int
        // result is written after the marker.
        int removed = removeTracks(first, last);
        reply.writeNoException();
        reply.writeInt(removed);
        return true;
      }
      case 30: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        long id = data.readLong();
        int removed = removeTrack(id);
        reply.writeNoException();
        reply.writeInt(removed);
        return true;
      }
      case 31: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        // createLongArray reads the length and then that many longs; a null ids array from the
        // caller arrives as null.
        long[] ids = data.createLongArray();
        int removed = removeTracksByIds(ids);
        reply.writeNoException();
        reply.writeInt(removed);
        return true;
      }
      case 32: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        int mode = data.readInt();
        setRepeatMode(mode);
        reply.writeNoException();
        return true;
      }
      case 33: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        int repeatMode = getRepeatMode();
        reply.writeNoException();
        reply.writeInt(repeatMode);
        return true;
      }
      case 34: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        int mountedCount = getMediaMountedCount();
        reply.writeNoException();
        reply.writeInt(mountedCount);
        return true;
      }
      case 35: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        int sessionId = getAudioSessionId();
        reply.writeNoException();
        reply.writeInt(sessionId);
        return true;
      }
      case 36: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        int presetCount = getNumberOfPresets();
        reply.writeNoException();
        reply.writeInt(presetCount);
        return true;
      }
      case 37: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        String presetName = getPresetName(data.readInt());
        reply.writeNoException();
        reply.writeString(presetName);
        return true;
      }
      case 38: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        int preset = data.readInt();
        usePreset(preset);
        reply.writeNoException();
        return true;
      }
      case 39: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        int bandCount = getNumberOfBands();
        reply.writeNoException();
        reply.writeInt(bandCount);
        return true;
      }
      case 40: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        int band = data.readInt();
        int level = getBandLevel(band);
        reply.writeNoException();
        reply.writeInt(level);
        return true;
      }
      case 41: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        int[] levelRange = getBandLevelRange();
        reply.writeNoException();
        // writeIntArray stores the length before the values, so Proxy.getBandLevelRange rebuilds
        // an array of the same length, or null if the implementation returned null.
        reply.writeIntArray(levelRange);
        return true;
      }
      case 42: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        int band = data.readInt();
        int level = data.readInt();
        setBandLevel(band, level);
        reply.writeNoException();
        return true;
      }
      case 43: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        boolean eqNull = isEqNull();
        reply.writeNoException();
        reply.writeInt(eqNull ? 1 : 0);
        return true;
      }
      case 44: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        boolean helperNull = isEqualizerHelperNull();
        reply.writeNoException();
        reply.writeInt(helperNull ? 1 : 0);
        return true;
      }
      case 45: 
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        // enabled arrives as 1 or 0 from Proxy.setEnableAllEffects.
        setEnableAllEffects(data.readInt() != 0);
        reply.writeNoException();
        return true;
      case 46: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        boolean eqEnabled = getEqEnabled();
        reply.writeNoException();
        reply.writeInt(eqEnabled ? 1 : 0);
        return true;
      }
      case 47: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        boolean bassSupported = isBassSupported();
        reply.writeNoException();
        reply.writeInt(bassSupported ? 1 : 0);
        return true;
      }
      case 48: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        boolean virtualizerNull = isVirtualizerNull();
        reply.writeNoException();
        reply.writeInt(virtualizerNull ? 1 : 0);
        return true;
      }
      case 49: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        int preset = data.readInt();
        setReverbPreset(preset);
        reply.writeNoException();
        return true;
      }
      case 50: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        int strength = data.readInt();
        setVirtualizerStrength(strength);
        reply.writeNoException();
        return true;
      }
      case 51: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        int strength = data.readInt();
        setBassBoostStrength(strength);
        reply.writeNoException();
        return true;
      }
      case 52: 
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        releaseEqualizerHelper();
        reply.writeNoException();
        return true;
      case 53: 
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        initEqualizerHelper();
        reply.writeNoException();
        return true;
      case 54: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        int band = data.readInt();
        int centerFreq = getCenterFreq(band);
        reply.writeNoException();
        reply.writeInt(centerFreq);
        return true;
      }
      case 55: 
      {
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        boolean castConnected = isCastConnected();
        reply.writeNoException();
        reply.writeInt(castConnected ? 1 : 0);
        return true;
      }
      case 56: 
        data.enforceInterface("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        initCast();
        reply.writeNoException();
        return true;
      // INTERFACE_TRANSACTION is the standard Binder code for asking which interface a binder
      // implements; the answer is the descriptor alone, with no token check and no status marker.
      case INTERFACE_TRANSACTION: 
        reply.writeString("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
        return true;
      // Unknown codes, including any above 56, go to Binder.onTransact, which returns false for
      // codes it does not handle.
      default: 
        return super.onTransact(code, data, reply, flags);
      }
    }
    
    /**
     * Client-side half, used when the service lives in another process: each method packs its
     * arguments into a fresh Parcel, makes one transact on the remote binder and unpacks the
     * reply. It holds no state beyond the binder, so calls do not depend on each other.
     */
    private static final class Proxy
      implements IMediaPlaybackService
    {
      /**
       * The binder of the remote Stub; every method sends its transaction through it.
       */
      private IBinder mRemote;
      
      /**
       * Built by Stub.asInterface after the local lookup has failed.
       */
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      /**
       * Returns the wrapped remote binder, not the Proxy, so a caller that passes it on or
       * compares binders gets the object the Proxy wraps.
       */
      public final IBinder asBinder()
      {
        return this.mRemote;
      }
      
      /**
       * Follows the pattern every non-void method here shares: token, arguments, transact with the
       * method's code, readException, then a read of the declared result type. For duration the
       * code is 13 and the result is read with readLong.
       */
      public final long duration()
        throws RemoteException
      {
        // Two pooled parcels per call, one for the request and one for the reply, both handed back
        // in the finally block.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          // The token must be the first thing written, because Stub's enforceInterface reads it
          // before any argument.
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          // Flags 0 makes this a two-way call: the thread waits until Stub has filled reply, and a
          // failure of the binder itself surfaces as RemoteException from transact.
          this.mRemote.transact(13, data, reply, 0);
          // Rethrows an exception the service side wrote into the reply in place of the
          // no-exception marker; on success it steps past the marker so readLong lands on the
          // duration.
          reply.readException();
          return reply.readLong();
        }
        finally
        {
          // The return expression is evaluated before this finally block runs, so the value has
          // already been read when the parcels are recycled, and they are recycled even when
          // transact or readException throws.
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 21: writes the array and then action, the order Stub case 21 reads them in.
       */
      public final void enqueue(long[] list, int action)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          data.writeLongArray(list);
          data.writeInt(action);
          this.mRemote.transact(21, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final long getAlbumId()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(18, data, reply, 0);
          reply.readException();
          return reply.readLong();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final String getAlbumName()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(17, data, reply, 0);
          reply.readException();
          return reply.readString();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final long getArtistId()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(20, data, reply, 0);
          reply.readException();
          return reply.readLong();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final String getArtistName()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(19, data, reply, 0);
          reply.readException();
          return reply.readString();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Unlike most methods here, the whole body, parcel setup included, sits inside a catch of
       * Throwable so this override can drop the RemoteException clause the interface declares.
       * Callers reach the Proxy only through the interface type, where the method still declares
       * RemoteException.
       */
      public final long getAudioId()
      {
        try
        {
          // Obtained inside the outer try, so a failure here also passes through rethrow.
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
            this.mRemote.transact(26, data, reply, 0);
            reply.readException();
            return reply.readLong();
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable thrown)
        {
          // The throw keyword here only tells the compiler the statement cannot complete; rethrow
          // itself throws, and the original Throwable, RemoteException included, reaches the
          // caller unwrapped.
          throw rethrow(thrown);
        }
      }
      
      public final int getAudioSessionId()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(35, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final int getBandLevel(int band)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          data.writeInt(band);
          this.mRemote.transact(40, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 41: createIntArray reads the length Stub wrote and allocates a new array of that
       * size, or returns null for a null one.
       */
      public final int[] getBandLevelRange()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(41, data, reply, 0);
          reply.readException();
          return reply.createIntArray();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final int getCenterFreq(int band)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          data.writeInt(band);
          this.mRemote.transact(54, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 46: result starts false and becomes true only when the reply int is nonzero, so a
       * Stub writing 1 yields true and 0 yields false. isBassSupported, isCastConnected, isEqNull,
       * isPlaying, isVirtualizerNull and isEqualizerHelperNull decode their replies the same way.
       */
      public final boolean getEqEnabled()
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(46, data, reply, 0);
          reply.readException();
          int i = reply.readInt();
          if (i != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final int getMediaMountedCount()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(34, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final int getNumberOfBands()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(39, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final int getNumberOfPresets()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(36, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final String getPath()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(25, data, reply, 0);
          reply.readException();
          return reply.readString();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final String getPresetName(int preset)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          data.writeInt(preset);
          this.mRemote.transact(37, data, reply, 0);
          reply.readException();
          return reply.readString();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 22: through this Proxy the result is a new array built by createLongArray on every
       * call; when asInterface returned the local Stub instead, the caller gets whatever array the
       * implementation returns.
       */
      public final long[] getQueue()
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
            this.mRemote.transact(22, data, reply, 0);
            reply.readException();
            return reply.createLongArray();
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable thrown)
        {
          throw rethrow(thrown);
        }
      }
      
      /**
       * Code 4: one int after the status marker, with the whole call, parcel setup included,
       * wrapped so any throwable leaves through rethrow.
       */
      public final int getQueuePosition()
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
            this.mRemote.transact(4, data, reply, 0);
            reply.readException();
            return reply.readInt();
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable thrown)
        {
          throw rethrow(thrown);
        }
      }
      
      /**
       * Code 6: same reply shape as getQueuePosition, but it declares RemoteException and has no
       * outer catch.
       */
      public final int getQueueSize()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(6, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final int getRepeatMode()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(33, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final int getShuffleMode()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(28, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 12: position goes out as an int and the id comes back as a long.
       */
      public final long getSongIdByPos(int position)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          data.writeInt(position);
          this.mRemote.transact(12, data, reply, 0);
          reply.readException();
          return reply.readLong();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final String getTrackName()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(16, data, reply, 0);
          reply.readException();
          return reply.readString();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 53: a void call with no arguments; readException is still called so an exception
       * raised on the service side reaches the caller instead of being lost.
       */
      public final void initEqualizerHelper()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(53, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 56: the same void, argument-free shape as initEqualizerHelper.
       */
      public final void initCast()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(56, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final boolean isBassSupported()
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(47, data, reply, 0);
          reply.readException();
          int i = reply.readInt();
          if (i != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final boolean isCastConnected()
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(55, data, reply, 0);
          reply.readException();
          int i = reply.readInt();
          if (i != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final boolean isEqNull()
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(43, data, reply, 0);
          reply.readException();
          int i = reply.readInt();
          if (i != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final boolean isPlaying()
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(5, data, reply, 0);
          reply.readException();
          int i = reply.readInt();
          if (i != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final boolean isVirtualizerNull()
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(48, data, reply, 0);
          reply.readException();
          int i = reply.readInt();
          if (i != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final boolean isEqualizerHelperNull()
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(44, data, reply, 0);
          reply.readException();
          int i = reply.readInt();
          if (i != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 23: from then to, each an int, in the order Stub case 23 reads them.
       */
      public final void moveQueueItem(int from, int to)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          data.writeInt(from);
          data.writeInt(to);
          this.mRemote.transact(23, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 11: force is sent as 1 or 0, matching the comparison with zero in Stub case 11.
       */
      public final void next(boolean force)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          data.writeInt(force ? 1 : 0);
          this.mRemote.transact(11, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 3: the array goes first, then position; the layout is the same as enqueue's, so only
       * the code tells the two apart.
       */
      public final void open(long[] list, int position)
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
            data.writeLongArray(list);
            data.writeInt(position);
            this.mRemote.transact(3, data, reply, 0);
            reply.readException();
            return;
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable thrown)
        {
          throw rethrow(thrown);
        }
      }
      
      /**
       * Code 1: path is sent with writeString; the encoding allows a null path, which arrives as
       * null.
       */
      public final void openFile(String path)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          data.writeString(path);
          this.mRemote.transact(1, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final void pause()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(8, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 9 with no arguments; like getQueue, it wraps everything in a catch of Throwable and
       * rethrows.
       */
      public final void play()
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
            this.mRemote.transact(9, data, reply, 0);
            reply.readException();
            return;
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable thrown)
        {
          throw rethrow(thrown);
        }
      }
      
      public final long position()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(14, data, reply, 0);
          reply.readException();
          return reply.readLong();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final void prev(boolean force)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          data.writeInt(force ? 1 : 0);
          this.mRemote.transact(10, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final void refreshSongDetail()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(2, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final void releaseEqualizerHelper()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(52, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 30: id is written as a long and Stub reads it with readLong; the int result follows
       * the marker.
       */
      public final int removeTrack(long id)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          data.writeLong(id);
          this.mRemote.transact(30, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 29: first is written before last, and the int result is read after the marker.
       */
      public final int removeTracks(int first, int last)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          data.writeInt(first);
          data.writeInt(last);
          this.mRemote.transact(29, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 31: ids are sent as a length-prefixed long array, with null allowed.
       */
      public final int removeTracksByIds(long[] ids)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          data.writeLongArray(ids);
          this.mRemote.transact(31, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 15: position is written as a long and the reply is read as a long.
       */
      public final long seek(long position)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          data.writeLong(position);
          this.mRemote.transact(15, data, reply, 0);
          reply.readException();
          return reply.readLong();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final void setBassBoostStrength(int strength)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          data.writeInt(strength);
          this.mRemote.transact(51, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 42: band, then level, both ints.
       */
      public final void setBandLevel(int band, int level)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          data.writeInt(band);
          data.writeInt(level);
          this.mRemote.transact(42, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 45: enabled is encoded as 1 or 0.
       */
      public final void setEnableAllEffects(boolean enabled)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          data.writeInt(enabled ? 1 : 0);
          this.mRemote.transact(45, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 24: index, then play as 1 or 0, the order Stub case 24 reads.
       */
      public final void setQueuePosition(int index, boolean play)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          data.writeInt(index);
          data.writeInt(play ? 1 : 0);
          this.mRemote.transact(24, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final void setRepeatMode(int mode)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          data.writeInt(mode);
          this.mRemote.transact(32, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public final void setReverbPreset(int preset)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          data.writeInt(preset);
          this.mRemote.transact(49, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 27: mode as an int; the outer catch lets this override omit any throws clause while
       * failures still leave through rethrow.
       */
      public final void setShuffleMode(int mode)
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
            data.writeInt(mode);
            this.mRemote.transact(27, data, reply, 0);
            reply.readException();
            return;
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable thrown)
        {
          throw rethrow(thrown);
        }
      }
      
      public final void setVirtualizerStrength(int strength)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          data.writeInt(strength);
          this.mRemote.transact(50, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 7: no arguments and no result.
       */
      public final void stop()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          this.mRemote.transact(7, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 38: preset as a single int.
       */
      public final void usePreset(int preset)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService");
          data.writeInt(preset);
          this.mRemote.transact(38, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      // Rethrows any throwable unchanged from methods that declare no checked exceptions.
      @SuppressWarnings("unchecked")
      private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
        throws T
      {
        // T is inferred as RuntimeException at each call site, so the compiler asks for no checked
        // exception, and the cast is erased, doing nothing at run time. The RuntimeException
        // return type exists only so callers can write throw rethrow(...); the method never
        // returns normally.
        throw (T)thrown;
      }
    }
  }
}
