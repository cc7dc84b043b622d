/*
 * Holds one Equalizer's band count, preset count and level range, read once at construction. It
 * falls back to five bands, ten presets and ±1500 when the equalizer is null or a read throws.
 * Setters let callers override any value afterwards.
 */
package com.lorvonor.musicplayer.mp3.hd.player.equalizer;

import android.media.audiofx.Equalizer;

public class EqualizerBand {
	private int[] bandLevelRange;
	/**
	 * Default level limits are kept when no equalizer could be read. They share the millibel unit
	 * of Equalizer.getBandLevelRange.
	 */
	private int minLevel = -1500;
    private int maxLevel = 1500;
	private int numBands = 5;
	private int numPresets = 10;
	/**
	 * This value is never read from the equalizer, so it stays 0 until setNumSliders is called.
	 */
	private int numSliders;

	public EqualizerBand(Equalizer equalizer) {
		readEqualizer(equalizer);
	}

	private void readEqualizer(Equalizer equalizer) {
		int i;
		// When an equalizer call throws partway through, the fields set so far keep their new
		// values and the rest keep their defaults. bandLevelRange stays null when the equalizer is
		// null.
		if (equalizer != null) {
			try {
				short[] levelRange = equalizer.getBandLevelRange();
				this.bandLevelRange = new int[levelRange.length];
				i = 0;
				while (true) {
					int count;
					if (i >= levelRange.length) {
						count = equalizer.getNumberOfBands();
						this.numBands = count;
						count = equalizer.getNumberOfPresets();
						this.numPresets = count;
						// getBandLevelRange returns {min, max}, so index 0 is the lowest and index
						// 1 the highest allowed band level.
						this.minLevel = this.bandLevelRange[0];
						this.maxLevel = this.bandLevelRange[1];
						break;
					}
					this.bandLevelRange[i] = (int) levelRange[i];
					++i;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public int[] getBandLevelRange() {
		return this.bandLevelRange;
	}

	public int getMaxLevel() {
		return this.maxLevel;
	}

	public int getMinLevel() {
		return this.minLevel;
	}

	public int getNumPresets() {
		return this.numPresets;
	}

	public int getNumBands() {
		return this.numBands;
	}

	public int getNumSliders() {
		return this.numSliders;
	}

	public void setMaxLevel(int level) {
		this.maxLevel = level;
	}

	public void setMinLevel(int level) {
		this.minLevel = level;
	}

	public void setNumPresets(int count) {
		this.numPresets = count;
	}

	public void setNumBands(int count) {
		this.numBands = count;
	}

	public void setNumSliders(int count) {
		this.numSliders = count;
	}
}
