package expo.modules.timemindsystem

import android.content.Intent

/**
 * Texts shared into the app (ACTION_SEND with text), held in memory until JS drains them. The same
 * Intent reaches [capture] from OnNewIntent, the foreground hook and consumeSharedTexts, so each
 * Intent is marked when taken and is taken once.
 */
object ParcelShareInbox {
  private const val CAPTURED = "expo.modules.timemindsystem.SHARE_CAPTURED"
  private val texts = mutableListOf<String>()

  fun capture(intent: Intent?) {
    if (intent == null || intent.action != Intent.ACTION_SEND) return
    if (intent.type?.startsWith("text/") != true) return
    synchronized(texts) {
      if (intent.getBooleanExtra(CAPTURED, false)) return
      intent.putExtra(CAPTURED, true)
      val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.trim()
      if (!text.isNullOrEmpty()) texts += text.take(ParcelNotificationStore.MAX_TEXT)
    }
  }

  fun consume(): List<String> = synchronized(texts) {
    texts.toList().also { texts.clear() }
  }
}
