package com.cyrobex.godotfilepicker;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int ic_launcher_background = 0x7f060001;

    public static final int ic_launcher_foreground = 0x7f060002;

    private drawable() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0a0000;

    public static final int ic_launcher_round = 0x7f0a0001;

    private mipmap() {}
  }

  public static final class xml {
    public static final int file_provider_paths = 0x7f0e0000;

    private xml() {}
  }
}
