package expo.modules.timemindwidget

import android.graphics.Bitmap
import android.util.LruCache

/** Painted and scaled XiaoShi bitmaps by key, the least recently used dropped past [maxBytes]. */
internal class ArtCache(maxBytes: Int = 4 * 1024 * 1024) : LruCache<String, Bitmap>(maxBytes) {
  override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
}
