/*
 * Keeps the logged-in account as one static XDUser and persists its access token through
 * XDStoreToken. setUser builds the user from a login response unless that token is already logged
 * in. setUserByToken fills profile fields from a user-info response, reusing the stored token, and
 * registers the account id with Sensors Analytics. logout clears both token stores, the static
 * user and the analytics identity. Most getters read the static user rather than the object they
 * are called on, and return empty values when nobody is logged in.
 */
package com.xd.sdklib.helper;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class XDUser {
	/**
	 * Null means logged out; hasLoggedin also requires a non-empty id.
	 */
	private static XDUser user = null;
	/**
	 * The access token (or the uuid/id fallback from getToken), while RealID holds the account id.
	 * isGuester compares the two.
	 */
	private String id;
	private String RealID;
	private String name;
	private JSONObject start_params;
	private JSONObject origin_data;
	private String site;
	private boolean isBinded = false;
	private String xd_id = "";
	private String phone = "";
	private int authoriz_state = 0;
	
	public XDUser(){
		id = "";
		RealID = "";
		name = "";
		start_params = null;
		origin_data = null;
		site = "";
	}
	
	/**
	 * Stores the token from getToken(data) in XDStoreToken and prefers uuid over user_id for
	 * RealID. If neither key exists, RealID stays empty.
	 */
	private XDUser(JSONObject data){
		id = "";
		RealID = "";
		name = "";
		start_params = null;
		origin_data = null;
		site = "";

		id = getToken(data);
		XDStoreToken token = new XDStoreToken(XDViewCore.context_);
		
		token.setToken(id);
		try {
			if(data.has("uuid")){
				RealID = data.getString("uuid");
			} else if(data.has("user_id")){
				RealID = data.getString("user_id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getToken() {
		return user!=null?user.id:"";
	}
	
	public String getID() {
		return user!=null?user.RealID:"";
	}
	public String getXdId(){
		return user!=null?user.xd_id:"";
	}

	public String getPhone() {
		return user!=null?user.phone:"";
	}

	public int getAuthoriz_state() {
		return user!=null?user.authoriz_state:0;
	}

	public static void setPhone(String phone) {
		user.phone = phone;
	}

	public static void setAuthoriz_state(int state) {
		user.authoriz_state = state;
	}

	public String getSite() {
		return user!=null?user.site:"";
	}
	
	/**
	 * Replaces the user only when the token in data differs from the logged-in one. For example,
	 * with token "a" logged in, a response with access_token "a" returns the existing user and
	 * keeps its profile fields.
	 */
	public static XDUser setUser(JSONObject data){
		if(!hasLoggedin(data)){
			user = new XDUser(data);
		}
		return user;
	}
	
	public static XDUser setUserByToken(JSONObject data){
		if(user == null){
			user = new XDUser();
		}
		XDStoreToken token = new XDStoreToken(XDViewCore.context_);
		// The id comes from the stored token, not from data.
		user.id = token.getToken();
		try {
			user.RealID = data.getString("id");
			user.name = data.getString("name");
			if(data.has("site")){
				user.site = data.getString("site");
			    // An empty site marks a guest: id is set to RealID, which makes isGuester true.
			    if(user.site.equals("")){
				    user.id = user.RealID;
			    }
			}
			if (data.has("tmp_to_xd")) {
				user.isBinded = data.getBoolean("tmp_to_xd");
			}
			// A JSON null phone becomes "" instead of the text "null"; optInt gives 0 when
			// authoriz_state is absent.
			user.phone = data.isNull("phone") ? "" : data.optString("phone");
			user.authoriz_state = data.optInt("authoriz_state");
			if (data.has("xd_id")){
			    user.xd_id = data.getString("xd_id");
            }
			try {
				JSONObject properties = new JSONObject();
				properties.put("xd_userId", user.RealID);
				SensorsDataAPI.sharedInstance(XDPlatform._context).registerSuperProperties(properties);
				SensorsDataAPI.sharedInstance(XDPlatform._context).login(user.RealID);
			}catch (Exception e){
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}
	
	public static XDUser getUser(){
		return user;
	}
	public static String getUserName() {
		return user.name;
	}

	public static void setUserName(JSONObject data) {

		try {
			user.name = data.getString("name");
			user.site = data.getString("site");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Clears both token stores before dropping the user, so hasLoggedin is false afterwards and
	 * later launches find no stored token.
	 */
	public static void logout(){
		XDStoreToken token = new XDStoreToken(XDViewCore.context_);
		token.cleanToken();
		XDthirdAccesstoken thirdToken = new XDthirdAccesstoken(XDViewCore.context_);
		thirdToken.cleanToken();
		user = null;
		try {
			JSONObject properties = new JSONObject();
			properties.put("xd_userId","");
			SensorsDataAPI.sharedInstance(XDPlatform._context).registerSuperProperties(properties);
			SensorsDataAPI.sharedInstance(XDPlatform._context).logout();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public static boolean hasLoggedin(){
		return (user != null && !(user.id.equals("")));
	}
	
	/**
	 * True only when someone is logged in and their token equals userId.
	 */
	public static boolean hasLoggedin(String userId){
		return hasLoggedin()&&user.id.equals(userId);
	}
	
	public static boolean hasLoggedin(JSONObject data){
		return hasLoggedin(getToken(data));
	}
	
	/**
	 * Checks access_token first, then uuid, then id. access_token goes through toString, while
	 * uuid or id is cast directly, so a non-string value is printed and "" is returned. With none
	 * of the keys present, the cast of null yields null.
	 */
	private static String getToken(JSONObject data){
		Object token = null;
		String Token = "";
		try {
			if(data.has("access_token")){
				token = data.get("access_token").toString();
			} else if(data.has("uuid")){
				token = data.get("uuid");
			} else if(data.has("id")){
				token = data.get("id");
			}
			Token = (String) token;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Token;
	}
	
	
	/**
	 * Fills start_params in place and returns that same object. It uses lastsid/lastserver when
	 * origin_data has "lastserver", otherwise newsid/newserver.
	 */
	public JSONObject getStartParams(){
		JSONObject params = null;
		if(start_params != null){

			try {
				if(origin_data.has("lastserver")){
					params = start_params;
					start_params.put("app","jsandroid");
					start_params.put("sid", origin_data.getString("lastsid"));
					start_params.put("servername", origin_data.getString("lastserver"));
					start_params.put("type","lastserver");
				} else {
					params = start_params;
					start_params.put("app","jsandroid");
					start_params.put("sid", origin_data.getString("newsid"));
					start_params.put("servername", origin_data.getString("newserver"));
					start_params.put("type","newserver");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return params;
	}
	
	/**
	 * Sets only sid on start_params, choosing lastsid when present and newsid otherwise.
	 */
	public JSONObject getStartParamByApp(String app){
		JSONObject params = null;
		if(start_params != null){
			try {
				params = start_params;
				String currentServer = getCurrentServerId();
				start_params.put("sid", currentServer);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return params;
	}
	
	private String getCurrentServerId() throws JSONException{
		String currentServer = "";
		if(origin_data.has("lastsid")) {
			currentServer = origin_data.getString("lastsid");
		} else{
			currentServer = origin_data.getString("newsid");
		}
		return currentServer;
		
	}
	
	/**
	 * True when the token equals the account id, as setUserByToken arranges for empty-site users.
	 */
	public boolean isGuester(){
		return id.equals(RealID);
	}
	
	public boolean isBinded(){
		return isBinded;
	}
}
