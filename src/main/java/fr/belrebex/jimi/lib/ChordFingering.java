/*
 * Computes a guitar fingering, one fret per string, for a ChordSymbol from each string's open
 * note. Stored voicings from VoicingTable are tried first; otherwise each string's fret comes from
 * the chord's root and flag bits. A slash bass is then placed on the lowest or second string when
 * it lies near the other frets, and FretRange measures that span.
 */
package fr.belrebex.jimi.lib;

import app.main.CommonUtils;

import java.util.Arrays;

public abstract class ChordFingering
{
	public static class FretRange
	{
		public byte low, high;

		/**
		 * Only positive entries count, so open (0) and negative strings are ignored. For example,
		 * {-1, 3, 2, 0, 1, 0} gives low 1 and high 3; with no fretted string both end as 0.
		 */
		public void setRange(byte[] fingering)
		{
			high = 0;
			low = 127;
			for (int i = 0; i < fingering.length; i++)
			{
				if (fingering[i] > 0)
				{
					low = (byte) Math.min(low, fingering[i]);
					high = (byte) Math.max(high, fingering[i]);
				}
			}
			if (low == 127)
				low = 0;
		}

		@Override
		public String toString()
		{
			return "(" + low + ", " + high + ")";
		}
	}

	/**
	 * Open string notes of the standard tuning.
	 */
	public static final byte[] standardTuning = {
			Pitch.midiOf((byte) 4, 2),
			Pitch.midiOf((byte) 9, 2),
			Pitch.midiOf((byte) 2, 3),
			Pitch.midiOf((byte) 7, 3),
			Pitch.midiOf((byte) 11, 3),
			Pitch.midiOf((byte) 4, 4)
	};

	public static void computeFingering(ChordSymbol chord, byte[] reference, byte[] fingering)
	{
		// fingering is filled in place and must match reference in length.
		if (fingering.length != reference.length)
			throw new IllegalArgumentException();

		// Try voicings first
		// Just for default instrument tuning

		if (!Arrays.equals(reference, ChordFingering.standardTuning) ||
				!VoicingTable.applyVoicing(chord, fingering))
		{
			// Try base note voicing with custom bass
			if (chord.bass == null || !VoicingTable.applyVoicing(new ChordSymbol(chord.root, null, chord.flags), fingering))
			{
				// Compute fingering
				for (int i = 0; i < fingering.length; i++)
				{
					// With a bass, string 0 gets the bass note's fret (0 to 11) and is not
					// searched.
					if (i == 0 && chord.bass != null)
					{
						fingering[0] = (byte) CommonUtils.floorMod(chord.bass.getShiftedPitch(true) - reference[0], 12);
						continue;
					}

					// 127 is above any mod-12 result, so the first candidate always replaces it.
					fingering[i] = (byte) 127;

					// Bit 0 is set, so offset 0 (the root) is always tried, and bit j of
					// chord.flags means an offset of j + 1. For example, flags 5 becomes 0b1011,
					// which tries offsets 0, 1 and 3; the string takes the lowest of the three
					// frets.
					int flags = (chord.flags << 1) | 1;
					int index = 0;
					do
					{
						byte note = (byte) CommonUtils.floorMod(chord.root.getShiftedPitch(true) + index - reference[i], 12);
						if (note < fingering[i])
							fingering[i] = note;
						do
						{
							index++;
							flags >>= 1;
						}
						while ((flags & 1) == 0 && flags != 0);
					}
					while (flags != 0);
				}
			}

			// Put the bass on the lowest or second string if it fits the fret range

			if (chord.bass != null)
			{
				FretRange range = new FretRange();
				range.setRange(fingering);
				byte fret = (byte) CommonUtils.floorMod(chord.bass.getShiftedPitch(true) - reference[0], 12);
				// The bass is kept only within four frets of the fretted span, both ends
				// exclusive: with low 1 and high 3 its fret must be 0 to 4. Otherwise string 1 is
				// tried and string 0 is muted with -1; if neither fits, the fingering is left
				// unchanged.
				if (fret > range.high - 4 && fret < range.low + 4)
				{
					fingering[0] = fret;
				}
				else
				{
					fret = (byte) CommonUtils.floorMod(chord.bass.getShiftedPitch(true) - reference[1], 12);
					if (fret > range.high - 4 && fret < range.low + 4)
					{
						fingering[0] = (byte) -1;
						fingering[1] = fret;
					}
				}
			}
		}
	}
}
