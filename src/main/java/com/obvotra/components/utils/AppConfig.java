/*
 * Holds process-wide settings as public static fields that other code reads and, for the non-final
 * ones, may reassign at run time. These cover a build number, on/off switches, server lookup keys
 * with parallel label and URL tables per server type, API endpoint bases, store link prefixes and
 * per-app store links, the device SDK level and social config URLs. Nothing here runs logic beyond
 * field initialisers. These execute once, in textual order, when the class is first used, so a
 * field built from another (such as the store links from marketDetailsBase) takes that field's
 * value at that moment.
 */
package com.obvotra.components.utils;

import android.os.Build;

import com.obvotra.components.AppResources;

public class AppConfig {
	
	/**
	 * Plain int with no logic attached here; it is not final, so readers see whatever value was
	 * last assigned.
	 */
	public static int version = 232;
	
	//amazon
	public static String amazonStoreName = "Amazon";
	//google play
	public static String googlePlayStoreName = "Google Play";
	
	public static boolean isEnabledByDefault = true;
	
	/**
	 * The lettered switches all start false except flagZ. None is final, so code elsewhere can
	 * flip them while the process runs and every reader sees the one shared value.
	 */
	public static boolean flagE = false;
	public static boolean flagF = false;
	public static boolean flagG = false;
    public static boolean flagH = false;
    public static boolean flagI = false;
    public static boolean flagJ = false;
    public static boolean flagK = false;
    public static boolean flagL = false;
    public static boolean flagM = false;
    public static boolean flagN = false;
    public static boolean flagO = false;
    public static boolean flagP = false;
    public static boolean flagQ = false;
	public static boolean flagR = false;
	public static boolean flagS = false;
	public static boolean flagT = false;
	public static boolean flagU = false;
	public static boolean flagV = false;
	public static boolean flagW = false;
	public static boolean flagX = false;
	public static boolean flagY = false;
	public static boolean flagZ = true;

    /**
     * Same pattern for the upper-case series, all of which start false.
     */
    public static boolean flagUpperA = false;
    public static boolean flagUpperB = false;
    public static boolean flagUpperC = false;
    public static boolean flagUpperD = false;
    public static boolean flagUpperE = false;
    public static boolean flagUpperF = false;
    public static boolean flagUpperG = false;
    public static boolean flagUpperH = false;
    public static boolean flagUpperI = false;
    public static boolean flagUpperJ = false;
    public static boolean flagUpperK = false;
	public static boolean flagUpperL = false;
	public static boolean flagUpperM = false;
	
	
	// server lookup keys
    public static String apiLookupKey = "get_api";
    /**
     * Each lookup key also appears as element 0 of the matching URL table below, paired with a
     * GET_ label, so index 0 of a table holds a key to resolve rather than a usable address.
     */
    public static String cdnLookupKey = "get_cdn";
    public static String notifLookupKey = "get_notif";
    public static String renderLookupKey = "get_render";
    /**
     * Unlike its neighbours this is a full base address, not a lookup key.
     */
    public static String assetsBaseUrl = "http://assets.appmaker.example";
    public static String assetsLookupKey = "get_assets";
    public static String lbLookupKey = "get_lb";
    public static String searchLookupKey = "get_search";
    /**
     * No label or URL table in this class uses the community key.
     */
    public static String communityLookupKey = "get_community";

    // load balancer server url
    public final static String[] lbLabels = {"GET_LB", "LB1", "LB2", "w50-EUROPA", "LOCAL", "ERROR"};
    /**
     * Labels and URLs are parallel: entry i of lbLabels names entry i of lbUrls, so both arrays
     * must gain or lose an entry at the same position. Every table pair here follows the same
     * layout: lookup key first, named hosts next, then a LOCAL entry on a private network address
     * and an ERROR entry last. The final modifier fixes only the array reference; elements can
     * still be overwritten.
     */
    public final static String[] lbUrls = {lbLookupKey, "http://lb1.appmaker.example", "http://lb2.appmaker.example", "http://w50.appmaker.example", "http://192.168.0.135", "http://error.appmaker.example"};

