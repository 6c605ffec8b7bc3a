package expo.modules.timemindsystem

import androidx.core.content.FileProvider

/** Dedicated FileProvider for downloaded APK updates. */
internal class ApkUpdateFileProvider : FileProvider()
