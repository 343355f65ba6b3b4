/*
 * Holds 439 int constants and 143 int arrays for styled-attribute lookup. All of them are public
 * static final and are filled by two static initializer blocks, which run once, in source order,
 * when the class is first initialized. The constants hold small non-negative values from 0 to 73
 * that serve as positions, and the arrays hold lists of larger int ids. The code does not link any
 * constant to any array, so a caller must pair each index with the array it was built for. The
 * class has no methods and no state beyond these fields.
 */
package app.resources;

// Index constants and attribute id arrays for reading styled attributes.
public abstract class StyleableIds {

	/**
	 * Declared as a blank final, so the compiler requires exactly one assignment to it in a static
	 * initializer below; dropping its line from the first static block, or assigning it twice,
	 * stops compilation. Because the value comes from a block rather than a constant expression,
	 * it is not a compile-time constant. Other classes read it at run time instead of inlining it,
	 * that read triggers initialization of this class, and the field cannot serve as a switch case
	 * label.
	 */
	public static final int INDEX_1;
	public static final int INDEX_2;
	public static final int INDEX_3;
	public static final int INDEX_4;
	public static final int INDEX_5;
	public static final int INDEX_6;
	public static final int INDEX_7;
	public static final int INDEX_8;
	public static final int INDEX_9;
	public static final int INDEX_10;
	public static final int INDEX_11;
	public static final int INDEX_12;
	public static final int INDEX_13;
	public static final int INDEX_14;
	public static final int INDEX_15;
	public static final int INDEX_16;
	public static final int INDEX_17;
	public static final int INDEX_18;
	public static final int INDEX_19;
	public static final int INDEX_20;
	public static final int INDEX_21;
	public static final int INDEX_22;
	public static final int INDEX_23;
	public static final int INDEX_24;
	public static final int INDEX_25;
	public static final int INDEX_26;
	public static final int INDEX_27;
	public static final int INDEX_28;
	public static final int INDEX_29;
	public static final int INDEX_30;
	public static final int INDEX_31;
	public static final int INDEX_32;
	public static final int INDEX_33;
	public static final int INDEX_34;
	public static final int INDEX_35;
	public static final int INDEX_36;
	public static final int INDEX_37;
	public static final int INDEX_38;
	public static final int INDEX_39;
	public static final int INDEX_40;
	public static final int INDEX_41;
	public static final int INDEX_42;
	public static final int INDEX_43;
	public static final int INDEX_44;
	public static final int INDEX_45;
	public static final int INDEX_46;
	public static final int INDEX_47;
	public static final int INDEX_48;
	public static final int INDEX_49;
	public static final int INDEX_50;
	public static final int INDEX_51;
	public static final int INDEX_52;
	public static final int INDEX_53;
	public static final int INDEX_54;
	public static final int INDEX_55;
	public static final int INDEX_56;
	public static final int INDEX_57;
	public static final int INDEX_58;
	public static final int INDEX_59;
	public static final int INDEX_60;
	public static final int INDEX_61;
	public static final int INDEX_62;
	public static final int INDEX_63;
	public static final int INDEX_64;
	public static final int INDEX_65;
	public static final int INDEX_66;
	public static final int INDEX_67;
	public static final int INDEX_68;
	public static final int INDEX_69;
	public static final int INDEX_70;
	public static final int INDEX_71;
	public static final int INDEX_72;
	public static final int INDEX_73;
	public static final int INDEX_74;
	public static final int INDEX_75;
	public static final int INDEX_76;
	public static final int INDEX_77;
	public static final int INDEX_78;
	public static final int INDEX_79;
	public static final int INDEX_80;
	public static final int INDEX_81;
	public static final int INDEX_82;
	public static final int INDEX_83;
	public static final int INDEX_84;
	public static final int INDEX_85;
	public static final int INDEX_86;
	public static final int INDEX_87;
	public static final int INDEX_88;
	public static final int INDEX_89;
	public static final int INDEX_90;
	public static final int INDEX_91;
	public static final int INDEX_92;
	public static final int INDEX_93;
	public static final int INDEX_94;
	public static final int INDEX_95;
	public static final int INDEX_96;
	public static final int INDEX_97;
	public static final int INDEX_98;
	public static final int INDEX_99;
	public static final int INDEX_100;
	public static final int INDEX_101;
	public static final int INDEX_102;
	public static final int INDEX_103;
	public static final int INDEX_104;
	public static final int INDEX_105;
	public static final int INDEX_106;
	public static final int INDEX_107;
	public static final int INDEX_108;
	public static final int INDEX_109;
	public static final int INDEX_110;
	public static final int INDEX_111;
	public static final int INDEX_112;
	public static final int INDEX_113;
	public static final int INDEX_114;
	public static final int INDEX_115;
	public static final int INDEX_116;
	public static final int INDEX_117;
	public static final int INDEX_118;
	public static final int INDEX_119;
	public static final int INDEX_120;
	public static final int INDEX_121;
	public static final int INDEX_122;
	public static final int INDEX_123;
	public static final int INDEX_124;
	public static final int INDEX_125;
	public static final int INDEX_126;
	public static final int INDEX_127;
	public static final int INDEX_128;
	public static final int INDEX_129;
	public static final int INDEX_130;
	public static final int INDEX_131;
	public static final int INDEX_132;
	public static final int INDEX_133;
	public static final int INDEX_134;
	public static final int INDEX_135;
	public static final int INDEX_136;
	public static final int INDEX_137;
	public static final int INDEX_138;
	public static final int INDEX_139;
	public static final int INDEX_140;
	public static final int INDEX_141;
	public static final int INDEX_142;
	public static final int INDEX_143;
	public static final int INDEX_144;
	public static final int INDEX_145;
	public static final int INDEX_146;
	public static final int INDEX_147;
	public static final int INDEX_148;
	public static final int INDEX_149;
	public static final int INDEX_150;
	public static final int INDEX_151;
	public static final int INDEX_152;
	public static final int INDEX_153;
	public static final int INDEX_154;
	public static final int INDEX_155;
	public static final int INDEX_156;
	public static final int INDEX_157;
	public static final int INDEX_158;
	public static final int INDEX_159;
	public static final int INDEX_160;
	public static final int INDEX_161;
	public static final int INDEX_162;
	public static final int INDEX_163;
	public static final int INDEX_164;
	public static final int INDEX_165;
	public static final int INDEX_166;
	public static final int INDEX_167;
	public static final int INDEX_168;
	public static final int INDEX_169;
	public static final int INDEX_170;
	public static final int INDEX_171;
	public static final int INDEX_172;
	public static final int INDEX_173;
	public static final int INDEX_174;
	public static final int INDEX_175;
	public static final int INDEX_176;
	public static final int INDEX_177;
	public static final int INDEX_178;
	public static final int INDEX_179;
	public static final int INDEX_180;
	public static final int INDEX_181;
	public static final int INDEX_182;
	public static final int INDEX_183;
	public static final int INDEX_184;
	public static final int INDEX_185;
	public static final int INDEX_186;
	public static final int INDEX_187;
	public static final int INDEX_188;
	public static final int INDEX_189;
	public static final int INDEX_190;
	public static final int INDEX_191;
	public static final int INDEX_192;
	public static final int INDEX_193;
	public static final int INDEX_194;
	public static final int INDEX_195;
	public static final int INDEX_196;
	public static final int INDEX_197;
	public static final int INDEX_198;
	public static final int INDEX_199;
	public static final int INDEX_200;
	public static final int INDEX_201;
	public static final int INDEX_202;
	public static final int INDEX_203;
	public static final int INDEX_204;
	public static final int INDEX_205;
	public static final int INDEX_206;
	public static final int INDEX_207;
	public static final int INDEX_208;
	public static final int INDEX_209;
	public static final int INDEX_210;
	public static final int INDEX_211;
	public static final int INDEX_212;
	public static final int INDEX_213;
	public static final int INDEX_214;
	public static final int INDEX_215;
	public static final int INDEX_216;
	public static final int INDEX_217;
	public static final int INDEX_218;
	public static final int INDEX_219;
	public static final int INDEX_220;
	public static final int INDEX_221;
	public static final int INDEX_222;
	public static final int INDEX_223;
	public static final int INDEX_224;
	public static final int INDEX_225;
	public static final int INDEX_226;
	public static final int INDEX_227;
	public static final int INDEX_228;
	public static final int INDEX_229;
	public static final int INDEX_230;
	public static final int INDEX_231;
	public static final int INDEX_232;
	public static final int INDEX_233;
	public static final int INDEX_234;
	public static final int INDEX_235;
	public static final int INDEX_236;
	public static final int INDEX_237;
	public static final int INDEX_238;
	public static final int INDEX_239;
	public static final int INDEX_240;
	public static final int INDEX_241;
	public static final int INDEX_242;
	public static final int INDEX_243;
	public static final int INDEX_244;
	public static final int INDEX_245;
	public static final int INDEX_246;
	public static final int INDEX_247;
	public static final int INDEX_248;
	public static final int INDEX_249;
	public static final int INDEX_250;
	public static final int INDEX_251;
	public static final int INDEX_252;
	public static final int INDEX_253;
	public static final int INDEX_254;
	public static final int INDEX_255;
	public static final int INDEX_256;
	public static final int INDEX_257;
	public static final int INDEX_258;
	public static final int INDEX_259;
	public static final int INDEX_260;
	public static final int INDEX_261;
	public static final int INDEX_262;
	public static final int INDEX_263;
	public static final int INDEX_264;
	public static final int INDEX_265;
	public static final int INDEX_266;
	public static final int INDEX_267;
	public static final int INDEX_268;
	public static final int INDEX_269;
	public static final int INDEX_270;
	public static final int INDEX_271;
	public static final int INDEX_272;
	public static final int INDEX_273;
	public static final int INDEX_274;
	public static final int INDEX_275;
	public static final int INDEX_276;
	public static final int INDEX_277;
	public static final int INDEX_278;
	public static final int INDEX_279;
	public static final int INDEX_280;
	public static final int INDEX_281;
	public static final int INDEX_282;
	public static final int INDEX_283;
	public static final int INDEX_284;
	public static final int INDEX_285;
	public static final int INDEX_286;
	public static final int INDEX_287;
	public static final int INDEX_288;
	public static final int INDEX_289;
	public static final int INDEX_290;
	public static final int INDEX_291;
	public static final int INDEX_292;
	public static final int INDEX_293;
	public static final int INDEX_294;
	public static final int INDEX_295;
	public static final int INDEX_296;
	public static final int INDEX_297;
	public static final int INDEX_298;
	public static final int INDEX_299;
	public static final int INDEX_300;
	public static final int INDEX_301;
	public static final int INDEX_302;
	public static final int INDEX_303;
	public static final int INDEX_304;
	public static final int INDEX_305;
	public static final int INDEX_306;
	public static final int INDEX_307;
	public static final int INDEX_308;
	public static final int INDEX_309;
	public static final int INDEX_310;
	public static final int INDEX_311;
	public static final int INDEX_312;
	public static final int INDEX_313;
	public static final int INDEX_314;
	public static final int INDEX_315;
	public static final int INDEX_316;
	public static final int INDEX_317;
	public static final int INDEX_318;
	public static final int INDEX_319;
	public static final int INDEX_320;
	public static final int INDEX_321;
	public static final int INDEX_322;
	public static final int INDEX_323;
	public static final int INDEX_324;
	public static final int INDEX_325;
	public static final int INDEX_326;
	public static final int INDEX_327;
	public static final int INDEX_328;
	public static final int INDEX_329;
	public static final int INDEX_330;
	public static final int INDEX_331;
	public static final int INDEX_332;
	public static final int INDEX_333;
	public static final int INDEX_334;
	public static final int INDEX_335;
	public static final int INDEX_336;
	public static final int INDEX_337;
	public static final int INDEX_338;
	public static final int INDEX_339;
	public static final int INDEX_340;
	public static final int INDEX_341;
	public static final int INDEX_342;
	public static final int INDEX_343;
	public static final int INDEX_344;
	public static final int INDEX_345;
	public static final int INDEX_346;
	public static final int INDEX_347;
	public static final int INDEX_348;
	public static final int INDEX_349;
	public static final int INDEX_350;
	public static final int INDEX_351;
	public static final int INDEX_352;
	public static final int INDEX_353;
	public static final int INDEX_354;
	public static final int INDEX_355;
	public static final int INDEX_356;
	public static final int INDEX_357;
	public static final int INDEX_358;
	public static final int INDEX_359;
	public static final int INDEX_360;
	public static final int INDEX_361;
	public static final int INDEX_362;
	public static final int INDEX_363;
	public static final int INDEX_364;
	public static final int INDEX_365;
	public static final int INDEX_366;
	public static final int INDEX_367;
	public static final int INDEX_368;
	public static final int INDEX_369;
	public static final int INDEX_370;
	public static final int INDEX_371;
	public static final int INDEX_372;
	public static final int INDEX_373;
	public static final int INDEX_374;
	public static final int INDEX_375;
	public static final int INDEX_376;
	public static final int INDEX_377;
	public static final int INDEX_378;
	public static final int INDEX_379;
	public static final int INDEX_380;
	public static final int INDEX_381;
	public static final int INDEX_382;
	public static final int INDEX_383;
	public static final int INDEX_384;
	public static final int INDEX_385;
	public static final int INDEX_386;
	public static final int INDEX_387;
	public static final int INDEX_388;
	public static final int INDEX_389;
	public static final int INDEX_390;
	public static final int INDEX_391;
	public static final int INDEX_392;
	public static final int INDEX_393;
	public static final int INDEX_394;
	public static final int INDEX_395;
	public static final int INDEX_396;
	public static final int INDEX_397;
	public static final int INDEX_398;
	public static final int INDEX_399;
	public static final int INDEX_400;
	public static final int INDEX_401;
	public static final int INDEX_402;
	public static final int INDEX_403;
	public static final int INDEX_404;
	public static final int INDEX_405;
	public static final int INDEX_406;
	public static final int INDEX_407;
	public static final int INDEX_408;
	public static final int INDEX_409;
	public static final int INDEX_410;
	public static final int INDEX_411;
	public static final int INDEX_412;
	public static final int INDEX_413;
	public static final int INDEX_414;
	public static final int INDEX_415;
	public static final int INDEX_416;
	public static final int INDEX_417;
	public static final int INDEX_418;
	public static final int INDEX_419;
	public static final int INDEX_420;
	public static final int INDEX_421;
	public static final int INDEX_422;
	public static final int INDEX_423;
	public static final int INDEX_424;
	public static final int INDEX_425;
	public static final int INDEX_426;
	public static final int INDEX_427;
	public static final int INDEX_428;
	public static final int INDEX_429;
	public static final int INDEX_430;
	public static final int INDEX_431;
	public static final int INDEX_432;
	public static final int INDEX_433;
	public static final int INDEX_434;
	public static final int INDEX_435;
	public static final int INDEX_436;
	public static final int INDEX_437;
	public static final int INDEX_438;
	/**
	 * Last of the 439 index constants. A new one needs both a declaration here and one assignment
	 * in the first static block, so each declaration stays paired with exactly one assignment.
	 */
	public static final int INDEX_439;
	
