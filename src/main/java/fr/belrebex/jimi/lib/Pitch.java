package fr.belrebex.jimi.lib;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Pitch {

	private byte midi;
	private byte accidental;

	/**
	 * [A-G] comes last in the alternation so that "Do", "Fa" and "La" match as whole syllables
	 * rather than as the single letters D, F or A. Letters are uppercase only, so a lowercase b
	 * after a note can only be read as a flat.
	 */
	public static final Pattern NOTE_PATTERN = Pattern.compile(
			"(?:DO|Do|do|R\u00C9|R\u00E9|r\u00E9|RE|Re|re|MI|Mi|mi|FA|Fa|fa|SOL|Sol|sol|LA|La|la|SI|Si|si|[A-G])[#b\u266F\u266D]?"); //$NON-NLS-1$

	/**
	 * Index de la note du code MIDI d'octave 0 (Note/index) 0:C, 1:C#, 2:D,
	 * 3:D#, 4:E, 5:F, 6:F#, 7:G, 8:G#, 9:A, 10:A#, 11:B
	 */
	public Pitch(final byte pitchClass) {
		// Octave 0, not -1, so new Pitch((byte) 9) has midi 21. getPitchClass() still returns 9.
		this(pitchClass, 0, (byte) 0);
	}

	/**
	 * Construction d'une note : les notes du codes midi vont de 0 à 127. Le
	 * code MIDI 60 correspond au do C4 (do central) ; les indices de notes
	 * reviennent à 0 avec les octaves (le do de l'octave 5 est C5 -> MIDI 72).
	 * Le code MIDI est donc construit à partir de 12 fois (octave + 1) auquel
	 * on ajoute l'index. Pour une note do d'octave 3 (C3), cela donne C3 -> 4 x
	 * 12 + 0 = {@literal 48}, D3 : 4 x 12 + 2 ={@literal 50}, B2 : 3 x 12 + 11
	 * ={@literal 47} etc. D'où la formule : {@code midi=12*
	 * (octave+1) + index} Et pour récupèrer l'index à partir du code MIDI, il
	 * suffit de prendre le reste de la division par 12 : {@code index = midi %
	 * 12}
	 *
	 * @param pitchClass index de la note dans l'octave (0 à 11).
	 * @param octave     valeur de l'octave comprise entre -1 et 9
	 * @param accidental valeur de l'altération (-1(b), 0(nat), 1(#))
	 */
	public Pitch(final byte pitchClass, final int octave, final byte accidental) {
		// The cast to byte wraps above 127. G9 gives 7 + 10 * 12 = 127, and anything higher
		// becomes negative.
		this.midi = (byte) (pitchClass + ((octave + 1) * 12));
		this.accidental = accidental;
	}

	/**
	 * Renvoie l'altération associée au symbole donné.
	 *
	 * @param symbol le symbole d'altération (#, b, \u266F, \u266D)
	 * @return 1 pour un dièse, -1 pour un bémol, 0 sinon
	 */
	public static byte accidentalOf(char symbol) {
		byte shift;
		switch (symbol) {
		case '#':
		case '\u266F':
			shift = 1;
			break;
		case 'b':
		case '\u266D':
			shift = -1;
			break;
		default:
			shift = 0;
		}
		return shift;
	}

	/**
	 * Crée une hauteur sans altération à partir d'un code MIDI.
	 *
	 * @param midiNumber le code MIDI
	 * @return la hauteur correspondante
	 */
	public static Pitch fromMidi(byte midiNumber) {
		// The accidental stays 0. The midi set by the constructor is overwritten, so its argument
		// does not matter.
		Pitch pitch = new Pitch((byte) 0);
		pitch.midi = midiNumber;
		return pitch;
	}

	/**
	 * Renvoie le demi-ton défini par la lettre de note donnée (A à G).
	 *
	 * @param letterSyleter la lettre de note
	 * @return le demi-ton associé, ou -1 si la lettre est inconnue
	 */
	public static byte letterSemitone(char letterSyleter) {
		byte semitone;
		switch (letterSyleter) {
		case 'A':
			semitone = 9;
			break;
		case 'B':
			semitone = 11;
			break;
		case 'C':
			semitone = 0;
			break;
		case 'D':
			semitone = 2;
			break;
		case 'E':
			semitone = 4;
			break;
		case 'F':
			semitone = 5;
			break;
		case 'G':
			semitone = 7;
			break;
		default:
			semitone = -1;
		}
		return semitone;
	}

	/**
	 * Renvoie le demi-ton défini par le syllabe de note donnée
	 *
	 * @param noteSyllable le syllabe de note
	 * @return le demi-ton associé à la syllabe
	 */
	private static byte syllableSemitone(final String noteSyllable) {
		byte semitone;
		// A single character goes to the letter table, so "b" or "c" gives -1. Syllables are
		// compared ignoring case, "re" and "ré" alike.
		if ((noteSyllable == null) || (noteSyllable.length() == 0)) {
			return -1;
		}
		if (noteSyllable.length() == 1) {
			semitone = letterSemitone(noteSyllable.charAt(0));
		} else if (noteSyllable.equalsIgnoreCase("do")) { //$NON-NLS-1$
			semitone = 0;
		} else if (noteSyllable.equalsIgnoreCase("re") || noteSyllable.equalsIgnoreCase("r\u00E9")) //$NON-NLS-1$ //$NON-NLS-2$
		{ //$NON-NLS-1$ //$NON-NLS-2$
			semitone = 2;
		} else if (noteSyllable.equalsIgnoreCase("mi")) { //$NON-NLS-1$
			semitone = 4;
		} else if (noteSyllable.equalsIgnoreCase("fa")) { //$NON-NLS-1$
			semitone = 5;
		} else if (noteSyllable.equalsIgnoreCase("sol")) { //$NON-NLS-1$
			semitone = 7;
		} else if (noteSyllable.equalsIgnoreCase("la")) { //$NON-NLS-1$
			semitone = 9;
		} else if (noteSyllable.equalsIgnoreCase("si")) { //$NON-NLS-1$
			semitone = 11;
		} else {
			semitone = -1;
		}
		return semitone;
	}

	/**
	 * Calcule le code MIDI d'une classe de hauteur dans une octave donnée.
	 *
	 * @param pitchClass index de la note dans l'octave
	 * @param octave     valeur de l'octave
	 * @return le code MIDI
	 */
	public static byte midiOf(byte pitchClass, int octave) {
		// Same formula as the constructor. C in octave 4 gives 0 + 5 * 12 = 60.
		return (byte) (pitchClass + ((octave + 1) * 12));
	}

	/**
	 * Reads only the note name and an optional trailing accidental. Anything after the match is
	 * ignored, so "C#4" gives C sharp in octave 0. The result is null for null or empty input, for
	 * a match that does not begin at index 0, or for an unknown syllable.
	 */
	public static Pitch parse(final String noteSyllable) {

		if ((noteSyllable == null) || (noteSyllable.length() == 0)) {
			return null;
		}
		byte semitone;
		byte accidental = 0;
		String letterAndAccidental = null;
		Pitch note;
		final Matcher matcher = NOTE_PATTERN.matcher(noteSyllable);
		if (!matcher.find()) {
			return null;
		}
		final int start = matcher.start();
		final int end = matcher.end();
		// On vient de trouver une occurrence de note au début du symbole...
		if ((start == 0) && (end > start)) {
			int len = end;
			// Un dernier caractère d'altération est retiré du nom de la note
			final char accidental_c = noteSyllable.charAt(len - 1);
			accidental = accidentalOf(accidental_c);
			// Only a recognised sign shortens the name. "B" keeps its last letter because
			// accidentalOf('B') is 0, while "Bb" drops the 'b'.
			if (accidental != 0) {
				len -= 1;
			}
			letterAndAccidental = noteSyllable.substring(0, len);
			semitone = syllableSemitone(letterAndAccidental);
			if (semitone < 0) {
				return null;
			}
			// midi holds the natural note in octave 0 and the accidental is kept apart. For
			// example, "Ré♭" gives midi 2 + 12 = 14 with accidental -1.
			note = new Pitch(semitone, 0, accidental);
		} else {
			return null;
		}
		return note;
	}

	/**
	 * @return the accidental
	 */
	public byte getAccidental() {
		return accidental;
	}

	/**
	 * Détermine si la note est une note blanche du clavier : les notes blanches
	 * dans la classe qui va de 0 à 11 sont celles pour lesquelles : 0 ->do 2
	 * ->re 4 ->mi 5 -> fa 7 ->sol 9 ->la 11 -> si et l'altération (dièse, bémol)
	 * n'est pas définie sinon le note est une note noire.
	 */
	public boolean isWhiteKey() {
		// Checked first, so any note with an accidental is never a white key, whatever its shifted
		// class.
		if (this.accidental != 0) {
			return false;
		}
		byte indice = getShiftedPitch(false);
		return ((indice == 9) || (indice == 11) || (indice == 0) || (indice == 2) || (indice == 4) || (indice == 5) || (indice == 7));
	}

	/**
	 * @return la classe de hauteur (code MIDI modulo 12)
	 */
	public byte getPitchClass() {
		return (byte) (this.midi % 12);
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof Pitch)) {
			return false;
		}
		final Pitch anotherNote = (Pitch) obj;
		// Notes are equal only when both the stored natural and the accidental match, so two
		// spellings of the same sound differ.
		return (anotherNote.midi == this.midi) && (anotherNote.accidental == this.accidental);
	}

	@Override
	public int hashCode() {
		return midi & (accidental << 8);
	}

	/**
	 * Retourne la hauteur ajustée de l'altération, avec ou sans valeur
	 * d'octave en fonction du paramètre donné.
	 *
	 * @param isOcatved si {@literal true} la valeur retournée est le code MIDI
	 *                  ajusté de l'altération, sinon seule la classe de
	 *                  hauteur ajustée de l'altération (modulo 12) est
	 *                  retournée.
	 * @return la hauteur ajustée de l'altération
	 */
	public byte getShiftedPitch(boolean isOcatved) {
		// The accidental is applied only here. For D in octave 0 with a flat, 14 - 1 = 13 and the
		// class is 1. Java's % keeps the sign, so midi 0 with a flat gives -1.
		int pitchValue = isOcatved ? this.midi + this.accidental : (this.midi + this.accidental) % 12;
		return (byte) pitchValue;
	}

	/**
	 * @return the octave
	 */
	public int getOctave() {
		// Integer division: midi 60 gives 5 - 1 = 4, and midi 11 gives -1.
		return (midi / 12) - 1;
	}

	/**
	 * @param syllables si true, l'octave retournée est diminuée de 1
	 * @return l'octave de la note
	 */
	public int getOctaveNamed(boolean syllables) {
		// When true, the octave is one below getOctave(). Midi 60 gives 3.
		int shift = (syllables) ? 1 : 0;
		return this.getOctave() - shift;
	}

	/**
	 * Renvoie le nom de la hauteur. Ce nom est localisé suivant la
	 * préférence utilisateur pour la notation retenue (Do, C).
	 *
	 * @param letterOnly si true retourne la version en lettres du nom de la
	 *                   hauteur (Do-> C) sinon retourne le nom suivant la notation retenue.
	 * @return le nom de la hauteur correspondant au index
	 */
	public String getNoteName(boolean letterOnly) {
		boolean isLetterNotation = PreferenceStore.getResourceText(StringIds.noteNamesLetters).equals(PreferenceStore.getString(StringIds.prefNoteNames));
		boolean isGermanNotation = PreferenceStore.getResourceText(StringIds.noteNamesGerman).equals(PreferenceStore.getString(StringIds.prefNoteNames));
		boolean isFrenchLocale = Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage());
		String noteName = null;
		// Only the natural classes are named here, plus 10. Classes 1, 3, 6 and 8 fall to default
		// and give null.
		switch (getPitchClass()) {
		case 0:
			if (accidental == -1) {
				if (letterOnly || isLetterNotation || isGermanNotation) {
					noteName = "C\u266d"; //$NON-NLS-1$
				} else {
					noteName = "Do\u266d"; //$NON-NLS-1$
				}
			} else if (accidental == 1) {
				if (letterOnly || isLetterNotation || isGermanNotation) {
					noteName = "C\u266f"; //$NON-NLS-1$
				} else {
					noteName = "Do\u266f"; //$NON-NLS-1$
				}
			} else {

				if (letterOnly || isLetterNotation || isGermanNotation) {
					noteName = "C"; //$NON-NLS-1$
				} else {
					noteName = "Do"; //$NON-NLS-1$
				}
			}
			break;
		case 2:
			if (accidental == -1) {
				// Only Re changes with the locale. It takes the accent under a French default
				// locale and no other syllable depends on it.
				noteName = letterOnly || isLetterNotation || isGermanNotation ? "D\u266d" : //$NON-NLS-1$
						(isFrenchLocale ? "R\u00e9\u266d" : "Re\u266d"); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (accidental == 1) {
				noteName = letterOnly || isLetterNotation || isGermanNotation ? "D\u266f" : //$NON-NLS-1$
						(isFrenchLocale ? "R\u00e9\u266f" : "Re\u266f"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				noteName = letterOnly || isLetterNotation || isGermanNotation ? "D" : //$NON-NLS-1$
						(isFrenchLocale ? "R\u00e9" : "Re"); //$NON-NLS-1$//$NON-NLS-2$
			}
			break;
		case 4:
			if (accidental == -1) {
				if (letterOnly || isLetterNotation || isGermanNotation) {
					noteName = "E\u266d"; //$NON-NLS-1$
				} else {
					noteName = "Mi\u266d"; //$NON-NLS-1$
				}
			} else if (accidental == 1) {
				if (letterOnly || isLetterNotation || isGermanNotation) {
					noteName = "E\u266f"; //$NON-NLS-1$
				} else {
					noteName = "Mi\u266f"; //$NON-NLS-1$
				}
			} else {
				if (letterOnly || isLetterNotation || isGermanNotation) {
					noteName = "E"; //$NON-NLS-1$
				} else {
					noteName = "Mi"; //$NON-NLS-1$
				}
			}
			break;
		case 5:
			if (accidental == -1) {
				if (letterOnly || isLetterNotation || isGermanNotation) {
					noteName = "F\u266d"; //$NON-NLS-1$
				} else {
					noteName = "Fa\u266d"; //$NON-NLS-1$
				}
			} else if (accidental == 1) {
				if (letterOnly || isLetterNotation || isGermanNotation) {
					noteName = "F\u266f"; //$NON-NLS-1$
				} else {
					noteName = "Fa\u266f"; //$NON-NLS-1$
				}
			} else {

				if (letterOnly || isLetterNotation || isGermanNotation) {
					noteName = "F"; //$NON-NLS-1$
				} else {
					noteName = "Fa"; //$NON-NLS-1$
				}
			}
			break;
		case 7:
			if (accidental == -1) {
				if (letterOnly || isLetterNotation || isGermanNotation) {
					noteName = "G\u266d"; //$NON-NLS-1$
				} else {
					noteName = "Sol\u266d"; //$NON-NLS-1$
				}
			} else if (accidental == 1) {
				if (letterOnly || isLetterNotation || isGermanNotation) {
					noteName = "G\u266f"; //$NON-NLS-1$
				} else {
					noteName = "Sol\u266f"; //$NON-NLS-1$
				}
			} else {
				if (letterOnly || isLetterNotation || isGermanNotation) {
					noteName = "G"; //$NON-NLS-1$
				} else {
					noteName = "Sol"; //$NON-NLS-1$
				}
			}
			break;
		case 9:
			if (accidental == -1) {
				if (letterOnly || isLetterNotation || isGermanNotation) {
					noteName = "A\u266d"; //$NON-NLS-1$
				} else {
					noteName = "La\u266d"; //$NON-NLS-1$
				}
			} else if (accidental == 1) {
				if (letterOnly || isLetterNotation || isGermanNotation) {
					noteName = "A\u266f"; //$NON-NLS-1$
				} else {
					noteName = "La\u266f"; //$NON-NLS-1$
				}
			} else {
				if (letterOnly || isLetterNotation || isGermanNotation) {
					noteName = "A"; //$NON-NLS-1$
				} else {
					noteName = "La"; //$NON-NLS-1$
				}
			}
			break;
		case 10:
			if (accidental == -1) {
				noteName = "B\u266d"; //$NON-NLS-1$
			} else if (accidental == 1) {
				noteName = "B\u266f"; //$NON-NLS-1$
			} else {
				// Class 10 is B flat, which only German notation names B.
				if (isGermanNotation && !letterOnly) {
					noteName = "B"; //$NON-NLS-1$
				} else if (letterOnly || isLetterNotation) {
					noteName = "B\u266d"; //$NON-NLS-1$
				} else {
					noteName = "Si\u266d"; //$NON-NLS-1$
				}
			}
			break;
		case 11:
			if (accidental == -1) {
				// Under German notation class 11 is spelled H, while letter-only output still uses
				// B.
				if (letterOnly || isLetterNotation) {
					noteName = "B\u266d"; //$NON-NLS-1$
				} else if (isGermanNotation) {
					noteName = "H\u266d"; //$NON-NLS-1$
				} else {
					noteName = "Si\u266d"; //$NON-NLS-1$
				}
			} else if (accidental == 1) {
				if (letterOnly || isLetterNotation) {
					noteName = "B\u266f"; //$NON-NLS-1$
				} else if (isGermanNotation) {
					noteName = "H\u266f"; //$NON-NLS-1$
				} else {
					noteName = "Si\u266f"; //$NON-NLS-1$
				}
			} else {

				if (letterOnly || isLetterNotation) {
					noteName = "B"; //$NON-NLS-1$
				} else if (isGermanNotation) {
					noteName = "H"; //$NON-NLS-1$
				} else {
					noteName = "Si"; //$NON-NLS-1$
				}
			}
			break;
		default:
			return null;
		}

		return noteName;
	}

	@Override
	public String toString() {
		// The result depends on the current notation preference and default locale, and is null
		// for classes 1, 3, 6 and 8.
		return getNoteName(false);
	}
}
