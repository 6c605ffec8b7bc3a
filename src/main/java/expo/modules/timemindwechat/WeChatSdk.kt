/*
 * Wraps one registered IWXAPI instance and turns auth, image, webpage, mini program card and mini
 * program launch calls into SDK requests. Every send method needs register to have stored an
 * instance first; otherwise it returns false at once. The Boolean only reports whether sendReq
 * accepted the request. Image paths share resolveLocalFile to get a File and compressBitmap to
 * find a JPEG quality that fits a byte limit, with makeThumbData and loadThumbBytes scaling the
 * bitmap first. Each transaction id is a per-kind prefix plus the current time in milliseconds.
 */
package expo.modules.timemindwechat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.roundToInt

/**
 * 微信 SDK 的封装（Android）。
 *
 * 轻封装：持有 [IWXAPI] 实例 + 提供微信授权、分享、唤起小程序请求。
 * 各请求同步返回是否已 sendReq；终局结果由 WXEntryActivity 经 [WeChatAuthBroker] 回传。
 */
object WeChatSdk {
  /** 平台常量：Android 真实 SDK = true。 */
  const val isSupported: Boolean = true

  // IWXAPI 实例——[register] 后才非空，经 [api] 暴露。
  @Volatile private var api: IWXAPI? = null

  /** 已注册的实例；未 [register] 前为 null。 */
  fun api(): IWXAPI? = api
  /**
   * Matches wx followed by exactly 16 lowercase hex digits, so uppercase letters or any extra
   * character fail before the SDK is touched.
   */
  private val APP_ID_PATTERN = Regex("^wx[0-9a-f]{16}$")
  // 注册时缓存的 appId：二次 register 同 appId 直接返回（幂等）。
  @Volatile private var appId: String? = null

  /** 是否已注册。 */
  fun isRegistered(): Boolean = api != null

  /**
   * 校验 appId 形如 `wx` + 16 个 hex。
   * 错误格式 / 空 → 返回 false、不建实例。
   * 幂等：同 appId 且实例存在时直接返回 true；appId 不同则重新 register。
   */
  @Synchronized
  fun register(context: Context, id: String): Boolean {
    if (!APP_ID_PATTERN.matches(id)) return false
    if (appId == id && api != null) return true // 同 appId 已注册 → 幂等成功
    val created = WXAPIFactory.createWXAPI(context.applicationContext, id, true)
    // If registerApp fails, api and appId keep their old values, so an earlier registration under
    // another id stays in use.
    if (!created.registerApp(id)) return false
    api = created
    appId = id
    return true
  }

  // 微信 Android 包名——存在且可启动即视为已装。
  private const val WECHAT_PACKAGE = "com.tencent.mm"

  /**
   * 微信是否安装：以 launch intent 判定（com.tencent.mm 可启动即有）。
   */
  fun isInstalled(context: Context): Boolean =
    context.packageManager.getLaunchIntentForPackage(WECHAT_PACKAGE) != null

  /**
   * 触发微信 OAuth 授权请求（回调由 WXEntryActivity 经 [WeChatAuthBroker] 转交）。同步返回是否调起请求。
   */
  fun sendAuth(scope: String, state: String): Boolean {
    val wxApi = api ?: return false
    val req = SendAuth.Req()
    req.scope = scope
    req.state = state
    return wxApi.sendReq(req)
  }

  // 主图超过 ~460KB 时压缩；分享卡缩略图上限 32KB。
  private const val MAX_INLINE_IMAGE_BYTES = 460_800
  private const val MAX_THUMB_BYTES = 32 * 1024
  // 小程序卡封面上限 128KB。
  private const val MAX_MP_HD_IMAGE_BYTES = 128 * 1024

  /**
   * 场景 -> 微信场景常量：'timeline'->1 朋友圈 / 'favorite'->2 收藏 / 其它->0 好友。
   */
  private fun resolveScene(scene: String): Int =
    when (scene) {
      "timeline" -> SendMessageToWX.Req.WXSceneTimeline
      "favorite" -> SendMessageToWX.Req.WXSceneFavorite
      else -> SendMessageToWX.Req.WXSceneSession
    }

