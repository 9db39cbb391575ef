/*
 * Services call this static guard to test the stored session. It reads the session through
 * AuthStore, clears one whose time has passed, and stops the caller unless the session is still
 * valid.
 */
package com.echo.music.minimal;

import android.app.Service;

import org.json.JSONObject;

/**
 * Ends a service once the login session is missing or past its "expires" time.
 */
public final class AccessCheck {
  private AccessCheck(){}
  public static void check(Service service){
    JSONObject session=AuthStore.session(service);
    // optLong returns 0 when "expires" is absent, so a session without it counts as already
    // expired.
    if(session!=null&&session.optLong("expires")>System.currentTimeMillis())return;
    // An expired session is cleared, so the main screen asks to sign in again.
    if(session!=null)AuthStore.signOut(service);
    service.stopSelf();
  }
}