    // api server url
    public final static String[] apiLabels = {"GET_API", "API", "w30-USA", "w42-USA", "w50-EUROPA", "LOCAL", "ERROR"};
    /**
     * Seven entries in each API array, so index 0 yields apiLookupKey, index 5 the LOCAL address
     * and index 6 the ERROR host.
     */
    public final static String[] apiUrls = {apiLookupKey, "http://api.appmaker.example", "http://w30.appmaker.example", "http://w42.appmaker.example", "http://w50.appmaker.example", "http://192.168.0.135", "http://error.appmaker.example"};

    // cdn server url 
    public final static String[] cdnLabels = {"GET_CDN", "CDN", "w30-USA", "w42-USA", "LOCAL", "ERROR"};
    /**
     * Six entries per CDN array, with LOCAL at index 4 and ERROR at index 5.
     */
    public final static String[] cdnUrls = {cdnLookupKey, "http://cdn.appmaker.example", "http://w30.appmaker.example", "http://w42.appmaker.example", "http://192.168.0.135", "http://error.appmaker.example"};
	
	// assets server url
    public final static String[] assetsLabels = {"GET_ASSETS", "ASSETS", "w57-USA", "LOCAL", "ERROR"};
    /**
     * Element 0 is written as literal text rather than as a reference to assetsLookupKey, so the
     * two strings stay equal only while both are edited together.
     */
    public final static String[] assetsUrls = {"get_assets", "http://assets.appmaker.example", "http://w57.appmaker.example", "http://192.168.0.135", "http://error.appmaker.example"};
	
	// notification server url
    public final static String[] notifLabels = {"GET_NOTIF", "NOTIF", "w57-USA", "w50-EUROPA", "LOCAL", "ERROR"};
    /**
     * The LOCAL entry here carries an explicit port, unlike the LOCAL entries of the other tables.
     */
    public final static String[] notifUrls = {notifLookupKey, "http://assets.appmaker.example", "http://w57.appmaker.example", "http://w50.appmaker.example", "http://192.168.0.28:4003", "http://error.appmaker.example"};
	
	// search server url
    public final static String[] searchLabels = {"GET_SEARCH", "SEARCH", "w57-USA", "LOCAL", "ERROR"};
    /**
     * As with the assets table, element 0 is a literal equal to searchLookupKey rather than a
     * reference to it.
     */
    public final static String[] searchUrls = {"get_search", "http://search.appmaker.example", "http://w57.appmaker.example", "http://192.168.0.135", "http://error.appmaker.example"};

