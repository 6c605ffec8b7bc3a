package expo.modules.timemindwechat;

public final class R {
  private R() {}
}
