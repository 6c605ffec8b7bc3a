package expo.modules.timeminduo;

import androidx.window.core.Bounds;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.HardwareFoldingFeature;

/** androidx.window's own folding feature (as window-testing's factory builds it), from Java, where its Kotlin-internal class is reachable. */
final class Folds {
  static FoldingFeature fold(int left, int top, int right, int bottom, FoldingFeature.State state) {
    return new HardwareFoldingFeature(new Bounds(left, top, right, bottom), HardwareFoldingFeature.Type.Companion.getFOLD(), state);
  }
}
