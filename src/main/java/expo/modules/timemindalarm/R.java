package expo.modules.timemindalarm;

public final class R {
  private R() {}
}
