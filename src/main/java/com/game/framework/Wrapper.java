/*
 * Loads the game's developer configuration into static tables and serves them to the rest of the
 * framework. analysisDeveloperInfo gets the configuration in one of two ways. With a bridge at
 * version code 1 or lower, it takes a ready parameter table from the bridge. Otherwise it takes
 * text from getResult, which NativeInvoker.getInformation splits into sections: the channelKey and
 * toolKey sections are XML read with DOM, and the rest are copied into the game info. The getters
 * return the live tables, or a fresh empty one after release() has nulled them.
 * analysisDeveloperInfo also stores the Context that getResult, getChannelId and getSupportPlugin
 * use, so it has to run before them.
 */
package com.game.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.game.Util.SdkHttpListener;
import com.game.Util.i;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Wrapper {
	private static final String TAG = "Wrapper";
	/**
	 * Every developMap section other than channelKey and toolKey, with its value stored as given.
	 */
	private static Hashtable<String, String> mGameInfo = new Hashtable<String, String>();
	/**
	 * Attributes of the channelKey document's root, plus a private_key copy and whatever
	 * setAppParam adds later.
	 */
	private static Hashtable<String, String> mChannelInfo = new Hashtable<String, String>();
	/**
	 * Package-visible map from plugin class name to all attributes of that plugin's element. A
	 * repeated class name keeps only the last element's attributes, but it is listed twice in the
	 * support vectors.
	 */
	static Hashtable<String, Hashtable<String, String>> mPluginInfo = new Hashtable<String, Hashtable<String, String>>();

	/**
	 * Attributes of the first param element, or the whole table the bridge returns in the
	 * version-1 path.
	 */
	private static Hashtable<String, String> mPluginParams = new Hashtable<String, String>();

	private static Hashtable<String, String> mToolInfo = new Hashtable<String, String>();

	/**
	 * Plugin class names without "AdTracking", in document order; getSupportPlugin may append one
	 * ad-tracking name.
	 */
	private static Vector<String> mSupportForPlugins = new Vector<String>();
	
	/**
	 * Class names containing "AdTracking"; getSupportPlugin treats exactly one entry differently
	 * from several.
	 */
	static Vector<String> mSupportForAdTracking = new Vector<String>();

	// placeholder marker; while it is unreplaced, developer info is read from assets
	private final static String mInformation = "<<<<<@@@@@information@@@@@>>>>>";

	/**
	 * Set once parsing starts, and cleared by a parse failure or by release().
	 */
	private static boolean banalysisDeveloperInfo = false;
	/**
	 * Null before the first analysisDeveloperInfo call and after release(). getResult then yields
	 * "" and getChannelId yields "999999", because both catch the resulting failure.
	 */
	private static Context mContext;

	/**
	 * Parses at most once per release cycle; later calls only replace the stored context. The
	 * tables are recreated first, so a call after release() starts from empty, non-null tables.
	 * Any exception ends parsing, is logged, and lets the next call parse again.
	 */
	public static void analysisDeveloperInfo(final Context context) {
		try {
			mContext = context;
			if (banalysisDeveloperInfo) {
				return;
			}
			banalysisDeveloperInfo = true;
			mGameInfo = new Hashtable<String, String>();
			mChannelInfo = new Hashtable<String, String>();
			mPluginInfo = new Hashtable<String, Hashtable<String, String>>();
			mPluginParams = new Hashtable<String, String>();
			mToolInfo = new Hashtable<String, String>();
			mSupportForPlugins = new Vector<String>();
			mSupportForAdTracking = new Vector<String>();
			// The whole condition means "bridge present and version code at most 1". For example,
			// version 1 takes the bridge's parameter table, while version 2 parses the text that
			// getResult asks the bridge for. In the first case only mPluginParams is filled, and
			// the other tables stay empty.
			if (PluginWrapper.getCocosPlayBridge() != null
					&& !((PluginWrapper.getCocosPlayBridge() != null &&
					PluginWrapper.getCocosPlaySDKVersionCode() > 1))) {
				mPluginParams = (Hashtable<String, String>) PluginWrapper
						.getCocosPlayBridge().invokeMethodSync(
								"getPluginParams", null);
			} else {
				String developinfo = getResult();
				Element root = null;
				NamedNodeMap nodeMap = null;
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

				// Each key names one section of the developer info; only channelKey and toolKey
				// hold XML text.
				Hashtable<String, String> developMap = NativeInvoker.getInformation(developinfo);
				for (String key : developMap.keySet()) {

					if (key.equals("channelKey")) {
						// getBytes uses the platform default charset before the DOM parser reads
						// the bytes.
						InputStream ins = new ByteArrayInputStream(developMap.get(key).getBytes());
						Document doc = dBuilder.parse(ins);
						root = doc.getDocumentElement();

						nodeMap = root.getAttributes();
						for (int i = 0; i < nodeMap.getLength(); ++i) {
							mChannelInfo.put(nodeMap.item(i).getNodeName(),
									nodeMap.item(i).getNodeValue());
						}
						// Copying under private_key lets readers of that key see the parsed value;
						// setAppParam can overwrite it later.
						if (mChannelInfo.containsKey("privateKey")) {
							mChannelInfo.put("private_key", mChannelInfo.get("privateKey"));
						}
						// Only the first pluginLs element counts, and each of its element children
						// describes one plugin; text and whitespace nodes fail the ELEMENT_NODE
						// test and are skipped.
						NodeList pluginNodes = root.getElementsByTagName("pluginLs");
						if (pluginNodes.getLength() > 0) {
							Node pluginNode = pluginNodes.item(0);
							NodeList list = pluginNode.getChildNodes();
							for (int i = 0; i < list.getLength(); i++) {
								if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
									Element ele = (Element) list.item(i);
									Hashtable<String, String> infoList = new Hashtable<String, String>();
									nodeMap = ele.getAttributes();
									for (int j = 0; j < nodeMap.getLength(); ++j) {
										infoList.put(nodeMap.item(j).getNodeName(), nodeMap.item(j).getNodeValue());
									}
									// getAttribute returns "" when className is absent, so such a
									// plugin is stored under "" and lands in mSupportForPlugins.
									String className = ele.getAttribute("className");
									if (className.contains("AdTracking")) {
										mSupportForAdTracking.add(className);
									} else {
										mSupportForPlugins.add(className);
									}
									mPluginInfo.put(className, infoList);
								}
							}
						}
						// Only the first param element is read, and all of its attributes become
						// plugin parameters.
						NodeList params = root.getElementsByTagName("param");
						if (params.getLength() > 0) {
							Node param = params.item(0);
							NamedNodeMap proMap = param.getAttributes();
							for (int i = 0; i < proMap.getLength(); ++i) {
								mPluginParams.put(proMap.item(i).getNodeName(),
										proMap.item(i).getNodeValue());
							}
						}
					} else if (key.equals("toolKey")) {
						InputStream ins = new ByteArrayInputStream(developMap.get(key).getBytes());
						Document doc = dBuilder.parse(ins);
						root = doc.getDocumentElement();
						nodeMap = root.getAttributes();
						for (int i = 0; i < nodeMap.getLength(); ++i) {
							mToolInfo.put(nodeMap.item(i).getNodeName(),
									nodeMap.item(i).getNodeValue());
						}
					} else {
						mGameInfo.put(key, developMap.get(key));
					}
				}
				
			}
		} catch (Exception e) {
			// Entries stored before the failure remain. Clearing the flag lets the next call
			// recreate the tables and parse again.
			PluginHelper.logE(TAG, "", e);
			banalysisDeveloperInfo = false;
		}
	}

	/**
	 * Runs when at least one argument is non-empty. The checks go left to right and stop at the
	 * first non-empty one, so a null argument they reach throws NullPointerException. The API key,
	 * secret and login server are stored only for channel id "999999"; private_key is replaced
	 * whenever channel info exists.
	 */
	public static void setAppParam(String appKey, String appSecret,
			String privateKey, String oauthLoginServer) {

		if (!appKey.isEmpty() || !appSecret.isEmpty() || !privateKey.isEmpty()
				|| !oauthLoginServer.isEmpty()) {
			i.a(privateKey);
			if (mChannelInfo != null) {
				if ("999999".equals(getChannelId())) {
					mChannelInfo.put("uApiKey", appKey);
					mChannelInfo.put("uApiSecret", appSecret);
					mChannelInfo.put("oauthLoginServer", oauthLoginServer);
				}
				mChannelInfo.put("private_key", privateKey);
			}
		}
	}

	/**
	 * Source order: without a bridge, the embedded string once its marker has been replaced, else
	 * developerInfo.xml from assets. With a bridge above version 1, the bridge supplies it;
	 * otherwise the result is empty. Lines are joined without separators, and a read failure
	 * returns what was read so far; the asset is closed either way.
	 */
	public static String getResult() {
		String result;
		if (PluginWrapper.getCocosPlayBridge() == null) {
			if (!mInformation.endsWith("@@@@@>>>>>")) {
				result = mInformation;
			} else {
				result = "";
				try (InputStreamReader inputReader = new InputStreamReader(
							mContext.getAssets().open("developerInfo.xml"));
						BufferedReader bufReader = new BufferedReader(inputReader)) {
					String line = "";
					while ((line = bufReader.readLine()) != null)
						result += line;
				} catch (Exception e) {
				}
			}
		} else if (PluginWrapper.getCocosPlayBridge() != null
				&& PluginWrapper.getCocosPlaySDKVersionCode() > 1) {
			result = (String) PluginWrapper.getCocosPlayBridge()
					.invokeMethodSync("getDevelopInfo", null);
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * Path of the installed package file for PluginWrapper's context.
	 */
	public static String getApkPath() {
		return PluginWrapper.getContext().getApplicationInfo().sourceDir;
	}

	/**
	 * Returns null while the game info is empty or released; otherwise returns Vector.toString
	 * form, e.g. "[PluginA, PluginB]". Exactly one ad-tracking class joins the list, once. With
	 * more than one, none is added.
	 */
	public static String getSupportPlugin() {
		String ret = null;
		// True without a bridge, or with a bridge above version 1; a bridge at version 1 or lower
		// supplies the list through getPluginList instead.
		if (PluginWrapper.getCocosPlayBridge() == null
				|| ((PluginWrapper.getCocosPlayBridge() != null && PluginWrapper
						.getCocosPlaySDKVersionCode() > 1))) {
			if (mGameInfo != null && mGameInfo.size() != 0) {
				if (mSupportForAdTracking.size()>1) {
					i.b(mContext, new SdkHttpListener() {
						@Override
						public void onResponse(String response) {
						}

						@Override
						public void onError() {
						}
					});
				} else if (mSupportForAdTracking.size() == 1
						&& !mSupportForPlugins.contains(mSupportForAdTracking.firstElement())) {
					// This changes the shared vector, so the ad-tracking name stays in the list
					// for later calls and for readers of the vector.
					mSupportForPlugins.add(mSupportForAdTracking.firstElement());
				}
				ret = (mSupportForPlugins == null) ? "[]" : mSupportForPlugins
						.toString();
			}

		} else {
			ret = (String) PluginWrapper.getCocosPlayBridge().invokeMethodSync(
					"getPluginList", null);
		}
		return ret;
	}

	/**
	 * Returns the plugin parameter table itself, so changes made by the caller show up for every
	 * later reader. After release() each call returns a new empty table that is not kept.
	 */
	public static Hashtable<String, String> getDeveloperInfo() {
		if (mPluginParams == null)
			return new Hashtable<String, String>();
		return mPluginParams;
	}

	public static Hashtable<String, String> getGameInfo() {
		if (mGameInfo == null)
			return new Hashtable<String, String>();
		return mGameInfo;
	}

	public static Hashtable<String, Hashtable<String, String>> getPluginInfo() {
		if (mPluginInfo == null)
			return new Hashtable<String, Hashtable<String, String>>();
		return mPluginInfo;
	}

	public static Hashtable<String, String> getToolInfo() {
		if (mToolInfo == null)
			return new Hashtable<String, String>();
		return mToolInfo;
	}

	/**
	 * False when there is no active network, or when any exception occurs, which is also logged.
	 */
	public static boolean networkReachable(Context context) {
		boolean bRet = false;
		try {
			ConnectivityManager conMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
			bRet = (netInfo == null) ? false : netInfo.isAvailable();
		} catch (Exception e) {
			PluginHelper.logE(TAG, "", e);
		}
		return bRet;
	}

	/**
	 * Looks up the caller's simple name plus "_notify_url"; a caller class PayX looks for
	 * "PayX_notify_url". A configured non-empty value replaces src. After release(), src is
	 * returned unchanged and nothing is logged.
	 */
	public static String replaceNotifyURL(Class<?> caller, String src) {
		String dest = null;
		if (mPluginParams != null) {
			String api = caller.getSimpleName() + "_notify_url";
			if (mPluginParams.containsKey(api) && !mPluginParams.get(api).isEmpty()) {
				dest = mPluginParams.get(api);
			} else {
				dest = src;
			}
			if (i.a().equals("on")) {
				dest = i.a(dest, mChannelInfo.get("standby_domain_name"));
			}
			PluginHelper.logD("NOTIFY_URL", dest);
		} else {
			dest = src;
		}
		return dest;
	}

	/**
	 * "verbose" unless the channel root carried a logMode attribute, whose value is then returned
	 * as given.
	 */
	public static String logLevel() {
		String level = "verbose";
		if (mChannelInfo != null) {
			if (mChannelInfo.containsKey("logMode")) {
				level = mChannelInfo.get("logMode");
			}
			
		}
		return level;
	}

	/**
	 * Without a bridge, the ASC_ChannelID meta-data is turned into text by appending "", and one
	 * leading "A" is dropped. For example, "A1234" becomes "1234". A missing key or a failed
	 * lookup leaves "999999". A bridge above version 1 gives idChannel, which is null if absent,
	 * or "" after release(). A bridge at version 1 or lower gives "999999".
	 */
	public static String getChannelId() {
		String channelId = "999999";
		
		if (PluginWrapper.getCocosPlayBridge() == null) {
			try {
				ApplicationInfo a = mContext.getPackageManager()
						.getApplicationInfo(mContext.getPackageName(),
								PackageManager.GET_META_DATA);
				if (a != null && a.metaData != null) {
					if (a.metaData.containsKey("ASC_ChannelID")) {
						channelId = a.metaData.get("ASC_ChannelID") + "";
						if (channelId.startsWith("A")) {
							channelId = channelId.substring(1);
						}
					}
				}
			} catch (Exception e) {
				PluginHelper.logE("Wrapper", "", e);
			}
		} else if (PluginWrapper.getCocosPlayBridge() != null
				&& PluginWrapper.getCocosPlaySDKVersionCode() > 1) {
			if (mChannelInfo == null)
				return "";
			channelId = mChannelInfo.get("idChannel");
		}
		return channelId;
	}

	/**
	 * The channel's extChannel attribute, or "" when it is absent or released.
	 */
	public static String getCustomParam() {
		String ret = "";
		if (mChannelInfo != null) {
			String key = "extChannel";
			if (mChannelInfo.containsKey(key)) {
				ret = mChannelInfo.get(key);
			}
		}

		return ret;
	}

	public static Hashtable<String, String> getChannelInfo() {
		if (mChannelInfo == null)
			return new Hashtable<String, String>();
		return mChannelInfo;
	}

	/**
	 * After this the getters return fresh empty tables, and the next analysisDeveloperInfo call
	 * rebuilds everything from scratch.
	 */
	public static void release() {
		mGameInfo = null;
		mChannelInfo = null;
		mPluginInfo = null;
		mPluginParams = null;
		mToolInfo = null;
		mSupportForPlugins = null;
		mSupportForAdTracking = null;
		banalysisDeveloperInfo = false;
		mContext = null;
	}

	public static void pluginHttp(Context context, Hashtable<String, String> parameters, SdkHttpListener listener) {
		i.c(context, parameters, listener);
	}

	/**
	 * Reads the label of PluginWrapper's own package through the package manager of the
	 * application context.
	 */
	public static String getApplicationName() {
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = PluginWrapper.getContext().getApplicationContext()
					.getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(PluginWrapper
					.getContext().getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
		}
		return (String) packageManager.getApplicationLabel(applicationInfo);
	}

	/**
	 * Reads an asset with lines joined without separators. A missing file gives "", and a read
	 * error gives the partial content; the asset is closed either way.
	 */
	public static String getFileContentWithName(String filename) {
		String result = "";
		String line = "";
		// Reads through PluginWrapper's context, not the one stored by analysisDeveloperInfo.
		Context ctx = PluginWrapper.getContext();
		try (InputStreamReader inputReader = new InputStreamReader(ctx.getAssets()
					.open(filename));
				BufferedReader bufReader = new BufferedReader(inputReader)) {
			while ((line = bufReader.readLine()) != null)
				result += line;
			return result;
		} catch (Exception e) {
			return result;
		}
	}
}
