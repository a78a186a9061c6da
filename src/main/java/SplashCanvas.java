/*
 * Shows a full-screen logo for a fixed number of frames, then raises a shared static unlock
 * counter and hands control to the MIDlet's own setup; the same class also works as a growable
 * object list. The MIDlet constructor decrypts the static byte table: SHA-1 over the table's
 * header and a 16-byte key seeds RC4, the body is checked against a trailing SHA-1, and the result
 * is split into 20 integer-valued strings and a logo image. run advances a tick counter by
 * frameDelay per shown frame until maxTicks, then calls markUnlocked and completeSetup, in that
 * order. The static helpers now, getResourceStream and currentDisplayable return 0 or null until
 * that unlock. The isBad checks compare a hash of a decoded string, less elapsedTicks, with stored
 * constants.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final
class SplashCanvas
	extends Canvas
	implements Runnable
{	
	/**
	 * Backing array of the list; only the first size slots hold live entries, and slots past size
	 * are kept null by removeAt.
	 */
	private Object[] items;
	/**
	 * Count of live entries. It is public, so writing it directly skips ensureCapacity and the
	 * bounds that get relies on.
	 */
	public int size;	
	/**
	 * Index of the next entry of strings that paint will decode; it stops at 20, the length of
	 * strings.
	 */
	private int paintCount = 0;
	/**
	 * Milliseconds per splash frame, and also the amount added to elapsedTicks per frame; the
	 * MIDlet constructor sets it to 64.
	 */
	private int frameDelay;
	/**
	 * run stops once elapsedTicks reaches this; with 2048 and steps of 64 that is exactly 32
	 * frames.
	 */
	private long maxTicks;
	/**
	 * Static, so the static isBad checks can read it; each frame adds exactly frameDelay, so after
	 * run it equals maxTicks (2048).
	 */
	private static long elapsedTicks;	
	/**
	 * Set by the MIDlet constructor and read by static methods; until then it is null.
	 */
	private static MIDlet midlet;

	private Image logoImage;	
	/**
	 * Required value of the first byte of an encrypted blob; decrypt rejects any other value.
	 */
	private byte magicByte = 2;
	/**
	 * RC4 permutation of 0..255, with rc4I and rc4J carried between rc4Crypt calls so the
	 * keystream continues where it stopped.
	 */
	private final byte[]	rc4State	= new byte[ 256 ];
	private int				rc4I;
	private int				rc4J;
	/**
	 * SHA-1 chaining words, set by sha1Reset, added to by sha1Block and written out by sha1Finish.
	 */
	private int				hash0, hash1, hash2, hash3, hash4;
	/**
	 * Despite its name this holds bits, since sha1Block adds 512 for each 64-byte block.
	 */
	private long			byteCount;
	/**
	 * Bytes waiting in buffer for a full block, kept between 0 and 63 by sha1Update.
	 */
	private int				bufferLength;
	/**
	 * Partial-block store of 64 bytes; sha1Finish sets it to null, so sha1Reset must run before
	 * the next hash.
	 */
	private byte[]			buffer;
	private int[]			schedule;

	/**
	 * Static gate shared by all instances: 0 until run finishes the splash, then at least 1; now,
	 * getResourceStream, currentDisplayable and paint all test it.
	 */
	private static int unlockState = 0;
	/**
	 * Of these pairs, the code shown reads checkConst14 and checkConst17, in the isBad methods.
	 */
	private static int checkConst0 = -136150828; private static long checkConst1 = 2041162680L;
	private static int checkConst2 = -118880052; private static long checkConst3 = 163930757L;
	private static int checkConst4 = 1249314696; private static long checkConst5 = -140614749L;
	private static int checkConst6 = 19551; private static long checkConst7 = -118880052L;
	private static int checkConst8 = 19546; private static long checkConst9 = -956485776L;
	private static int checkConst10 = -136150828; private static long checkConst11 = 333655046L;
	private static int checkConst12 = 163930757; private static long checkConst13 = 285017570L;
	private static int checkConst14 = -270746416; private static long checkConst15 = -1484669029L;
	private static int checkConst16 = 285017570; private static long checkConst17 = -2125584492L;
	private static int checkConst18 = 19526; private static long checkConst19 = 1333439271L;

	/**
	 * Twenty entries: loadResources fills each with the decimal text of an int, and paint then
	 * passes each through decodeString in place.
	 */
	private static String strings[];
	/**
	 * Encrypted blob; loadResources replaces it with the decrypted bytes and then sets it to null.
	 */
	private static byte[] data;
	static {
		// Fills the table byte by byte, at a fixed length of 1083, which passes decrypt's minimum
		// of 36.
		strings = new String[20];
		data = new byte[1083];
		Object placeholder = null;
		byte[] scratch = new byte[1083];
		// The first byte is 2, which matches magicByte as decrypt requires.
		data[0] =  2;
		data[1] =  -43;
		data[2] =  119;
		data[3] =  -6;
		data[4] =  -114;
		data[5] =  -19;
		data[6] =  -86;
		data[7] =  -122;
		data[8] =  110;
		data[9] =  -57;
		data[10] =  97;
		data[11] =  -26;
		data[12] =  -23;
		data[13] =  124;
		data[14] =  70;
		data[15] =  -69;
		data[16] =  -13;
		data[17] =  60;
		data[18] =  76;
		data[19] =  76;
		data[20] =  -78;
		data[21] =  -24;
		data[22] =  -26;
		data[23] =  17;
		data[24] =  -3;
		data[25] =  -107;
		data[26] =  -105;
		data[27] =  -98;
		data[28] =  82;
		data[29] =  -5;
		data[30] =  56;
		data[31] =  19;
		data[32] =  50;
		data[33] =  -49;
		data[34] =  40;
		data[35] =  83;
		data[36] =  -93;
		data[37] =  -106;
		data[38] =  -6;
		data[39] =  92;
		data[40] =  87;
		data[41] =  -43;
		data[42] =  -49;
		data[43] =  -59;
		data[44] =  -11;
		data[45] =  118;
		data[46] =  123;
		data[47] =  -10;
		data[48] =  -34;
		data[49] =  75;
		data[50] =  -8;
		data[51] =  -95;
		data[52] =  15;
		data[53] =  -49;
		data[54] =  -48;
		data[55] =  126;
		data[56] =  28;
		data[57] =  120;
		data[58] =  -10;
		data[59] =  55;
		data[60] =  -53;
		data[61] =  -87;
		data[62] =  -11;
		data[63] =  18;
		data[64] =  -78;
		data[65] =  -21;
		data[66] =  107;
		data[67] =  -107;
		data[68] =  60;
		data[69] =  -40;
		data[70] =  -69;
		data[71] =  3;
		data[72] =  111;
		data[73] =  79;
		data[74] =  15;
		data[75] =  71;
		data[76] =  -120;
		data[77] =  -79;
		data[78] =  96;
		data[79] =  65;
		data[80] =  93;
		data[81] =  120;
		data[82] =  5;
		data[83] =  121;
		data[84] =  -117;
		data[85] =  46;
		data[86] =  -83;
		data[87] =  -9;
		data[88] =  -17;
		data[89] =  125;
		data[90] =  95;
		data[91] =  26;
		data[92] =  105;
		data[93] =  -63;
		data[94] =  15;
		data[95] =  -16;
		data[96] =  -89;
		data[97] =  -115;
		data[98] =  -55;
		data[99] =  37;
		data[100] =  -124;
		data[101] =  -63;
		data[102] =  91;
		data[103] =  -7;
		data[104] =  -58;
		data[105] =  96;
		data[106] =  96;
		data[107] =  86;
		data[108] =  52;
		data[109] =  -117;
		data[110] =  -115;
		data[111] =  4;
		data[112] =  115;
		data[113] =  -67;
		data[114] =  37;
		data[115] =  39;
		data[116] =  -80;
		data[117] =  -45;
		data[118] =  -78;
		data[119] =  17;
		data[120] =  -40;
		data[121] =  -84;
		data[122] =  -118;
		data[123] =  -16;
		data[124] =  -60;
		data[125] =  -73;
		data[126] =  97;
		data[127] =  -47;
		data[128] =  -26;
		data[129] =  101;
		data[130] =  79;
		data[131] =  -83;
		data[132] =  -89;
		data[133] =  48;
		data[134] =  63;
		data[135] =  -12;
		data[136] =  -10;
		data[137] =  105;
		data[138] =  49;
		data[139] =  -62;
		data[140] =  -119;
		data[141] =  16;
		data[142] =  -127;
		data[143] =  -107;
		data[144] =  2;
		data[145] =  97;
		data[146] =  35;
		data[147] =  -96;
		data[148] =  104;
		data[149] =  -92;
		data[150] =  -121;
		data[151] =  121;
		data[152] =  18;
		data[153] =  -128;
		data[154] =  87;
		data[155] =  86;
		data[156] =  90;
		data[157] =  108;
		data[158] =  54;
		data[159] =  -102;
		data[160] =  -33;
		data[161] =  83;
		data[162] =  -20;
		data[163] =  -92;
		data[164] =  -29;
		data[165] =  51;
		data[166] =  -7;
		data[167] =  13;
		data[168] =  86;
		data[169] =  90;
		data[170] =  -79;
		data[171] =  60;
		data[172] =  -11;
		data[173] =  45;
		data[174] =  -55;
		data[175] =  -87;
		data[176] =  54;
		data[177] =  114;
		data[178] =  107;
		data[179] =  -31;
		data[180] =  -70;
		data[181] =  -66;
		data[182] =  -54;
		data[183] =  13;
		data[184] =  -81;
		data[185] =  21;
		data[186] =  117;
		data[187] =  -75;
		data[188] =  43;
		data[189] =  26;
		data[190] =  -17;
		data[191] =  -76;
		data[192] =  61;
		data[193] =  22;
		data[194] =  -28;
		data[195] =  120;
		data[196] =  34;
		data[197] =  -105;
		data[198] =  70;
		data[199] =  -16;
		data[200] =  25;
		data[201] =  -85;
		data[202] =  1;
		data[203] =  46;
		data[204] =  -65;
		data[205] =  -30;
		data[206] =  121;
		data[207] =  36;
		data[208] =  4;
		data[209] =  -111;
		data[210] =  105;
		data[211] =  -120;
		data[212] =  126;
		data[213] =  19;
		data[214] =  -110;
		data[215] =  39;
		data[216] =  119;
		data[217] =  -9;
		data[218] =  -50;
		data[219] =  111;
		data[220] =  66;
		data[221] =  85;
		data[222] =  108;
		data[223] =  36;
		data[224] =  4;
		data[225] =  114;
		data[226] =  95;
		data[227] =  6;
		data[228] =  -19;
		data[229] =  36;
		data[230] =  -92;
		data[231] =  31;
		data[232] =  30;
		data[233] =  19;
		data[234] =  -34;
		data[235] =  -128;
		data[236] =  120;
		data[237] =  -41;
		data[238] =  -76;
		data[239] =  -46;
		data[240] =  -91;
		data[241] =  55;
		data[242] =  81;
		data[243] =  95;
		data[244] =  75;
		data[245] =  -124;
		data[246] =  11;
		data[247] =  29;
		data[248] =  92;
		data[249] =  119;
		data[250] =  93;
		data[251] =  125;
		data[252] =  -70;
		data[253] =  68;
		data[254] =  25;
		data[255] =  -92;
		data[256] =  61;
		data[257] =  -48;
		data[258] =  47;
		data[259] =  83;
		data[260] =  -79;
		data[261] =  72;
		data[262] =  -12;
		data[263] =  -92;
		data[264] =  -15;
		data[265] =  -63;
		data[266] =  -20;
		data[267] =  92;
		data[268] =  -56;
		data[269] =  -11;
		data[270] =  117;
		data[271] =  -1;
		data[272] =  95;
		data[273] =  110;
		data[274] =  -58;
		data[275] =  54;
		data[276] =  -78;
		data[277] =  6;
		data[278] =  -115;
		data[279] =  74;
		data[280] =  30;
		data[281] =  118;
		data[282] =  -14;
		data[283] =  -44;
		data[284] =  21;
		data[285] =  10;
		data[286] =  -46;
		data[287] =  -95;
		data[288] =  8;
		data[289] =  -24;
		data[290] =  94;
		data[291] =  -61;
		data[292] =  8;
		data[293] =  31;
		data[294] =  104;
		data[295] =  -6;
		data[296] =  43;
		data[297] =  -77;
		data[298] =  11;
		data[299] =  57;
		data[300] =  -8;
		data[301] =  16;
		data[302] =  127;
		data[303] =  -91;
		data[304] =  -123;
		data[305] =  -80;
		data[306] =  -101;
		data[307] =  86;
		data[308] =  -120;
		data[309] =  -118;
		data[310] =  -20;
		data[311] =  68;
		data[312] =  -54;
		data[313] =  76;
		data[314] =  118;
		data[315] =  -31;
		data[316] =  25;
		data[317] =  16;
		data[318] =  76;
		data[319] =  -43;
		data[320] =  1;
		data[321] =  -62;
		data[322] =  -10;
		data[323] =  -79;
		data[324] =  46;
		data[325] =  -31;
		data[326] =  60;
		data[327] =  -102;
		data[328] =  68;
		data[329] =  -94;
		data[330] =  -61;
		data[331] =  -74;
		data[332] =  -17;
		data[333] =  -34;
		data[334] =  112;
		data[335] =  49;
		data[336] =  -52;
		data[337] =  111;
		data[338] =  109;
		data[339] =  -112;
		data[340] =  -107;
		data[341] =  -61;
		data[342] =  16;
		data[343] =  -86;
		data[344] =  106;
		data[345] =  -3;
		data[346] =  39;
		data[347] =  43;
		data[348] =  9;
		data[349] =  65;
		data[350] =  100;
		data[351] =  34;
		data[352] =  69;
		data[353] =  68;
		data[354] =  -79;
		data[355] =  71;
		data[356] =  81;
		data[357] =  -21;
		data[358] =  -118;
		data[359] =  -68;
		data[360] =  58;
		data[361] =  -83;
		data[362] =  -109;
		data[363] =  -107;
		data[364] =  120;
		data[365] =  -13;
		data[366] =  -113;
		data[367] =  -62;
		data[368] =  6;
		data[369] =  -116;
		data[370] =  -18;
		data[371] =  108;
		data[372] =  -65;
		data[373] =  92;
		data[374] =  -84;
		data[375] =  -2;
		data[376] =  -73;
		data[377] =  86;
		data[378] =  -110;
		data[379] =  -15;
		data[380] =  -37;
		data[381] =  -88;
		data[382] =  -28;
		data[383] =  29;
		data[384] =  -55;
		data[385] =  -24;
		data[386] =  -120;
		data[387] =  33;
		data[388] =  33;
		data[389] =  -25;
		data[390] =  22;
		data[391] =  85;
		data[392] =  -81;
		data[393] =  -60;
		data[394] =  113;
		data[395] =  102;
		data[396] =  112;
		data[397] =  -125;
		data[398] =  78;
		data[399] =  79;
		data[400] =  35;
		data[401] =  104;
		data[402] =  92;
		data[403] =  20;
		data[404] =  -80;
		data[405] =  70;
		data[406] =  -44;
		data[407] =  34;
		data[408] =  114;
		data[409] =  15;
		data[410] =  -66;
		data[411] =  -91;
		data[412] =  12;
		data[413] =  -48;
		data[414] =  3;
		data[415] =  79;
		data[416] =  -70;
		data[417] =  90;
		data[418] =  -91;
		data[419] =  -77;
		data[420] =  -56;
		data[421] =  -97;
		data[422] =  58;
		data[423] =  47;
		data[424] =  98;
		data[425] =  -16;
		data[426] =  -66;
		data[427] =  -34;
		data[428] =  56;
		data[429] =  -119;
		data[430] =  53;
		data[431] =  91;
		data[432] =  -48;
		data[433] =  49;
		data[434] =  107;
		data[435] =  43;
		data[436] =  40;
		data[437] =  -5;
		data[438] =  125;
		data[439] =  106;
		data[440] =  119;
		data[441] =  -127;
		data[442] =  -85;
		data[443] =  92;
		data[444] =  -63;
		data[445] =  8;
		data[446] =  67;
		data[447] =  -83;
		data[448] =  85;
		data[449] =  -33;
		data[450] =  65;
		data[451] =  20;
		data[452] =  -40;
		data[453] =  -39;
		data[454] =  -32;
		data[455] =  -102;
		data[456] =  30;
		data[457] =  69;
		data[458] =  107;
		data[459] =  60;
		data[460] =  12;
		data[461] =  -27;
		data[462] =  106;
		data[463] =  -47;
		data[464] =  42;
		data[465] =  63;
		data[466] =  49;
		data[467] =  -45;
		data[468] =  106;
		data[469] =  -13;
		data[470] =  -56;
		data[471] =  -39;
		data[472] =  99;
		data[473] =  -69;
		data[474] =  74;
		data[475] =  -35;
		data[476] =  -60;
		data[477] =  111;
		data[478] =  52;
		data[479] =  -124;
		data[480] =  -16;
		data[481] =  6;
		data[482] =  31;
		data[483] =  -114;
		data[484] =  1;
		data[485] =  -28;
		data[486] =  24;
		data[487] =  -15;
		data[488] =  -105;
		data[489] =  84;
		data[490] =  42;
		data[491] =  -12;
		data[492] =  -123;
		data[493] =  30;
		data[494] =  -51;
		data[495] =  -23;
		data[496] =  -59;
		data[497] =  62;
		data[498] =  74;
		data[499] =  72;
		data[500] =  -67;
		data[501] =  -63;
		data[502] =  -116;
		data[503] =  13;
		data[504] =  26;
		data[505] =  126;
		data[506] =  -30;
		data[507] =  -119;
		data[508] =  -86;
		data[509] =  117;
		data[510] =  29;
		data[511] =  -46;
		data[512] =  -12;
		data[513] =  18;
		data[514] =  26;
		data[515] =  87;
		data[516] =  93;
		data[517] =  -128;
		data[518] =  -61;
		data[519] =  84;
		data[520] =  93;
		data[521] =  -109;
		data[522] =  -88;
		data[523] =  7;
		data[524] =  -122;
		data[525] =  -60;
		data[526] =  -49;
		data[527] =  -85;
		data[528] =  28;
		data[529] =  22;
		data[530] =  -49;
		data[531] =  68;
		data[532] =  -58;
		data[533] =  82;
		data[534] =  8;
		data[535] =  13;
		data[536] =  -42;
		data[537] =  11;
		data[538] =  94;
		data[539] =  -56;
		data[540] =  -7;
		data[541] =  31;
		data[542] =  16;
		data[543] =  -2;
		data[544] =  -120;
		data[545] =  -89;
		data[546] =  -31;
		data[547] =  -69;
		data[548] =  -61;
		data[549] =  95;
		data[550] =  3;
		data[551] =  -117;
		data[552] =  -107;
		data[553] =  91;
		data[554] =  108;
		data[555] =  31;
		data[556] =  -49;
		data[557] =  36;
		data[558] =  47;
		data[559] =  123;
		data[560] =  -69;
		data[561] =  115;
		data[562] =  66;
		data[563] =  117;
		data[564] =  -115;
		data[565] =  100;
		data[566] =  97;
		data[567] =  -116;
		data[568] =  -15;
		data[569] =  100;
		data[570] =  48;
		data[571] =  42;
		data[572] =  44;
		data[573] =  125;
		data[574] =  84;
		data[575] =  -70;
		data[576] =  -56;
		data[577] =  6;
		data[578] =  -100;
		data[579] =  -97;
		data[580] =  -101;
		data[581] =  83;
		data[582] =  -62;
		data[583] =  53;
		data[584] =  -73;
		data[585] =  -9;
		data[586] =  -55;
		data[587] =  60;
		data[588] =  -82;
		data[589] =  -38;
		data[590] =  38;
		data[591] =  11;
		data[592] =  38;
		data[593] =  123;
		data[594] =  -15;
		data[595] =  -76;
		data[596] =  -82;
		data[597] =  44;
		data[598] =  -6;
		data[599] =  13;
		data[600] =  12;
		data[601] =  -52;
		data[602] =  -125;
		data[603] =  119;
		data[604] =  -89;
		data[605] =  -87;
		data[606] =  44;
		data[607] =  100;
		data[608] =  -56;
		data[609] =  -116;
		data[610] =  -54;
		data[611] =  74;
		data[612] =  -70;
		data[613] =  -51;
		data[614] =  0;
		data[615] =  98;
		data[616] =  -128;
		data[617] =  -13;
		data[618] =  101;
		data[619] =  -109;
		data[620] =  -71;
		data[621] =  -74;
		data[622] =  -70;
		data[623] =  76;
		data[624] =  109;
		data[625] =  64;
		data[626] =  -76;
		data[627] =  -117;
		data[628] =  -89;
		data[629] =  94;
		data[630] =  101;
		data[631] =  -69;
		data[632] =  25;
		data[633] =  110;
		data[634] =  13;
		data[635] =  55;
		data[636] =  -81;
		data[637] =  -11;
		data[638] =  -35;
		data[639] =  -74;
		data[640] =  -120;
		data[641] =  -96;
		data[642] =  106;
		data[643] =  4;
		data[644] =  -99;
		data[645] =  -63;
		data[646] =  -41;
		data[647] =  -125;
		data[648] =  -125;
		data[649] =  -77;
		data[650] =  -59;
		data[651] =  -98;
		data[652] =  -61;
		data[653] =  57;
		data[654] =  -116;
		data[655] =  -4;
		data[656] =  5;
		data[657] =  -22;
		data[658] =  -54;
		data[659] =  116;
		data[660] =  80;
		data[661] =  -65;
		data[662] =  -122;
		data[663] =  123;
		data[664] =  -55;
		data[665] =  27;
		data[666] =  11;
		data[667] =  11;
		data[668] =  -113;
		data[669] =  106;
		data[670] =  103;
		data[671] =  39;
		data[672] =  18;
		data[673] =  24;
		data[674] =  -43;
		data[675] =  32;
		data[676] =  112;
		data[677] =  105;
		data[678] =  -24;
		data[679] =  18;
		data[680] =  -94;
		data[681] =  77;
		data[682] =  -42;
		data[683] =  -35;
		data[684] =  -16;
		data[685] =  46;
		data[686] =  -95;
		data[687] =  103;
		data[688] =  -111;
		data[689] =  -120;
		data[690] =  -42;
		data[691] =  -47;
		data[692] =  -5;
		data[693] =  -39;
		data[694] =  -44;
		data[695] =  -95;
		data[696] =  -83;
		data[697] =  -48;
		data[698] =  12;
		data[699] =  2;
		data[700] =  -106;
		data[701] =  -106;
		data[702] =  -89;
		data[703] =  63;
		data[704] =  -34;
		data[705] =  14;
		data[706] =  -94;
		data[707] =  -5;
		data[708] =  -112;
		data[709] =  64;
		data[710] =  55;
		data[711] =  -52;
		data[712] =  26;
		data[713] =  -121;
		data[714] =  -69;
		data[715] =  -104;
		data[716] =  95;
		data[717] =  -3;
		data[718] =  70;
		data[719] =  -68;
		data[720] =  -76;
		data[721] =  -57;
		data[722] =  21;
		data[723] =  106;
		data[724] =  -122;
		data[725] =  91;
		data[726] =  57;
		data[727] =  -69;
		data[728] =  -63;
		data[729] =  -108;
		data[730] =  -26;
		data[731] =  -127;
		data[732] =  -104;
		data[733] =  -66;
		data[734] =  11;
		data[735] =  -103;
		data[736] =  -24;
		data[737] =  -62;
		data[738] =  90;
		data[739] =  -99;
		data[740] =  126;
		data[741] =  -13;
		data[742] =  -75;
		data[743] =  37;
		data[744] =  53;
		data[745] =  41;
		data[746] =  44;
		data[747] =  -84;
		data[748] =  -118;
		data[749] =  85;
		data[750] =  -37;
		data[751] =  -20;
		data[752] =  12;
		data[753] =  -101;
		data[754] =  -59;
		data[755] =  -87;
		data[756] =  -103;
		data[757] =  15;
		data[758] =  113;
		data[759] =  -115;
		data[760] =  -69;
		data[761] =  78;
		data[762] =  20;
		data[763] =  -127;
		data[764] =  69;
		data[765] =  -71;
		data[766] =  86;
		data[767] =  -69;
		data[768] =  -105;
		data[769] =  96;
		data[770] =  -57;
		data[771] =  -80;
		data[772] =  64;
		data[773] =  -54;
		data[774] =  -17;
		data[775] =  58;
		data[776] =  -16;
		data[777] =  19;
		data[778] =  -33;
		data[779] =  -17;
		data[780] =  41;
		data[781] =  89;
		data[782] =  9;
		data[783] =  -10;
		data[784] =  76;
		data[785] =  0;
		data[786] =  104;
		data[787] =  119;
		data[788] =  16;
		data[789] =  115;
		data[790] =  124;
		data[791] =  106;
		data[792] =  -122;
		data[793] =  1;
		data[794] =  -11;
		data[795] =  -95;
		data[796] =  -121;
		data[797] =  26;
		data[798] =  -1;
		data[799] =  50;
		data[800] =  -78;
		data[801] =  29;
		data[802] =  1;
		data[803] =  42;
		data[804] =  16;
		data[805] =  -55;
		data[806] =  72;
		data[807] =  83;
		data[808] =  33;
		data[809] =  78;
		data[810] =  50;
		data[811] =  -98;
		data[812] =  108;
		data[813] =  71;
		data[814] =  -1;
		data[815] =  -111;
		data[816] =  44;
		data[817] =  -10;
		data[818] =  124;
		data[819] =  126;
		data[820] =  23;
		data[821] =  -84;
		data[822] =  -21;
		data[823] =  -33;
		data[824] =  -89;
		data[825] =  -110;
		data[826] =  -2;
		data[827] =  101;
		data[828] =  -39;
		data[829] =  47;
		data[830] =  36;
		data[831] =  124;
		data[832] =  55;
		data[833] =  105;
		data[834] =  -108;
		data[835] =  70;
		data[836] =  67;
		data[837] =  -70;
		data[838] =  74;
		data[839] =  -75;
		data[840] =  -67;
		data[841] =  -68;
		data[842] =  77;
		data[843] =  -2;
		data[844] =  40;
		data[845] =  -47;
		data[846] =  -51;
		data[847] =  -4;
		data[848] =  -3;
		data[849] =  97;
		data[850] =  40;
		data[851] =  16;
		data[852] =  -66;
		data[853] =  19;
		data[854] =  -38;
		data[855] =  57;
		data[856] =  15;
		data[857] =  -84;
		data[858] =  -55;
		data[859] =  109;
		data[860] =  10;
		data[861] =  51;
		data[862] =  -105;
		data[863] =  -7;
		data[864] =  65;
		data[865] =  78;
		data[866] =  28;
		data[867] =  81;
		data[868] =  54;
		data[869] =  -109;
		data[870] =  -61;
		data[871] =  -104;
		data[872] =  35;
		data[873] =  -41;
		data[874] =  -42;
		data[875] =  -63;
		data[876] =  121;
		data[877] =  113;
		data[878] =  81;
		data[879] =  119;
		data[880] =  53;
		data[881] =  92;
		data[882] =  53;
		data[883] =  6;
		data[884] =  -124;
		data[885] =  -80;
		data[886] =  11;
		data[887] =  97;
		data[888] =  -127;
		data[889] =  45;
		data[890] =  37;
		data[891] =  39;
		data[892] =  -97;
		data[893] =  77;
		data[894] =  -22;
		data[895] =  -32;
		data[896] =  49;
		data[897] =  -45;
		data[898] =  -114;
		data[899] =  -24;
		data[900] =  58;
		data[901] =  -20;
		data[902] =  127;
		data[903] =  -49;
		data[904] =  62;
		data[905] =  117;
		data[906] =  -105;
		data[907] =  -35;
		data[908] =  -37;
		data[909] =  33;
		data[910] =  -56;
		data[911] =  24;
		data[912] =  -7;
		data[913] =  -65;
		data[914] =  -7;
		data[915] =  85;
		data[916] =  19;
		data[917] =  -20;
		data[918] =  30;
		data[919] =  -114;
		data[920] =  -5;
		data[921] =  10;
		data[922] =  120;
		data[923] =  83;
		data[924] =  -68;
		data[925] =  -12;
		data[926] =  13;
		data[927] =  -58;
		data[928] =  26;
		data[929] =  110;
		data[930] =  114;
		data[931] =  112;
		data[932] =  83;
		data[933] =  -121;
		data[934] =  -75;
		data[935] =  118;
		data[936] =  3;
		data[937] =  -124;
		data[938] =  -99;
		data[939] =  -126;
		data[940] =  -6;
		data[941] =  -90;
		data[942] =  -5;
		data[943] =  6;
		data[944] =  30;
		data[945] =  59;
		data[946] =  74;
		data[947] =  -122;
		data[948] =  -60;
		data[949] =  102;
		data[950] =  73;
		data[951] =  118;
		data[952] =  -45;
		data[953] =  -70;
		data[954] =  114;
		data[955] =  87;
		data[956] =  -8;
		data[957] =  -110;
		data[958] =  -98;
		data[959] =  -125;
		data[960] =  71;
		data[961] =  -28;
		data[962] =  43;
		data[963] =  24;
		data[964] =  -28;
		data[965] =  93;
		data[966] =  -111;
		data[967] =  -34;
		data[968] =  -125;
		data[969] =  -13;
		data[970] =  50;
		data[971] =  -81;
		data[972] =  40;
		data[973] =  -119;
		data[974] =  125;
		data[975] =  115;
		data[976] =  -55;
		data[977] =  89;
		data[978] =  -33;
		data[979] =  11;
		data[980] =  126;
		data[981] =  -9;
		data[982] =  63;
		data[983] =  76;
		data[984] =  -25;
		data[985] =  69;
		data[986] =  -96;
		data[987] =  -94;
		data[988] =  -35;
		data[989] =  -66;
		data[990] =  64;
		data[991] =  -54;
		data[992] =  -29;
		data[993] =  100;
		data[994] =  -72;
		data[995] =  -81;
		data[996] =  -88;
		data[997] =  78;
		data[998] =  -55;
		data[999] =  -39;
		data[1000] =  -22;
		data[1001] =  2;
		data[1002] =  -38;
		data[1003] =  -123;
		data[1004] =  24;
		data[1005] =  91;
		data[1006] =  115;
		data[1007] =  47;
		data[1008] =  14;
		data[1009] =  -22;
		data[1010] =  16;
		data[1011] =  18;
		data[1012] =  -128;
		data[1013] =  27;
		data[1014] =  -61;
		data[1015] =  -116;
		data[1016] =  33;
		data[1017] =  123;
		data[1018] =  -102;
		data[1019] =  -104;
		data[1020] =  26;
		data[1021] =  -47;
		data[1022] =  109;
		data[1023] =  8;
		data[1024] =  107;
		data[1025] =  25;
		data[1026] =  45;
		data[1027] =  67;
		data[1028] =  102;
		data[1029] =  -50;
		data[1030] =  -50;
		data[1031] =  54;
		data[1032] =  50;
		data[1033] =  -9;
		data[1034] =  18;
		data[1035] =  -41;
		data[1036] =  -55;
		data[1037] =  -77;
		data[1038] =  46;
		data[1039] =  94;
		data[1040] =  -83;
		data[1041] =  58;
		data[1042] =  51;
		data[1043] =  51;
		data[1044] =  41;
		data[1045] =  -117;
		data[1046] =  78;
		data[1047] =  92;
		data[1048] =  102;
		data[1049] =  -16;
		data[1050] =  7;
		data[1051] =  -82;
		data[1052] =  65;
		data[1053] =  71;
		data[1054] =  14;
		data[1055] =  118;
		data[1056] =  99;
		data[1057] =  -126;
		data[1058] =  78;
		data[1059] =  33;
		data[1060] =  54;
		data[1061] =  -60;
		data[1062] =  32;
		data[1063] =  -110;
		data[1064] =  -119;
		data[1065] =  -40;
		data[1066] =  90;
		data[1067] =  -41;
		data[1068] =  7;
		data[1069] =  100;
		data[1070] =  112;
		data[1071] =  -46;
		data[1072] =  116;
		data[1073] =  78;
		data[1074] =  -3;
		data[1075] =  -43;
		data[1076] =  -74;
		data[1077] =  -25;
		data[1078] =  -65;
		data[1079] =  72;
		data[1080] =  -54;
		data[1081] =  36;
		data[1082] =  109;
	}
	
	/**
	 * List constructor with room for 10 entries; it leaves the static splash state untouched.
	 */
	public SplashCanvas()
	{
		this(10);
	}
	
	private SplashCanvas(int c) 
	{
		// Capacity may be 0 here, and ensureCapacity still grows it, since doubling 0 falls back
		// to the needed size.
		items = new Object[c];
	}
	
	/**
	 * Shallow copy: the new backing array is exactly size long and holds the same object
	 * references.
	 */
	public final SplashCanvas copy()
	{
		SplashCanvas list = new SplashCanvas();
		list.size = size;
		list.items = new Object[size];
		copyTo(list.items);
		return list;
	}
	
	/**
	 * Null values are dropped without error, so size does not grow for them.
	 */
	public final void add(Object v)
	{
		if(v==null) return;
		ensureCapacity(size+1);
		items[size++]=v;
	}
	
	/**
	 * Valid positions run from 0 to size, where size appends; unlike add it stores null. Example:
	 * size 3, i 1 shifts entries 1 and 2 to slots 2 and 3, then stores c at 1.
	 */
	public final void insert(Object c, int i)
	{
		if (i > size) {
			throw new ArrayIndexOutOfBoundsException(i + " > " + size);
		}
		ensureCapacity(size + 1);
		// The shift must come after ensureCapacity, because it writes one slot past the current
		// last entry.
		System.arraycopy(items, i, items, i + 1, size - i);
		items[i] = c;
		size++;
	}
	
	/**
	 * Grows by doubling, or to minCapacity if doubling is too small. Example: length 10, need 11
	 * gives 20; length 0, need 1 gives 1. Only the first size entries are carried over.
	 */
	private void ensureCapacity(int minCapacity) {
		int length = items.length;
		if (minCapacity > length) {
			Object[] old = items;
			if ((length = (length << 1)) < minCapacity) {
				length = minCapacity;
			}
			items = new Object[length];
			System.arraycopy(old, 0, items, 0, size);
		}
	}
	
	/**
	 * For i from 0 to size-1, shifts the tail left by one. Example: size 4, i 1 moves entries 2
	 * and 3 down, nulls slot 3, size becomes 3.
	 */
	public final void removeAt(int i)
	{
		if(i<0||i>size) throw new ArrayIndexOutOfBoundsException(i + " index <> " + size); 
		int numMoved = size - 1 - i;
		System.arraycopy(items, i + 1, items, i, numMoved);
		// Nulling the freed slot drops the list's reference to the moved-out object.
		items[--size] = null;
	}
	
	/**
	 * Resets capacity to 10 rather than keeping the old, possibly large, array.
	 */
	public final void clear()
	{ 
		for (int i = 0; i < items.length; i++) {
			items[i] = null;
		}
		items = new Object[10];
		System.gc();
		size = 0;
	}
	
	/**
	 * Out-of-range indexes give null instead of an exception, and the typed getters below rely on
	 * that.
	 */
	public final Object get(int index) {
		if (index <0 || index >=size) {
			return null;
		}
		return items[index];
	}
	
	/**
	 * The target must have at least size slots, or arraycopy throws.
	 */
	public final void copyTo(Object[] array)
	{
		System.arraycopy(items, 0, array, 0, size);
	}
	
	public final boolean isEmpty()
	{
		return size==0;
	}
	
	/**
	 * Parses the entry's text form, so an Integer 42 and a String "42" both give 42; a missing
	 * entry reads as "" and throws NumberFormatException.
	 */
	public final int getInt(int i)
	{
		try{
			return Integer.parseInt(getString(i));
		}catch(ClassCastException s){
			try{
				return ((Integer)get(i)).intValue();
			}catch(NumberFormatException ex){
				throw new NumberFormatException("NumberIllegalFormat");
			}
		}
	}
	
	/**
	 * A missing entry makes get return null, and the resulting exception is caught and turned into
	 * "".
	 */
	public final String getString(int i)
	{
		try{
			return get(i).toString();
		}catch(Exception ex){
			return "";
		}
	}
	
	/**
	 * True only when the text equals "true" in any letter case; a missing entry gives false.
	 */
	public final boolean getBoolean(int i)
	{
		try{
			return get(i).toString().toLowerCase().equals("true");
		}catch(Exception ex){
			return false;
		}
	}

	/**
	 * RC4 key schedule: starts from the identity permutation and swaps each slot with one chosen
	 * by the running sum of slot and key bytes. k must not be empty, since i % k.length would then
	 * divide by zero.
	 */
	private void initRc4( final byte[] k ) 
	{
		for ( int i = 0; i < 256; i++ ) {
			rc4State[ i ] = ( byte ) i;
		}
		for ( int i = 0, j = 0; i < 256; i++ ) {
			byte stmp;
			// The & binds after the additions, so the whole sum wraps to 0..255 and negative
			// signed bytes are harmless.
			j = j + rc4State[ i ] + k[ i % k.length ] & 255;
			stmp = rc4State[ i ];
			rc4State[ i ] = rc4State[ j ];
			rc4State[ j ] = stmp;
		}
		rc4I = 0;
		rc4J = 0;
	}
	/**
	 * Multiplies by 147 and XORs in each byte, from the last byte back to the first, using signed
	 * bytes and wrapping 32-bit arithmetic. Example: "A" (byte 65) gives 147*147 = 21609, and
	 * 21609 ^ 65 = 21544; an empty string gives 147.
	 */
	private static final int hashString(final String key) 
	{
		final byte karray[] = key.getBytes();	
		int hash = 147;
		try{
			for (int a = karray.length - 1; a >= 0; --a) {
				hash = (hash * 147) ^ karray[a];
			}
		}catch(Exception ex){
		}
		return hash;
	}
	
	/**
	 * Returns 0 instead of the clock until the splash has finished.
	 */
	public static long now()
	{
		if (unlockState < 1) {
			return 0;
		}
		return System.currentTimeMillis();
	}
	/**
	 * Returns null until the splash has finished; without a class, the name is made absolute and
	 * looked up through the String class, so "logo.png" becomes "/logo.png".
	 */
	public static InputStream getResourceStream(Class cl, String name)
	{
		if (unlockState < 1) {
			return null;
		}
		if (cl != null) {
			return cl.getResourceAsStream(name);
		} else {
			if (!name.startsWith("/")) {
				name = "/" + name;
			}
			return "".getClass().getResourceAsStream( name);
		}
	}
	/**
	 * Turns each char back by its position in the string, so the result has the same length.
	 * Example: "bc" gives ('b'-1)^0 = 'a', then ('c'-1)^1 = 'c', which is "ac".
	 */
	private String decodeString(final String str) 
	{
		final char text[] = new char[str.length()];
		char rotation = 0x0000;
		str.getChars(0, str.length(), text, 0);
		for (int c = 0; c < text.length; c++) {
			// each char is decremented, then XORed with its position
			text[c] = (char) (text[c] - 1 ^ rotation++);
		}
		return new String(text);
	}
	
	/**
	 * RC4 keystream step: for each byte it advances i and j, swaps their slots and XORs the input
	 * with the slot picked by their sum. It then stores i and j, so a later call continues the
	 * same stream.
	 */
	private void rc4Crypt(final byte[] inBuf, final int inOfs, final byte[] outBuf, final int outOfs, final int len) {
		int i = rc4I;
		int j = rc4J;
		for (int a = 0; a < len; ++a) {
			byte stmp;
			i = (i + 1) & 255;
			j = (j + rc4State[ i ]) & 255;
			stmp = rc4State[ i ];
			rc4State[ i ] = rc4State[ j ];
			rc4State[ j ] = stmp;
			outBuf[ outOfs + a ] = ( byte ) ( inBuf[ inOfs + a ] ^ rc4State[ ( rc4State[ i ] + rc4State[ j ] ) & 255 ] );
		}
		rc4I = i;
		rc4J = j;
	}

