/*
 * Keeps at most one waiting auth promise and one waiting share promise, each in its own slot
 * guarded by the object's monitor. A caller parks its promise with begin or beginShare. Later,
 * finish or finishShare takes the promise out, clears the slot and resolves it with a map from
 * resultOf, shareResultOf or one of the fixed maps. A finish with nothing parked is dropped. A
 * second begin cancels the first, so each promise is resolved at most once.
 */
package expo.modules.timemindwechat

import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_AUTH_DENIED
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_OK
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_USER_CANCEL
import expo.modules.kotlin.Promise

/**
 * 把微信异步回调结果回传给本模块的 expo promise。
 *
 * 微信通过 Intent 把结果拉回本应用的 WXEntryActivity，而 expo promise 需要在发起方 resolve——
 * 所以用一个进程内单例把"待 resolve 的 promise"和"微信回来的结果"连起来：
 * 发起端 [begin] 存下 promise，返回端 [finish] 取出并 resolve。
 *
 * 一次只有一个授权流程，用 @Synchronized 足够。
 */
object WeChatAuthBroker {
  private var pending: Promise? = null
  private var pendingShare: Promise? = null

  // 固定的结果对象：取消 / 不可用 / 未安装。
  val CANCEL: Map<String, Any> = mapOf("type" to "cancel")
  val UNAVAILABLE: Map<String, Any> = mapOf("type" to "unavailable")
  val NOT_INSTALLED: Map<String, Any> = mapOf("type" to "notInstalled")

  fun error(errCode: Int): Map<String, Any> = mapOf("type" to "error", "errCode" to errCode)

  /**
   * 把授权回调映射成结果对象：(type, code, state, errCode)。
   * 成功但 code 为空视为微信没下发 code，给 error。
   */
  fun resultOf(errCode: Int, code: String?, state: String?): Map<String, Any> =
    when (errCode) {
      ERR_USER_CANCEL -> CANCEL
      ERR_AUTH_DENIED -> mapOf("type" to "denied")
      // An OK code with no code string still gives an error map with errCode 0, so callers never
      // see a success that has no code. A null state becomes an empty string.
      ERR_OK ->
        if (code.isNullOrEmpty()) error(ERR_OK)
        else mapOf("type" to "success", "code" to code, "state" to (state ?: ""))
      else -> error(errCode)
    }

  /**
   * 把分享回调映射成结果对象：(type, errCode)。微信分享不回传 code/state；success / cancel / denied / error 四种态。
   */
  fun shareResultOf(errCode: Int): Map<String, Any> =
    when (errCode) {
      ERR_USER_CANCEL -> CANCEL
      ERR_AUTH_DENIED -> mapOf("type" to "denied")
      ERR_OK -> mapOf("type" to "success")
      else -> error(errCode)
    }

  @Synchronized
  fun begin(promise: Promise) {
    // 上一笔若仍挂着，按取消处理，别泄漏。
    pending?.resolve(CANCEL)
    pending = promise
  }

  @Synchronized
  fun finish(result: Map<String, Any>) {
    val promise = pending ?: return
    // Clearing the slot before resolving means a repeated finish returns early instead of
    // resolving the same promise twice.
    pending = null
    promise.resolve(result)
  }

  /** 分享的 broker —— 与授权的 pending 完全独立，避免"授权中分享被误判成取消"的串点。 */
  @Synchronized
  fun beginShare(promise: Promise) {
    pendingShare?.resolve(CANCEL)
    pendingShare = promise
  }

  @Synchronized
  fun finishShare(result: Map<String, Any>) {
    val promise = pendingShare ?: return
    pendingShare = null
    promise.resolve(result)
  }
}