    // render server url
    public final static String[] renderLabels = {"GET_RENDER", "GO", "w24", "w26", "w27", "w28", "w29", "w31", "w32", "w34", "w37", "w38", "w39", "w40", "w43-USA", "w44-EUR", "w45-EUR", "w46-USA", "w47-USA", "w48-EUR", "w49-USA", "w50", "w51-USA", "w52-USA", "w53-USA", "w54-USA", "w55-USA", "w56", "w58", "w59", "w60", "LOCAL", "ERROR"};
    /**
     * Both render arrays hold 33 entries, with LOCAL at index 31 and ERROR at index 32; inserting
     * a host anywhere before them shifts both indexes in both arrays.
     */
    public final static String[] renderUrls = {renderLookupKey, "http://go.appmaker.example", "http://w24.appmaker.example", "http://w26.appmaker.example", "http://w27.appmaker.example", "http://w28.appmaker.example", "http://w29.appmaker.example", "http://w31.appmaker.example", "http://w32.appmaker.example", "http://w34.appmaker.example", "http://w37.appmaker.example", "http://w38.appmaker.example", "http://w39.appmaker.example", "http://w40.appmaker.example", "http://w43.appmaker.example", "http://w44.appmaker.example", "http://w45.appmaker.example", "http://w46.appmaker.example", "http://w47.appmaker.example", "http://w48.appmaker.example", "http://w49.appmaker.example", "http://w50.appmaker.example", "http://w51.appmaker.example", "http://w52.appmaker.example", "http://w53.appmaker.example", "http://w54.appmaker.example", "http://w55.appmaker.example", "http://w56.appmaker.example", "http://w58.appmaker.example", "http://w59.appmaker.example", "http://w60.appmaker.example", "http://192.168.0.132", "http://error.appmaker.example"};
	
	
	// URLs of api
    public static String shoppingBarApiUrl = "http://api.appmaker.example/json/get_sb/";
    /**
     * Endpoint bases end in a slash so a caller appends the remaining path or id directly.
     */
    public static String effectApiUrl = "http://api.appmaker.example/json/get_effect/";
    public static String apiGetUrl = "http://api.appmaker.example/json/get/";
    public static String faceApiUrl = "http://api.appmaker.example/json/get_face/";
    public static String pixanimatorApiUrl = "http://api.appmaker.example/json/get_pixanimator/";
    public static String pixsliderApiUrl = "http://api.appmaker.example/json/get_pixslider/";
	public static String stickerApiUrl = "http://api.appmaker.example/json/get_sticker/";
    public static String svideoApiUrl = "http://api.appmaker.example/json/get_svideo/";
    public static String painntApiUrl = "http://api.appmaker.example/json/get_painnt/";
    public static String presetApiUrl = "http://api.appmaker.example/json/get_preset/";
	/**
	 * countApiUrl and otherAppsApiUrl end in an open app= query parameter, so the app value is
	 * concatenated straight onto them.
	 */
	public static String countApiUrl = "http://api.appmaker.example/json/count/?app=";
	public static String otherAppsApiUrl = "http://api.appmaker.example/json/other_apps/1?app=";
	
	
	// strings for market
	public static String marketSearchPrefix = "market://search?q=";
	/**
	 * The market prefixes take a package id after details?id= or a query after search?q=; the amzn
	 * pair splits the same way, with p= for a package and s= for a search.
	 */
	public static String marketDetailsPrefix = "market://details?id=";
	public static String amazonDetailsPrefix = "amzn://apps/android?p=";
	public static String amazonSearchPrefix = "amzn://apps/android?s=";
	
	/**
	 * A shared zero-length array for any place that needs an empty String[] without allocating a
	 * new one.
	 */
	public final static String[] emptyStringArray = {};

	/**
	 * Both bases start equal to the market prefixes and are not final, so other code can reassign
	 * them later.
	 */
	public static String marketDetailsBase = marketDetailsPrefix;
	public static String marketSearchBase = marketSearchPrefix;

    /**
     * Read from AppResources once at class initialisation.
     */
    public static int playAndroidResId = AppResources.DrawableRes.playandroid;
	
	/**
	 * Starts empty; nothing in this class assigns it afterwards.
	 */
	public static String lastPackageName = "";
	
	// store urls of the apps
	public final static String photomontagerStoreUrl = marketDetailsBase + "com.photomontager";
	/**
	 * Each store link is a final string built once at class initialisation from marketDetailsBase
	 * plus a package id. Reassigning marketDetailsBase afterwards changes none of them, and each
	 * full variant differs from its plain one only by the package id.
	 */
	public final static String photomontagerFullStoreUrl = marketDetailsBase + "com.photomontagerfull";
	
	public final static String zalrotixStoreUrl = marketDetailsBase + "com.zalrotix";
	public final static String valroTroStoreUrl = marketDetailsBase + "com.valrotro";
	
	public final static String pixanimatorStoreUrl = marketDetailsBase + "com.obvotra.pixanimator";

	public final static String photofacerStoreUrl = marketDetailsBase + "com.photofacer";
	public final static String photofacerFullStoreUrl = marketDetailsBase + "com.photofacerfull";
	
	public final static String superbannerStoreUrl = marketDetailsBase + "com.superbanner";
	public final static String superbannerFullStoreUrl = marketDetailsBase + "com.superbannerfull";
	
	public final static String paintleStoreUrl = marketDetailsBase + "com.paintle";
	public final static String paintleFullStoreUrl = marketDetailsBase + "com.paintlefull";

	public final static String supervideoStoreUrl = marketDetailsBase + "io.zentevan.supervideo";

	public final static String pixsliderStoreUrl = marketDetailsBase + "io.zentevan.pixslider";

	public final static String painntStoreUrl = marketDetailsBase + "io.zentevan.painnt";
	
