package com.echo.music.minimal;

import org.json.JSONObject;

/**
 * Stand-in for the sign-in service, which is not rebuilt here: it refuses an empty account name and
 * issues any other name a session valid for 12 hours.
 */
public final class SignInServer {
  static final long VALIDITY=12*3600000L;
  private SignInServer(){}
  public static JSONObject signIn(String account){
    if(account==null||account.trim().isEmpty())return null;
    try{return new JSONObject().put("account",account.trim()).put("expires",System.currentTimeMillis()+VALIDITY);}catch(Exception e){return null;}
  }
}
