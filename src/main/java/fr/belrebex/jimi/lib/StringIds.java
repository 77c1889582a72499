/*
 * Declares string resource ids as int constants in two groups: fixed literal values first, then
 * values taken from R.string fields when compiled. The descriptively named literal ids are the
 * ones the search screen and the suggestion provider read. An alias's name and the resource it
 * reads can differ, as prefStringOrder shows, so renaming one does not rename the other. Any of
 * these ids can be passed to Resources.getString, which is how PreferenceStore turns a key id into
 * its key text.
 */
package fr.belrebex.jimi.lib;

public abstract class StringIds {
	/**
	 * These literal values are fixed in source, so a resource rebuild that renumbers strings
	 * leaves them unchanged.
	 */
	public static final int str7f10001c = 2131755036;
	public static final int str7f10001f = 2131755039;
	public static final int str7f100026 = 2131755046;
	public static final int str7f100027 = 2131755047;
	/**
	 * Negative-button text of SearchActivity's clear-history and query dialogs.
	 */
	public static final int cancelLabel = 2131755055;
	public static final int str7f100035 = 2131755061;
	public static final int str7f100036 = 2131755062;
	public static final int str7f100037 = 2131755063;
	public static final int str7f100038 = 2131755064;
	public static final int str7f100039 = 2131755065;
	public static final int str7f10003a = 2131755066;
	public static final int str7f10003b = 2131755067;
	public static final int str7f10003c = 2131755068;
	public static final int str7f10003d = 2131755069;
	public static final int str7f10003f = 2131755071;
	public static final int str7f100040 = 2131755072;
	public static final int str7f100041 = 2131755073;
	public static final int str7f100042 = 2131755074;
	public static final int str7f100043 = 2131755075;
	public static final int str7f100044 = 2131755076;
	public static final int str7f100045 = 2131755077;
	public static final int str7f100046 = 2131755078;
	public static final int str7f10005a = 2131755098;
	public static final int str7f10005b = 2131755099;
	public static final int str7f10005e = 2131755102;
	public static final int str7f100060 = 2131755104;
	public static final int str7f100063 = 2131755107;
	public static final int str7f100064 = 2131755108;
	public static final int str7f100069 = 2131755113;
	public static final int str7f10006a = 2131755114;
	/**
	 * Title of SearchActivity's dialogs 3 and 4, which both report a failed search.
	 */
	public static final int errorTitle = 2131755116;
	/**
	 * ResultHandler stores this message in errorMessage when the search failed with a connection,
	 * socket, timeout or unknown-host exception.
	 */
	public static final int networkErrorMessage = 2131755117;
	public static final int str7f10006e = 2131755118;
	/**
	 * Text of dialog 5, shown when the search returned an empty array.
	 */
	public static final int noResultsMessage = 2131755119;
	/**
	 * Shared by dialog 4, shown for a null result array, and by ResultHandler for any non-network
	 * exception, so one edit changes both messages.
	 */
	public static final int searchErrorMessage = 2131755120;
	public static final int str7f100076 = 2131755126;
	public static final int str7f100081 = 2131755137;
	public static final int str7f100082 = 2131755138;
	public static final int str7f100084 = 2131755140;
	public static final int str7f100095 = 2131755157;
	public static final int str7f100096 = 2131755158;
	public static final int str7f100097 = 2131755159;
	public static final int str7f100098 = 2131755160;
	public static final int str7f100099 = 2131755161;
	public static final int str7f10009a = 2131755162;
	public static final int str7f10009b = 2131755163;
	public static final int str7f10009d = 2131755165;
	public static final int str7f10009e = 2131755166;
	public static final int str7f10009f = 2131755167;
	public static final int str7f1000a0 = 2131755168;
	public static final int str7f1000a1 = 2131755169;
	public static final int str7f1000a3 = 2131755171;
	public static final int str7f1000a4 = 2131755172;
	public static final int str7f1000a5 = 2131755173;
	public static final int str7f1000a6 = 2131755174;
	public static final int str7f1000a7 = 2131755175;
	public static final int str7f1000a8 = 2131755176;
	public static final int str7f1000a9 = 2131755177;
	public static final int str7f1000ab = 2131755179;
	public static final int str7f1000ac = 2131755180;
	public static final int str7f1000ad = 2131755181;
	public static final int str7f1000ae = 2131755182;
	public static final int str7f1000b0 = 2131755184;
	public static final int str7f1000b1 = 2131755185;
	public static final int str7f1000b2 = 2131755186;
	public static final int str7f1000b3 = 2131755187;
	public static final int str7f1000b5 = 2131755189;
	public static final int str7f1000c0 = 2131755200;
	public static final int str7f1000c1 = 2131755201;
	public static final int str7f1000c2 = 2131755202;
	public static final int str7f1000d2 = 2131755218;
	public static final int str7f1000d3 = 2131755219;
	public static final int str7f1000da = 2131755226;
	/**
	 * Button text of SearchActivity's dialogs, except dialog 5, which uses the platform's own OK
	 * string.
	 */
	public static final int okLabel = 2131755235;
	public static final int str7f1000ee = 2131755246;
	public static final int str7f1000ef = 2131755247;
	public static final int str7f1000f1 = 2131755249;
	/**
	 * Label of the leading suggestion row that SuggestionProvider adds while cached results exist;
	 * picking that row sends the "cache" extra.
	 */
	public static final int cachedResultsLabel = 2131755250;
	public static final int str7f1000f6 = 2131755254;
	/**
	 * Used twice: as the title of the clear-history confirmation and as the label of the trailing
	 * clear row among suggestions.
	 */
	public static final int clearHistoryLabel = 2131755264;
	/**
	 * Title of the dialog that asks for a query when a search intent arrives blank.
	 */
	public static final int queryDialogTitle = 2131755266;
	/**
	 * Its text is the authority returned by SuggestionProvider.getAuthority, under which
	 * SearchActivity saves and clears recent queries.
	 */
	public static final int suggestionAuthority = 2131755268;
	/**
	 * Title of the progress dialog shown during a search; the dialog's message is the normalized
	 * query.
	 */
	public static final int progressTitle = 2131755269;
	public static final int str7f10010e = 2131755278;
	public static final int str7f10010f = 2131755279;
	public static final int str7f100110 = 2131755280;
	public static final int str7f100111 = 2131755281;
	public static final int str7f100112 = 2131755282;
	public static final int str7f100113 = 2131755283;
	public static final int str7f100115 = 2131755285;
	public static final int str7f100116 = 2131755286;
	public static final int str7f100117 = 2131755287;
	public static final int str7f100118 = 2131755288;
	public static final int str7f100119 = 2131755289;
	public static final int str7f10011a = 2131755290;
	public static final int str7f10011b = 2131755291;
	public static final int str7f10011c = 2131755292;
	public static final int str7f10011d = 2131755293;
	public static final int str7f10011e = 2131755294;
	public static final int str7f10011f = 2131755295;
	public static final int str7f100120 = 2131755296;
	public static final int str7f100121 = 2131755297;
	public static final int str7f100122 = 2131755298;
	public static final int str7f100123 = 2131755299;
	public static final int str7f100140 = 2131755328;
	public static final int str7f100141 = 2131755329;
	public static final int str7f100151 = 2131755345;
	public static final int str7f100152 = 2131755346;
	public static final int str7f100153 = 2131755347;
	public static final int str7f100154 = 2131755348;
	public static final int str7f100157 = 2131755351;
	public static final int str7f100158 = 2131755352;
	public static final int str7f100159 = 2131755353;
	public static final int str7f10015f = 2131755359;
	public static final int str7f100160 = 2131755360;
	public static final int str7f100161 = 2131755361;
	public static final int str7f100164 = 2131755364;
	public static final int str7f100165 = 2131755365;
	public static final int str7f100167 = 2131755367;
	/**
	 * From here on each id is read from the matching R.string field, so it follows the built
	 * resources instead of a fixed number.
	 */
	public static final int allChords = R.string.allChords;
	public static final int appName = R.string.appName;
	public static final int builtInTitle1 = R.string.builtInTitle1;
	public static final int builtInTitle10 = R.string.builtInTitle10;
	public static final int builtInTitle2 = R.string.builtInTitle2;
	public static final int builtInTitle3 = R.string.builtInTitle3;
	public static final int builtInTitle4 = R.string.builtInTitle4;
	public static final int builtInTitle5 = R.string.builtInTitle5;
	public static final int builtInTitle6 = R.string.builtInTitle6;
	public static final int builtInTitle7 = R.string.builtInTitle7;
	public static final int builtInTitle8 = R.string.builtInTitle8;
	public static final int builtInTitle9 = R.string.builtInTitle9;
	/**
	 * cancel and ok read their own resources and are separate from the literal cancelLabel and
	 * okLabel that the search dialogs use.
	 */
	public static final int cancel = R.string.cancel;
	public static final int chordListName1 = R.string.chordListName1;
	public static final int chordListName10 = R.string.chordListName10;
	public static final int chordListName11 = R.string.chordListName11;
	public static final int chordListName12 = R.string.chordListName12;
	public static final int chordListName13 = R.string.chordListName13;
	public static final int chordListName14 = R.string.chordListName14;
	public static final int chordListName2 = R.string.chordListName2;
	public static final int chordListName3 = R.string.chordListName3;
	public static final int chordListName4 = R.string.chordListName4;
	public static final int chordListName5 = R.string.chordListName5;
	public static final int chordListName6 = R.string.chordListName6;
	public static final int chordListName7 = R.string.chordListName7;
	public static final int chordListName8 = R.string.chordListName8;
	public static final int chordListName9 = R.string.chordListName9;
	public static final int chordListsTitle = R.string.chordListsTitle;
	public static final int chords = R.string.chords;
	public static final int contactAddress = R.string.contactAddress;
	public static final int contactMessage = R.string.contactMessage;
	public static final int contactTitle = R.string.contactTitle;
	public static final int customChords = R.string.customChords;
	public static final int customChordsKey = R.string.customChordsKey;
	public static final int customChordsMenu = R.string.customChordsMenu;
	public static final int customGuitarTitle = R.string.customGuitarTitle;
	public static final int deleteTitle = R.string.deleteTitle;
	public static final int dolbyEnabled = R.string.dolbyEnabled;
	public static final int editChordHint = R.string.editChordHint;
	public static final int evaluateMessage = R.string.evaluateMessage;
	public static final int evaluateTitle = R.string.evaluateTitle;
	public static final int fullVersionExpired = R.string.fullVersionExpired;
	public static final int fullVersionMessage = R.string.fullVersionMessage;
	public static final int fullVersionMessageEven = R.string.fullVersionMessageEven;
	public static final int fullVersionMessageOdd = R.string.fullVersionMessageOdd;
	public static final int fullVersionTitle = R.string.fullVersionTitle;
	public static final int goToMarket = R.string.goToMarket;
	public static final int guitarListTitle = R.string.guitarListTitle;
	public static final int holidayTitle1 = R.string.holidayTitle1;
	public static final int holidayTitle10 = R.string.holidayTitle10;
	public static final int holidayTitle2 = R.string.holidayTitle2;
	public static final int holidayTitle3 = R.string.holidayTitle3;
	public static final int holidayTitle4 = R.string.holidayTitle4;
	public static final int holidayTitle5 = R.string.holidayTitle5;
	public static final int holidayTitle6 = R.string.holidayTitle6;
	public static final int holidayTitle7 = R.string.holidayTitle7;
	public static final int holidayTitle8 = R.string.holidayTitle8;
	public static final int holidayTitle9 = R.string.holidayTitle9;
	public static final int moveChordHint = R.string.moveChordHint;
	public static final int moveChordHintDetail = R.string.moveChordHintDetail;
	public static final int msgIoError = R.string.msgIoError;
	public static final int msgNoChords = R.string.msgNoChords;
	public static final int multitouchWarning = R.string.multitouchWarning;
	public static final int newChordHint = R.string.newChordHint;
	public static final int notNow = R.string.notNow;
	public static final int noteNamesGerman = R.string.noteNamesGerman;
	public static final int noteNamesLetters = R.string.noteNamesLetters;
	public static final int noteNamesSyllables = R.string.noteNamesSyllables;
	public static final int ok = R.string.ok;
	public static final int playModeChord = R.string.playModeChord;
	public static final int playModeFree = R.string.playModeFree;
	public static final int playModeSong = R.string.playModeSong;
	/**
	 * The pref-named ids resolve to strings like any other id, so they can be passed as
	 * keyResourceId to PreferenceStore, where their text becomes the preference key.
	 */
	public static final int prefChordList = R.string.prefChordList;
	public static final int prefChordMarkers = R.string.prefChordMarkers;
	public static final int prefExternalStorage = R.string.prefExternalStorage;
	public static final int prefFretMarks = R.string.prefFretMarks;
	public static final int prefFretNumber = R.string.prefFretNumber;
	public static final int prefGalleryMode = R.string.prefGalleryMode;
	public static final int prefLastLaunchDay = R.string.prefLastLaunchDay;
	public static final int prefLaunchCount = R.string.prefLaunchCount;
	public static final int prefLeftHanded = R.string.prefLeftHanded;
	public static final int prefNoteNames = R.string.prefNoteNames;
	public static final int prefNoteSymbols = R.string.prefNoteSymbols;
	public static final int prefOptionsMenu = R.string.prefOptionsMenu;
	public static final int prefPlayMode = R.string.prefPlayMode;
	public static final int prefShowAds = R.string.prefShowAds;
	public static final int prefShowFretboard = R.string.prefShowFretboard;
	public static final int prefShowLyrics = R.string.prefShowLyrics;
	public static final int prefShowStringsPlayed = R.string.prefShowStringsPlayed;
	public static final int prefSkinName = R.string.prefSkinName;
	public static final int prefSkinNumber = R.string.prefSkinNumber;
	public static final int prefSongDirectory = R.string.prefSongDirectory;
	public static final int prefSplashScreen = R.string.prefSplashScreen;
	/**
	 * Unlike its neighbours, this constant's name differs from the resource it reads,
	 * pref_str_1st_reverse.
	 */
	public static final int prefStringOrder = R.string.pref_str_1st_reverse;
	public static final int prefTapMode = R.string.prefTapMode;
	public static final int prefTextSize = R.string.prefTextSize;
	public static final int prefTrialDone = R.string.prefTrialDone;
	public static final int prefVersionName = R.string.prefVersionName;
	public static final int pressBackAgain = R.string.pressBackAgain;
	public static final int rateMessage = R.string.rateMessage;
	public static final int rateTitle = R.string.rateTitle;
	public static final int renameTitle = R.string.renameTitle;
	public static final int settingsTitle = R.string.settingsTitle;
	public static final int songFileTitle = R.string.songFileTitle;
	public static final int songListTitle = R.string.songListTitle;
	public static final int translator = R.string.translator;
	public static final int trialDaysLeft = R.string.trialDaysLeft;
	public static final int trialUrl = R.string.trialUrl;
	public static final int tuneTitle = R.string.tuneTitle;
	public static final int upgradeButton = R.string.upgradeButton;
	public static final int upgradeMessage = R.string.upgradeMessage;
	public static final int upgradeTitle = R.string.upgradeTitle;
	public static final int viewSizeKey = R.string.viewSizeKey;
	public static final int whatsNewTitle = R.string.whatsNewTitle;
}
