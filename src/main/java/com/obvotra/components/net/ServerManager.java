/*
 * Resolves the base URLs of several backend server kinds (API, CDN, assets, search, community,
 * notif, render and the load balancer itself) by asking a load-balancer endpoint for a small JSON
 * answer. It keeps the winner both in default SharedPreferences and in static AppConfig lookup
 * keys. The ensure* methods run a lookup only while a key still holds its placeholder such as
 * "get_api": they call a find* method, which calls resolveServer (first balancer, then the second
 * one), and parseServerUrl extracts the URL. The get* methods are the read side: they return the
 * replaced or forced AppConfig key, otherwise the saved preference, otherwise a built-in default.
 * Because non-LB queries are built from getLbServer, running ensureLbServer first makes later
 * lookups go to the balancer it chose.
 */
package com.obvotra.components.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.obvotra.components.cache.FileSaver;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mediator for communication with servers 
 * Uses xmlLoader to request server responses and parses them
 * Save cache logic for servers to use them if there is no network */
public class ServerManager {
	
	
	/** Find the best api server available */
	private static String findApiServer(Context mContext) {
		// Accepts a resolved API base only after a second request to a package-specific test path
		// returns a non-empty "data" array. Only then is it saved under api_server_pref, so a
		// failed check leaves the previously saved server untouched and returns null.
		XmlLoader loader = new XmlLoader(mContext);
		String api = resolveServer(mContext, loader, "API", "/main/get_api_server", 
				AppConfig.forceApiServer, AppConfig.apiLookupKey);
		if (api != null) {
			// getTestPath picks the path by application package prefix, so the check fetches
			// content of the kind the running app actually uses.
			String test_url = api + getTestPath(mContext);
			Utils.logDebug("Servers", "Requesting test json to " + test_url);
			String response = loader.requestUrl(test_url);
			if (api != null && response != null && !response.equals("") && isValidApiResponse(response)) {
				savePreferenceServer(mContext, "api_server_pref", api);
				return api;
			}
		}
		return null;
	}




	/** Find the best cdn server available */
	private static String findCdnServer(Context mContext) {
		// The CDN answer is saved without a test request, so any URL that parseServerUrl accepts
		// is stored.
		XmlLoader loader = new XmlLoader(mContext);
		String cdn = resolveServer(mContext, loader, "CDN", "/main/get_cdn_server", 
				AppConfig.forceCdnServer, AppConfig.cdnLookupKey);
		if (cdn != null) {
			savePreferenceServer(mContext, "cdn_server_pref", cdn);
			return cdn;
		}
		return null;
	}

	/** Find the best community server available */
	private static String findCommunityServer(Context mContext) {
		// Stored under community_server_pref, the same key getCommunityServer reads when no lookup
		// result is in AppConfig.
		XmlLoader loader = new XmlLoader(mContext);
		String community = resolveServer(mContext, loader, "COMMUNITY", "/main/get_community_server", 
				AppConfig.forceCommunityServer, AppConfig.communityLookupKey);
		if (community != null) {
			savePreferenceServer(mContext, "community_server_pref", community);
			return community;
		}
		return null;
	}



	/** Find the best lb server available */
	private static String findLbServer(Context mContext) {
		// A load-balancer candidate is only kept if it can itself answer an API-server query with
		// a usable URL.
		XmlLoader loader = new XmlLoader(mContext);
		String lb = resolveServer(mContext, loader, "LB", "/main/get_lb_server", 
				AppConfig.forceLbServer, AppConfig.lbLookupKey);
		if (lb != null) {
			// This check request carries no cachebreaker parameter, unlike the queries built in
			// resolveServer.
			String test_url = lb + "/main/get_api_server";
			Utils.logDebug("Servers", "Requesting test json to " + test_url);
			String response = loader.requestUrl(test_url);
			if (lb != null && response != null && !response.equals("") && (parseServerUrl(response) != null)) {
				savePreferenceServer(mContext, "lb_server_pref", lb);
				return lb;
			}
		}
		return null;
	}
	
	

