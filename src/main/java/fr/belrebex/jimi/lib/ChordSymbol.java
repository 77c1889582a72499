package fr.belrebex.jimi.lib;

import app.main.CommonUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parsed representation of a chord symbol
*/
public class ChordSymbol {

// Public attributes

	/** Root; may be <code>null</code> */
	public Pitch root; // may be null

	/** Additional bass note; may be <code>null</code> */
	public Pitch bass; // may be null

	/** Quality, extension and alteration flags, one bit per interval above the root */
	public int flags;

	/** Signs that raise or lower an altered interval */
	private static final String SIGNS = "#+\u266Fb-\u266D\u2212";

	/** Symbol regexp parsing pattern */
	public static final Pattern pattern = Pattern.compile( Pitch.NOTE_PATTERN.pattern() +
		// 1: quality
		"(min|mi|m(?!aj)|-|\\+|aug|\u0394(?![0-9])|5|dim7|dim|\u00B07|\u00B0|\u00F8|\u00D8)?" +
		// 2: extension, 3: its number
		"((?:maj|M|\u0394)?([0-9]+))?" +
		// 4: suspension
		"(sus[24]?)?" +
		// 5: addition
		"(add[0-9]+)?" +
		// 6: alterations, 7: their marker
		"((?:(add)?[#b+\\-\u266F\u266D\u2212][0-9]+)*)" +
		// 8: bass
		"(/" + Pitch.NOTE_PATTERN.pattern() + ")?" );

// Public methods

	/** Creates a chord with the given values */
	public ChordSymbol( Pitch root, Pitch bass, int flags ) {

		this.root = root;
		this.bass = bass;
		this.flags = flags;
	}

	/** Resets the chord */
	public void reset() {

		root = null;
		bass = null;
		flags = 0;
	}

	/** Parses a symbol */
	public void parse( String symbol ) {

		reset();

		// Root
		if ( symbol == null || symbol.length() == 0 || ( root = Pitch.parse( symbol ) ) == null )
			return;

		Matcher matcher = pattern.matcher( symbol );
		matcher.find();

		// Quality
		String quality = matcher.group( 1 );
		if ( quality == null || quality.length() <= 0 )
			flags |= 0x48;
		else if ( quality.equals( "m" ) || quality.equals( "min" ) ||
		          quality.equals( "mi" ) || quality.equals( "-" ) )
			flags |= 0x44;
		else if ( quality.equals( "+" ) && matcher.end( 1 ) == symbol.length() ||
		          quality.equals( "aug" ) )
			flags |= 0x88;
		else if ( quality.equals( "\u0394" ) )
			flags |= 0x448;
		else if ( quality.equals( "5" ) )
			flags |= 0x40;
		else if ( quality.equals( "dim7" ) || quality.equals( "dim" ) ||
		          quality.equals( "\u00B07" ) || quality.equals( "\u00B0" ) )
			flags |= 0x124;
		else if ( quality.equals( "\u00F8" ) || quality.equals( "\u00D8" ) )
			flags |= 0x224;

		// Extension
		String extension = matcher.group( 3 );
		if ( extension != null && extension.length() > 0 ) {
			int n = Integer.parseInt( extension );
			if ( n >= 7 )
				flags |= extension.length() < matcher.group( 2 ).length()
				      ?  0x400 : 0x200;
			if ( n >= 9 )
				flags |= 0x02;
			if ( n >= 11 )
				flags |= 0x10;
			if ( n == 13 )
				flags |= 0x100;
			if ( n == 6 )
				flags |= 0x100;
		}

		// Suspended
		String suspension = matcher.group( 4 );
		if ( suspension != null && suspension.length() > 0 ) {
			// remove third
			flags &= ~0x0C;
			// add suspension
			if ( suspension.charAt( suspension.length() - 1 ) == '2' )
				flags |= 0x02;
			else
				flags |= 0x10;
		}

		// Addition
		String addition = matcher.group( 5 );
		if ( addition != null && addition.length() > 0 ) {
			int n = Integer.parseInt( addition.substring( 3 ) );
			flags |= PitchUtils.bitmaskFor( n );
		}

		// Alterations
		String alteration = matcher.group( 6 );
		if ( alteration != null && alteration.length() > 0 ) {
			for ( int i = 0; i < alteration.length(); ) {

				// Wait for digit
				while ( !Character.isDigit( alteration.charAt( i ) ) ) {
					i ++;
					if ( i == alteration.length() )
						break;
				}
				if ( i == alteration.length() )
					break; // done

				// Collect digit(s) and look for sign before or after them
				int j = i;
				while ( j < alteration.length() &&
						Character.isDigit( alteration.charAt( j ) ) )
					j ++;
				int n = Integer.parseInt( alteration.substring( i, j ) );
				int k = -1;
				if ( i > 0 )
					k = SIGNS.indexOf( alteration.charAt( -- i ) );
				if ( k == -1 && j < alteration.length() )
					k = SIGNS.indexOf( alteration.charAt( j ) );

				int sign = 0;
				if ( k >= 0 )
					switch ( SIGNS.charAt( k ) ) {
						case '#':
						case '+':
						case '\u266F':
							sign = 1;
							break;
						case 'b':
						case '-':
						case '\u266D':
						case '\u2212':
							sign = -1;
							break;
					}
				// A seventh alteration is always taken as lowered
				if ( n == 7 )
					sign = -1;

				// Update flags
				flags &= ~ PitchUtils.bitmaskFor( n );
				flags |= PitchUtils.adjustedValue( n, sign );

				i = j;
			}
		}

		// Bass
		String bass = matcher.group( 8 );
		if ( bass != null && bass.length() > 0 )
			this.bass = Pitch.parse( bass.substring( 1 ) );
	}