	/**
	 * Only the reference is final. The second static block gives each ATTRS field one newly
	 * created array, but the int elements inside stay writable. Every reader of a field shares
	 * that single instance, so a write through it would be seen by all later readers of the same
	 * field.
	 */
	public static final int[] ATTRS_1;
	public static final int[] ATTRS_2;
	public static final int[] ATTRS_3;
	/**
	 * Receives a zero-length array, not null. A loop over it runs zero times, and indexing it at
	 * any position, even 0, throws ArrayIndexOutOfBoundsException.
	 */
	public static final int[] ATTRS_4;
	public static final int[] ATTRS_5;
	public static final int[] ATTRS_6;
	public static final int[] ATTRS_7;
	public static final int[] ATTRS_8;
	public static final int[] ATTRS_9;
	public static final int[] ATTRS_10;
	public static final int[] ATTRS_11;
	public static final int[] ATTRS_12;
	public static final int[] ATTRS_13;
	/**
	 * Like ATTRS_4 it gets a zero-length array, but a separate one. ATTRS_4 == ATTRS_14 is
	 * therefore false, while Arrays.equals on the two returns true.
	 */
	public static final int[] ATTRS_14;
	public static final int[] ATTRS_15;
	public static final int[] ATTRS_16;
	public static final int[] ATTRS_17;
	public static final int[] ATTRS_18;
	public static final int[] ATTRS_19;
	public static final int[] ATTRS_20;
	public static final int[] ATTRS_21;
	public static final int[] ATTRS_22;
	public static final int[] ATTRS_23;
	public static final int[] ATTRS_24;
	public static final int[] ATTRS_25;
	public static final int[] ATTRS_26;
	public static final int[] ATTRS_27;
	public static final int[] ATTRS_28;
	public static final int[] ATTRS_29;
	public static final int[] ATTRS_30;
	public static final int[] ATTRS_31;
	public static final int[] ATTRS_32;
	public static final int[] ATTRS_33;
	public static final int[] ATTRS_34;
	public static final int[] ATTRS_35;
	public static final int[] ATTRS_36;
	public static final int[] ATTRS_37;
	public static final int[] ATTRS_38;
	public static final int[] ATTRS_39;
	public static final int[] ATTRS_40;
	public static final int[] ATTRS_41;
	public static final int[] ATTRS_42;
	public static final int[] ATTRS_43;
	public static final int[] ATTRS_44;
	public static final int[] ATTRS_45;
	public static final int[] ATTRS_46;
	public static final int[] ATTRS_47;
	public static final int[] ATTRS_48;
	public static final int[] ATTRS_49;
	public static final int[] ATTRS_50;
	public static final int[] ATTRS_51;
	public static final int[] ATTRS_52;
	public static final int[] ATTRS_53;
	public static final int[] ATTRS_54;
	public static final int[] ATTRS_55;
	public static final int[] ATTRS_56;
	public static final int[] ATTRS_57;
	public static final int[] ATTRS_58;
	public static final int[] ATTRS_59;
	public static final int[] ATTRS_60;
	public static final int[] ATTRS_61;
	public static final int[] ATTRS_62;
	public static final int[] ATTRS_63;
	public static final int[] ATTRS_64;
	public static final int[] ATTRS_65;
	public static final int[] ATTRS_66;
	public static final int[] ATTRS_67;
	public static final int[] ATTRS_68;
	public static final int[] ATTRS_69;
	public static final int[] ATTRS_70;
	public static final int[] ATTRS_71;
	public static final int[] ATTRS_72;
	public static final int[] ATTRS_73;
	public static final int[] ATTRS_74;
	public static final int[] ATTRS_75;
	public static final int[] ATTRS_76;
	public static final int[] ATTRS_77;
	public static final int[] ATTRS_78;
	public static final int[] ATTRS_79;
	public static final int[] ATTRS_80;
	public static final int[] ATTRS_81;
	public static final int[] ATTRS_82;
	public static final int[] ATTRS_83;
	public static final int[] ATTRS_84;
	public static final int[] ATTRS_85;
	public static final int[] ATTRS_86;
	public static final int[] ATTRS_87;
	public static final int[] ATTRS_88;
	public static final int[] ATTRS_89;
	public static final int[] ATTRS_90;
	public static final int[] ATTRS_91;
	public static final int[] ATTRS_92;
	public static final int[] ATTRS_93;
	public static final int[] ATTRS_94;
	public static final int[] ATTRS_95;
	public static final int[] ATTRS_96;
	public static final int[] ATTRS_97;
	public static final int[] ATTRS_98;
	public static final int[] ATTRS_99;
	public static final int[] ATTRS_100;
	public static final int[] ATTRS_101;
	public static final int[] ATTRS_102;
	public static final int[] ATTRS_103;
	public static final int[] ATTRS_104;
	public static final int[] ATTRS_105;
	public static final int[] ATTRS_106;
	public static final int[] ATTRS_107;
	public static final int[] ATTRS_108;
	public static final int[] ATTRS_109;
	public static final int[] ATTRS_110;
	public static final int[] ATTRS_111;
	public static final int[] ATTRS_112;
	public static final int[] ATTRS_113;
	public static final int[] ATTRS_114;
	public static final int[] ATTRS_115;
	public static final int[] ATTRS_116;
	public static final int[] ATTRS_117;
	public static final int[] ATTRS_118;
	public static final int[] ATTRS_119;
	public static final int[] ATTRS_120;
	public static final int[] ATTRS_121;
	public static final int[] ATTRS_122;
	public static final int[] ATTRS_123;
	public static final int[] ATTRS_124;
	public static final int[] ATTRS_125;
	public static final int[] ATTRS_126;
	public static final int[] ATTRS_127;
	public static final int[] ATTRS_128;
	public static final int[] ATTRS_129;
	public static final int[] ATTRS_130;
	public static final int[] ATTRS_131;
	public static final int[] ATTRS_132;
	public static final int[] ATTRS_133;
	public static final int[] ATTRS_134;
	public static final int[] ATTRS_135;
	public static final int[] ATTRS_136;
	public static final int[] ATTRS_137;
	public static final int[] ATTRS_138;
	public static final int[] ATTRS_139;
	public static final int[] ATTRS_140;
	public static final int[] ATTRS_141;
	public static final int[] ATTRS_142;
	/**
	 * Last of the 143 array fields. Each must be assigned once inside the second static block; the
	 * order of assignments there does not matter, as long as all are done before the block ends.
	 */
	public static final int[] ATTRS_143;