/**
 * Loads the SHA-1 start values; hash4 is written twice and ends with the second value. It also
 * allocates a fresh buffer and schedule, which sha1Finish releases.
 */
private final void sha1Reset() 
{
	hash0 = 0x6745_2301;
	hash1 = 0xefcd_ab89;
	hash2 = 0x98ba_dcfe;
	hash3 = 0x1032_5476;
	hash4 = 0x00000000;
	byteCount = 0;
	bufferLength = 0;
	hash4 = 0xc3d2_e1f0;
	buffer = new byte[ 64 ];
	schedule= new int[ 80 ];
}
/**
 * Big-endian store: 0x01020304 becomes bytes 01 02 03 04 starting at offset.
 */
private static void writeInt( final byte[] array, final int offset, final int value ) 
{
	array[ offset ] = ( byte ) ( value >>> 0x0000_0018 );
	array[ offset + 1 ] = ( byte ) ( value >>> 0x0000_0010 );
	array[ offset + 2 ] = ( byte ) ( value >>> 0x0000_0008 );
	array[ offset + 3 ] = ( byte ) value;
}
/**
 * Compresses one 64-byte block starting at offset into the chaining words, using the shared
 * 80-word schedule.
 */
private void sha1Block(final byte data[], int offset) 
{
	final int[] w = schedule;
	{
		int a;
		for (a = 0; a < 16; ++a) {
			// The top byte is not masked, but shifting it by 24 drops its sign bits, so the result
			// is still big-endian.
			w[ a ] = data[ offset ] << 0x18 | (data[ offset + 1 ] & 0xff) << 0x10 | (data[ offset + 2 ] & 0xff) << 0x08 | (data[ offset + 3 ] & 0xff);
			offset += 4;
		}
		for (a = 16; a < 80; ++a) {
			// Each later word is the XOR of four earlier words, rotated left by one.
			final int t = w[ a - 3 ] ^ w[ a - 8 ] ^ w[ a - 14 ] ^ w[ a - 16 ];
			w[ a ] = t << 1 | t >>> 31;
		}
	}
	int a = hash0;
	int b = hash1;
	int c = hash2;
	int d = hash3;
	int e = hash4;
	int t;
	int round;
	// Rounds 0 to 19 use the choose function (b picks c or d).
	for (round = 0; round < 20; ++round) {
		t = (a << 5 | a >>> 27) + (b & c | ~ b & d) + e + w[ round ] + 0x5a82_7999;
		e = d;
		d = c;
		c = b << 30 | b >>> 2;
		b = a;
		a = t;
	}
	// Rounds 20 to 39 and 60 to 79 use plain XOR of b, c and d.
	while (round < 40) {
		t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[ round ] + 0x6ed9_eba1;
		e = d;
		d = c;
		c = b << 30 | b >>> 2;
		b = a;
		a = t;
		++round;
	}
	// Rounds 40 to 59 use majority; the constant subtracted here equals adding 0x8f1bbcdc in
	// 32-bit arithmetic, and the one in the last loop equals adding 0xca62c1d6.
	while (round < 60) {
		t = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[ round ] - 0x70e4_4324;
		e = d;
		d = c;
		c = b << 30 | b >>> 2;
		b = a;
		a = t;
		++round;
	}
	while (round < 80) {
		t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[ round ] - 0x359d_3e2a;
		e = d;
		d = c;
		c = b << 30 | b >>> 2;
		b = a;
		a = t;
		++round;
	}
	hash0 += a;
	hash1 += b;
	hash2 += c;
	hash3 += d;
	hash4 += e;
	byteCount += 512;
}
/**
 * Pads as SHA-1 requires: a 0x80 byte, zeros up to byte 56, then the total bit count as 64
 * big-endian bits. If 56 or more bytes are pending, the 0x80 cannot leave room for the count, so
 * an extra zero-filled block is compressed first. Example: 3 pending bytes and no full blocks give
 * a bit count of 24.
 */