	/** Returns a well-formed {@link String} symbol */
	public String format( boolean ascii ) {

		String symbol;
		switch ( flags ) {
			case 0x40:
				symbol = ( root == null ? "" : root.getNoteName( ascii ) ) + "5" +
				         ( bass == null ? "" : "/" + bass.getNoteName( ascii ) );
				break;
			case 0x48:
				symbol = ( root == null ? "" : root.getNoteName( ascii ) ) +
				         ( bass == null ? "" : "/" + bass.getNoteName( ascii ) );
				break;
			case 0x88:
				symbol = ( root == null ? "" : root.getNoteName( ascii ) ) + "aug" +
				         ( bass == null ? "" : "/" + bass.getNoteName( ascii ) );
				break;
			case 0x124:
				symbol = ( root == null ? "" : root.getNoteName( ascii ) ) + "dim7" +
				         ( bass == null ? "" : "/" + bass.getNoteName( ascii ) );
				break;
			default:
				// Root
				StringBuilder buf = new StringBuilder();
				if (root !=null ) buf.append( root.getNoteName( ascii ) );

				// Minor third without major third
				if ( ( flags & 0x04 ) != 0 &&
				     ( flags & 0x08 ) == 0 )
					buf.append( "m" );

				// Sevenths and their extensions, or sixth
				if ( ( flags & 0x600 ) != 0 ) {
					if ( ( flags & 0x400 ) != 0 )
						buf.append( "maj" );
					if ( ( flags & 0x02 ) != 0 ) {
						if ( ( flags & 0x10 ) != 0 ) {
							if ( ( flags & 0x100 ) != 0 )
								buf.append( "13" );
							else if ( ( flags & 0x0C ) != 0 )
								buf.append( "11" );
							else
								buf.append( "9" );
						} else
							buf.append( "9" );
					} else
						buf.append( "7" );
				} else if ( ( flags & 0x100 ) != 0 )
					buf.append( "6" );

				// No third
				if ( ( flags & 0x0C ) == 0 ) {
					if ( ( flags & 0x10 ) != 0 )
						buf.append( "sus4" );
					else if ( ( flags & 0x02 ) != 0 )
						buf.append( "sus2" );
				}

				// Altered fifth without perfect fifth
				if ( ( flags & 0x40 ) == 0 ) {
					if ( ( flags & 0x20 ) != 0 )
						buf.append( "b5" );
					if ( ( flags & 0x80 ) != 0 )
						buf.append( "#5" );
				}

				// Additions and alterations; some are preceded once by a marker
				boolean marked = false;
				if ( ( flags & 0x01 ) != 0 ) {
					if ( ( flags & 0x600 ) == 0 ) {
						buf.append( "add" );
						marked = true;
					}
					buf.append( "b9" );
				}
				if ( ( flags & 0x02 ) != 0 &&
				     ( flags & 0x0C ) != 0 &&
				     ( flags & 0x600 ) == 0 )
					buf.append( "add9" );
				if ( ( flags & 0x04 ) != 0 &&
				     ( flags & 0x08 ) != 0 ) {
					if ( !marked && ( flags & 0x600 ) == 0 ) {
						buf.append( "add" );
						marked = true;
					}
					buf.append( "#9" );
				}
				if ( ( flags & 0x10 ) != 0 &&
				     ( flags & 0x0C ) != 0 &&
				     ( ( flags & 0x600 ) == 0 || ( flags & 0x02 ) == 0 ) )
					buf.append( "add11" );
				if ( ( flags & 0x20 ) != 0 &&
				     ( flags & 0x40 ) != 0 ) {
					if ( !marked )
						buf.append( "add" );
					buf.append( "#11" );
					marked = true;
				}
				if ( ( flags & 0x80 ) != 0 &&
				     ( flags & 0x40 ) != 0 ) {
					if ( !marked )
						buf.append( "add" );
					buf.append( "b13" );
				}
				if ( ( flags & 0x100 ) != 0 &&
				     ( flags & 0x600 ) != 0 &&
				     ( ( flags & 0x03 ) == 0 || ( flags & 0x10 ) == 0 ) )
					buf.append( "add13" );

				symbol = buf + ( bass == null ? "" : "/" + bass.getNoteName( ascii ) );
		}

		return symbol;
	}

	/** Tests equality */
	@Override
	public boolean equals( Object instance ) {

		if ( !( instance instanceof ChordSymbol ) )
			return false;

		ChordSymbol symbol = (ChordSymbol) instance;
		return CommonUtils.equalsSafe( symbol.root, root ) &&
		       CommonUtils.equalsSafe( symbol.bass, bass ) &&
		       symbol.flags == flags;
	}

	/** Computes hash code; same criteria as {@link #equals} */
	@Override
	public int hashCode() {

		final int prime = 31;
		int result = 1;
		result = prime * result + ( bass == null ? 0 : bass.hashCode() );
		result = prime * result + ( root == null ? 0 : root.hashCode() );
		result = prime * result + flags;
		return result;
	}

	/** Returns the symbol */
	@Override
	public String toString() {

		return format( false );
	}

// Auxiliary definitions

	/** Convenience constructor assuming no additional bass */
	public ChordSymbol( Pitch root, int flags ) {
		this( root, null, flags );
	}

	/** Convenience constructor from a single pitch */
	public ChordSymbol( byte pitch, int flags ) {
		this( new Pitch( pitch ), null, flags );
	}

	/** Convenience constructor from a symbol string */
	public ChordSymbol( String symbol ) {

		bass = root = null;
		parse( symbol );
	}
}
