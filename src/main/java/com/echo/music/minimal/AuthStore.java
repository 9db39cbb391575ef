/*
 * Keeps one JSON string under the "session" key of the "auth" preferences. signIn stores whatever
 * object SignInServer returns, whole, and signOut removes the key. Stored text that does not parse
 * reads as no session, the same as being signed out.
 */
package com.echo.music.minimal;

import android.content.Context;

import org.json.JSONObject;

/**
 * The login session, {"account": …, "expires": epoch ms}, kept as JSON in the "auth" preferences.
 */
public final class AuthStore {
  private AuthStore(){}
  // The session is returned as stored, even when expired: AccessCheck and PlaybackService judge "expires".
  public static JSONObject session(Context context){ String json=context.getSharedPreferences("auth",0).getString("session",null); try{return json==null?null:new JSONObject(json);}catch(Exception e){return null;} }
  /**
   * Null when no session is stored or it has no "account"; an expired session still yields its
   * account, since expiry is not checked here.
   */
  public static String account(Context context){ JSONObject session=session(context); return session==null?null:session.optString("account",null); }
  /**
   * False when the sign-in service refuses the name; nothing is stored then.
   */
  public static boolean signIn(Context context,String account){ JSONObject session=SignInServer.signIn(account); if(session==null)return false; context.getSharedPreferences("auth",0).edit().putString("session",session.toString()).apply(); return true; }
  /**
   * apply writes to disk later, but the in-memory preferences drop the key at once, so the next
   * session() in this process returns null.
   */
  public static void signOut(Context context){ context.getSharedPreferences("auth",0).edit().remove("session").apply(); }
}
