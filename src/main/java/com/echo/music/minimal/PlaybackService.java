/*
 * Plays library songs through a MediaPlayer in a foreground service, mirrored in a MediaSession
 * and a media-style notification. onStartCommand first checks that the signed-in account is the
 * one captured at creation, then routes play, resume, pause, next, previous and stop; resume
 * repeats that check. load looks each song up in MusicStore and prepares it asynchronously; the
 * prepared callback starts it. next picks the following song from the queue or the whole library,
 * following shuffle, repeat and the back history. On the main looper, handlers poll access each
 * minute, end playback when the login expires and run the sleep timer, while focus changes pause,
 * duck or resume the player.
 */
package com.echo.music.minimal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;

public class PlaybackService extends Service {
  /**
   * Set in onCreate and cleared in onDestroy.
   */
  public static PlaybackService active;
  /**
   * Recreated by every load, and null after releasePlayer.
   */
  public MediaPlayer player;
  public JSONObject current;
  /**
   * True only from the prepared callback until the next release; every player-state query checks
   * it first.
   */
  public boolean prepared = false;
  public boolean shuffle = false;
  /**
   * Cycles 0, 1, 2. At 2 a finished song replays; at 0 the natural end of the last unshuffled song
   * stops there; at 1 it wraps to the first.
   */
  public int repeat = 0;
  /**
   * User-facing message from the last failed load or start; a new load clears it.
   */
  public String failure = "";
  private ArrayList<String> queue = new ArrayList<String>();
  /**
   * URIs of songs left by forward moves; previous pops from it only in shuffle mode.
   */
  private ArrayList<String> history = new ArrayList<String>();
  /**
   * Set when a transient loss paused a playing song, so the later regain can resume it.
   */
  private boolean resumeAfterFocus = false;
  private Handler handler = new Handler(Looper.getMainLooper());
  private Random random = new Random();
  private AudioManager audio; private AudioFocusRequest focus; private MediaSession session;
  /**
   * Account captured at creation; commands and resume stop playback when the signed-in account
   * differs.
   */
  private String accountId;
  private Runnable expiry;

