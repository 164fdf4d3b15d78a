package com.qualetra.foro;

public final class R {
  private R() {}

  public static final class layout {
    private layout() {}
    public static int activity_main = 0x7f0b001c;
  }

  public static final class id {
    private id() {}
    public static int webview = 0x7f0800af;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0d001c;
  }

  public static final class style {
    private style() {}
    public static int Theme_ForoKiosco = 0x7f0e010a;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_stat_notify = 0x7f070057;
  }
}
