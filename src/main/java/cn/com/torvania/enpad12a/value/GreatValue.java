/*
 * Holds two kinds of process-wide values. Non-final static fields hold server endpoints, room and
 * playback state, login flags and screen size, and any class can read or overwrite them. Final
 * integer codes are grouped into numeric ranges by function.
 */
package cn.com.torvania.enpad12a.value;

public class GreatValue {

	/**
	 * The socket endpoint pairs a string host with an int port, while the HTTP endpoint below
	 * keeps its port as a string, so the two are assembled differently.
	 */
	public static String SOCKET_SERVER_IP = "";
	public static int SOCKET_SERVER_PORT = 9000;
	public static String HTTP_SERVER_IP = "";
	public static String HTTP_SERVER_PORT = "4666";
	public static String VERIFICATION_CODE = "";
	/**
	 * Begins with a slash, so it reads as a file name to append to a directory path.
	 */
	public static String KTV_DB = "/torvania.db";
	public static int SELECTED_SONG_COUNT = 0;
	/**
	 * Volume and tone levels and the three flags below are stored as text such as "50" and
	 * "false", so readers must parse or compare strings rather than numbers or booleans.
	 */
	public static String MIC_NUM = "50";
	public static String MUSIC_NUM = "50";
	public static String TONE_NUM = "0";
	public static String IS_MUTE = "false";
	public static String IS_TRACK = "false";
	public static String IS_PLAY = "false";
	public static boolean LOGIN_STATE = false;
	public static boolean IS_RELOGIN = false;
	/**
	 * Zero until something stores the real screen size, so ratios computed from these must handle
	 * zero.
	 */
	public static int DISPLAY_WIDTH = 0;
	public static int DISPLAY_HEIGHT = 0;
	public static int CAMERA_FACING_TYPE = 0;// 0前 1后

	public static String ROOM_STATE = "OPEN";// OPEN 开房 CLOSE 关房

	/**
	 * Within 100–199 each group starts at a multiple of ten, with calls at 100, song control at
	 * 120, volume and tone at 140, effects at 160 to 190. 105–107 are unassigned here.
	 */
	public static final int CALL_ATTENDANT = 100;// 呼叫服务员
	public static final int CALL_PR_MANAGER = 101;// 呼叫公关
	public static final int CALL_ACOUSTICS_ENGINEER = 102;// 呼叫声学工程
	public static final int CALL_CLEANER = 103;// 呼叫保洁员
	public static final int CALL_DUTY_MANAGER = 104;// 值班经理
	public static final int CALL_PAY_MONEY = 108;// 呼叫买单

	public static final int SONG_NEXT = 120;// 切歌
	public static final int SONG_REPLAY = 121;// 重唱
	public static final int SONG_PREVIOUS = 122;// 返唱
	public static final int SONG_ACCOMPANY_ORIGINAL = 123;// 伴唱/原唱
	public static final int SONG_PLAY_PAUSE = 124;// 播放/暂停
	public static final int SONG_MUTE = 125;// 静音
	/**
	 * 126 is skipped, so this follows SONG_MUTE with a gap of two.
	 */
	public static final int SONG_ENJOYMERT = 127;// 掌音卫士

	public static final int MUSIC_VOLUME_UP = 140;// 音量加
	public static final int MUSIC_VOLUME_DOWN = 141;// 音量减
	public static final int MICROPHONE_VOLUME_UP = 142;// 麦克加
	public static final int MICROPHONE_VOLUME_DOWN = 143;// 麦克减
	public static final int TUNE_UP = 144;// 升调
	public static final int TUNE_DOWN = 145;// 降调
	public static final int TUNE_ORIGINAL = 146;// 原调
	public static final int REVERBERATION_DOWN = 147;// 回声-
	public static final int REVERBERATION_UP = 148;// 回声+

	public static final int ATMOSPHERE_APPLAUSE = 160;// 掌声
	public static final int ATMOSPHERE_CHEER = 161;// 欢呼
	public static final int ATMOSPHERE_OUTCRY = 162;// 起哄
	public static final int ATMOSPHERE_WHISTLE = 163;// 口哨

	public static final int AUDIO_EFFECT_STANDARD = 170;// 标准
	public static final int AUDIO_EFFECT_THEATER = 171;// 剧院
	public static final int AUDIO_EFFECT_PROFESSIONAL = 172;// 专业
	public static final int AUDIO_EFFECT_MAGIC = 173;// 魔法

	public static final int ENVIRONMENT_AUDIO_CLOSE = 180;// 关闭
	public static final int ENVIRONMENT_AUDIO_MEETING = 181;// 会议室
	public static final int ENVIRONMENT_AUDIO_AIRPORT = 182;// 机场
	public static final int ENVIRONMENT_AUDIO_ROAD = 183;// 道路
	public static final int ENVIRONMENT_AUDIO_STATION = 184;// 车站

	public static final int LIGHT_CLOSE = 190; // 关闭灯光
	public static final int LIGHT_STANDARD = 191; // 标准灯光
	public static final int LIGHT_BACKGROUND = 192; // 背景灯光
	public static final int LIGHT_STAGE = 193; // 舞台灯光
	public static final int LIGHT_SCINTILLATION = 194; // 闪烁

	/**
	 * Declared out of numeric order: strong is 420, mid 421, weak 422.
	 */
	public static final int AIR_CONDITION_MID = 421; // 空调中风
	public static final int AIR_CONDITION_STRONG = 420; // 空调强风
	public static final int AIR_CONDITION_WEAK = 422; // 空调弱风

	public static final int DISCHARGE_AIR_FUNCTION = 440; // 排风机

	/**
	 * In theme, singer and top-song codes the thousands digit picks the category and the last
	 * digit the entry. Singer and top-song regions share that last digit, as in SINGER_USA 1003
	 * and TOPSONG_USA 3003, so adding 2000 maps one to the other.
	 */
	public static final int THEME_DJ = 2001;
	public static final int THEME_DANCE = 2002;
	public static final int THEME_ARMY = 2003;
	public static final int THEME_DUET = 2004;
	public static final int THEME_CLASSIC = 2005;
	public static final int THEME_CHILDREN = 2006;
	public static final int THEME_BLESS = 2007;
	public static final int THEME_FOLK = 2008;

	public static final int SINGER_ALL = 1001;
	public static final int SINGER_INDONESIA = 1002;
	public static final int SINGER_USA = 1003;
	public static final int SINGER_CHINA = 1004;
	public static final int SINGER_JAPAN = 1005;
	public static final int SINGER_KOREA = 1006;
	public static final int SINGER_MALAYSIA = 1007;
	public static final int SINGER_UN = 1008;

	public static final int TOPSONG_ALL = 3001;
	public static final int TOPSONG_INDONESIA = 3002;
	public static final int TOPSONG_USA = 3003;
	public static final int TOPSONG_CHINA = 3004;
	public static final int TOPSONG_JAPAN = 3005;
	public static final int TOPSONG_KOREA = 3006;
	public static final int TOPSONG_MALAYSIA = 3007;
	public static final int TOPSONG_UN = 3008;

	/**
	 * The only code in the 4000 range, with no per-region variants.
	 */
	public static final int NEWSONG = 4000;// 最新貌似固定4000

	/**
	 * 9999 lies outside every range above, so it cannot collide with any category or command code.
	 */
	public static final int SONG_NAME = 9999;// 点歌人

}
