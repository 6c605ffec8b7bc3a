package expo.modules.timemindshortcuts;

public final class R {
  private R() {}

  public static final class drawable {
    public static int welvovel_shortcut_add = 0x7f080134;
    public static int welvovel_shortcut_calendar = 0x7f080135;
    public static int welvovel_shortcut_mic = 0x7f080136;
    public static int welvovel_shortcut_parcel = 0x7f080137;

    private drawable() {}
  }
}