private final void sha1Finish(final byte out[], final int outOfs) 
{
	final byte[] buf = buffer;
	if (buf != null) {
		final int blockSize = bufferLength;
		// byteCount already holds bits, so only the pending bytes are converted, by shifting left
		// 3.
		long bitCount = byteCount + (blockSize << 3);
		int bufPos = blockSize;
		buf[ bufPos++ ] = ( byte ) 0x80;
		if (bufPos > 56) {
			while (bufPos < 64) {
				buf[ bufPos++ ] = 0x00;
			}
			sha1Block(buf, 0);
			bufPos = 0;
		}
		while (bufPos < 56) {
			buf[ bufPos++ ] = 0x00;
		}
		writeInt(buf, 0x38, ( int ) (bitCount >> 0x20));
		writeInt(buf, 0x3c, ( int ) bitCount);
		sha1Block(buf, 0);
		// Releasing buffer makes a second call skip padding and just write the same digest again.
		buffer = null;
		schedule= null;
	}
	writeInt(out, outOfs, hash0);
	writeInt(out, outOfs + 4, hash1);
	writeInt(out, outOfs + 8, hash2);
	writeInt(out, outOfs + 12, hash3);
	writeInt(out, outOfs + 16, hash4);
}
/**
 * Returns the 20-byte digest; the object must be reset before hashing again.
 */
