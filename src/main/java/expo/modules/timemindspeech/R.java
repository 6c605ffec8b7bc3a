package expo.modules.timemindspeech;

public final class R {
  private R() {}
}
