/*
 * Maps chord symbols to packed six-entry voicings and copies the best one into a caller's array.
 * The static block fills one map whose keys are ChordSymbol values compared by root, bass and
 * flags; keys with a given root hold fixed voicings, keys with a null root hold shapes written
 * from 0 that can be shifted to any root. Each voicing is stored as one int of 4-bit entries by
 * packNibbles and read back by unpackNibbles. applyVoicing tries the exact key first, then the
 * root-less key, transposing each candidate and keeping the one whose lowest entry ends lowest.
 */
package fr.belrebex.jimi.lib;

import java.util.HashMap;
import java.util.Map;

/** Voicing table
*/
abstract class VoicingTable {

// Private attributes

	/** Voicings, root-position or transposable */
	final private static Map voicings = new HashMap();

// Static initialization

	static {

		// Each key's flags are the decimal form of the bits ChordSymbol.parse sets, e.g. 72 is
		// 0x48 and 584 is 0x248; every array here holds a single packed voicing, and no key has a
		// bass.
		int[] voicing;
		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  2,  0,  1,  0
		    })
		};
		voicings.put( new ChordSymbol( (byte) 0, 72 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  2,  3,  1,  0
		    })
		};
		voicings.put( new ChordSymbol( (byte) 0, 584 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  2,  0,  0,  0
		    })
		};
		voicings.put( new ChordSymbol( (byte) 0, 1096 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  2,  0,  3,  0
		    })
		};
		voicings.put( new ChordSymbol( (byte) 0, 74 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1, -1,  0,  2,  3,  2
		    })
		};
		voicings.put( new ChordSymbol( (byte) 2, 72 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1, -1,  0,  2,  3,  1
		    })
		};
		voicings.put( new ChordSymbol( (byte) 2, 68 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1, -1,  0,  2,  1,  2
		    })
		};
		voicings.put( new ChordSymbol( (byte) 2, 584 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1, 0x0, 0x0, 0x2,  2,  2
		    })
		};
		voicings.put( new ChordSymbol( (byte) 2, 1096 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1, -1,  0,  2,  1,  1
		    })
		};
		voicings.put( new ChordSymbol( (byte) 2, 580 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1, -1,  3,  2,  1,  0
		    })
		};
		voicings.put( new ChordSymbol( (byte) 5, 1096 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		         3,  2,  0,  0,  0,  3
		    })
		};
		voicings.put( new ChordSymbol( (byte) 7, 72 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		         3,  2,  0,  0,  0,  1
		    })
		};
		voicings.put( new ChordSymbol( (byte) 7, 584 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  2,  1,  2,  0,  2
		    })
		};
		voicings.put( new ChordSymbol( (byte) 11, 584 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  5,  5, -1, -1
		    })
		};
		// These null-root entries are the transposable shapes: applyVoicing reaches them for a
		// root lacking an exact entry and shifts every entry by that root's interval.
		voicings.put( new ChordSymbol( (Pitch) null, 64 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  5,  5,  5,  3
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 72 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  5,  5,  4,  3
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 68 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  2,  1,  1, -1
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 136 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  4,  5,  4, -1
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 36 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  4,  2,  4,  2
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 292 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  5,  5,  3,  3
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 66 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  5,  5,  6,  3
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 80 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  5,  5,  5,  5
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 328 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  5,  2,  4,  3
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 324 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  5,  3,  5,  3
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 584 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  5,  3,  4,  3
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 580 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  5,  4,  5,  3
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 1096 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  5,  4,  4,  3
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 1092 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  4,  3,  5, -1
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 552 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  4,  3,  4, -1
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 548 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3, -1,  3,  5,  4
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 648 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  5,  3,  6,  3
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 592 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  2,  3,  3,  3
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 586 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  2,  3,  2, -1
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 585 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  1,  3,  3, -1
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 582 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  2,  3,  4, -1
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 588 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  2,  2,  3,  3
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 330 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  2,  3,  3,  1
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 602 ), voicing );

		voicing = new int[] {
		    packNibbles( new byte[] {
		        -1,  3,  2,  3,  3,  5
		    })
		};
		voicings.put( new ChordSymbol( (Pitch) null, 858 ), voicing );
	}