  public void onCreate(){
    super.onCreate(); handler.post(accessPoll); active=this; accountId=AuthStore.account(this);
    JSONObject login=AuthStore.session(this);
    // Stop playback when the login session expires.
    expiry=()->stopPlayback();
    // The delay is expires minus now, floored at 1 ms, so an expiry already past fires almost at
    // once; expires 90,000 ms ahead posts it 90 s later.
    if(login!=null) handler.postDelayed(expiry,Math.max(1,login.optLong("expires")-System.currentTimeMillis()));
    SharedPreferences prefs=getSharedPreferences("playback",MODE_PRIVATE);
    shuffle=prefs.getBoolean("shuffle",false); repeat=prefs.getInt("repeat",0);
    audio=(AudioManager)getSystemService(AUDIO_SERVICE);
    // Only a transient loss of a playing song resumes on regain; a permanent loss just pauses.
    focus=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()).setOnAudioFocusChangeListener(change->{
      // Ducking lowers the volume to 20% instead of pausing, and a later gain restores full
      // volume.
      if(change==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK){ if(player!=null) player.setVolume(.2f,.2f); }
      else if(change<0){ resumeAfterFocus=playing()&&change==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT; pause(); }
      else if(change==AudioManager.AUDIOFOCUS_GAIN){ if(player!=null)player.setVolume(1,1); if(resumeAfterFocus){ resumeAfterFocus=false; resume(); } }
    }).build();
    NotificationChannel channel=new NotificationChannel("music","Music playback",NotificationManager.IMPORTANCE_LOW);
    channel.setSound(null,null);
    ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    // Session transport controls call the same methods as the notification actions.
    session=new MediaSession(this,"EchoMusic");
    session.setCallback(new MediaSession.Callback(){
      public void onPause(){pause();}
      public void onPlay(){resume();}
      // The position is cast to int milliseconds and clamped inside seek.
      public void onSeekTo(long pos){seek((int)pos);}
      public void onSkipToNext(){next(1,false);}
      public void onSkipToPrevious(){next(-1,false);}
      public void onStop(){stopPlayback();}
    });
    session.setActive(true);
  }

  public int onStartCommand(Intent intent,int flags,int id){
    // The account check comes first, so for a different account no action runs, stop included; the
    // service just stops itself.
    if(accountId==null||!accountId.equals(AuthStore.account(this))){ stopSelf(); return START_NOT_STICKY; }
    if(intent==null){stopSelf();return START_NOT_STICKY;}
    String action=intent.getAction();
    // A queue extra replaces the queue; without one the earlier queue is kept.
    if("play".equals(action)){ startForeground(1,notification()); String[] items=intent.getStringArrayExtra("queue"); if(items!=null)queue=new ArrayList<String>(Arrays.asList(items)); load(intent.getStringExtra("uri"),false); }
    else if("resume".equals(action)){ startForeground(1,notification()); resume(); }
    else if("pause".equals(action)) pause();
    else if("next".equals(action)) next(1,false);
    else if("previous".equals(action)) next(-1,false);
    else if("stop".equals(action)) stopPlayback();
    return START_NOT_STICKY;
  }

  /**
   * keepHistory is true only for forward moves from next. A song missing from the library sets
   * failure and stops playback instead of loading.
   */
  void load(String uri, boolean keepHistory){
    JSONObject song=MusicStore.find(this,uri);
    if(song==null){ failure="This song is no longer in your library."; stopPlayback(); return; }
    if(keepHistory&&current!=null) history.add(current.optString("uri"));
    // The old player is released before the new one is assigned, so its late callbacks fail the
    // identity check.
    releasePlayer(); current=song; prepared=false; failure="";
    player=new MediaPlayer();
    try {
      player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
      player.setWakeMode(this,PowerManager.PARTIAL_WAKE_LOCK);
      player.setDataSource(this,Uri.parse(uri));
      // Ignore callbacks from a player that has since been replaced.
      player.setOnPreparedListener(p->{if(p!=player)return;prepared=true;metadata();resume();});
      // Repeat mode 2 loops the same player from the start; otherwise completion counts as an
      // ended forward move.
      player.setOnCompletionListener(p->{if(repeat==2){p.seekTo(0);resume();}else next(1,true);});
      // Returning true marks the error handled, so MediaPlayer does not also call the completion
      // listener.
      player.setOnErrorListener((p,w,e)->{failure="Cannot play this file. Try MP3, WAV or M4A audio.";releasePlayer();update();return true;});
      // Calling update at once shows the loading notification while preparation runs.
      player.prepareAsync(); update();
    }catch(Exception e){failure="File unavailable. Add it again from your phone.";releasePlayer();update();}
  }

  /**
   * A player in a bad state throws, and that reads as not playing.
   */
  public boolean playing(){try{return prepared&&player!=null&&player.isPlaying();}catch(Exception e){return false;}}

  public int duration(){try{return prepared&&player!=null?player.getDuration():0;}catch(Exception e){return 0;}}

  public int position(){try{return prepared&&player!=null?player.getCurrentPosition():0;}catch(Exception e){return 0;}}
  /**
   * Clamped to 0..duration: seek(-500) goes to 0, and seek(999999) on a 200,000 ms song goes to
   * 200,000.
   */
  public void seek(int pos){if(prepared&&player!=null){player.seekTo(Math.max(0,Math.min(duration(),pos)));update();}}

  /**
   * Does nothing until prepared or when focus is refused; a start failure only sets failure and
   * does not refresh the session.
   */
  public void resume(){ if(accountId==null||!accountId.equals(AuthStore.account(this))){ stopPlayback(); return; } if(prepared&&player!=null&&audio.requestAudioFocus(focus)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED){ try{player.start();update();}catch(Exception e){failure="Playback could not start.";} } }

  /**
   * update runs even when nothing was playing, so the session state is refreshed either way.
   */
  public void pause(){ if(playing())player.pause(); update(); }

  public void next(int direction,boolean ended){
    // Prefer the queued songs still in the library, otherwise fall back to the whole library.
    ArrayList<String> order=new ArrayList<String>();
    // Each queued URI is checked against the library, so removed songs are skipped.
    for(String uri:queue)if(MusicStore.find(this,uri)!=null)order.add(uri);
    if(order.isEmpty())for(JSONObject song:MusicStore.songs(this))order.add(song.optString("uri"));
    if(order.isEmpty()){stopPlayback();return;}
    // Previous more than 3 seconds into a song restarts it instead of moving.
    if(direction<0&&position()>3000){seek(0);return;}
    // In shuffle, previous walks back through history; a popped URI no longer in the library is
    // dropped, and the normal step follows.
    if(direction<0&&shuffle&&!history.isEmpty()){String previous=history.remove(history.size()-1); if(MusicStore.find(this,previous)!=null){load(previous,false);return;}}
    // index is -1 when nothing is loaded or the current song is not in order.
    int index=current==null?-1:order.indexOf(current.optString("uri"));
    // The natural end of the last song, with shuffle and repeat off, parks at the start instead of
    // wrapping.
    if(ended&&!shuffle&&index==order.size()-1&&repeat==0){ pause(); seek(0); return; }
    int target;
    // Shuffle forward picks any other index at random; otherwise the step wraps: with 5 songs,
    // next from index 4 gives (4+1+5)%5 = 0, and previous from -1 gives (-1-1+5)%5 = 3.
    if(shuffle&&direction>0&&order.size()>1)do{target=random.nextInt(order.size());}while(target==index);
    else target=(index+direction+order.size())%order.size();
    // Only forward moves record the song being left in history.
    load(order.get(target),direction>0);
  }
  /**
   * Saved in the playback preferences and read back in onCreate.
   */
  public void setShuffle(boolean enabled){shuffle=enabled;getSharedPreferences("playback",MODE_PRIVATE).edit().putBoolean("shuffle",enabled).apply();}
  public void cycleRepeat(){repeat=(repeat+1)%3;getSharedPreferences("playback",MODE_PRIVATE).edit().putInt("repeat",repeat).apply();}
  /**
   * Called from the prepared callback, once duration is available.
   */
  void metadata(){ if(current==null)return; session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE,current.optString("title")).putString(MediaMetadata.METADATA_KEY_ARTIST,"CMN").putLong(MediaMetadata.METADATA_KEY_DURATION,duration()).build()); }
  /**
   * Speed is 1 while playing and 0 otherwise; the notification is redrawn only while a song is
   * loaded.
   */
  void update(){ if(session==null)return; long actions=PlaybackState.ACTION_STOP|PlaybackState.ACTION_PLAY|PlaybackState.ACTION_PAUSE|PlaybackState.ACTION_PLAY_PAUSE|PlaybackState.ACTION_SKIP_TO_NEXT|PlaybackState.ACTION_SKIP_TO_PREVIOUS|PlaybackState.ACTION_SEEK_TO; session.setPlaybackState(new PlaybackState.Builder().setActions(actions).setState(playing()?PlaybackState.STATE_PLAYING:PlaybackState.STATE_PAUSED,position(),playing()?1f:0f).build()); if(current!=null)((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(1,notification()); }
  /**
   * The action's hash is the request code, so each action gets its own PendingIntent.
   */
  PendingIntent command(String action){ return PendingIntent.getService(this,action.hashCode(),new Intent(this,PlaybackService.class).setAction(action),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); }
  /**
   * Ongoing only while playing; the middle action switches between pause and resume, and the
   * compact view shows previous, play/pause and next.
   */
  Notification notification(){ PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); return new Notification.Builder(this,"music").setSmallIcon(R.drawable.ic_play).setContentTitle(current==null?"CMN":current.optString("title")).setContentText(prepared?"Your music, your space":"Loading audio…").setContentIntent(open).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PUBLIC).setCategory(Notification.CATEGORY_TRANSPORT).setOngoing(playing()).addAction(android.R.drawable.ic_media_previous,"Previous",command("previous")).addAction(playing()?android.R.drawable.ic_media_pause:android.R.drawable.ic_media_play,playing()?"Pause":"Play",command(playing()?"pause":"resume")).addAction(android.R.drawable.ic_media_next,"Next",command("next")).addAction(android.R.drawable.ic_menu_close_clear_cancel,"Stop",command("stop")).setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0,1,2)).build(); }

  /**
   * Any earlier timer is cancelled first, and minutes of 0 or less just clear it; 15 minutes sets
   * the deadline to now + 900,000 ms.
   */
  public void setTimer(int minutes){handler.removeCallbacks(sleepTimer);timerDeadline=minutes>0?SystemClock.elapsedRealtime()+minutes*60000L:0;if(minutes>0)handler.postDelayed(sleepTimer,minutes*60000L);}  
  /**
   * The sleep timer pauses and gives up focus but keeps the service and the current song.
   */
  public long timerDeadline=0; private Runnable sleepTimer=()->{timerDeadline=0;pause();audio.abandonAudioFocusRequest(focus);};
  /**
   * First posted in onCreate, it repeats every minute until onDestroy removes all callbacks.
   */
  private Runnable accessPoll=new Runnable(){public void run(){AccessCheck.check(PlaybackService.this);handler.postDelayed(this,60000);}};

  /**
   * prepared is cleared first, so state queries stop touching the player.
   */
  void releasePlayer(){prepared=false;if(player!=null){player.release();player=null;}}
  /**
   * Clears the timer, song and focus, leaves the foreground and stops the service; onDestroy then
   * releases the session.
   */
  public void stopPlayback(){handler.removeCallbacks(sleepTimer);timerDeadline=0;releasePlayer();current=null;audio.abandonAudioFocusRequest(focus);stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();}
  public IBinder onBind(Intent intent){return null;}
  public void onDestroy(){handler.removeCallbacksAndMessages(null);releasePlayer();audio.abandonAudioFocusRequest(focus);session.release();active=null;super.onDestroy();}
}
