package com.lorvonor.musicplayer.mp3.hd.player.equalizer;

import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;

import java.util.ArrayList;

/**
 * Creates and controls the equalizer, bass boost and virtualizer for one audio session. Every
 * control call is a no-op while its effect is null or unsupported.
 */
public class EqualizerHelperClass {

    public static final String BASS_ENABLE_SUCCESS = "BASS_ENABLE_SUCCESS";
    private final SharedPreferences prefs;
    private final String tag = getClass().getSimpleName();
    private boolean bassBoostSupported;
    private BassBoost bassBoost;
    private Equalizer equalizer;
    private EqualizerBand equalizerBand;
    private boolean equalizerSupported;
    private boolean reverbSupported;
    private boolean resourcesInitialized;
    private PresetReverb presetReverb;
    private Virtualizer virtualizer;
    private boolean virtualizerSupported;

    public EqualizerHelperClass(int paramInt, SharedPreferences prefs2) {
        this.prefs = prefs2;
        this.bassBoostSupported = false;
        this.virtualizerSupported = false;
        this.reverbSupported = false;
        this.resourcesInitialized = false;
        this.equalizerSupported = false;
        // Detection must run before the API check, which can only turn flags on.
        detectEffects();
        try {
            // Effects are not queried below API 18, so assume all of them are available
            if (Build.VERSION.SDK_INT < 18) {
                this.bassBoostSupported = true;
                this.virtualizerSupported = true;
                this.reverbSupported = true;
                this.equalizerSupported = true;
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }

        StringBuilder localStringBuilder2 = new StringBuilder().append("Bass Boost Supported ");
        boolean bool2 = this.bassBoostSupported;
        localStringBuilder2.append(bool2);

        localStringBuilder2 = new StringBuilder().append(" virtualizer supported ");
        bool2 = this.virtualizerSupported;
        localStringBuilder2.append(bool2);

        localStringBuilder2 = new StringBuilder().append("PresetReverb Supported ");
        bool2 = this.reverbSupported;
        localStringBuilder2.append(bool2);

        localStringBuilder2 = new StringBuilder().append("Equalizer Supported ");
        bool2 = this.equalizerSupported;
        localStringBuilder2.append(bool2);

        try {
            // The effect fields are still null here. This call only resets resourcesInitialized.
            releaseAudioFXResources();
        } catch (Exception localException) {
            localException.printStackTrace();
            return;
        }
        try {
            if (this.equalizerSupported) {
                // paramInt is the audio session id. 2147483647 is Integer.MAX_VALUE, the highest
                // priority, so this instance asks to take control of the effect.
                this.equalizer = new Equalizer(2147483647, paramInt);
                // EqualizerBand reads its counts from the equalizer that was just created, so it
                // must come after it.
                this.equalizerBand = new EqualizerBand(getEq());

            }
        } catch (Exception localException) {
            localException.printStackTrace();
        } catch (Throwable localException) {
            localException.printStackTrace();
        }
        try {
            if (this.bassBoostSupported) {
                this.bassBoost = new BassBoost(2147483647, paramInt);
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        } catch (Throwable localException) {
            localException.printStackTrace();
        }
        try {
            if (this.virtualizerSupported) {
                this.virtualizer = new Virtualizer(2147483647, paramInt);
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        } catch (Throwable localException) {
            localException.printStackTrace();
        }
        // This is set even if every effect failed to be created.
        this.resourcesInitialized = true;
    }

    /**
     * A flag is only ever set to true here. Effects that are not listed keep false.
     */
    private void detectEffects() {
        try {
            if (Build.VERSION.SDK_INT >= 18) {
                AudioEffect.Descriptor[] arrayOfDescriptor = AudioEffect.queryEffects();
                int i = arrayOfDescriptor.length;
                int j = 0;
                while (j < i) {
                    AudioEffect.Descriptor localDescriptor = arrayOfDescriptor[j];

                    StringBuilder localStringBuilder1 = new StringBuilder().append("Effect is ").append(localDescriptor.name).append("  and type is ");
                    String s = localDescriptor.type.toString();
                    localStringBuilder1.append(s);
                    if (localDescriptor.type.equals(AudioEffect.EFFECT_TYPE_BASS_BOOST)) {
                        this.bassBoostSupported = true;
                    } else if (localDescriptor.type.equals(AudioEffect.EFFECT_TYPE_VIRTUALIZER)) {
                        this.virtualizerSupported = true;
                    } else if (localDescriptor.type.equals(AudioEffect.EFFECT_TYPE_PRESET_REVERB)) {
                        this.reverbSupported = true;
                    } else if (localDescriptor.type.equals(AudioEffect.EFFECT_TYPE_EQUALIZER)) {
                        this.equalizerSupported = true;
                    }
                    ++j;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Array position i is applied as band i. Level values are in millibels. If there are more
     * values than bands, setBandLevel throws. The loop then stops and the later values are not
     * applied.
     */
    public void applySavedEqObj(EqualizerActivity.obj_preset obj) {
        if (obj != null) {
            try {
                short[] ashort = obj.getValues();
                for (short eqBand = 0; eqBand < ashort.length; eqBand++) {
                    this.setBandLevel(eqBand, ashort[eqBand]);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void enableBassBoost(boolean paramBoolean) {
        try {
            boolean bool = true;
            if ((this.bassBoostSupported) && (this.bassBoost != null)) {
                int i = this.bassBoost.setEnabled(paramBoolean);
                // bool stays true only when enabling and setEnabled returned 0, which is
                // AudioEffect.SUCCESS.
                if (i != 0 || !paramBoolean) {
                    bool = false;
                }
                // Records the first successful enable. This method never writes the flag back to
                // false.
                if ((this.prefs != null) && bool && !this.prefs.getBoolean("BASS_ENABLE_SUCCESS", false)) {
                    this.prefs.edit().putBoolean("BASS_ENABLE_SUCCESS", true).apply();

                    new StringBuilder().append(paramBoolean).append("BASS BOOST ENABLE SUCCESS ");
                }

                StringBuilder localStringBuilder = new StringBuilder().append(paramBoolean).append("BASS BOOST ENABLED ").append(i);
                localStringBuilder.append("return val ").append(bool);
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        } catch (Throwable localException) {
            localException.printStackTrace();
        }
    }

    /**
     * The Equalizer reports this in milliHertz. The result is 0 when no equalizer exists.
     */
    public int getCenterFreq(int paramInt) {
        int i = 0;
        if ((this.equalizerSupported) && (this.equalizer != null)) {
            i = (int) this.equalizer.getCenterFreq((short) paramInt);
        }

        return i;
    }

    public Equalizer getEq() {
        return this.equalizer;
    }

    public EqualizerBand getEqualizerBandProperties() {
        return this.equalizerBand;
    }

    /**
     * Returns "---" when there is no equalizer.
     */
    public String getPresetName(int paramInt) {
        String s = "---";
        if (this.equalizer != null) {
            s = this.equalizer.getPresetName((short) paramInt);
        }

        return s;
    }

    /**
     * -1 means there is no reverb instance.
     */
    public int getReverbId() {
        int i = -1;
        if ((this.reverbSupported) && (this.presetReverb != null)) {
            i = this.presetReverb.getId();

        }

        return i;
    }

    /**
     * The count comes from equalizerBand, which falls back to 10 presets. With a null equalizer
     * each name is "---". If equalizerBand is null, the exception is caught and the list comes
     * back empty.
     */
    public ArrayList<String> getSystemPresetNames() {
        ArrayList<String> localList1 = new ArrayList();
        try {
            if (this.equalizerSupported) {
                int nopresets = this.equalizerBand.getNo_presets();
                for (int x = 0; x < nopresets; x++) {
                    localList1.add(this.getPresetName((short) x));
                }
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        return localList1;
    }

    public boolean isBassBoostSupported() {
        return this.bassBoostSupported;
    }

    public boolean isResourcesInitialized() {
        return this.resourcesInitialized;
    }

    public boolean isVirtualizerSupported() {
        return this.virtualizerSupported;
    }

    public boolean isVirtualizernull() {

        if (this.virtualizer == null) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Each field is nulled after release, so a second call does nothing. If one release throws,
     * the later effects stay held and the flag keeps its value.
     */
    public void releaseAudioFXResources() {
        try {
            if (this.equalizer != null) {
                this.equalizer.release();
                this.equalizer = null;
            }

            if (this.bassBoost != null) {
                this.bassBoost.release();
                this.bassBoost = null;
            }

            if (this.virtualizer != null) {
                this.virtualizer.release();
                this.virtualizer = null;
            }

            if (this.presetReverb != null) {
                this.presetReverb.release();
                this.presetReverb = null;
            }


            this.resourcesInitialized = false;
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    public void setBandLevel(short paramShort1, short paramShort2) {
        if (this.equalizer != null) {
            this.equalizer.setBandLevel(paramShort1, paramShort2);
        }

    }

    /**
     * The short cast wraps values outside the short range. For example, 40000 becomes -25536.
     */
    public void setBassBoostStrength(int paramInt) {
        if ((this.bassBoostSupported) && (this.bassBoost != null)) {
            this.bassBoost.setStrength((short) paramInt);
        }

    }

    /**
     * The order is equalizer, bass boost, virtualizer, reverb. Bass boost goes through
     * enableBassBoost, so it also updates the success preference.
     */
    public void setEnableAllEffects(boolean status) {
        try {
            if ((this.equalizerSupported) && (this.equalizer != null)) {
                int val = this.equalizer.setEnabled(status);

                StringBuilder localStringBuilder = new StringBuilder().append(status).append("EQUALIZER ENABLED ").append(val);
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        } catch (Throwable localException) {
            localException.printStackTrace();
        }
        this.enableBassBoost(status);
        try {
            if ((this.virtualizerSupported) && (this.virtualizer != null)) {
                int val = this.virtualizer.setEnabled(status);

                StringBuilder localStringBuilder = new StringBuilder().append(status).append("Virtualizer ENABLED ").append(val);
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        } catch (Throwable localException) {
            localException.printStackTrace();
        }
        try {
            if ((this.reverbSupported) && (this.presetReverb != null)) {
                int val = this.presetReverb.setEnabled(status);

                StringBuilder localStringBuilder = new StringBuilder().append(status).append("presetReverb ENABLED ").append(val);
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        } catch (Throwable localException) {
            localException.printStackTrace();
        }
    }

    public void setIsResourcesInitialized(boolean initialized) {
        this.resourcesInitialized = initialized;
    }

    public void setReverbPreset(int paramInt) {
        if ((this.reverbSupported) && (this.presetReverb != null)) {
            this.presetReverb.setPreset((short) paramInt);
        }

    }

    public void setVirtualizerStrength(int strength) {
        if ((this.virtualizerSupported) && (this.virtualizer != null)) {
            this.virtualizer.setStrength((short) strength);
        }
    }

    public void usePreset(int paramInt) {
        if (this.equalizer != null) {
            this.equalizer.usePreset((short) paramInt);
        }

    }
}
