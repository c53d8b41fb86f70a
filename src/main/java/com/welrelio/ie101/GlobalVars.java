package com.welrelio.ie101;

import android.speech.tts.TextToSpeech;

/**
 * Values shared by every screen: app ids, data folders, speech engine, user, colours, ads timing
 * and the IE Home server's addresses.
 */
public class GlobalVars {
    // app ids, sent to the server as "a"
    public static final int gAPP_FREE = 1;
    public static final int gAPP_UNLOCKED = 2;
    public static int gAppID = gAPP_FREE;

    // turns on the store's consume menu
    public static final boolean TESTING = false;

    // set by the launcher; each ends with a separator
    public static String gDataFolder = "";
    public static String gPracticeDataFolder = "";
    public static String gTestDataFolder = "";

    // answers are recorded as MPEG-4 with AAC
    public static final String gRecordFileExtension = ".m4a";
    // the form that SQLite's datetime() writes
    public static final String gSQLDateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    public static int gSampleRate = 8000;

    // speech
    public static TextToSpeech gTTS = null;
    public static boolean gIsUKVoiceAvailable = false;
    public static boolean gIsUSVoiceAvailable = false;
    public static boolean gIsCANVoiceAvailable = false;
    public static boolean gIsEnglishVoiceAvailable = false;
    public static boolean gIsTTSOK = false;

    // user
    public static String gUserName = "";
    public static String gUserDisplayName = "";
    public static String gUserTag = "";
    public static boolean gHasShownTOU = false;
    public static final int MIN_NAME_LENGTH = 2;
    public static final int MAX_NAME_LENGTH = 25;

    // text colours for Color.parseColor
    public static final String gDISABLETEXT_COLOR = "#9E9E9E";
    public static final String gGRAY_COLOR = "#546E7A";
    public static final String gGREEN_COLOR = "#2E7D32";
    public static final String gGREEN_COLOR2 = "#1B5E20";
    public static final String gORANGE_COLOR = "#E65100";
    public static final String gYELLOW_COLOR = "#F9A825";

    public static boolean gShowTestQuestions = false;
    public static boolean gCanViewWithoutUpload = false;
    public static String gDBVersion = "";

    // ads
    public static int gShowAdAllowed = 0;
    public static long gLastTimeClickOnAd = 0;
    public static long gBetweenClicks = 600000;
    public static long MilliSecsBetweenAds1 = 60000;
    public static long MilliSecsBetweenAds2 = 180000;
    public static long MilliSecsBetweenAds4Samples = 30000;
    public static String myAdInterstitialID = "ie101-interstitial";

    // IE Home server: the stand-in in stubs/server on this machine
    public static String gBaseURL = "http://127.0.0.1:8101/";
    public static String gGetNumFeedbackURL = gBaseURL + "GetNumFeedback";
    public static String gGetInfoForTestsURL = gBaseURL + "GetInfoForTests";
    public static String gGetTestsWithSamplesURL = gBaseURL + "GetTestsWithSamples";
    public static String gInitUploadTestURL = gBaseURL + "InitUploadTest";
    public static String gUploadTestURL = gBaseURL + "UploadTest";
    public static String gUploadTestDoneURL = gBaseURL + "UploadTestDone";
    public static String gFeedbackURL = gBaseURL + "feedback/";
    public static String gListTestURL = gBaseURL + "ListTest";
}
