package expo.modules.timeminduo;

public final class R {
  private R() {}
}