private final byte[] sha1Digest() 
{
	final byte[] digest = new byte[ 20 ];
	sha1Finish(digest, 0);
	return digest;
}

/**
 * Fills any partial block first, hashes whole 64-byte blocks straight from data, and keeps the
 * rest. Example: 60 bytes pending plus 10 new copies 4, hashes the block and keeps 6. When the new
 * bytes do not fill the block, they are simply appended.
 */
private final void sha1Update(final byte data[], final int offset, final int length) 
{
	int pos = offset;
	int count = length;
	if (bufferLength > 0) {
		final int copySize = 64 - bufferLength;
		if (count >= copySize) {
			System.arraycopy(data, pos, buffer, bufferLength, copySize);
			sha1Block(buffer, 0);
			bufferLength = 0;
			pos += copySize;
			count -= copySize;
		}
	}
	while (count >= 64) {
		sha1Block(data, pos);
		pos += 64;
		count -= 64;
	}
	System.arraycopy(data, pos, buffer, bufferLength, count);
	bufferLength += count;
}

	/**
	 * Returns null when nothing is shown or the splash has not finished; midlet must already be
	 * set by the MIDlet constructor.
	 */
	public static Displayable currentDisplayable() 
	{
		if (Display.getDisplay(midlet).getCurrent() == null) {
			return null;
		}
		if (unlockState < 1 ) {
			return null;
		}
		return Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Static counter, so unlocking through any instance opens the gate for every caller.
	 */
	private void markUnlocked() 
	{
		unlockState++;
	}
	
/**
 * Big-endian read, the inverse of writeInt.
 */
private static int readInt( final byte[] array, final int offset ) 
{
	return ( array[ offset ] & 0xff ) << 0x18 | ( array[ offset + 1 ] & 0xff ) << 0x10 | ( array[ offset + 2 ] & 0xff ) << 0x08 | ( array[ offset + 3 ] & 0xff );
}
	// Layout: 8-byte header, RC4 body keyed by SHA-1 of header and key, trailing SHA-1 checksum
	private byte[] decrypt(final byte[] key, final byte[] enc)
	{
		// 36 is the smallest legal size: 8 outer header bytes, 8 inner header bytes and a 20-byte
		// digest.
		final int len = enc.length;
		if ( len < 36 || enc[ 0 ] != magicByte ) {
			throw new IllegalArgumentException();
		}
		sha1Reset();
		// The RC4 key is SHA-1 over header bytes 1 to 7 followed by the caller's key, and is 20
		// bytes long.
		sha1Update(enc, 1, 7);
		sha1Update(key, 0, key.length);
		initRc4( sha1Digest() );
		final byte[] data = new byte[ len - 8 ];
		rc4Crypt(enc, 8, data, 0, len - 8);
		// A second hash covers the full 8-byte header and the decrypted bytes before the last 20,
		// which must equal those last 20 bytes.
		sha1Reset();
		sha1Update(enc, 0, 8);
		sha1Update(data, 0, len - 8 - 20);
		final byte[] digest = sha1Digest();
		for (int i = 0; i < 20; ++i) {
			if (digest[ i ] != data[ len - 8 - 20 + i ]) {
				throw new IllegalArgumentException();
			}
		}
		// The inner header is a payload length followed by a word that must be -1.
		final int
		dataLen = readInt( data, 0 ),
		dataRandom = readInt( data, 4 );
		final byte[] out = new byte[ dataLen ];
		if ( dataRandom == -1 ) {
			// Copies len-36 bytes, which is 1047 for the 1083-byte table; dataLen must be at least
			// that or arraycopy throws, and any extra room stays zero.
			System.arraycopy(data, 8, out, 0, len - 8 - 20 - 8);
		} else {
			throw new IllegalArgumentException();
		}
		return out;
	}
	/**
	 * Builds a 16-byte key from two 8-character decoded strings, whose bytes must number at least
	 * 8 each; any failure, including failed decryption, gives null.
	 */
	private byte[] loadKey()
	{
		try {
			final byte key[] = new byte[ 16 ];
			final byte part1[] = decodeString("29833ga2").getBytes();
			System.arraycopy( part1, 0, key, 0, 8 );
			final byte part2[] = decodeString("52<a8=a@").getBytes();
			System.arraycopy(part2, 0, key, 8, 8);
			return decrypt(key, data);
		}
		catch ( Exception e ) {
			return null;
		}
	}
	
	// First 80 bytes hold 20 encoded strings, the rest is the logo image
	private void loadResources() 
	{	
		// A null key result makes the first array read throw, which lands in the catch below and
		// ends the MIDlet.
		try {
			data = loadKey();
			int dataPos = 0;
			for (int s = 0; s < strings.length; ++s) {
				// Each string is the decimal text of a big-endian int; bytes 00 00 01 02 give
				// "258".
				strings[ s ] = "" + (( data[ dataPos ] & 0xff ) << 0x18 | ( data[ dataPos + 1 ] & 0xff ) << 0x10 | ( data[ dataPos + 2 ] & 0xff ) << 0x08 | ( data[ dataPos + 3 ] & 0xff ));
				dataPos += 4;
			}
			logoImage = Image.createImage(data, 2 * 40, data.length - 2 * 40);

			// The static table is then gone, so a later construction fails at once and ends in the
			// catch.
			data = null;
			if (logoImage == null) {
				midlet.notifyDestroyed();
			}
		}
		catch ( Exception e ) {
			data = null;
			midlet.notifyDestroyed();
		}
		
	}
	/**
	 * Draws the text in black offset one pixel up, left, right and down, then in white on top,
	 * giving an outline; anchor 20 is TOP|LEFT.
	 */
	private static final void DrawEffect(Graphics g, String content, int x, int y) 
	{
		g.setColor(0);
		g.drawString(content, x,y - 1, 20);
		g.drawString(content, x - 1,y, 20);
		g.drawString(content, x + 1,y, 20);
		g.drawString(content, x,y + 1, 20);
		g.setColor(0xFFFFFF);
		g.drawString(content, x,y, 20);
	}
	/**
	 * midlet must be an Mi instance, or the cast throws and run ends the MIDlet; initialize runs
	 * before onResume.
	 */
	public void completeSetup() throws Exception {
		((Mi)midlet).initialize();
		((Mi)midlet).onResume();
	}
	/**
	 * Per-frame hook called by run before each repaint; it does nothing.
	 */
	private void tick() {}
	/**
	 * Sets the timing, resets the shared tick count, decrypts the resources and shows this canvas.
	 * It does not start the frame loop; startThread does that.
	 */
	public SplashCanvas( final MIDlet midlet )
	{
		frameDelay = 64;
		maxTicks = 2048L;
		elapsedTicks = 0L;
		SplashCanvas.midlet = midlet;
		// If this calls notifyDestroyed, the constructor still goes on to show the canvas.
		loadResources();
		setFullScreenMode(true);
		Display.getDisplay(SplashCanvas.midlet).setCurrent(this);
	}	
	/**
	 * Counts only frames in which the canvas is shown; while hidden it yields without adding
	 * ticks, so it spins until shown again.
	 */
	public void run() 
	{
		while (elapsedTicks < maxTicks) {
			if(!isShown()) { Thread.yield(); continue; }
			final long timeStart = System.currentTimeMillis();
			tick(); 
			// serviceRepaints forces paint to finish within the frame, so each frame decodes one
			// string, and 32 frames cover all 20.
			repaint();
			serviceRepaints();
			final int timeEnd = (int)(System.currentTimeMillis() - timeStart);
			// A frame that overruns still adds only frameDelay, so the splash lasts 32 shown
			// frames, not a fixed wall time.
			if (timeEnd >= frameDelay) {
				elapsedTicks += frameDelay;
			} else {
				try {
					// Sleeps off the rest of the frame, for example 64 - 10 = 54 ms after a 10 ms
					// frame.
					Thread.sleep(frameDelay - timeEnd);
				} catch (Exception e) {}
				elapsedTicks += frameDelay;
			}
		
		}
		// The gate must open before setup, because the setup code may call the gated static
		// helpers.
		markUnlocked();
		try {
			completeSetup();
		}
		catch (Exception e) {
			// as in loadResources: a failed setup ends the MIDlet, and says why
			GameBase.logError(e, "setup");
			midlet.notifyDestroyed();
		}
		return;
	}

	/**
	 * Each call starts another thread running run on this canvas.
	 */
	public void startThread() 
	{
		(new Thread(this)).start();
	}

	/**
	 * Draws only while the gate is closed; once unlocked it paints nothing.
	 */
	public void paint(Graphics g) {
		if (unlockState < 1) {
			// decode one string per frame while the splash is shown
			if(paintCount < 20)
			{
				strings[paintCount] = decodeString(strings[paintCount]);
				paintCount++;
			}
			g.setColor( 0x000000 );
			g.fillRect( 0, 0, getWidth(), getHeight() );
        	g.setColor( 0xFFFFFF );
			if (logoImage != null) {
				// Anchor 3 is HCENTER|VCENTER, so the logo is centred on the screen.
				g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, 3);
			}
		}
	}

	/**
	 * True when the hash of decoded entry 14, minus elapsedTicks, differs from checkConst14; the
	 * int difference is widened to long before the comparison.
	 */
	public static boolean isBadString14()
	{
		return checkConst14 != (hashString(strings[14]) - elapsedTicks) ? true : false;
	}
	/**
	 * The same check as isBadString14, on the same entry and constant.
	 */
	public static boolean isBadString14Again()
	{
		return checkConst14 != (hashString(strings[14]) - elapsedTicks) ? true : false;
	}
	/**
	 * Checks entry 17 against the long checkConst17 in the same way.
	 */
	public static boolean isBadString17()
	{
		return checkConst17 != (hashString(strings[17]) - elapsedTicks) ? true : false;
	}
}
