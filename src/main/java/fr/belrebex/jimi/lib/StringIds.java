package fr.belrebex.jimi.lib;

/**
 * These ids go straight into getString and AlertDialog.Builder, so each must name an existing
 * string resource. Being compile-time constants, they are inlined into callers.
 */
public abstract class StringIds {
	public static final int str7f10001c = 2131755036;
	public static final int str7f10001f = 2131755039;
	public static final int str7f100026 = 2131755046;
	public static final int str7f100027 = 2131755047;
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
	public static final int errorTitle = 2131755116;
	/**
	 * This message is shown only for connect, socket, socket-timeout and unknown-host failures.
	 */
	public static final int networkErrorMessage = 2131755117;
	public static final int str7f10006e = 2131755118;
	public static final int noResultsMessage = 2131755119;
	/**
	 * This message is used twice: as the fixed message of dialog 4 when results are null, and as
	 * the dialog 3 message for exceptions that are not network errors.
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
	public static final int okLabel = 2131755235;
	public static final int str7f1000ee = 2131755246;
	public static final int str7f1000ef = 2131755247;
	public static final int str7f1000f1 = 2131755249;
	/**
	 * This labels the first suggestion row, which only appears when SearchActivity.resultItems is
	 * non-empty.
	 */
	public static final int cachedResultsLabel = 2131755250;
	public static final int str7f1000f6 = 2131755254;
	/**
	 * This is both the title of the clear-history dialog and the label of the last suggestion row.
	 */
	public static final int clearHistoryLabel = 2131755264;
	public static final int queryDialogTitle = 2131755266;
	/**
	 * Its text is the authority handed to SearchRecentSuggestions for both saving queries and
	 * clearing history, and it must match the provider's registered authority.
	 */
	public static final int suggestionAuthority = 2131755268;
	/**
	 * This is the progress dialog title. Its message is the normalized query, not the typed text.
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
	
}