  /**
   * 把本地图片文件发给用户选的一个微信场景。
   *
   * URI 容错：`file://` 取路径；裸 `/` 路径按本地文件；其它 → 失败。读不到 / 解不动图 → 返回 false。
   *
   *  - 主图 = 原图；超过 ~460KB 时压成 JPEG（质量阶梯 88/78/66），压不下 → false。
   *  - 缩略图 = 同图缩到 ≤200px 再压到 ≤32KB。
   *
   * 同步返回是否已 sendReq；终局结果经 [WeChatAuthBroker.finishShare] 回传。
   */
  fun shareImage(context: Context, uri: String, scene: String): Boolean {
    val wxApi = api ?: return false
    val file = resolveLocalFile(uri) ?: return false
    if (!file.isFile || !file.canRead()) return false
    val raw = try { file.readBytes() } catch (e: Exception) { return false }
    if (raw.isEmpty()) return false
    // A null decode means the bytes are not an image the platform can read, and false is returned
    // before there is any bitmap to recycle.
    val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return false
    try {
      // Files of 460,800 bytes or less are sent byte for byte in their original format. Larger
      // ones are re-encoded as JPEG: a 2 MB PNG is tried at quality 88, then 78, then 66, and the
      // first result within 460,800 bytes is used.
      val img = if (raw.size <= MAX_INLINE_IMAGE_BYTES) raw
        else compressBitmap(bmp, MAX_INLINE_IMAGE_BYTES, intArrayOf(88, 78, 66)) ?: return false
      val imageObj = WXImageObject(img)
      val msg = WXMediaMessage(imageObj)
      val thumb = makeThumbData(bmp) // 解码位图已在手，直接缩放出缩略图
      // A thumbnail that cannot fit in 32 KB is left off, and the share still goes out.
      if (thumb != null) msg.thumbData = thumb
      val req = SendMessageToWX.Req()
      req.transaction = "img_${System.currentTimeMillis()}"
      req.message = msg
      req.scene = resolveScene(scene)
      return wxApi.sendReq(req)
    } finally {
      // Recycles the decoded bitmap on every exit, including the early return of false when
      // compression fails.
      bmp.recycle()
    }
  }

  /**
   * 分享网页卡（WXWebpageObject）到用户选的微信场景。
   *
   *  - webpageUrl 须 http(s)，否则返回 false。
   *  - title 截到 512 字符，description 截到 1024 字符。
   *  - thumbUri 抓本地图 → decode → 缩 ≤200px → ≤32KB JPEG。抓不到/解不动 → 不带缩略图照常发。
   */
  fun shareWebpage(
    context: Context,
    webpageUrl: String,
    title: String,
    description: String,
    thumbUri: String?,
    scene: String,
  ): Boolean {
    val wxApi = api ?: return false
    val url = webpageUrl.trim()
    if (!url.startsWith("https://") && !url.startsWith("http://")) return false
    val webpage = WXWebpageObject(url)
    val msg = WXMediaMessage(webpage)
    msg.title = title.trim().take(512)
    msg.description = description.trim().take(1024)
    // A missing, unreadable or oversized thumbnail gives null, and the card is sent without one.
    val thumb = loadThumbBytes(thumbUri, MAX_THUMB_BYTES, 200f)
    if (thumb != null) msg.thumbData = thumb
    val req = SendMessageToWX.Req()
    req.transaction = "web_${System.currentTimeMillis()}"
    req.message = msg
    req.scene = resolveScene(scene)
    return wxApi.sendReq(req)
  }

  /** 小程序版本字符串 -> 微信 miniprogram type 常量：'test'->1 / 'preview'->2 / 其它->0 正式。 */
  private fun resolveMiniProgramType(value: String): Int =
    when (value) {
      "test" -> WXMiniProgramObject.MINIPROGRAM_TYPE_TEST
      "preview" -> WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW
      else -> WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
    }

  /**
   * 抓取 + 解码 + 缩放 + 压成 ≤[maxBytes] 字节 JPEG，给分享卡缩略图 / 小程序封面复用。
   *
   * URI 容错同 [shareImage]（file:// / 裸 / 抓不到 → null）。缩小到长边 [maxSide]，质量阶梯
   * 75/55/35 找到第一个 ≤maxBytes 的。压到阶梯末仍超限 → null。
   */
  private fun loadThumbBytes(uri: String?, maxBytes: Int, maxSide: Float): ByteArray? {
    if (uri.isNullOrBlank()) return null
    val file = resolveLocalFile(uri) ?: return null
    if (!file.isFile || !file.canRead()) return null
    val raw = try { file.readBytes() } catch (e: Exception) { return null }
    if (raw.isEmpty()) return null
    val src = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return null
    try {
      // Scale is capped at 1, so small images are never enlarged. For example, a 4000x3000 source
      // with maxSide 200 gives scale 0.05 and a 200x150 result, while a 5000x2 strip rounds its
      // height to 0 and is lifted to 1.
      val scale = minOf(1f, maxSide / maxOf(src.width, src.height))
      val w = (src.width * scale).roundToInt().coerceAtLeast(1)
      val h = (src.height * scale).roundToInt().coerceAtLeast(1)
      val scaled = Bitmap.createScaledBitmap(src, w, h, true)
      return try { compressBitmap(scaled, maxBytes, intArrayOf(75, 55, 35)) } finally {
        // The identity check avoids recycling here when the scaling call returned the same object;
        // the outer finally recycles src in every case.
        if (scaled !== src) scaled.recycle()
      }
    } finally {
      src.recycle()
    }
  }