	/** Find the best assets server available */
	private static String findAssetsServer(Context mContext) {
		XmlLoader loader = new XmlLoader(mContext);
		String assets = resolveServer(mContext, loader, "ASSETS", "/main/get_assets_server", 
				AppConfig.forceAssetsServer, AppConfig.assetsLookupKey);
		if (assets != null) {
			savePreferenceServer(mContext, "assets_server_pref", assets);
			return assets;
		}
		return null;
	}
	
	
	/** Find the best search server available */
	private static String findSearchServer(Context mContext) {
		XmlLoader loader = new XmlLoader(mContext);
		String search = resolveServer(mContext, loader, "SEARCH", "/main/get_search_server", 
				AppConfig.forceSearchServer, AppConfig.searchLookupKey);
		if (search != null) {
			savePreferenceServer(mContext, "search_server_pref", search);
			return search;
		}
		return null;
	}

	
	
	/** Find the best Notif server available */
	private static String findNotifServer(Context mContext) {
		// A null context skips the lookup entirely and yields null, which getNotifServer also
		// normalizes to null.
		if (mContext != null) {
			XmlLoader loader = new XmlLoader(mContext);
			String notif = resolveServer(mContext, loader, "NOTIF", "/main/get_notif_server", 
					AppConfig.forceNotifServer, AppConfig.notifLookupKey);
			if (notif != null) {
				Utils.logDebug("Servers", "ServerNotif tested " + notif);
				savePreferenceServer(mContext, "notif_server_pref", notif);
				return notif;
			}
		}
		return null;
	}


	/** Get the community server at the moment
	 * @param mContext
	 *            used to load it from preference
	 * @return the best community server we know of the moment */
	public static String getCommunityServer(Context mContext) {
		// This flag takes precedence over every lookup, force flag and saved preference.
		if (AppConfig.useLocalCommunityServer) {
			return "http://192.168.0.28:4002";
		}
		else {
			if (AppConfig.communityLookupKey.equals("get_community") && !AppConfig.forceCommunityServer) { //checking if getcommunity was not replaced by another value or a flag is activated
				// then we fetch from preference and if that is not defined we use
				// default server
				String server_community = getPreferenceServer(mContext, "community_server_pref");
				Utils.logVerbose("Servers", "server_community:" + server_community);
				if (server_community != null) {
					Utils.logVerbose("Servers", "Community server from preference " + server_community);
				} else {
					server_community = "https://community.appservers.example";
					Utils.logDebug("Servers", "Community server default " + server_community);
				}
				return server_community;
			} else {
				Utils.logDebug("Servers", "Community server no entro: " + AppConfig.communityLookupKey);
				// At this point the key holds either a lookup result or a value set through
				// setServer.
				return AppConfig.communityLookupKey;
			}
		}
	}



	/** Get the render server at the moment
	 * @param mContext
	 *            used to load it from preference
	 * @return the best render server we know of the moment */
	public static String getRenderServer(Context mContext) {
		// Unlike the other getters, this one does a network lookup on every call. It falls back to
		// go_server_pref and then to the built-in default only when resolution yields null.
		XmlLoader loader = new XmlLoader(mContext);
		String render = resolveServer(mContext, loader, "RENDER", "/main/get_render_server", 
				AppConfig.forceRenderServer, AppConfig.renderLookupKey);
		if (render != null) {
			savePreferenceServer(mContext, "go_server_pref", render);
			return render;
		}
		else {
			String server_render = getPreferenceServer(mContext, "go_server_pref");
			if (server_render != null) {
				Utils.logVerbose("Servers", "Render server from preference " + server_render);
			} else {
				server_render = "http://go.appservers.example";
				Utils.logDebug("Servers", "Render server default " + server_render);
			}
			return server_render;
		}
	}


