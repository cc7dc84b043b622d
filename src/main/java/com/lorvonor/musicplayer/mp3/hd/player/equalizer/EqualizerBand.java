package com.lorvonor.musicplayer.mp3.hd.player.equalizer;

import android.media.audiofx.Equalizer;

/**
 * Holds band and preset counts read from an Equalizer. The defaults stay in place when the
 * equalizer is null or the read throws.
 */
public class EqualizerBand {
	private int[] bandLevelRange;
	private int minLevel = -1500;
    private int maxLevel = 1500;
	private int numBands = 5;
	private int numPresets = 10;
	private int numSliders;

	public EqualizerBand(Equalizer paramEqualizer) {
		readEqualizer(paramEqualizer);
	}

	/**
	 * Fields are assigned as reading goes, so a failure partway leaves a mix of read and default
	 * values. numSliders is never set here.
	 */
	private void readEqualizer(Equalizer paramEqualizer) {
		int i;
		if (paramEqualizer != null) {
			try {
				short[] arrayOfShort = paramEqualizer.getBandLevelRange();
				this.bandLevelRange = new int[arrayOfShort.length];
				i = 0;
				while (true) {
					int i1;
					if (i >= arrayOfShort.length) {
						i1 = paramEqualizer.getNumberOfBands();
						this.numBands = i1;
						i1 = paramEqualizer.getNumberOfPresets();
						this.numPresets = i1;
						// getBandLevelRange gives two entries, [min, max], in millibels. Index 0
						// is the lower bound and index 1 the upper bound.
						this.minLevel = this.bandLevelRange[0];
						this.maxLevel = this.bandLevelRange[1];
						break;
					}
					this.bandLevelRange[i] = (int) arrayOfShort[i];
					++i;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public int[] getBandlevelRange() {
		return this.bandLevelRange;
	}

	public int getMax_level() {
		return this.maxLevel;
	}

	public int getMin_level() {
		return this.minLevel;
	}

	public int getNo_presets() {
		return this.numPresets;
	}

	public int getNum_bands() {
		return this.numBands;
	}

	public int getNum_sliders() {
		return this.numSliders;
	}

	public void setMax_level(int paramInt) {
		this.maxLevel = paramInt;
	}

	public void setMin_level(int paramInt) {
		this.minLevel = paramInt;
	}

	public void setNo_presets(int paramInt) {
		this.numPresets = paramInt;
	}

	public void setNum_bands(int paramInt) {
		this.numBands = paramInt;
	}

	public void setNum_sliders(int paramInt) {
		this.numSliders = paramInt;
	}
}