  /**
   * 微信小程序分享卡（WXMiniProgramObject）到**会话**。
   *
   *  - userName 去空白后为空 → false。
   *  - title 截到 512 字符，description 截到 1024 字符。
   *  - hdImageUri 压到 ≤128KB 封面；null/失败 → 不带缩略图照常 sendReq。
   *  - miniProgramType：'test'->1 / 'preview'->2 / 其它->0。
   *  - transaction 带 "mp_" 前缀区分；scene 固定 0（会话）。
   */
  fun shareMiniProgram(
    context: Context,
    userName: String,
    path: String,
    webpageUrl: String,
    title: String,
    description: String,
    hdImageUri: String?,
    miniProgramType: String,
  ): Boolean {
    val wxApi = api ?: return false
    val id = userName.trim()
    if (id.isEmpty()) return false
    val miniProgram = WXMiniProgramObject()
    miniProgram.webpageUrl = webpageUrl.trim()
    miniProgram.userName = id
    miniProgram.path = path.trim()
    miniProgram.miniprogramType = resolveMiniProgramType(miniProgramType)
    val msg = WXMediaMessage(miniProgram)
    msg.title = title.trim().take(512)
    msg.description = description.trim().take(1024)
    // The cover uses a 600 px long side and a 128 KB limit instead of the 200 px and 32 KB used
    // for webpage thumbnails.
    val thumb = loadThumbBytes(hdImageUri, MAX_MP_HD_IMAGE_BYTES, 600f)
    if (thumb != null) msg.thumbData = thumb
    val req = SendMessageToWX.Req()
    req.transaction = "mp_${System.currentTimeMillis()}"
    req.message = msg
    req.scene = SendMessageToWX.Req.WXSceneSession // 小程序只发会话
    return wxApi.sendReq(req)
  }

  /**
   * 直接唤起一个微信小程序。userName 去空白后为空 → false。
   */
  fun launchMiniProgram(userName: String, path: String, miniProgramType: String): Boolean {
    val wxApi = api ?: return false
    val id = userName.trim()
    if (id.isEmpty()) return false
    val req = WXLaunchMiniProgram.Req()
    req.userName = id
    req.path = path.trim()
    req.miniprogramType = resolveMiniProgramType(miniProgramType)
    return wxApi.sendReq(req)
  }

  /** 解析 file:// / 裸 / → File；其它 scheme（内容 URI 等）返回 null。 */
  private fun resolveLocalFile(uri: String): File? {
    val trimmed = uri.trim()
    if (trimmed.isEmpty()) return null
    return when {
      trimmed.startsWith("file://") -> {
        val path = Uri.parse(trimmed).path ?: return null
        File(path)
      }
      trimmed.startsWith("/") -> File(trimmed)
      else -> null
    }
  }

  /** 把已解码位图缩到长边 ≤200px 并压成 ≤32KB JPEG。失败 null。 */
  private fun makeThumbData(source: Bitmap): ByteArray? {
    val maxSide = 200f
    val scale = minOf(1f, maxSide / maxOf(source.width, source.height))
    val w = (source.width * scale).roundToInt().coerceAtLeast(1)
    val h = (source.height * scale).roundToInt().coerceAtLeast(1)
    val scaled = Bitmap.createScaledBitmap(source, w, h, true)
    // This ladder of 65/45/25 runs lower than the 75/55/35 ladder in loadThumbBytes, giving up
    // quality for a better chance of fitting in 32 KB.
    return try { compressBitmap(scaled, MAX_THUMB_BYTES, intArrayOf(65, 45, 25)) } finally {
      if (scaled !== source) scaled.recycle()
    }
  }

  /** 按质量阶梯把 bitmap 压成 JPEG，返回第一个 ≤maxBytes 的结果；压到底仍超限 → null。 */
  private fun compressBitmap(bmp: Bitmap, maxBytes: Int, qualities: IntArray): ByteArray? {
    for (q in qualities) {
      val baos = ByteArrayOutputStream()
      // A quality whose encoding fails is skipped rather than ending the search, so a later, lower
      // quality can still succeed.
      if (!bmp.compress(Bitmap.CompressFormat.JPEG, q, baos)) continue
      val bytes = baos.toByteArray()
      if (bytes.size <= maxBytes) return bytes
    }
    // Null means every encode failed or even the last quality in the ladder was over maxBytes;
    // callers treat it as no image.
    return null
  }
}
