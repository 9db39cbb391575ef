package com.echo.music.minimal;

public final class R {
  public static final class drawable {
    public static final int ic_menu = 0x7f010002;
    public static final int ic_play = 0x7f010005;
    public static final int ic_pause = 0x7f010004;
    public static final int ic_previous = 0x7f010006;
    public static final int ic_next = 0x7f010003;
    public static final int ic_forward = 0x7f010000;
    public static final int ic_rewind = 0x7f010008;
    public static final int ic_heart = 0x7f010001;
    public static final int ic_shuffle = 0x7f010009;
    public static final int ic_repeat = 0x7f010007;
    public static final int ic_upload = 0x7f01000a;
    public static final int icon = 0x7f01000b;
  }
  public static final class raw {
    public static final int ear_check_left = 0x7f020000;
    public static final int ear_check_right = 0x7f020001;
  }
}