	/** Process all calls to resolve a server using all 
	 * the logic needed for server load balancing and preset forced servers 
	 * @param query_server is the path that is called to ask 
	 * for the real server that will be used (should give back a json)
	 * @param flag is false when we should do the query and true when we should use the def_server instead */
	private static String resolveServer(Context mContext, XmlLoader loader, 
			String server_type, String query_server, boolean flag, String def_server) {

		String response = null;
		String server_url = null;
		// The timestamp is appended as a cachebreaker parameter so that successive lookups use
		// different URLs.
		String time = FileSaver.timestamp();

		if (flag) { //if flag is true we use the default server no matter the case
			server_url = def_server;
		} 
		else {
			// normally we first try the lb server, lb2 is used once it has failed
			boolean lb2 = false;
			// Once lbServerFailed is set, non-LB lookups skip the first balancer. An LB lookup
			// skips it only when lb1ServerFailed is also set. Example: lbServerFailed=true,
			// lb1ServerFailed=false gives lb2=false for "LB" but lb2=true for "API".
			if (AppConfig.lbServerFailed && !(server_type.equals("LB") && !AppConfig.lb1ServerFailed)) {
				lb2 = true;
			}

			if (!lb2) {
				// contact the server
				String query_url = null;
				// Only LB queries add the test suffix on the first balancer; other types get it
				// only on the second one.
				if (server_type.equals("LB")) {
					query_url = getLbServer(mContext) + query_server + "?cachebreaker=" + time
							+ getQuerySuffix(server_type);
				} else {
					query_url = getLbServer(mContext) + query_server +  "?cachebreaker=" + time;

				}
				Utils.logDebug("Servers", "Requesting " 
						+ server_type + " server to " + query_url);
				// A null or empty response makes parseServerUrl return null and counts as a
				// failure.
				response = loader.requestUrl(query_url);
				server_url = parseServerUrl(response);
				if (server_url != null) {
					Utils.logInfo("Servers", "Selected " + server_type 
							+ " server: " + server_url);
					return server_url; 
				} else { //first server is not responding
					// A failed non-LB query sets the flag that diverts all later non-LB lookups in
					// this process to the second balancer. A failed LB query sets only
					// lb1ServerFailed. This class only ever sets these flags to true.
					if (!server_type.equals("LB")) {
						AppConfig.lbServerFailed = true;
					} else {
						AppConfig.lb1ServerFailed = true;
					}
					Utils.logDebug("Servers", "GETLB: " + getLbServer(mContext) 
							+ " NOT RESPONDING... response: " + response);
				}
			}

			// first server is not responding or failed before, using second server (lb2)
			String query_url = getLb2Server(mContext) + query_server + "?cachebreaker=" + time
					+ getQuerySuffix(server_type);
			Utils.logDebug("Servers", "Requesting " 
					+ server_type + " server to " + query_url);
			response = loader.requestUrl(query_url);
			server_url = parseServerUrl(response);
			if (server_url != null) {
				Utils.logInfo("Servers", "Selected " + server_type 
						+ " server: " + server_url);
				return server_url;
			} else {
				Utils.logDebug("Servers", "LB2 ALSO NOT RESPONDING... response: " + response);
			}
		}
		return null;
	}

	/** Return the appropriate query suffix to use */
	private static String getQuerySuffix(String server_type) {
		// Precedence is: error-test flags first, then the error-after-failure flag, then the
		// error-server redirect. Example: type "API", testServerError false, lbServerFailed true,
		// testErrorAfterFailure true gives "&error=true". When no flag applies the suffix stays
		// "".
		String suffix = "";
		if ((server_type.equals("LB") && AppConfig.testLbError) || (!server_type.equals("LB") && AppConfig.testServerError)) {
			suffix = "&error=true";
			return suffix;
		}
		// lbServerFailed counts for every type, while lb1ServerFailed counts only for LB lookups.
		if (AppConfig.lbServerFailed || (AppConfig.lb1ServerFailed && server_type.equals("LB"))) {
			if (AppConfig.testErrorAfterFailure) {
				suffix = "&error=true";
				return suffix;
			}
		}
		if (isServerFlagged(server_type))
			suffix = "&server=http://error.appservers.example";
		return suffix;
	}
	
