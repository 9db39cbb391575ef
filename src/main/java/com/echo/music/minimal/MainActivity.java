/*
 * Builds every view in code inside one vertical root, and show() rebuilds that root from scratch
 * as either the sign-in form or the player screen. Player controls act on the static
 * PlaybackService.active instance, or send start intents to PlaybackService. A one-second Runnable
 * runs while the screen is resumed and calls update(), which redraws the status line and mode
 * labels and returns to the form once the session is gone. The Add picker's answer comes back
 * through onActivityResult and goes into MusicStore.
 */
package com.echo.music.minimal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Launcher screen, built in code: the sign-in form while signed out, otherwise the library and the
 * controls of the running PlaybackService.
 */
public class MainActivity extends Activity {
  /**
   * Main-thread handler that carries the one-second refresh loop.
   */
  private final Handler handler=new Handler(Looper.getMainLooper());
  /**
   * Views that update() rewrites; show() replaces them each time it rebuilds, and sets status to
   * null on the form.
   */
  private LinearLayout root; private TextView status; private Button playPause,shuffle,repeat,timer;
  /**
   * The timer step last chosen on this screen. update() zeroes it once the service has no
   * deadline, so the next tap starts again at 15.
   */
  private int timerMinutes=0;
  /**
   * Reposts itself one second after each run; onPause removes it, so it runs only while the screen
   * is in front.
   */
  private final Runnable refresh=new Runnable(){public void run(){update();handler.postDelayed(this,1000);}};