// Private methods

	/** Packs nibbles (-1 stored as 0F) into an integer */
	private static int packNibbles( byte[] voicing ) {

		// Entry i occupies bits 4i to 4i+3 and -1 becomes 0xF, so {-1, 3, 2} packs to 0x23F;
		// entries must stay within 0 to 14, since 15 would read back as -1 and larger values spill
		// into the next entry.
		int mask = 0;
		for ( int i = 0; i < voicing.length; i ++ )
			mask |= voicing[ i ] < 0 ? 0x0F << ( i * 4 ) : voicing[ i ] << ( i * 4 );
		return mask;
	}

	/** Unpacks an integer into nibbles */
	private static void unpackNibbles( int mask, byte[] voicing ) {

		// bits moves the 0xF mask up one entry per step and the shift brings each entry back to 0
		// to 15, with 0xF turned back into -1, so 0x23F unpacked into three bytes gives {-1, 3,
		// 2}; only voicing.length entries are written.
		int bits = 0x0F;
		for ( int i = 0; i < voicing.length; i ++, bits <<= 4 ) {
			int j = ( mask & bits ) >> ( i * 4 );
			voicing[ i ] = (byte) ( j == 0x0F ? -1 : j );
		}
	}

	/** Searches and applies best voicing to receiving array
	* @return <code>true</code> if voicing was applied, <code>false</code> if not
	*/
	static boolean applyVoicing( ChordSymbol symbol, byte[] voicing ) {

		// Root position
		int[] voicings = (int[]) VoicingTable.voicings.get( symbol );
		// The lookup relies on ChordSymbol.equals and hashCode, so root, bass and flags must all
		// match; a hit is copied as is, without transposing.
		if ( voicings != null ) {
			unpackNibbles( voicings[ 0 ], voicing );
			return true;
		}

		// If symbol.root is null, plain equals symbol and this lookup fails like the first, so the
		// root is never dereferenced as null below; the bass is kept, so a symbol with a bass
		// matches no key here and the method returns false.
		ChordSymbol plain = new ChordSymbol( (Pitch) null, symbol.bass, symbol.flags );
		voicings = (int[]) VoicingTable.voicings.get( plain );
		if ( voicings != null ) {
			// n holds the lowest transposed entry seen so far and h its index; the strict
			// comparison keeps the earlier candidate on ties.
			int n = Integer.MAX_VALUE, h = -1;
			for ( int i = 0; i < voicings.length; i ++ ) {
				unpackNibbles( voicings[ i ], voicing );
				int p = transpose( voicing, symbol.root.getShiftedPitch( false ) );
				if ( p < n ) {
					n = p;
					h = i;
				}
			}

			// The loop left voicing holding the last candidate, so the winner is unpacked and
			// transposed again.
			unpackNibbles( voicings[ h ], voicing );
			transpose( voicing, symbol.root.getShiftedPitch( false ) );

			return true;
		}

		// On a miss the receiving array is left untouched.
		return false;
	}

	/** Lowest note in voicing, -1 ignored */
	private static int minNibble( byte[] voicing ) {

		// Entries equal to -1 are skipped; if all are -1 the result stays Integer.MAX_VALUE.
		int n = Integer.MAX_VALUE;
		for ( int i = 0; i < voicing.length; i ++ )
			if ( voicing[ i ] != -1 )
				n = Math.min( n, voicing[ i ] );

		return n;
	}

	/** Transposes voicing from 0 to interval */
	private static int transpose( byte[] voicing, byte interval ) {

		int n = minNibble( voicing );
		// A zero interval leaves the array unchanged and reports its current lowest entry.
		if (interval==0) return n;

		int shift = interval;
		// One correction of 12 keeps the lowest entry within 0 to 11 when it and the interval both
		// start in that range: lowest 3 with interval 10 gives 13, so the shift becomes -2 and the
		// lowest entry lands on 1, the value returned for applyVoicing to compare.
		if ( n + shift < 0 )
			shift += 0x0C;
		else if ( n + shift >= 0x0C )
			shift -= 0x0C;

		for ( int i = 0; i < voicing.length; i ++ )
			if ( voicing[ i ] != -1 )
				voicing[ i ] += shift;

		return n + shift;
	}
}