	/** Return true if the passed server type is set to be redirected to the error server */
	private static boolean isServerFlagged(String server_type) {
		// Each known type maps to its own test flag. "COMMUNITY" and any unknown type always
		// return false.
		if ((server_type.equals("API") && AppConfig.testApiErrorServer) 
				|| (server_type.equals("RENDER") && AppConfig.testRenderErrorServer)
				|| (server_type.equals("CDN") && AppConfig.testCdnErrorServer)
				|| (server_type.equals("ASSETS") && AppConfig.testAssetsErrorServer)
				|| (server_type.equals("SEARCH") && AppConfig.testSearchErrorServer)
				|| (server_type.equals("NOTIF") && AppConfig.testNotifErrorServer)
				|| (server_type.equals("LB") && AppConfig.testServerError))
			return true;
		return false;
	}
	
	
	/** Returns the server url of the corresponding json response */
	private static String parseServerUrl(String response) {
		if (response != null && !response.equals("")) { //then we process the json response
			Utils.logInfo("Servers", "response: " + response);
			JSONObject json;
			try {
				json = Utils.parseJsonStrict(response);
				JSONArray data = json.getJSONArray("data");
				JSONObject item = (JSONObject) data.get(0);
				String server_url = item.getString("url");
				if (server_url.startsWith("http")) {
					//remove trailing slash if it exists
					if (server_url.endsWith("/")) {
						server_url = server_url.substring(0, server_url.length() - 1); 
					}					
					return server_url;
				}
			} catch (JSONException e) {
				Utils.logException(e);
			}
		}
		return null;
	}

	/** Returns the relative path to test the api server*/
	private static String getTestPath(Context mContext) {
		// The test path is matched on the package-name prefix in order, and the first match wins.
		// A package matching no branch leaves path null.
		String packageName = mContext.getApplicationContext().getPackageName();
		String path = null;
		if (packageName.startsWith("com.zalrotix") || packageName.startsWith("com.valrotro")) {
			path = "/json/modif/1";
		} else if (packageName.startsWith("com.photomontager")) {
			path = "/json/new/1";
		} else if (packageName.startsWith("com.photofacer")) {
			path = "/json/facer_new/1";
		} else if (packageName.startsWith("com.superbanner")) {
			path = "/json/banner/1";
		} else if (packageName.startsWith("com.paintle")) {
			path = "/json/effects/1";
		} else if (packageName.startsWith("com.obvotra.pixanimator")) {
			path = "/json/stickers/1";
		} else if (packageName.startsWith("io.zentevan.supervideo")) {
			path = "/json/supervideo/1";
		} else if (packageName.startsWith("io.zentevan.photomodifier")) {
			path = "NOT USED";
		} else if (packageName.startsWith("io.zentevan.pixslider")) {
			path = "/json/pixslider/1";
		} else if (packageName.startsWith("io.zentevan.painnt")) {
			path = "/json/painnt/1";
		} else {
			Utils.logDebug("Servers", "BOOM!! test url not set");
		}
		return path;
	}

	/** Checks if the Api server test url returned valid json data */
	private static boolean isValidApiResponse(String response) {
		// Returns true only when "data" parses as an array with at least one entry. Any exception,
		// such as malformed JSON or a missing field, is caught and returns false.
		boolean valid = false;
		try {
			final JSONObject root = Utils.parseJsonStrict(response);
			JSONArray data = root.getJSONArray("data");
			if (data == null)
				Utils.logDebug("Servers", "APItest data json field null");
			else {
				if (data.length() > 0) {
					Utils.logDebug("Servers", "APItest data json valid length:" + data.length());
					valid = true;
				} else {
					Utils.logDebug("Servers", "APItest data json field not valid length:" + data.length());
				}
			}
		} catch (Exception e) {
			Utils.logErrorWithThrowable("Servers", "Exception APItest parse", e);
		}
		return valid;
	}

