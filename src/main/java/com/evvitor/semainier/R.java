package com.evvitor.semainier;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 0x7f090001;
    public static int notification_channel = 0x7f09004b;
    public static int notification_channel_desc = 0x7f09004c;
    private string() {}
  }

  public static final class color {
    public static int ambre = 0x7f020000;
    public static int encre = 0x7f020005;
    public static int nuit = 0x7f020009;
    public static int fond = 0x7f020006;
    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
    private mipmap() {}
  }

  public static final class style {
    public static int Theme_Semainier = 0x7f0a000a;
    private style() {}
  }
}
