/*
 * Exposes WeChat features to JavaScript as an Expo native module: checking for the app,
 * registering the app id, login, sharing and opening mini-programs. Each action runs the same gate
 * in order: with no React context or no registration it resolves with UNAVAILABLE, without the
 * WeChat app it resolves with NOT_INSTALLED, and only then does it hand its promise to
 * WeChatAuthBroker and send the request. A successful send leaves the promise pending in the
 * broker for a later finish or finishShare call. registerApp must therefore succeed before any
 * action can get past the gate.
 */
package expo.modules.timemindwechat

import com.tencent.mm.opensdk.modelbase.BaseResp
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class WelvoVelWeChatModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("WelvoVelWeChat")

    // Synchronous and always true, so callers can feature-detect without awaiting.
    Function("isSupported") { true }

    AsyncFunction("isInstalled") {
      // With no React context this resolves false rather than rejecting.
      appContext.reactContext?.let { WeChatSdk.isInstalled(it) } ?: false
    }

    // Only the app id is used for registration; the second argument is accepted but ignored.
    AsyncFunction("registerApp") { appId: String, universalLink: String ->
      appContext.reactContext?.let { WeChatSdk.register(it, appId) } ?: false
    }.runOnQueue(Queues.MAIN)

    // Resolves with UNAVAILABLE until registerApp has succeeded, because the registration check
    // comes first.
    AsyncFunction("sendAuth") { scope: String, state: String, promise: Promise ->
      val context = appContext.reactContext
      // Unavailable cases resolve with a status value rather than rejecting, so JavaScript always
      // receives a result to branch on.
      if (context == null || !WeChatSdk.isRegistered()) {
        promise.resolve(WeChatAuthBroker.UNAVAILABLE)
        return@AsyncFunction
      }
      if (!WeChatSdk.isInstalled(context)) {
        promise.resolve(WeChatAuthBroker.NOT_INSTALLED)
        return@AsyncFunction
      }
      // The promise is stored before the send so that a failed send can be finished through the
      // same broker slot; on success nothing resolves here.
      WeChatAuthBroker.begin(promise)
      // -3 (ERR_SENT_FAILED): the request could not be sent to WeChat.
      if (!WeChatSdk.sendAuth(scope, state)) {
        WeChatAuthBroker.finish(WeChatAuthBroker.error(BaseResp.ErrCode.ERR_SENT_FAILED))
      }
    }.runOnQueue(Queues.MAIN)

    // Completes whatever auth promise the broker holds with CANCEL, letting JavaScript abandon a
    // login that never returns.
    AsyncFunction("cancelAuth") {
      WeChatAuthBroker.finish(WeChatAuthBroker.CANCEL)
    }

    // Shares use their own pending promise in the broker (beginShare/finishShare), separate
    // from the auth one.
    AsyncFunction("shareImage") { scene: String, localIdentifier: String, promise: Promise ->
      val context = appContext.reactContext
      if (context == null || !WeChatSdk.isRegistered()) {
        promise.resolve(WeChatAuthBroker.UNAVAILABLE)
        return@AsyncFunction
      }
      if (!WeChatSdk.isInstalled(context)) {
        promise.resolve(WeChatAuthBroker.NOT_INSTALLED)
        return@AsyncFunction
      }
      WeChatAuthBroker.beginShare(promise)
      // Unlike sendAuth, this call also receives the context, and a false return finishes the
      // stored share promise at once.
      if (!WeChatSdk.shareImage(context, uri = localIdentifier, scene = scene)) {
        WeChatAuthBroker.finishShare(WeChatAuthBroker.error(BaseResp.ErrCode.ERR_SENT_FAILED))
      }
    }.runOnQueue(Queues.MAIN)

    // Share a link/webpage card. The fourth argument may be null.
    AsyncFunction("shareWebpage") {
        // Only description is nullable; url, title and localIdentifier must be non-null strings.
        scene: String, url: String, title: String, description: String?, localIdentifier: String, promise: Promise ->
      val context = appContext.reactContext
      if (context == null || !WeChatSdk.isRegistered()) {
        promise.resolve(WeChatAuthBroker.UNAVAILABLE)
        return@AsyncFunction
      }
      if (!WeChatSdk.isInstalled(context)) {
        promise.resolve(WeChatAuthBroker.NOT_INSTALLED)
        return@AsyncFunction
      }
      WeChatAuthBroker.beginShare(promise)
      if (!WeChatSdk.shareWebpage(context, webpageUrl = url, title = title, description = description ?: "", thumbUri = localIdentifier, scene = scene)) {
        WeChatAuthBroker.finishShare(WeChatAuthBroker.error(BaseResp.ErrCode.ERR_SENT_FAILED))
      }
    }.runOnQueue(Queues.MAIN)

    // Share a mini-program card. The sixth argument may be null.
    AsyncFunction("shareMiniProgram") {
        scene: String, webpageUrl: String,
        userName: String, path: String, title: String, description: String?, localIdentifier: String,
        promise: Promise ->
      val context = appContext.reactContext
      if (context == null || !WeChatSdk.isRegistered()) {
        promise.resolve(WeChatAuthBroker.UNAVAILABLE)
        return@AsyncFunction
      }
      if (!WeChatSdk.isInstalled(context)) {
        promise.resolve(WeChatAuthBroker.NOT_INSTALLED)
        return@AsyncFunction
      }
      WeChatAuthBroker.beginShare(promise)
      if (!WeChatSdk.shareMiniProgram(context, userName = userName, path = path, webpageUrl = webpageUrl, title = title, description = description ?: "", hdImageUri = localIdentifier, miniProgramType = "release")) {
        WeChatAuthBroker.finishShare(WeChatAuthBroker.error(BaseResp.ErrCode.ERR_SENT_FAILED))
      }
    }.runOnQueue(Queues.MAIN)

    // Open a WeChat mini-program; the result is delivered through the share pending promise.
    AsyncFunction("launchMiniProgram") { userName: String, path: String, miniprogramType: String, promise: Promise ->
      val context = appContext.reactContext
      if (context == null || !WeChatSdk.isRegistered()) {
        promise.resolve(WeChatAuthBroker.UNAVAILABLE)
        return@AsyncFunction
      }
      if (!WeChatSdk.isInstalled(context)) {
        promise.resolve(WeChatAuthBroker.NOT_INSTALLED)
        return@AsyncFunction
      }
      // This reuses the share slot, so a share and a launch cannot both be pending, and
      // cancelShare also ends a launch.
      WeChatAuthBroker.beginShare(promise)
      if (!WeChatSdk.launchMiniProgram(userName, path, miniprogramType)) {
        WeChatAuthBroker.finishShare(WeChatAuthBroker.error(BaseResp.ErrCode.ERR_SENT_FAILED))
      }
    }.runOnQueue(Queues.MAIN)

    // Completes the share slot with CANCEL, which covers image, webpage and mini-program shares as
    // well as mini-program launches.
    AsyncFunction("cancelShare") {
      WeChatAuthBroker.finishShare(WeChatAuthBroker.CANCEL)
    }
  }
}
