/*
 * Finds which standard audio effects the device offers, then attaches an Equalizer, BassBoost and
 * Virtualizer at top priority to one audio session. Support flags, effect instances and
 * resourcesInitialized are shared by every method. Each setter or getter checks its flag and
 * instance first, so it quietly does nothing or returns a fallback value when an effect is missing
 * or has been released. After releaseAudioFXResources, those calls stay no-ops until a new
 * instance is built. SharedPreferences only records whether bass boost was ever enabled
 * successfully.
 */
package com.lorvonor.musicplayer.mp3.hd.player.equalizer;

import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;

import java.util.ArrayList;

public class EqualizerHelperClass {

    public static final String BASS_ENABLE_SUCCESS = "BASS_ENABLE_SUCCESS";
    private final SharedPreferences prefs;
    private final String tag = getClass().getSimpleName();
    /**
     * The four support flags start false and are set by detectEffects, or all forced true below
     * API 18.
     */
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

    public EqualizerHelperClass(int audioSessionId, SharedPreferences prefs) {
        this.prefs = prefs;
        this.bassBoostSupported = false;
        this.virtualizerSupported = false;
        this.reverbSupported = false;
        this.resourcesInitialized = false;
        this.equalizerSupported = false;
        // Detection must run before the flags decide which effects get created below.
        detectEffects();
        try {
            // Effects are not queried below API 18, so assume all of them are available
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                this.bassBoostSupported = true;
                this.virtualizerSupported = true;
                this.reverbSupported = true;
                this.equalizerSupported = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        StringBuilder supportLog = new StringBuilder().append("Bass Boost Supported ");
        boolean supported = this.bassBoostSupported;
        supportLog.append(supported);

        supportLog = new StringBuilder().append(" virtualizer supported ");
        supported = this.virtualizerSupported;
        supportLog.append(supported);

        supportLog = new StringBuilder().append("PresetReverb Supported ");
        supported = this.reverbSupported;
        supportLog.append(supported);

        supportLog = new StringBuilder().append("Equalizer Supported ");
        supported = this.equalizerSupported;
        supportLog.append(supported);

        try {
            releaseAudioFXResources();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            if (this.equalizerSupported) {
                // Integer.MAX_VALUE is the highest priority, so this instance asks to take control
                // of the effect.
                this.equalizer = new Equalizer(Integer.MAX_VALUE, audioSessionId);
                // The band properties are read from the new equalizer, so they stay null if its
                // construction throws.
                this.equalizerBand = new EqualizerBand(getEq());

            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if (this.bassBoostSupported) {
                this.bassBoost = new BassBoost(Integer.MAX_VALUE, audioSessionId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if (this.virtualizerSupported) {
                this.virtualizer = new Virtualizer(Integer.MAX_VALUE, audioSessionId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // This is set once all three creation attempts finish, even when some of them failed.
        this.resourcesInitialized = true;
    }

    /**
     * Matches each descriptor's effect type UUID against the four standard types. Several entries
     * of the same type just set the same flag again. Any other types are ignored.
     */
    private void detectEffects() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                AudioEffect.Descriptor[] descriptors = AudioEffect.queryEffects();
                int count = descriptors.length;
                int index = 0;
                while (index < count) {
                    AudioEffect.Descriptor descriptor = descriptors[index];

                    StringBuilder effectLog = new StringBuilder().append("Effect is ").append(descriptor.name).append("  and type is ");
                    String type = descriptor.type.toString();
                    effectLog.append(type);
                    if (descriptor.type.equals(AudioEffect.EFFECT_TYPE_BASS_BOOST)) {
                        this.bassBoostSupported = true;
                    } else if (descriptor.type.equals(AudioEffect.EFFECT_TYPE_VIRTUALIZER)) {
                        this.virtualizerSupported = true;
                    } else if (descriptor.type.equals(AudioEffect.EFFECT_TYPE_PRESET_REVERB)) {
                        this.reverbSupported = true;
                    } else if (descriptor.type.equals(AudioEffect.EFFECT_TYPE_EQUALIZER)) {
                        this.equalizerSupported = true;
                    }
                    ++index;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Preset values are applied by position, so value i goes to band i. If any call throws, the
     * loop stops at that band, and earlier bands keep their new levels.
     */
    public void applySavedEqObj(EqualizerActivity.obj_preset preset) {
        if (preset != null) {
            try {
                short[] levels = preset.getValues();
                for (short eqBand = 0; eqBand < levels.length; eqBand++) {
                    this.setBandLevel(eqBand, levels[eqBand]);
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

    /**
     * Only an enable call that returns AudioEffect.SUCCESS counts as a success. For example,
     * enable=true with result 0 gives enabled=true, while enable=false always gives false.
     */
    public void enableBassBoost(boolean enable) {
        try {
            boolean enabled = true;
            if ((this.bassBoostSupported) && (this.bassBoost != null)) {
                int result = this.bassBoost.setEnabled(enable);
                // enabled stays true only when enabling and setEnabled returned
                // AudioEffect.SUCCESS.
                if (result != AudioEffect.SUCCESS || !enable) {
                    enabled = false;
                }
                // The flag is written only the first time a successful enable happens. The literal
                // key is the same as BASS_ENABLE_SUCCESS.
                if ((this.prefs != null) && enabled && !this.prefs.getBoolean("BASS_ENABLE_SUCCESS", false)) {
                    this.prefs.edit().putBoolean("BASS_ENABLE_SUCCESS", true).apply();

                    new StringBuilder().append(enable).append("BASS BOOST ENABLE SUCCESS ");
                }

                StringBuilder enableLog = new StringBuilder().append(enable).append("BASS BOOST ENABLED ").append(result);
                enableLog.append("return val ").append(enabled);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the band's centre frequency in milliHertz from Equalizer.getCenterFreq, or 0 when no
     * equalizer is available.
     */
    public int getCenterFreq(int band) {
        int freq = 0;
        if ((this.equalizerSupported) && (this.equalizer != null)) {
            freq = (int) this.equalizer.getCenterFreq((short) band);
        }

        return freq;
    }

    public Equalizer getEq() {
        return this.equalizer;
    }

    public EqualizerBand getEqualizerBandProperties() {
        return this.equalizerBand;
    }

    /**
     * Returns "---" when no equalizer exists. The preset number is narrowed to short.
     */
    public String getPresetName(int preset) {
        String name = "---";
        if (this.equalizer != null) {
            name = this.equalizer.getPresetName((short) preset);
        }

        return name;
    }

    /**
     * Returns -1 when reverb is unsupported or no PresetReverb instance is held.
     */
    public int getReverbId() {
        int id = -1;
        if ((this.reverbSupported) && (this.presetReverb != null)) {
            id = this.presetReverb.getId();

        }

        return id;
    }

    /**
     * The list position matches the equalizer preset number, which equtils relies on. If
     * equalizerBand is null, the thrown exception is caught and the list comes back empty.
     */
    public ArrayList<String> getSystemPresetNames() {
        ArrayList<String> names = new ArrayList();
        try {
            if (this.equalizerSupported) {
                int numPresets = this.equalizerBand.getNumPresets();
                for (int x = 0; x < numPresets; x++) {
                    names.add(this.getPresetName((short) x));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return names;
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

    public boolean isVirtualizerNull() {

        if (this.virtualizer == null) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Each effect is released and nulled, so the guarded methods become no-ops afterwards. Later
     * effects are skipped if an earlier release throws.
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBandLevel(short band, short level) {
        if (this.equalizer != null) {
            this.equalizer.setBandLevel(band, level);
        }

    }

    public void setBassBoostStrength(int strength) {
        if ((this.bassBoostSupported) && (this.bassBoost != null)) {
            this.bassBoost.setStrength((short) strength);
        }

    }

    /**
     * Effects are switched in this order: equalizer, bass boost, virtualizer, reverb. Each step
     * has its own try block so one failure does not stop the rest. Bass boost goes through
     * enableBassBoost, so enabling it can also record the success flag.
     */
    public void setEnableAllEffects(boolean status) {
        try {
            if ((this.equalizerSupported) && (this.equalizer != null)) {
                int result = this.equalizer.setEnabled(status);

                StringBuilder enableLog = new StringBuilder().append(status).append("EQUALIZER ENABLED ").append(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        this.enableBassBoost(status);
        try {
            if ((this.virtualizerSupported) && (this.virtualizer != null)) {
                int result = this.virtualizer.setEnabled(status);

                StringBuilder enableLog = new StringBuilder().append(status).append("Virtualizer ENABLED ").append(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if ((this.reverbSupported) && (this.presetReverb != null)) {
                int result = this.presetReverb.setEnabled(status);

                StringBuilder enableLog = new StringBuilder().append(status).append("presetReverb ENABLED ").append(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setIsResourcesInitialized(boolean initialized) {
        this.resourcesInitialized = initialized;
    }

    public void setReverbPreset(int preset) {
        if ((this.reverbSupported) && (this.presetReverb != null)) {
            this.presetReverb.setPreset((short) preset);
        }

    }

    public void setVirtualizerStrength(int strength) {
        if ((this.virtualizerSupported) && (this.virtualizer != null)) {
            this.virtualizer.setStrength((short) strength);
        }
    }

    /**
     * The preset number is narrowed to short and passed straight to the equalizer. Callers must
     * keep it below getNumPresets.
     */
    public void usePreset(int preset) {
        if (this.equalizer != null) {
            this.equalizer.usePreset((short) preset);
        }

    }
}
