package expo.modules.timemindsystem;

public final class R {
  private R() {}

  public static final class xml {
    public static int welvovel_apk_update_paths = 0x7f15000e;

    private xml() {}
  }

  public static final class string {
    public static int tm_parcel_listener_label = 0x7f12017f;

    private string() {}
  }
}