  protected void onCreate(Bundle state){
    super.onCreate(state); root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); setContentView(root);
    // Android 13 and later need this runtime grant before notifications show. The answer to
    // request 2 is never read.
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission("android.permission.POST_NOTIFICATIONS")!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"},2);
  }
  // The screen is rebuilt on every return, so a sign-out elsewhere or an expired session shows the form.
  protected void onResume(){super.onResume();show();handler.post(refresh);}
  /**
   * Removing the pending refresh before pausing stops update() running while the screen is hidden.
   */
  protected void onPause(){handler.removeCallbacks(refresh);super.onPause();}

  void show(){
    // A null status marks the sign-in form, and update() returns early on it.
    root.removeAllViews(); status=null;
    // Only a missing or unreadable session shows the form; an expired one still builds the player
    // screen.
    if(AuthStore.session(this)==null){
      EditText name=new EditText(this); name.setHint("Account name"); root.addView(name);
      // A refused name leaves the form and shows the toast; success rebuilds into the player
      // screen.
      button(this,row(this,root),0,"Sign in",v->{ if(AuthStore.signIn(this,name.getText().toString()))show(); else Toast.makeText(this,"Enter an account name.",Toast.LENGTH_SHORT).show(); });
      return;
    }
    LinearLayout top=row(this,root);
    // Request code 1 is the only one onActivityResult accepts.
    button(this,top,R.drawable.ic_upload,"Add",v->startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"),1));
    button(this,top,R.drawable.ic_menu,"Noise",v->startActivity(new Intent(this,NoiseActivity.class)));
    button(this,top,0,"Sign out",v->{AuthStore.signOut(this);show();});
    status=new TextView(this); root.addView(status);
    LinearLayout transport=row(this,root);
    // Offsets are in milliseconds, so 10000 is ten seconds from the current position, handed to
    // the service's seek.
    button(this,transport,R.drawable.ic_rewind,"-10 s",on(p->p.seek(p.position()-10000)));
    button(this,transport,R.drawable.ic_previous,"Previous",on(p->command("previous")));
    // The command is chosen from playing() at tap time, so it stays right even when the label lags
    // the next refresh.
    playPause=button(this,transport,R.drawable.ic_play,"Play",on(p->command(p.playing()?"pause":"resume")));
    button(this,transport,R.drawable.ic_next,"Next",on(p->command("next")));
    button(this,transport,R.drawable.ic_forward,"+10 s",on(p->p.seek(p.position()+10000)));
    LinearLayout modes=row(this,root);
    // Flips the running service's shuffle field through its setter; with no service the tap only
    // refreshes.
    shuffle=button(this,modes,R.drawable.ic_shuffle,"",on(p->p.setShuffle(!p.shuffle)));
    repeat=button(this,modes,R.drawable.ic_repeat,"",on(p->p.cycleRepeat()));
    // The assignment stores the next step and passes it on, e.g. 15 becomes 30, so screen and
    // service agree.
    timer=button(this,modes,0,"",on(p->p.setTimer(timerMinutes=nextTimer(timerMinutes))));
    button(this,modes,0,"Stop",on(p->command("stop")));
    // Both lists are filled in the same order, so list position i maps to uris.get(i).
    ArrayList<String> titles=new ArrayList<String>(),uris=new ArrayList<String>();
    for(JSONObject song:MusicStore.songs(this)){titles.add(song.optString("title"));uris.add(song.optString("uri"));}
    ListView list=new ListView(this); list.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,titles));
    // The tapped uri is the start and the whole library, in add order, is the queue. The intent
    // goes through startForegroundService.
    list.setOnItemClickListener((parent,v,i,id)->startForegroundService(new Intent(this,PlaybackService.class).setAction("play").putExtra("uri",uris.get(i)).putExtra("queue",uris.toArray(new String[0]))));
    root.addView(list,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
    update();
  }

  /**
   * Runs every second and after each control tap, reading live service state each time.
   */
  void update(){
    // A session cleared elsewhere (sign-out, expiry) brings back the sign-in form.
    if(status==null)return; if(AuthStore.session(this)==null){show();return;}
    // playing is false whenever no service runs, which the labels below rely on.
    PlaybackService p=PlaybackService.active; boolean playing=p!=null&&p.playing();
    // e.g. "a.mp3" at 75 s of a three-minute song reads "a.mp3  1:15 / 3:00".
    String line=p==null||p.current==null?"Nothing playing":p.current.optString("title")+"  "+clock(p.position())+" / "+clock(p.duration());
    // A non-empty failure message from the service goes on a second line.
    status.setText(p!=null&&!p.failure.isEmpty()?line+"\n"+p.failure:line);
    playPause.setText(playing?"Pause":"Play"); playPause.setCompoundDrawablesWithIntrinsicBounds(playing?R.drawable.ic_pause:R.drawable.ic_play,0,0,0);
    // Shuffle and repeat are read from the preferences that the service keeps, so they show while it is stopped too.
    shuffle.setText(getSharedPreferences("playback",MODE_PRIVATE).getBoolean("shuffle",false)?"Shuffle on":"Shuffle off");
    // The stored int indexes off, all, one, so 1 reads "Repeat all".
    repeat.setText("Repeat "+new String[]{"off","all","one"}[getSharedPreferences("playback",MODE_PRIVATE).getInt("repeat",0)]);
    // A stopped service or a cleared deadline (0) resets the label to off.
    if(p==null||p.timerDeadline==0)timerMinutes=0;
    // A nonzero timerMinutes means p is non-null here, because the line above zeroes it otherwise.
    // The label counts down to the deadline rather than showing the chosen step.
    timer.setText(timerMinutes==0?"Timer off":"Timer "+clock(p.timerDeadline-SystemClock.elapsedRealtime()));
  }

  // Each control acts on the running service and does nothing when none runs.
  View.OnClickListener on(Consumer<PlaybackService> action){ return v->{ PlaybackService p=PlaybackService.active; if(p!=null)action.accept(p); update(); }; }
  /**
   * Plain startService, used for actions sent to the running service.
   */
  void command(String action){ startService(new Intent(this,PlaybackService.class).setAction(action)); }

  /**
   * Only the picker's request 1 with a returned uri goes on; a cancel or empty result does
   * nothing.
   */
  protected void onActivityResult(int request,int result,Intent data){
    if(request!=1||result!=RESULT_OK||data==null||data.getData()==null)return;
    Uri uri=data.getData(); String title=uri.getLastPathSegment();
    // The persistable grant keeps the song readable after a restart.
    getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // try-with-resources closes the cursor; a null cursor, no row or a null name keeps the
    // fallback.
    try(Cursor c=getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null)){ if(c!=null&&c.moveToFirst()&&c.getString(0)!=null)title=c.getString(0); }
    // MusicStore skips a uri already present, and show() rebuilds the list so the new song
    // appears.
    MusicStore.add(this,uri.toString(),title); show();
  }

  // The timer choices step off, 15, 30, 60 minutes and back to off.
  static int nextTimer(int minutes){ for(int m:new int[]{15,30,60})if(m>minutes)return m; return 0; }
  /**
   * Negative spans clamp to 0:00; 75000 ms gives 75 s, shown as "1:15". Locale.US keeps the digits
   * ASCII.
   */
  static String clock(long ms){ long s=Math.max(0,ms)/1000; return String.format(Locale.US,"%d:%02d",s/60,s%60); }
  /**
   * A new LinearLayout is horizontal by default, so this adds one horizontal row to parent.
   */
  static LinearLayout row(Context context,ViewGroup parent){ LinearLayout row=new LinearLayout(context); parent.addView(row); return row; }
  /**
   * Width 0 with weight 1 splits a row's width equally among its buttons. An icon of 0 means no
   * drawable.
   */
  static Button button(Context context,ViewGroup row,int icon,String word,View.OnClickListener click){ Button b=new Button(context); b.setText(word); b.setCompoundDrawablesWithIntrinsicBounds(icon,0,0,0); b.setOnClickListener(click); row.addView(b,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); return b; }
}