	static{
		// Assigns all 439 INDEX fields. Neither static block reads the other's fields, so swapping
		// the two blocks would change no value. Values repeat freely: 0 goes to INDEX_11, INDEX_13
		// and INDEX_22, among others. A value alone therefore cannot tell which array it belongs
		// with.
		INDEX_1 = 15; 
		INDEX_2 = 37; 
		INDEX_3 = 3; 
		INDEX_4 = 17; 
		INDEX_5 = 2; 
		INDEX_6 = 6; 
		// 58 is a valid position only in an array of at least 59 entries. ATTRS_19, with 127
		// entries, is long enough; ATTRS_1, with 29, would throw ArrayIndexOutOfBoundsException at
		// this position.
		INDEX_7 = 58; 
		INDEX_8 = 16; 
		INDEX_9 = 39; 
		INDEX_10 = 4; 
		// 0 selects an array's first entry and is valid for any array here except the zero-length
		// ATTRS_4 and ATTRS_14.
		INDEX_11 = 0; 
		INDEX_12 = 18; 
		INDEX_13 = 0; 
		INDEX_14 = 7; 
		INDEX_15 = 59; 
		INDEX_16 = 17; 
		INDEX_17 = 40; 
		INDEX_18 = 5; 
		INDEX_19 = 1; 
		INDEX_20 = 19; 
		INDEX_21 = 2; 
		INDEX_22 = 0; 
		INDEX_23 = 8; 
		INDEX_24 = 60; 
		INDEX_25 = 18; 
		INDEX_26 = 41; 
		INDEX_27 = 7; 
		INDEX_28 = 2; 
		INDEX_29 = 20; 
		INDEX_30 = 3; 
		INDEX_31 = 1; 
		INDEX_32 = 9; 
		INDEX_33 = 61; 
		INDEX_34 = 19; 
		INDEX_35 = 8; 
		INDEX_36 = 3; 
		INDEX_37 = 21; 
		INDEX_38 = 4; 
		INDEX_39 = 2; 
		INDEX_40 = 10; 
		INDEX_41 = 64; 
		INDEX_42 = 20; 
		INDEX_43 = 0; 
		INDEX_44 = 9; 
		INDEX_45 = 4; 
		INDEX_46 = 22; 
		INDEX_47 = 5; 
		INDEX_48 = 3; 
		INDEX_49 = 11; 
		INDEX_50 = 65; 
		INDEX_51 = 0; 
		INDEX_52 = 21; 
		INDEX_53 = 1; 
		INDEX_54 = 10; 
		INDEX_55 = 5; 
		INDEX_56 = 23; 
		INDEX_57 = 6; 
		INDEX_58 = 4; 
		INDEX_59 = 12; 
		INDEX_60 = 66; 
		INDEX_61 = 1; 
		INDEX_62 = 23; 
		INDEX_63 = 2; 
		INDEX_64 = 6; 
		INDEX_65 = 24; 
		INDEX_66 = 7; 
		INDEX_67 = 5; 
		INDEX_68 = 13; 
		INDEX_69 = 67; 
		INDEX_70 = 2; 
		INDEX_71 = 3; 
		INDEX_72 = 0; 
		INDEX_73 = 25; 
		INDEX_74 = 8; 
		INDEX_75 = 6; 
		INDEX_76 = 14; 
		INDEX_77 = 68; 
		INDEX_78 = 3; 
		INDEX_79 = 4; 
		INDEX_80 = 1; 
		INDEX_81 = 0; 
		INDEX_82 = 26; 
		INDEX_83 = 9; 
		INDEX_84 = 7; 
		INDEX_85 = 15; 
		INDEX_86 = 69; 
		INDEX_87 = 4; 
		INDEX_88 = 5; 
		INDEX_89 = 2; 
		INDEX_90 = 1; 
		INDEX_91 = 27; 
		INDEX_92 = 10; 
		INDEX_93 = 8; 
		INDEX_94 = 16; 
		INDEX_95 = 70; 
		INDEX_96 = 5; 
		INDEX_97 = 3; 
		INDEX_98 = 6; 
		INDEX_99 = 3; 
		INDEX_100 = 2; 
		INDEX_101 = 28; 
		INDEX_102 = 11; 
		INDEX_103 = 9; 
		INDEX_104 = 17; 
		INDEX_105 = 71; 
		INDEX_106 = 6; 
		INDEX_107 = 4; 
		INDEX_108 = 31; 
		INDEX_109 = 12; 
		INDEX_110 = 10; 
		INDEX_111 = 18; 
		INDEX_112 = 72; 
		INDEX_113 = 7; 
		INDEX_114 = 0; 
		INDEX_115 = 5; 
		INDEX_116 = 0; 
		INDEX_117 = 32; 
		INDEX_118 = 13; 
		INDEX_119 = 11; 
		INDEX_120 = 19; 
		// 73 is the largest value this block assigns, and 0 the smallest. With no negative values,
		// an index can only fail by being at least the length of the array it is used with. For
		// example, 73 needs at least 74 entries.
		INDEX_121 = 73; 
		INDEX_122 = 8; 
		INDEX_123 = 0; 
		INDEX_124 = 6; 
		INDEX_125 = 1; 
		INDEX_126 = 33; 
		INDEX_127 = 14; 
		INDEX_128 = 12; 
		INDEX_129 = 20; 
		INDEX_130 = 9; 
		INDEX_131 = 1; 
		INDEX_132 = 7; 
		INDEX_133 = 2; 
		INDEX_134 = 34; 
		INDEX_135 = 15; 
		INDEX_136 = 13; 
		INDEX_137 = 21; 
		INDEX_138 = 0; 
		INDEX_139 = 10; 
		INDEX_140 = 0; 
		INDEX_141 = 0; 
		INDEX_142 = 8; 
		INDEX_143 = 35; 
		INDEX_144 = 16; 
		INDEX_145 = 14; 
		INDEX_146 = 22; 
		INDEX_147 = 1; 
		INDEX_148 = 11; 
		INDEX_149 = 1; 
		INDEX_150 = 0; 
		INDEX_151 = 1; 
		INDEX_152 = 9; 
		INDEX_153 = 17; 
		INDEX_154 = 15; 
		INDEX_155 = 23; 
		INDEX_156 = 2; 
		INDEX_157 = 12; 
		INDEX_158 = 3; 
		INDEX_159 = 1; 
		INDEX_160 = 2; 
		INDEX_161 = 0; 
		INDEX_162 = 18; 
		INDEX_163 = 16; 
		INDEX_164 = 24; 
		INDEX_165 = 13; 
		INDEX_166 = 4; 
		INDEX_167 = 2; 
		INDEX_168 = 3; 
		INDEX_169 = 0; 
		INDEX_170 = 1; 
		INDEX_171 = 19; 
		INDEX_172 = 17; 
		INDEX_173 = 25; 
		INDEX_174 = 14; 
		INDEX_175 = 5; 
		INDEX_176 = 4; 
		INDEX_177 = 1; 
		INDEX_178 = 2; 
		INDEX_179 = 20; 
		INDEX_180 = 18; 
		INDEX_181 = 26; 
		INDEX_182 = 0; 
		INDEX_183 = 15; 
		INDEX_184 = 6; 
		INDEX_185 = 5; 
		INDEX_186 = 2; 
		INDEX_187 = 3; 
		INDEX_188 = 21; 
		INDEX_189 = 19; 
		INDEX_190 = 27; 
		INDEX_191 = 1; 
		INDEX_192 = 16; 
		INDEX_193 = 7; 
		INDEX_194 = 6; 
		INDEX_195 = 3; 
		INDEX_196 = 4; 
		INDEX_197 = 22; 
		INDEX_198 = 20; 
		INDEX_199 = 28; 
		INDEX_200 = 2; 
		INDEX_201 = 17; 
		INDEX_202 = 8; 
		INDEX_203 = 4; 
		INDEX_204 = 0; 
		INDEX_205 = 23; 
		INDEX_206 = 21; 
		INDEX_207 = 29; 
		INDEX_208 = 3; 
		INDEX_209 = 18; 
		INDEX_210 = 9; 
		INDEX_211 = 0; 
		INDEX_212 = 5; 
		INDEX_213 = 24; 
		INDEX_214 = 22; 
		INDEX_215 = 30; 
		INDEX_216 = 4; 
		INDEX_217 = 19; 
		INDEX_218 = 10; 
		INDEX_219 = 1; 
		INDEX_220 = 6; 
		INDEX_221 = 25; 
		INDEX_222 = 23; 
		INDEX_223 = 31; 
		INDEX_224 = 5; 
		INDEX_225 = 20; 
		INDEX_226 = 11; 
		INDEX_227 = 2; 
		INDEX_228 = 7; 
		INDEX_229 = 26; 
		INDEX_230 = 24; 
		INDEX_231 = 32; 
		INDEX_232 = 6; 
		INDEX_233 = 21; 
		INDEX_234 = 12; 
		INDEX_235 = 3; 
		INDEX_236 = 11; 
		INDEX_237 = 0; 
		INDEX_238 = 27; 
		INDEX_239 = 25; 
		INDEX_240 = 33; 
		INDEX_241 = 7; 
		INDEX_242 = 22; 
		INDEX_243 = 13; 
		INDEX_244 = 4; 
		INDEX_245 = 12; 
		INDEX_246 = 28; 
		INDEX_247 = 26; 
		INDEX_248 = 34; 
		INDEX_249 = 8; 
		INDEX_250 = 23; 
		INDEX_251 = 14; 
		INDEX_252 = 5; 
		INDEX_253 = 0; 
		INDEX_254 = 29; 
		INDEX_255 = 35; 
		INDEX_256 = 24; 
		INDEX_257 = 15; 
		INDEX_258 = 6; 
		INDEX_259 = 0; 
		INDEX_260 = 0; 
		INDEX_261 = 36; 
		INDEX_262 = 25; 
		INDEX_263 = 16; 
		INDEX_264 = 7; 
		INDEX_265 = 1; 
		INDEX_266 = 0; 
		INDEX_267 = 1; 
		INDEX_268 = 37; 
		INDEX_269 = 26; 
		INDEX_270 = 17; 
		INDEX_271 = 8; 
		INDEX_272 = 2; 
		INDEX_273 = 0; 
		INDEX_274 = 2; 
		INDEX_275 = 38; 
		INDEX_276 = 18; 
		INDEX_277 = 9; 
		INDEX_278 = 3; 
		INDEX_279 = 1; 
		INDEX_280 = 3; 
		INDEX_281 = 39; 
		INDEX_282 = 19; 
		INDEX_283 = 10; 
		INDEX_284 = 4; 
		INDEX_285 = 2; 
		INDEX_286 = 4; 
		INDEX_287 = 40; 
		INDEX_288 = 20; 
		INDEX_289 = 0; 
		INDEX_290 = 11; 
		INDEX_291 = 6; 
		INDEX_292 = 0; 
		INDEX_293 = 3; 
		INDEX_294 = 5; 
		INDEX_295 = 41; 
		INDEX_296 = 21; 
		INDEX_297 = 1; 
		INDEX_298 = 12; 
		INDEX_299 = 7; 
		INDEX_300 = 1; 
		INDEX_301 = 1; 
		INDEX_302 = 4; 
		INDEX_303 = 6; 
		INDEX_304 = 42; 
		INDEX_305 = 0; 
		INDEX_306 = 0; 
		INDEX_307 = 22; 
		INDEX_308 = 13; 
		INDEX_309 = 8; 
		INDEX_310 = 2; 
		INDEX_311 = 2; 
		INDEX_312 = 5; 
		INDEX_313 = 7; 
		INDEX_314 = 43; 
		INDEX_315 = 1; 
		INDEX_316 = 1; 
		INDEX_317 = 23; 
		INDEX_318 = 14; 
		INDEX_319 = 9; 
		INDEX_320 = 3; 
		INDEX_321 = 3; 
		INDEX_322 = 6; 
		INDEX_323 = 8; 
		INDEX_324 = 44; 
		INDEX_325 = 2; 
		INDEX_326 = 2; 
		INDEX_327 = 24; 
		INDEX_328 = 0; 
		INDEX_329 = 15; 
		INDEX_330 = 10; 
		INDEX_331 = 4; 
		INDEX_332 = 4; 
		INDEX_333 = 7; 
		INDEX_334 = 9; 
		INDEX_335 = 45; 
		INDEX_336 = 3; 
		INDEX_337 = 3; 
		INDEX_338 = 25; 
		INDEX_339 = 16; 
		INDEX_340 = 5; 
		INDEX_341 = 5; 
		INDEX_342 = 8; 
		INDEX_343 = 10; 
		INDEX_344 = 46; 
		INDEX_345 = 4; 
		INDEX_346 = 4; 
		INDEX_347 = 26; 
		INDEX_348 = 0; 
		INDEX_349 = 19; 
		INDEX_350 = 6; 
		INDEX_351 = 6; 
		INDEX_352 = 9; 
		INDEX_353 = 12; 
		INDEX_354 = 47; 
		INDEX_355 = 5; 
		INDEX_356 = 5; 
		INDEX_357 = 27; 
		INDEX_358 = 1; 
		INDEX_359 = 20; 
		INDEX_360 = 0; 
		INDEX_361 = 7; 
		INDEX_362 = 7; 
		INDEX_363 = 14; 
		INDEX_364 = 48; 
		INDEX_365 = 6; 
		INDEX_366 = 6; 
		INDEX_367 = 28; 
		INDEX_368 = 21; 
		INDEX_369 = 1; 
		INDEX_370 = 8; 
		INDEX_371 = 8; 
		INDEX_372 = 49; 
		INDEX_373 = 7; 
		INDEX_374 = 7; 
		INDEX_375 = 29; 
		INDEX_376 = 2; 
		INDEX_377 = 9; 
		INDEX_378 = 9; 
		INDEX_379 = 0; 
		INDEX_380 = 50; 
		INDEX_381 = 8; 
		INDEX_382 = 8; 
		INDEX_383 = 30; 
		INDEX_384 = 0; 
		INDEX_385 = 3; 
		INDEX_386 = 10; 
		INDEX_387 = 51; 
		INDEX_388 = 9; 
		INDEX_389 = 31; 
		INDEX_390 = 0; 
		INDEX_391 = 1; 
		INDEX_392 = 11; 
		INDEX_393 = 0; 
		INDEX_394 = 52; 
		INDEX_395 = 10; 
		INDEX_396 = 32; 
		INDEX_397 = 1; 
		INDEX_398 = 2; 
		INDEX_399 = 0; 
		INDEX_400 = 12; 
		INDEX_401 = 2; 
		INDEX_402 = 1; 
		INDEX_403 = 53; 
		INDEX_404 = 0; 
		INDEX_405 = 11; 
		INDEX_406 = 33; 
		INDEX_407 = 2; 
		INDEX_408 = 3; 
		INDEX_409 = 1; 
		INDEX_410 = 13; 
		INDEX_411 = 3; 
		INDEX_412 = 2; 
		INDEX_413 = 54; 
		INDEX_414 = 1; 
		INDEX_415 = 12; 
		INDEX_416 = 34; 
		INDEX_417 = 14; 
		INDEX_418 = 4; 
		INDEX_419 = 3; 
		INDEX_420 = 55; 
		INDEX_421 = 2; 
		INDEX_422 = 13; 
		INDEX_423 = 35; 
		INDEX_424 = 1; 
		INDEX_425 = 0; 
		INDEX_426 = 15; 
		INDEX_427 = 5; 
		INDEX_428 = 0; 
		INDEX_429 = 4; 
		INDEX_430 = 56; 
		INDEX_431 = 14; 
		INDEX_432 = 36; 
		INDEX_433 = 2; 
		INDEX_434 = 1; 
		INDEX_435 = 16; 
		INDEX_436 = 6; 
		INDEX_437 = 1; 
		INDEX_438 = 5; 
		// Final assignment of the block. A field added above with no line here leaves a blank
		// final unassigned, which stops compilation.
		INDEX_439 = 57; 
	}
	static{
		
		// Each literal creates a fresh array sized by its element count, so ATTRS_1 has 29
		// entries, at positions 0 to 28. Reads by position follow the order shown: position 15
		// holds 2130969208, and position 13 holds 2130969192. Inserting or removing an entry
		// shifts every later position and breaks any index value that counted on the old layout.
		// The ids here run in ascending order.
		ATTRS_1 = new int[]{
		2130968659, 2130968666, 2130968667, 2130968957, 2130968958, 2130968959, 2130968960, 2130968961,
		2130968962, 2130969004, 2130969032, 2130969033, 2130969067, 2130969192, 2130969200, 2130969208,
		2130969209, 2130969213, 2130969233, 2130969258, 2130969385, 2130969536, 2130969593, 2130969611,
		2130969612, 2130969762, 2130969766, 2130969912, 2130969926
		};
		// Single entry, so only position 0 is valid. Its id 16842931 also opens ATTRS_44, ATTRS_69
		// and ATTRS_102.
		ATTRS_2 = new int[]{
		16842931
		};
		// Single id 16843071, which ATTRS_27 also holds at position 0.
		ATTRS_3 = new int[]{
		16843071
		};
		// The empty braces still allocate an array. The assignment must stay even with nothing in
		// it, because the blank final field has to be assigned in this block.
		ATTRS_4 = new int[]{
		};
		// Six ids. The first two, and the last one 2130969926, also open and close ATTRS_1. A
		// shared id can sit at different positions in different arrays: 2130969192 is at position
		// 3 here but at 13 in ATTRS_1, so a position only has meaning for the array it is read
		// with.
		ATTRS_5 = new int[]{
		2130968659, 2130968666, 2130968872, 2130969192, 2130969766, 2130969926
		};
		// Two ids, at positions 0 and 1.
		ATTRS_6 = new int[]{
		2130969098, 2130969240
		};
		// Eight ids, positions 0 to 7. The one smaller id, 16842994, comes first and the larger
		// ids follow in ascending order.
		ATTRS_7 = new int[]{
		16842994, 2130968737, 2130968740, 2130969374, 2130969375, 2130969532, 2130969688, 2130969706
		};
		// Holds the same six ids, in the same order, as ATTRS_124. The two fields still reference
		// separate arrays, so a change to the elements of one would not show in the other.
		ATTRS_8 = new int[]{
		16843036, 16843156, 16843157, 16843158, 16843532, 16843533
		};
		// Two ids. 16843161, at position 1 here, is at position 0 in ATTRS_10 and is the only
		// entry of ATTRS_125.
		ATTRS_9 = new int[]{
		16842960, 16843161
		};
		ATTRS_10 = new int[]{
		16843161, 16843849, 16843850, 16843851
		};
		// Nine ids over two source lines. The line break has no effect, so the entry on the second
		// line, 2130969752, is at position 8. 2130969067 sits at position 3 here, against 12 in
		// ATTRS_1.
		ATTRS_11 = new int[]{
		16842964, 16843919, 16844096, 2130969067, 2130969099, 2130969363, 2130969364, 2130969365,
		2130969752
		};
		// Four ids in two adjacent pairs, with a gap between 2130969744 and 2130969748.
		ATTRS_12 = new int[]{
		2130969743, 2130969744, 2130969748, 2130969749
		};
		// Three consecutive ids, 2130969359 to 2130969361, at positions 0 to 2.
		ATTRS_13 = new int[]{
		2130969359, 2130969360, 2130969361
		};
		ATTRS_14 = new int[]{
		};
		// Four ids. Only the first is below the 2130968578 range.
		ATTRS_15 = new int[]{
		16843033, 2130969732, 2130969909, 2130969910
		};
		ATTRS_16 = new int[]{
		16843074, 2130969902, 2130969903, 2130969904
		};
		// Seven ids, all in the smaller range, from 16842804 up to 16843667.
		ATTRS_17 = new int[]{
		16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
		};
		// 22 ids at positions 0 to 21: eight on each of the first two lines and six on the last.
		// The final entry, 2130969872, is therefore at position 21.
		ATTRS_18 = new int[]{
		16842804, 2130968651, 2130968652, 2130968653, 2130968654, 2130968655, 2130969045, 2130969046,
		2130969047, 2130969048, 2130969050, 2130969051, 2130969052, 2130969053, 2130969071, 2130969133,
		2130969169, 2130969178, 2130969288, 2130969367, 2130969817, 2130969872
		};
		// 127 ids, made of fifteen full lines of eight plus seven on the last line. Valid
		// positions run from 0 to 126, and the last entry, 2130970001, is at 126. Every index
		// value assigned above, up to 73, fits inside this length.
		ATTRS_19 = new int[]{
		16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583,
		2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592,
		2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600,
		2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608,
		2130968609, 2130968610, 2130968615, 2130968623, 2130968624, 2130968625, 2130968626, 2130968649,
		2130968709, 2130968729, 2130968730, 2130968731, 2130968732, 2130968733, 2130968742, 2130968743,
		2130968819, 2130968830, 2130968885, 2130968886, 2130968887, 2130968889, 2130968890, 2130968891,
		2130968892, 2130968917, 2130968919, 2130968941, 2130968972, 2130969023, 2130969028, 2130969029,
		2130969035, 2130969040, 2130969058, 2130969059, 2130969063, 2130969064, 2130969066, 2130969208,
		2130969227, 2130969370, 2130969371, 2130969372, 2130969373, 2130969376, 2130969377, 2130969378,
		2130969379, 2130969380, 2130969381, 2130969382, 2130969383, 2130969384, 2130969566, 2130969567,
		2130969568, 2130969592, 2130969594, 2130969619, 2130969621, 2130969622, 2130969623, 2130969655,
		2130969658, 2130969660, 2130969661, 2130969723, 2130969724, 2130969780, 2130969840, 2130969842,
		2130969843, 2130969844, 2130969846, 2130969847, 2130969848, 2130969849, 2130969860, 2130969861,
		2130969929, 2130969930, 2130969932, 2130969933, 2130969977, 2130969992, 2130969993, 2130969994,
		2130969995, 2130969996, 2130969997, 2130969998, 2130969999, 2130970000, 2130970001
		};
		// 27 ids. The run from 2130968670 to 2130968686 skips 2130968675, so only the list itself
		// decides whether an id is present. Arithmetic on a run would place 2130968676 one
		// position too early.
		ATTRS_20 = new int[]{
		2130968647, 2130968660, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130968676,
		2130968677, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684,
		2130968685, 2130968686, 2130969210, 2130969211, 2130969287, 2130969443, 2130969448, 2130969543,
		2130969545, 2130969975, 2130969976
		};
		// Ten ids, positions 0 to 9, with 16843065 alone in the smaller range at position 0.
		ATTRS_21 = new int[]{
		16843065, 2130969197, 2130969234, 2130969239, 2130969476, 2130969679, 2130969681, 2130969942,
		2130969945, 2130969952
		};
		// 17 ids. The middle run 2130969119 to 2130969125 is gap-free, so positions 3 to 9 hold
		// those seven values in order.
		ATTRS_22 = new int[]{
		2130968621, 2130968668, 2130969067, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123,
		2130969124, 2130969125, 2130969201, 2130969471, 2130969535, 2130969558, 2130969560, 2130969561,
		2130969633
		};
		// Five ids, ending in the pair 2130969665 and 2130969673, which ATTRS_84 holds on its own.
		ATTRS_23 = new int[]{
		16843072, 2130968947, 2130969252, 2130969665, 2130969673
		};
		// 24 ids. Its first five match the first five of ATTRS_118, after which the two lists
		// differ: position 5 here holds 2130968696, where ATTRS_118 holds 2130968975.
		ATTRS_24 = new int[]{
		16843039, 16843040, 16843840, 2130968668, 2130968695, 2130968696, 2130968697, 2130968698,
		2130968699, 2130968701, 2130968702, 2130968703, 2130968704, 2130969186, 2130969390, 2130969391,
		2130969392, 2130969558, 2130969560, 2130969561, 2130969565, 2130969665, 2130969673, 2130969678
		};
		// Single id, so only position 0 is valid.
		ATTRS_25 = new int[]{
		2130968630
		};
		ATTRS_26 = new int[]{
		2130969618, 2130969676
		};
		// 13 ids. Five of them, 2130968963, 2130968964, 2130968966, 2130968967 and 2130968969,
		// also appear in ATTRS_117, which additionally has 2130968965 and 2130968968 between them.
		ATTRS_27 = new int[]{
		16843071, 16843072, 2130968746, 2130968747, 2130968748, 2130968750, 2130968751, 2130968752,
		2130968963, 2130968964, 2130968966, 2130968967, 2130968969
		};
		// Eleven consecutive ids, 2130968754 to 2130968764. Position p holds 2130968754 plus p,
		// for example position 10 holds 2130968764, but this only holds while the list stays
		// gap-free.
		ATTRS_28 = new int[]{
		2130968754, 2130968755, 2130968756, 2130968757, 2130968758, 2130968759, 2130968760, 2130968761,
		2130968762, 2130968763, 2130968764
		};
		ATTRS_29 = new int[]{
		16843016, 2130968816, 2130968817, 2130968818
		};
		// 42 ids. Seven smaller ids come first, followed by 35 larger ones, so the first larger
		// id, 2130968822, is at position 7.
		ATTRS_30 = new int[]{
		16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968822, 2130968823,
		2130968827, 2130968828, 2130968831, 2130968832, 2130968833, 2130968835, 2130968836, 2130968837,
		2130968838, 2130968839, 2130968840, 2130968841, 2130968846, 2130968847, 2130968848, 2130968850,
		2130968865, 2130968866, 2130968867, 2130968868, 2130968869, 2130968870, 2130968871, 2130969085,
		2130969198, 2130969214, 2130969219, 2130969637, 2130969665, 2130969673, 2130969684, 2130969862,
		2130969877
		};
		// Seven ids. The pair 2130969707 and 2130969709 also closes ATTRS_76, with 2130969662
		// before it in both arrays.
		ATTRS_31 = new int[]{
		2130968821, 2130968842, 2130968843, 2130968844, 2130969662, 2130969707, 2130969709
		};
		ATTRS_32 = new int[]{
		2130969235, 2130969237, 2130969238
		};
		ATTRS_33 = new int[]{
		2130968861, 2130968864
		};
		ATTRS_34 = new int[]{
		2130968862, 2130969421, 2130969663
		};
		// 24 ids, with a gap-free run 2130969101 to 2130969108 at positions 4 to 11.
		ATTRS_35 = new int[]{
		2130968876, 2130968877, 2130968878, 2130968970, 2130969101, 2130969102, 2130969103, 2130969104,
		2130969105, 2130969106, 2130969107, 2130969108, 2130969118, 2130969180, 2130969447, 2130969644,
		2130969646, 2130969753, 2130969912, 2130969914, 2130969915, 2130969922, 2130969925, 2130969928
		};
		ATTRS_36 = new int[]{
		2130969297, 2130969298
		};
		ATTRS_37 = new int[]{
		16843173, 16843551, 16844359, 2130968631, 2130969283
		};
		// Four ids. The first two also open ATTRS_80, and 2130968744 appears in both arrays, at
		// position 2 here and at 5 there.
		ATTRS_38 = new int[]{
		16843015, 2130968734, 2130968744, 2130968745
		};
		// Long list that shares most of the run 2130969299 to 2130969354 with ATTRS_40, ATTRS_42
		// and ATTRS_67. Those near-identical lists differ by single entries, so ids after a gap
		// sit at different positions in each array. This list skips 2130969345, 2130969355 and
		// 2130969356, which ATTRS_44 holds.
		ATTRS_39 = new int[]{
		16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
		16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
		16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968634, 2130968637,
		2130968690, 2130968691, 2130968692, 2130968814, 2130968952, 2130968953, 2130969044, 2130969149,
		2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157,
		2130969158, 2130969159, 2130969160, 2130969161, 2130969163, 2130969164, 2130969165, 2130969166,
		2130969167, 2130969188, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304,
		2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312,
		2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320,
		2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328,
		2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336,
		2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344,
		2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353,
		2130969354, 2130969357, 2130969362, 2130969526, 2130969527, 2130969574, 2130969582, 2130969590,
		2130969613, 2130969614, 2130969615, 2130969955, 2130969957, 2130969959, 2130969982
		};
		// Contains the same long run as ATTRS_39, plus extra entries such as 2130969358 after
		// 2130969357. Its positions therefore drift from those of ATTRS_39 wherever the lists
		// differ.
		ATTRS_40 = new int[]{
		16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
		16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699,
		16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968690, 2130968691, 2130968692,
		2130968814, 2130968854, 2130968855, 2130968856, 2130968857, 2130968858, 2130968949, 2130968952,
		2130968953, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155,
		2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969163, 2130969164,
		2130969165, 2130969166, 2130969167, 2130969188, 2130969291, 2130969299, 2130969300, 2130969301,
		2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309,
		2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317,
		2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325,
		2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333,
		2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341,
		2130969342, 2130969343, 2130969344, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350,
		2130969351, 2130969352, 2130969353, 2130969354, 2130969357, 2130969358, 2130969362
		};
		ATTRS_41 = new int[]{
		2130968955, 2130969586
		};
		// Shares most of the long run with ATTRS_39 but omits 2130969317 and 2130969340. Within
		// the run, entries after the first gap sit one position earlier than their neighbours
		// would suggest, and entries after the second gap sit two positions earlier.
		ATTRS_42 = new int[]{
		16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
		16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
		16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
		2130968634, 2130968637, 2130968690, 2130968691, 2130968692, 2130968814, 2130968948, 2130968952,
		2130968953, 2130969022, 2130969044, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153,
		2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161,
		2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969188, 2130969299, 2130969300,
		2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308,
		2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316,
		2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325,
		2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333,
		2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969341, 2130969342,
		2130969343, 2130969344, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351,
		2130969352, 2130969353, 2130969354, 2130969357, 2130969362, 2130969526, 2130969527, 2130969574,
		2130969582, 2130969590, 2130969615, 2130969957, 2130969959
		};
		// Two ids, at positions 0 and 1.
		ATTRS_43 = new int[]{
		2130969282, 2130969751
		};
		// Seven ids. Among them are 2130969345, 2130969355 and 2130969356, the values that
		// ATTRS_39, ATTRS_40, ATTRS_42 and ATTRS_67 all skip.
		ATTRS_44 = new int[]{
		16842931, 2130969294, 2130969295, 2130969296, 2130969345, 2130969355, 2130969356
		};
		// Eleven ids. 2130969004 is missing from the 2130968998 to 2130969007 run, so 2130969005
		// sits at position 7.
		ATTRS_45 = new int[]{
		2130968646, 2130968998, 2130968999, 2130969000, 2130969001, 2130969002, 2130969003, 2130969005,
		2130969006, 2130969007, 2130969473
		};
		// Eight ids, positions 0 to 7.
		ATTRS_46 = new int[]{
		2130968643, 2130968644, 2130968687, 2130968884, 2130969049, 2130969185, 2130969722, 2130969883
		};
		// Single id 2130969067, the same id found at position 12 in ATTRS_1 and at position 3 in
		// ATTRS_11.
		ATTRS_47 = new int[]{
		2130969067
		};
		// Seven ids, with 2130969067 at position 1.
		ATTRS_48 = new int[]{
		2130968875, 2130969067, 2130969109, 2130969110, 2130969198, 2130969684, 2130969698
		};
		// Two consecutive ids. ATTRS_51 holds only the first, so reading position 1 works here but
		// throws on ATTRS_51.
		ATTRS_49 = new int[]{
		2130968693, 2130968694
		};
		// 17 ids, with 16842766 alone in the smaller range at position 0.
		ATTRS_50 = new int[]{
		16842766, 2130968668, 2130968669, 2130968708, 2130969067, 2130969085, 2130969126, 2130969127,
		2130969198, 2130969212, 2130969446, 2130969610, 2130969637, 2130969665, 2130969673, 2130969684,
		2130969968
		};
		// Single id equal to position 0 of ATTRS_49.
		ATTRS_51 = new int[]{
		2130968693
		};
		ATTRS_52 = new int[]{
		2130969269, 2130969368
		};
		// Seven consecutive ids, 2130969170 to 2130969176. Position p holds 2130969170 plus p.
		ATTRS_53 = new int[]{
		2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176
		};
		// Ten ids. Five small ones come first, so 2130969168 is at position 5.
		ATTRS_54 = new int[]{
		16844082, 16844083, 16844095, 16844143, 16844144, 2130969168, 2130969177, 2130969178, 2130969179,
		2130969964
		};
		// Three ids, at positions 0 to 2.
		ATTRS_55 = new int[]{
		16843017, 16843264, 2130969182
		};
		// Three ids. ATTRS_57 is this list without 16842960, so 16842961 is at position 2 here but
		// at 1 there.
		ATTRS_56 = new int[]{
		16842755, 16842960, 16842961
		};
		// Two ids, at positions 0 and 1.
		ATTRS_57 = new int[]{
		16842755, 16842961
		};
		// Twelve ids, all in the smaller range, with four consecutive values 16844048 to 16844051
		// closing the list.
		ATTRS_58 = new int[]{
		16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
		16844049, 16844050, 16844051
		};
		// Two ids. 16843173 is also the first entry of ATTRS_37.
		ATTRS_59 = new int[]{
		16843173, 16844052
		};
		// 14 ids. The gap-free run 2130969228 to 2130969231 fills positions 5 to 8.
		ATTRS_60 = new int[]{
		2130968633, 2130968705, 2130968727, 2130968971, 2130968993, 2130969228, 2130969229, 2130969230,
		2130969231, 2130969556, 2130969639, 2130969640, 2130969641, 2130969984
		};
		// Eight ids. The first six also appear, in the same order, inside ATTRS_24.
		ATTRS_61 = new int[]{
		2130969390, 2130969391, 2130969392, 2130969558, 2130969560, 2130969561, 2130969563, 2130969565
		};
		// 19 ids. Ten consecutive small ids, 16843551 to 16843560, fill positions 0 to 9.
		ATTRS_62 = new int[]{
		16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
		16843560, 16843770, 16843840, 2130968997, 2130969184, 2130969526, 2130969528, 2130969955, 2130969957,
		2130969959
		};
		// 21 ids, matching ATTRS_65 in the first 16 positions. From position 16 the two lists
		// differ: position 16 holds 2130969986 here and 2130969985 there, and position 20 holds
		// 2130969990 here and 2130969989 there.
		ATTRS_63 = new int[]{
		16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
		16843840, 2130968997, 2130969184, 2130969526, 2130969528, 2130969957, 2130969959, 2130969986,
		2130969987, 2130969988, 2130969989, 2130969990
		};
		// Twelve ids. The run 2130969576 to 2130969579 fills positions 6 to 9.
		ATTRS_64 = new int[]{
		2130968997, 2130969044, 2130969184, 2130969280, 2130969528, 2130969574, 2130969576, 2130969577,
		2130969578, 2130969579, 2130969710, 2130969957
		};
		// 21 ids. The same first 16 as ATTRS_63, then 2130969985 to 2130969989 at positions 16 to
		// 20.
		ATTRS_65 = new int[]{
		16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
		16843840, 2130968997, 2130969184, 2130969526, 2130969528, 2130969957, 2130969959, 2130969985,
		2130969986, 2130969987, 2130969988, 2130969989
		};
		// 13 ids, with three short consecutive runs near the end.
		ATTRS_66 = new int[]{
		2130969184, 2130969528, 2130969529, 2130969530, 2130969546, 2130969548, 2130969549, 2130969961,
		2130969962, 2130969963, 2130969979, 2130969980, 2130969981
		};
		// Shares the long run with ATTRS_39 but omits 2130969333. Within the run, entries after
		// that gap sit one position earlier than in a gap-free run.
		ATTRS_67 = new int[]{
		16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
		2130968690, 2130968691, 2130968692, 2130968814, 2130968952, 2130968953, 2130969188, 2130969299,
		2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307,
		2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315,
		2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323,
		2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331,
		2130969332, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340,
		2130969341, 2130969342, 2130969343, 2130969344, 2130969346, 2130969347, 2130969348, 2130969349,
		2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969357, 2130969362, 2130969444,
		2130969450, 2130969475, 2130969479
		};
		// Nine ids. Five smaller ids precede the four larger ones.
		ATTRS_68 = new int[]{
		16842927, 16842948, 16843046, 16843047, 16843048, 2130969033, 2130969038, 2130969452, 2130969682
		};
		// Four ids, all in the smaller range. The first, 16842931, also forms the whole of
		// ATTRS_2.
		ATTRS_69 = new int[]{
		16842931, 16842996, 16842997, 16843137
		};
		ATTRS_70 = new int[]{
		2130969232, 2130969236, 2130969951
		};
		// Two consecutive ids, at positions 0 and 1.
		ATTRS_71 = new int[]{
		16843436, 16843437
		};
		// Five ids: four consecutive, from 2130968661 to 2130968664, then 2130968668.
		ATTRS_72 = new int[]{
		2130968661, 2130968662, 2130968663, 2130968664, 2130968668
		};
		// Six consecutive ids, 2130969393 to 2130969398.
		ATTRS_73 = new int[]{
		2130969393, 2130969394, 2130969395, 2130969396, 2130969397, 2130969398
		};
		ATTRS_74 = new int[]{
		16843296, 16843916, 2130969057, 2130969702, 2130969703, 2130969704, 2130969705
		};
		// 22 ids. Six smaller ids come first, so 2130968668 is at position 6.
		ATTRS_75 = new int[]{
		16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968668, 2130968669, 2130968981,
		2130969067, 2130969213, 2130969215, 2130969216, 2130969217, 2130969220, 2130969221, 2130969637,
		2130969665, 2130969673, 2130969754, 2130969755, 2130969927
		};
		ATTRS_76 = new int[]{
		16842766, 2130968820, 2130969662, 2130969709
		};
		// Eleven ids, ending in the consecutive run 2130970006 to 2130970008.
		ATTRS_77 = new int[]{
		16843277, 2130968668, 2130969008, 2130969009, 2130969010, 2130969011, 2130969542, 2130969620,
		2130970006, 2130970007, 2130970008
		};
		// Ten ids. The first four, 16843191 to 16843194, also appear at positions 1 to 4 of
		// ATTRS_75.
		ATTRS_78 = new int[]{
		16843191, 16843192, 16843193, 16843194, 2130969250, 2130969262, 2130969263, 2130969270,
		2130969271, 2130969276
		};
		ATTRS_79 = new int[]{
		16843237, 2130968749, 2130968822, 2130968824, 2130968825, 2130968826, 2130968827, 2130969637,
		2130969665, 2130969673, 2130969745, 2130969754, 2130969755
		};
		// Eleven ids. It contains both entries of ATTRS_83 and the only entry of ATTRS_128, with
		// 2130969970 at the last position, 10.
		ATTRS_80 = new int[]{
		16843015, 2130968734, 2130968736, 2130968738, 2130968739, 2130968744, 2130968813, 2130968829,
		2130969088, 2130969095, 2130969970
		};
		ATTRS_81 = new int[]{
		2130969746, 2130969747
		};
		ATTRS_82 = new int[]{
		2130969034, 2130969036, 2130969037, 2130969039, 2130969289
		};
		// Two ids, both also found in ATTRS_80.
		ATTRS_83 = new int[]{
		2130968744, 2130969970
		};
		// The pair 2130969665 and 2130969673, which also appears inside ATTRS_23, ATTRS_24,
		// ATTRS_30, ATTRS_50 and several later arrays.
		ATTRS_84 = new int[]{
		2130969665, 2130969673
		};
		ATTRS_85 = new int[]{
		2130969887, 2130969888, 2130969889, 2130969890, 2130969946, 2130969947, 2130969948
		};
		// Three ids. ATTRS_87 differs only at position 0, where it holds 16842804 instead of
		// 16843958.
		ATTRS_86 = new int[]{
		16843958, 16844159, 2130969367
		};
		ATTRS_87 = new int[]{
		16842804, 16844159, 2130969367
		};
		ATTRS_88 = new int[]{
		2130968668, 2130968863, 2130969281
		};
		ATTRS_89 = new int[]{
		2130969386, 2130969388, 2130969535, 2130969763, 2130969913
		};
		// Six ids. ATTRS_91 also holds the first five but not 16843232, and it puts 16843014
		// before 16843156. 16843156 is therefore at position 2 here and at 4 there.
		ATTRS_90 = new int[]{
		16842766, 16842960, 16843156, 16843230, 16843231, 16843232
		};
		ATTRS_91 = new int[]{
		16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
		16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968632, 2130968956,
		2130969220, 2130969221, 2130969544, 2130969680, 2130969935
		};
		// Nine ids, with the consecutive small run 16843052 to 16843057 at positions 1 to 6.
		ATTRS_92 = new int[]{
		16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969609, 2130969756
		};
		// Six consecutive ids, 2130969480 to 2130969485.
		ATTRS_93 = new int[]{
		2130969480, 2130969481, 2130969482, 2130969483, 2130969484, 2130969485
		};
		ATTRS_94 = new int[]{
		2130968634, 2130968637, 2130969044, 2130969525, 2130969527, 2130969574, 2130969613, 2130969614,
		2130969615, 2130969957
		};
		ATTRS_95 = new int[]{
		2130969547, 2130969550
		};
		ATTRS_96 = new int[]{
		2130968641, 2130968994, 2130969291, 2130969486, 2130969526, 2130969685
		};
		ATTRS_97 = new int[]{
		2130969012, 2130969292
		};
		ATTRS_98 = new int[]{
		2130969814, 2130969815, 2130969816
		};
		ATTRS_99 = new int[]{
		16843093, 16843097, 16843173, 2130969389, 2130969665
		};
		// 16 ids. The run 2130969273 to 2130969276 fills positions 11 to 14.
		ATTRS_100 = new int[]{
		2130968614, 2130968668, 2130969067, 2130969248, 2130969249, 2130969254, 2130969255, 2130969259,
		2130969260, 2130969261, 2130969273, 2130969274, 2130969275, 2130969276, 2130969286, 2130969470
		};
		ATTRS_101 = new int[]{
		2130969191, 2130969257, 2130969472, 2130969558, 2130969563, 2130969565, 2130969665, 2130969673
		};
		// 36 ids: four small ones, then 32 larger ones. The run 2130969261 to 2130969268 fills
		// positions 16 to 23.
		ATTRS_102 = new int[]{
		16842931, 16842964, 16842973, 16843039, 2130968711, 2130969036, 2130969037, 2130969055,
		2130969067, 2130969191, 2130969249, 2130969251, 2130969253, 2130969254, 2130969255, 2130969256,
		2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268,
		2130969272, 2130969274, 2130969276, 2130969277, 2130969470, 2130969665, 2130969673, 2130969757,
		2130969758, 2130969759, 2130969760, 2130969936
		};
		ATTRS_103 = new int[]{
		2130968860, 2130969813
		};
		// 19 ids, including the run 2130969727 to 2130969731 at positions 11 to 15.
		ATTRS_104 = new int[]{
		2130968648, 2130969041, 2130969042, 2130969043, 2130969366, 2130969440, 2130969449, 2130969531,
		2130969540, 2130969552, 2130969638, 2130969727, 2130969728, 2130969729, 2130969730, 2130969731,
		2130969937, 2130969938, 2130969939
		};
		ATTRS_105 = new int[]{
		16843126, 16843465, 2130969555
		};
		ATTRS_106 = new int[]{
		2130969742
		};
		ATTRS_107 = new int[]{
		16842972, 16843551, 2130969333, 2130969526, 2130969982
		};
		ATTRS_108 = new int[]{
		2130969421
		};
		ATTRS_109 = new int[]{
		2130969477, 2130969974
		};
		ATTRS_110 = new int[]{
		2130969557, 2130969564
		};
		// Twelve ids. Three smaller ids come first, then the run 2130969128 to 2130969132 at
		// positions 3 to 7.
		ATTRS_111 = new int[]{
		16842948, 16842987, 16842993, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132,
		2130969293, 2130969636, 2130969721, 2130969733
		};
		ATTRS_112 = new int[]{
		2130969242
		};
		ATTRS_113 = new int[]{
		2130968700
		};
		// Thirteen ids, positions 0 to 12.
		ATTRS_114 = new int[]{
		16842804, 16843087, 16843088, 2130968668, 2130969013, 2130969015, 2130969067, 2130969181,
		2130969199, 2130969535, 2130969754, 2130969755, 2130969911
		};
		// 29 ids: nine on the first line, eight on each of the next two and four on the last. The
		// final entry, 2130969983, is at position 28.
		ATTRS_115 = new int[]{
		16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968635, 2130968636,
		2130968650, 2130968658, 2130968668, 2130968865, 2130968946, 2130969014, 2130969187, 2130969191,
		2130969199, 2130969222, 2130969290, 2130969616, 2130969617, 2130969652, 2130969653, 2130969654,
		2130969761, 2130969770, 2130969969, 2130969983
		};
		// Ten ids from 2130968976 to 2130968986, skipping 2130968981, which ATTRS_75 holds.
		// Position 5 is therefore 2130968982, not 2130968981.
		ATTRS_116 = new int[]{
		2130968976, 2130968977, 2130968978, 2130968979, 2130968980, 2130968982, 2130968983, 2130968984,
		2130968985, 2130968986
		};
		// Eleven ids. The run 2130968963 to 2130968969 fills positions 0 to 6 without a gap.
		ATTRS_117 = new int[]{
		2130968963, 2130968964, 2130968965, 2130968966, 2130968967, 2130968968, 2130968969, 2130969665,
		2130969673, 2130969754, 2130969755
		};
		// Eight ids. The first five match the start of ATTRS_24.
		ATTRS_118 = new int[]{
		16843039, 16843040, 16843840, 2130968668, 2130968695, 2130968975, 2130969665, 2130969673
		};
		// 30 ids. Five smaller ones come first, so 2130969189 is at position 5.
		ATTRS_119 = new int[]{
		16842766, 16842788, 16843078, 16843486, 16843487, 2130969189, 2130969190, 2130969284, 2130969285,
		2130969478, 2130969884, 2130969885, 2130969886, 2130969891, 2130969892, 2130969893, 2130969897,
		2130969898, 2130969899, 2130969900, 2130969901, 2130969905, 2130969906, 2130969907, 2130969942,
		2130969943, 2130969944, 2130969949, 2130969950, 2130969951
		};
		ATTRS_120 = new int[]{
		2130969712, 2130969713, 2130969714
		};
		ATTRS_121 = new int[]{
		16843039, 2130968612, 2130968638, 2130968665, 2130968668, 2130968669, 2130969067, 2130969441,
		2130969665, 2130969673
		};
		// Five ids. Four smaller ones precede 2130969593.
		ATTRS_122 = new int[]{
		16842930, 16843126, 16843131, 16843362, 2130969593
		};
		// Two ids. 2130968954 also opens ATTRS_139.
		ATTRS_123 = new int[]{
		16842960, 2130968954
		};
		// Same contents as ATTRS_8, held in a separate array object.
		ATTRS_124 = new int[]{
		16843036, 16843156, 16843157, 16843158, 16843532, 16843533
		};
		// Single id 16843161, also found in ATTRS_9 and ATTRS_10.
		ATTRS_125 = new int[]{
		16843161
		};
		ATTRS_126 = new int[]{
		2130969016
		};
		// Fourteen ids. Three smaller ones come first, so 2130969687 is at position 3.
		ATTRS_127 = new int[]{
		16843044, 16843045, 16843074, 2130969687, 2130969726, 2130969776, 2130969777, 2130969781,
		2130969894, 2130969895, 2130969896, 2130969941, 2130969953, 2130969954
		};
		// Single id, also at the last position of ATTRS_80 and of ATTRS_83.
		ATTRS_128 = new int[]{
		2130969970
		};
		ATTRS_129 = new int[]{
		16842754, 16842994, 16843087
		};
		// 27 ids. The values run from 2130969784 to 2130969812 but skip 2130969806 and 2130969809.
		// Position 22 is therefore 2130969807, and position 26 is 2130969812.
		ATTRS_130 = new int[]{
		2130969784, 2130969785, 2130969786, 2130969787, 2130969788, 2130969789, 2130969790, 2130969791,
		2130969792, 2130969793, 2130969794, 2130969795, 2130969796, 2130969797, 2130969798, 2130969799,
		2130969800, 2130969801, 2130969802, 2130969803, 2130969804, 2130969805, 2130969807, 2130969808,
		2130969810, 2130969811, 2130969812
		};
		// 16 ids. Twelve smaller ones precede four larger ones, which end with 2130969872 at
		// position 15.
		ATTRS_131 = new int[]{
		16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
		16843108, 16843692, 16844165, 2130969169, 2130969178, 2130969817, 2130969872
		};
		ATTRS_132 = new int[]{
		2130969867
		};
		// Long list that includes the ATTRS_84 pair. It also has several gap-free runs, such as
		// 2130968716 to 2130968726.
		ATTRS_133 = new int[]{
		16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968716, 2130968717,
		2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968725,
		2130968726, 2130968987, 2130968988, 2130968989, 2130968990, 2130968991, 2130968992, 2130968995,
		2130968996, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081,
		2130969082, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969096,
		2130969097, 2130969100, 2130969193, 2130969194, 2130969195, 2130969196, 2130969204, 2130969205,
		2130969206, 2130969207, 2130969569, 2130969570, 2130969571, 2130969572, 2130969573, 2130969583,
		2130969584, 2130969585, 2130969606, 2130969607, 2130969608, 2130969665, 2130969673, 2130969735,
		2130969736, 2130969737, 2130969738, 2130969739, 2130969740, 2130969741, 2130969767, 2130969768,
		2130969769
		};
		ATTRS_134 = new int[]{
		16842804, 2130969083, 2130969084
		};
		// 30 ids, with the run 2130968957 to 2130968962 at positions 5 to 10.
		ATTRS_135 = new int[]{
		16842927, 16843072, 2130968735, 2130968873, 2130968874, 2130968957, 2130968958, 2130968959,
		2130968960, 2130968961, 2130968962, 2130969385, 2130969387, 2130969442, 2130969470, 2130969533,
		2130969534, 2130969593, 2130969762, 2130969764, 2130969765, 2130969912, 2130969916, 2130969917,
		2130969918, 2130969919, 2130969920, 2130969921, 2130969923, 2130969924
		};
		// Nine ids. Seven smaller ones precede 2130968668 and 2130969683.
		ATTRS_136 = new int[]{
		16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968668, 2130969683
		};
		// Twelve ids, the same as the ten-entry run 16843552 to 16843840 in ATTRS_62 followed by
		// 2130969955.
		ATTRS_137 = new int[]{
		16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
		16843770, 16843840, 2130969955
		};
		// Eleven ids, with 16842960 alone in the smaller range at position 0.
		ATTRS_138 = new int[]{
		16842960, 2130968656, 2130968950, 2130968951, 2130969061, 2130969292, 2130969523, 2130969574,
		2130969734, 2130969956, 2130969958
		};
		// Five ids: 2130968954 first, then the consecutive run 2130969629 to 2130969632.
		ATTRS_139 = new int[]{
		2130968954, 2130969629, 2130969630, 2130969631, 2130969632
		};
		// Five ids. Two smaller ones come first.
		ATTRS_140 = new int[]{
		16842752, 16842970, 2130969559, 2130969562, 2130969882
		};
		// Three ids. The pair 2130968668 and 2130968669 also follows a smaller id in ATTRS_75,
		// ATTRS_121 and ATTRS_50.
		ATTRS_141 = new int[]{
		16842964, 2130968668, 2130968669
		};
		// Single id 16842948, which also opens ATTRS_39, ATTRS_40, ATTRS_42 and ATTRS_67.
		ATTRS_142 = new int[]{
		16842948
		};
		// Three ids, all in the smaller range, at positions 0 to 2.
		ATTRS_143 = new int[]{
		16842960, 16842994, 16842995
		};
		
	}
}