	/** Gets server from shared preferences */
	public static String getPreferenceServer(Context mContext, String server_preference) {
		// A null context returns null, which makes the get* callers use their built-in defaults.
		String server_render = null;
		if (mContext != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext
					.getApplicationContext());
			server_render = sp.getString(server_preference, null);
			Utils.logVerbose("Servers", "Recovered " + server_preference + " param: "
					+ server_render);
		}
		return server_render;
	}
	
	/** Saves the server to shared preferences */
	public static void savePreferenceServer(Context mContext, String server_preference, String server) {
		// A null or empty server removes the key instead of storing it, which is how
		// clearNotifServer erases the cache. apply() writes to disk asynchronously, but the new
		// value is readable at once through the same preferences.
		if (mContext == null) {
			Utils.logError("Servers", "NOT Saved " + server_preference + " param: "
					+ server);
		} else {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(mContext.getApplicationContext());
			SharedPreferences.Editor editor = sp.edit();
			if (server == null || server.equals("")) {
				editor.remove(server_preference);
			} else {
				editor.putString(server_preference, server);
			}
			editor.apply();
			Utils.logError("Servers", "Saved " + server_preference + " param: "
					+ server);
		}
	}
	
	/** Get the cache notif server*/
	public static String getNotifServer(Context mContext) {
		// Cache first: a saved notif server wins with no network use. Otherwise findNotifServer
		// does the lookup and saves its result for the next call.
		String server = getPreferenceServer(mContext, "notif_server_pref");
		if (server != null) {
			Utils.logDebug("Servers", "Notif server from preference " + server);
		} else {
			Utils.logDebug("Servers", "Notif server NOT in preference ");
			server = findNotifServer(mContext);
			if (server == null || server.equals("")) {
				server = null;
			}
		}
		return server;
	}
	
	/** Get the api server at the moment
	 * @param mContext
	 *            used to load it from preference
	 * @return the best api server we know of the moment */
	public static String getApiServer(Context mContext) {
		// Pure read, no network. Once ensureApiServer or setServer replaced apiLookupKey, that
		// value is returned and the preference is ignored.
		if (AppConfig.apiLookupKey.equals("get_api") && !AppConfig.forceApiServer) {
			//then we fetch api from preference and if that is not defined we use
			// default server
			String server_api = getPreferenceServer(mContext, "api_server_pref");
			if (server_api != null) {
				Utils.logVerbose("Servers", "Api server from preference " + server_api);
			} else {
				server_api = "http://api.appservers.example";
				Utils.logDebug("Servers", "Api server default " + server_api);
			}
			return server_api;
		} else { //the lookup was already tested or the api server was forced so no api_lookup 
			return AppConfig.apiLookupKey;
		}
		
		
	}

	/** Get the lb server at the moment
	 * @param mContext
	 *            used to load it from preference
	 * @return the best lb server we know of the moment */
	public static String getLbServer(Context mContext) {
		// resolveServer builds every first-balancer query from this value, so a saved
		// lb_server_pref or a replaced lbLookupKey redirects all later lookups.
		if (AppConfig.lbLookupKey.equals("get_lb") && !AppConfig.forceLbServer) {
			//then we fetch lb from preference and if that is not defined we use
			// default server
			String server_lb = getPreferenceServer(mContext, "lb_server_pref");
			if (server_lb != null) {
				Utils.logVerbose("Servers", "LB server from preference " + server_lb);
			} else {
				server_lb = "http://lb1.appservers.example";
				Utils.logDebug("Servers", "LB server default " + server_lb);
			}
			return server_lb;
		} else { //the lookup was already tested or the lb server was forced so no lb_lookup 
			return AppConfig.lbLookupKey;
		}


	}
	
	
	/** Get the second load balancer, asked when the first one fails */
	private static String getLb2Server(Context mContext) {
		// lb2_server_pref is only read here; this class never writes it, so without another writer
		// the default applies.
		String server_lb2 = getPreferenceServer(mContext, "lb2_server_pref");
		return server_lb2 != null ? server_lb2 : "http://lb2.appservers.example";
	}

	/** Get the search server at the moment
	 * @param mContext
	 *            used to load it from preference
	 * @return the best search server we know of the moment */
	public static String getSearchServer(Context mContext) {
		// Same placeholder/force/preference/default order as getApiServer, keyed on
		// search_server_pref.
		if (AppConfig.searchLookupKey.equals("get_search") && !AppConfig.forceSearchServer) {
			//then we fetch search from preference and if that is not defined we use
			// default server
			String server_search = getPreferenceServer(mContext, "search_server_pref");
			if (server_search != null) {
				Utils.logVerbose("Servers", "Search server from preference " + server_search);
			} else {
				server_search = "http://search.appservers.example";
				Utils.logDebug("Servers", "Search server default " + server_search);
			}
			return server_search;
		} else { //the lookup was already tested or the search server was forced so no search_lookup 
			return AppConfig.searchLookupKey;
		}
		
		
	}
	
	/** Get the cdn server at the moment
	 * @param mContext
	 *            used to load it from preference
	 * @return the best cdn server we know of the moment */
	public static String getCdnServer(Context mContext) {
		// Same order again for the CDN, using cdn_server_pref and the CDN default.
		if (AppConfig.cdnLookupKey.equals("get_cdn") && !AppConfig.forceCdnServer) {
			//then we fetch cdn from preference and if that is not defined we use
			// default server
			String server_cdn = getPreferenceServer(mContext, "cdn_server_pref");
			if (server_cdn != null) {
				Utils.logVerbose("Servers", "Cdn server from preference " + server_cdn);
			} else {
				server_cdn = "http://cdn.appservers.example";
				Utils.logDebug("Servers", "Cdn server default " + server_cdn);
			}
			return server_cdn;
		} else { //the lookup was already tested or the cdn server was forced so no cdn_lookup 
			return AppConfig.cdnLookupKey;
		}
		
		
	}

	
	/** Get the assets server at the moment
	 * @param mContext
	 *            used to load it from preference
	 * @return the best assets server we know of the moment */
	public static String getAssetsServer(Context mContext) {
		// Same order for assets. getServerUrl and getHostServer also route through this method.
		if (AppConfig.assetsLookupKey.equals("get_assets") && !AppConfig.forceAssetsServer) {
			//then we fetch assets from preference and if that is not defined we use
			// default server
			String server_assets = getPreferenceServer(mContext, "assets_server_pref");
			if (server_assets != null) {
				Utils.logVerbose("Servers", "Assets server from preference " + server_assets);
			} else {
				server_assets = "http://assets.appservers.example";
				Utils.logDebug("Servers", "Assets server default " + server_assets);
			}
			return server_assets;
		} else { //the lookup was already tested or the assets server was forced so no assets_lookup 
			return AppConfig.assetsLookupKey;
		}
		
		
	}


	/** The server of the community's web pages and files */
	public static String getServerUrl(Context mContext) {
		// Returns the assets server unchanged; there is no separate lookup for this server.
		return getAssetsServer(mContext);
	}

	/** The server of the web pages the app opens, such as print orders */
	public static String getHostServer(Context mContext) {
		// Also an alias of the assets server, so both URLs always match.
		return getAssetsServer(mContext);
	}

	/** Updates the get servers in AppConfig */
	private static void applyApiServer(String api) {
		if (api != null && !api.equals("")) {
			AppConfig.apiLookupKey = api;
			if (!api.equals("get_api")) {
				AppConfig.shoppingBarApiUrl = AppConfig.apiLookupKey
						+ "/json/get_sb/";
				AppConfig.effectApiUrl = AppConfig.apiLookupKey
						+ "/json/get_effect/";
				AppConfig.apiGetUrl = AppConfig.apiLookupKey + "/json/get/";
				AppConfig.faceApiUrl = AppConfig.apiLookupKey
						+ "/json/get_face/";
				AppConfig.pixanimatorApiUrl = AppConfig.apiLookupKey
						+ "/json/get_pixanimator/";
				AppConfig.stickerApiUrl = AppConfig.apiLookupKey
						+ "/json/get_sticker/";
				AppConfig.svideoApiUrl = AppConfig.apiLookupKey
						+ "/json/get_svideo/";
				AppConfig.otherAppsApiUrl = AppConfig.apiLookupKey
						+ "/json/other_apps/1?app=";
				AppConfig.presetApiUrl = AppConfig.apiLookupKey
						+ "/json/get_preset/";
				AppConfig.countApiUrl = AppConfig.apiLookupKey
						+ "/json/count/?app=";
			}
		}
	}

	/** Shows the selected render server as a toast when enabled */
	public static void showServerToast(Context mContext, String server_render, String root_url) {
		// There are three cases. A non-empty root_url differing from renderLookupKey shows the
		// prefix. Otherwise, while the render key is still the "get_render" placeholder, it shows
		// the resolved server_render. Otherwise it shows the current render key.
		if (AppConfig.showServerToasts) {
			if (root_url != null && !root_url.equals("") && !root_url.equals(AppConfig.renderLookupKey)) {
				Utils.logDebug("Servers", "Using prefix in: " + root_url);
				Toast.makeText(mContext, "Using prefix in: " + root_url, Toast.LENGTH_SHORT)
						.show();
			} else if (AppConfig.renderLookupKey.equals("get_render")) {
				Utils.logDebug("Servers", "GET_SERVER selected: " + server_render);
				Toast.makeText(mContext, "GET_SERVER selected: " + server_render,
						Toast.LENGTH_SHORT).show();
			} else {
				Utils.logDebug("Servers",
						"Server selected: " + AppConfig.renderLookupKey);
				Toast.makeText(mContext,
						"Server selected: " + AppConfig.renderLookupKey, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
	
	/** Tries to get available load balancer server and fill appconfig vars for it*/
	public static boolean ensureLbServer(Context mContext) {
		// Returns true without a lookup once lbLookupKey is no longer the placeholder. It returns
		// false only when a lookup ran and produced nothing, leaving the placeholder so a later
		// call retries.
		boolean success = true;
		if (AppConfig.lbLookupKey.equals("get_lb")) {
			String lb = findLbServer(mContext);
			Utils.logDebug("Servers", "api: " + lb);
			if (lb != null)
				AppConfig.lbLookupKey = lb;
			else {
				success = false;
			}
		}
		return success;
	}

	/** Tries to get available api server and fill appconfig vars for it*/
	public static boolean ensureApiServer(Context mContext) {
		// Goes through applyApiServer rather than a plain assignment, so all derived API endpoint
		// URLs are filled in together with the key.
		boolean success = true;
		if (AppConfig.apiLookupKey.equals("get_api")) {
			String api = findApiServer(mContext);
			Utils.logDebug("Servers", "api: " + api);
			if (api != null)
				ServerManager.applyApiServer(api);
			else {
				success = false;
			}
		}
		return success;
	}

	/** Tries to get available assets server and fill appconfig vars for it*/
	public static boolean ensureAssetsServer(Context mContext) {
		// Same pattern as ensureLbServer, storing the result in assetsLookupKey.
		boolean success = true;
		if (AppConfig.assetsLookupKey.equals("get_assets")) {
			String assets = findAssetsServer(mContext);
			Utils.logDebug("Servers", "api: " + assets);
			if (assets != null)
				AppConfig.assetsLookupKey = assets;
			else {
				success = false;
			}
		}
		return success;
	}

	/** Tries to get available cdn server and fill appconfig vars for it*/
	public static boolean ensureCdnServer(Context mContext) {
		// Same pattern, storing the result in cdnLookupKey.
		boolean success = true;
		if (AppConfig.cdnLookupKey.equals("get_cdn")) {
			String cdn = findCdnServer(mContext);
			Utils.logDebug("Servers", "cdn: " + cdn);
			if (cdn != null)
				AppConfig.cdnLookupKey = cdn;
			else {
				success = false;
			}
		}
		return success;
	}
	
	/** Tries to get available search server and fill appconfig vars for it*/
	public static boolean ensureSearchServer(Context mContext) {
		// Same pattern, storing the result in searchLookupKey.
		boolean success = true;
		if (AppConfig.searchLookupKey.equals("get_search")) {
			String search = findSearchServer(mContext);
			Utils.logDebug("Servers", "search: " + search);
			if (search != null)
				AppConfig.searchLookupKey = search;
			else {
				success = false;
			}
		}
		return success;
	}
	
	/** Tries to get available community server and fill appconfig vars for it*/
	public static boolean ensureCommunityServer(Context mContext) {
		// Same pattern; after success getCommunityServer returns this key directly.
		boolean success = true;
		if (AppConfig.communityLookupKey.equals("get_community")) {
			String community = findCommunityServer(mContext);
			Utils.logDebug("Servers", "community: " + community);
			if (community != null)
				AppConfig.communityLookupKey = community;
			else {
				success = false;
			}
		}
		return success;
	}

	/** Marks a given server as top priority
	 * ex. Api and its forced flag */
	public static void setServer(String server, String type, boolean flag) {
		// Type names must match the uppercase constants exactly. Unknown types, including
		// "COMMUNITY", are ignored without error. API goes through applyApiServer, so a null or
		// empty API server leaves the key unchanged, while the other types assign whatever is
		// passed.
		Utils.logDebug("Servers", "Setting server " + server + " as " + type + " forced " + flag);
		if (type.equals("API")) {
			applyApiServer(server);
			AppConfig.forceApiServer = flag;
		} else if (type.equals("LB")) {
			AppConfig.lbLookupKey = server;
			AppConfig.forceLbServer = flag;
		}  else if (type.equals("CDN")) {
			AppConfig.cdnLookupKey = server;
			AppConfig.forceCdnServer = flag;
		} else if (type.equals("ASSETS")) {
			AppConfig.assetsLookupKey = server;
			AppConfig.forceAssetsServer = flag;
		} else if (type.equals("NOTIF")) {
			AppConfig.notifLookupKey = server;
			AppConfig.forceNotifServer = flag;
		} else if (type.equals("SEARCH")) {
			AppConfig.searchLookupKey = server;
			AppConfig.forceSearchServer = flag;
		} else if (type.equals("RENDER")) {
			AppConfig.renderLookupKey = server;
			AppConfig.forceRenderServer = flag;
		}
	}
	
	/** Recovers the preferred server from saved preferences and sets it up for 
	 * this execution of the app */
	public static void applyPreferredServer(Context mContext, String server_pref, 
			String type, String lookup) {
		String preferred_api = readPreference(mContext, server_pref, lookup);
		if (preferred_api != null && !preferred_api.equals(lookup)) {
			setServer(preferred_api, type, true);
		}
	}
	
	/**
	 * Unlike getPreferenceServer, this method has no null-context check. A missing key returns the
	 * given lookup value.
	 */
	public static String readPreference(Context mContext, String server_pref, String lookup) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext.getApplicationContext());
		String server = prefs.getString(server_pref, lookup);
		return server;
	}
	
	/**Clears the notif server from cache*/
	public static void clearNotifServer(Context mAppContext) {
		// The empty string makes savePreferenceServer remove the key, so the next getNotifServer
		// performs a fresh lookup.
		savePreferenceServer(mAppContext, "notif_server_pref", "");
	}

}
