package expo.modules.timemindactivity;

public final class R {
  private R() {}
}
