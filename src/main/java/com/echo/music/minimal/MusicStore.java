/*
 * Every call re-reads and re-parses the whole array from preferences, and add writes the full
 * array back. Songs keep the order they were added, and nothing is cached that could go stale.
 */
package com.echo.music.minimal;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's library: songs {"uri", "title"} in the order added, kept as a JSON array in the "music"
 * preferences.
 */
public final class MusicStore {
  private MusicStore(){}
  public static ArrayList<JSONObject> songs(Context context){
    ArrayList<JSONObject> songs=new ArrayList<JSONObject>();
    // An absent key parses as "[]" and gives an empty list. A parse failure partway keeps the
    // songs read so far.
    try{JSONArray all=new JSONArray(context.getSharedPreferences("music",Context.MODE_PRIVATE).getString("songs","[]")); for(int i=0;i<all.length();i++)songs.add(all.getJSONObject(i));}catch(Exception e){}
    return songs;
  }
  /**
   * A linear scan comparing uris exactly; returns the first match or null.
   */
  public static JSONObject find(Context context,String uri){ for(JSONObject song:songs(context))if(song.optString("uri").equals(uri))return song; return null; }
  /**
   * A uri already in the library is not added twice.
   */
  public static void add(Context context,String uri,String title){
    if(find(context,uri)!=null)return;
    // Builds a fresh array from the current songs so the new one is appended after them.
    JSONArray all=new JSONArray(songs(context));
    // A JSON failure returns before anything is written, leaving the stored library unchanged.
    try{all.put(new JSONObject().put("uri",uri).put("title",title));}catch(Exception e){return;}
    context.getSharedPreferences("music",Context.MODE_PRIVATE).edit().putString("songs",all.toString()).apply();
  }
}