	//Get SDK version
	public final static int sdkVersion = Build.VERSION.SDK_INT;
	/**
	 * sdkInt is a second name for the same value. Both are read from Build.VERSION.SDK_INT when
	 * the class loads and are final, so they stay fixed for the process.
	 */
	public final static int sdkInt = sdkVersion;

	// server selection: a forced server skips the load balancer lookup
	public static boolean forceApiServer = false;
	/**
	 * One switch per server type, all starting false; community has a switch here though it has no
	 * URL table.
	 */
	public static boolean forceCdnServer = false;
	public static boolean forceCommunityServer = false;
	public static boolean forceLbServer = false;
	public static boolean forceAssetsServer = false;
	public static boolean forceSearchServer = false;
	public static boolean forceNotifServer = false;
	public static boolean forceRenderServer = false;
	// set at run time when a load balancer does not answer
	public static boolean lbServerFailed = false;
	/**
	 * Both failure flags start false, and nothing in this class resets them.
	 */
	public static boolean lb1ServerFailed = false;
	// server error tests
	public static boolean testServerError = false;
	/**
	 * Error-test switches all start false: one general, one for the load balancer, one for the
	 * after-failure case and one per server type.
	 */
	public static boolean testLbError = false;
	public static boolean testErrorAfterFailure = false;
	public static boolean testApiErrorServer = false;
	public static boolean testRenderErrorServer = false;
	public static boolean testCdnErrorServer = false;
	public static boolean testAssetsErrorServer = false;
	public static boolean testSearchErrorServer = false;
	public static boolean testNotifErrorServer = false;
	public static boolean useLocalCommunityServer = false;
	public static boolean showServerToasts = false;

	// debug switches (SettingsFragment sets several of them)
	public static boolean DEBUG = false;
	/**
	 * DEBUG and debug are separate fields because Java names are case-sensitive, so setting one
	 * leaves the other unchanged; every debug switch starts false.
	 */
	public static boolean debug = false;
	public static boolean debugMode = false;
	public static boolean debugLogging = false;
	public static boolean debugEnabled = false;
	public static boolean debugDialog = false;
	public static boolean debugEffid = false;
	public static boolean debugMem = false;
	public static boolean debugNotif = false;
	public static boolean debugOffline = false;
	public static boolean debugServer = false;
	public static boolean debugVideo = false;
	public static boolean debugLuaOnline = false;
	public static boolean debugLocalCommunity = false;
	public static boolean development = false;

	// behaviour
	public static boolean checkNullUrl = true;
	/**
	 * checkNullUrl is the only switch in this group that starts true.
	 */
	public static boolean skipCvVersionCheck = false;
	public static boolean fillPrefixTable = false;
	public static boolean forcePrefixInvalidation = false;
	public static boolean disableCache = false;
	public static boolean leakWatcherEnabled = false;
	public static boolean watchLeaks = false;
	public static boolean showErrors = false;
	public static boolean showServerInfo = false;
	public static boolean showSupportErrors = false;
	public static boolean showGoDialog = false;
	public static boolean openPreviewNext = false;
	public static boolean strictPositionChecks = false;
	public static boolean useAssetLua = false;
	/**
	 * Despite its constant-style name, L_NEWS_COUNT is an ordinary mutable boolean.
	 */
	public static boolean L_NEWS_COUNT = false;

	
	// URL for all social configs
	public static String photofacerSocialUrl = "http://appmaker.example/photofacer-social.php";
	/**
	 * One social config address per app, each a mutable string following the same
	 * app-name-plus-social.php pattern.
	 */
	public static String pixanimatorSocialUrl = "http://appmaker.example/pixanimator-social.php";
	public static String paintleSocialUrl = "http://appmaker.example/paintle-social.php";
	public static String photomontagerSocialUrl = "http://appmaker.example/photomontager-social.php";
	public static String zalrotixSocialUrl = "http://appmaker.example/zalrotix-social.php";
	public static String superbannerSocialUrl = "http://appmaker.example/superbanner-social.php";
	public static String pixsliderSocialUrl = "http://appmaker.example/pixslider-social.php";
	public static String painntSocialUrl = "http://appmaker.example/painnt-social.php";
}
