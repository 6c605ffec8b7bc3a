/*
 * Receives the WeChat OpenSDK callback intents and passes each one to the SDK's handleIntent,
 * which calls back into onReq or onResp. onCreate and onNewIntent both go through handle, so the
 * first delivery and later deliveries follow the same path. Every path ends with finish(): after
 * dispatch fails, after a request, and after a response. Login results go to
 * WeChatAuthBroker.finish, and share and mini-program results go to finishShare.
 */
package com.welvovel.wxapi

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import expo.modules.timemindwechat.WeChatAuthBroker
import expo.modules.timemindwechat.WeChatSdk

/**
 * 微信 OpenSDK 回调入口 —— 这里只做回调转发，不放业务逻辑：
 *   - 授权结果 → WeChatAuthBroker.finish
 *   - 分享 / 小程序结果 → WeChatAuthBroker.finishShare
 *   - 微信带进来的白名单深链 → 交给本 app 打开
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps later getIntent() calls on the newest delivery rather
        // than the one that created the activity.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        val api = WeChatSdk.api()
        // When WeChatSdk.api() returns null there is no SDK to dispatch to, so the activity closes
        // at once.
        if (intent == null || api == null) {
            finish()
            return
        }
        try {
            // 交给微信 SDK 分发，回调回到 onReq / onResp
            if (api.handleIntent(intent, this)) return
        } catch (_: Exception) {
            // 解析失败也收尾，不留一个空白 Activity
        }
        // Reached only when handleIntent returns false or throws; then no onReq or onResp will
        // arrive to close the activity.
        finish()
    }

    override fun onReq(req: BaseReq) {
        // 微信带进来的 ShowMessageFromWX：messageExt 只接受下面三个深链，
        // 交给本 app 打开；其它内容一律忽略。
        if (req is ShowMessageFromWX.Req) {
            // A missing message or messageExt gives null, which matches none of the three links,
            // so nothing is opened.
            val ext = req.message?.messageExt?.trim()
            if (ext == "welvovel://parcels" || ext == "welvovel://friends" || ext == "welvovel://settings/wechat") {
                try {
                    val linkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(ext))
                    // Restricting the package means only this app can resolve the link, even if
                    // other apps register the same scheme.
                    linkIntent.setPackage(packageName) // 只交给本 app 处理
                    // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target,
                    // clearing activities above it instead of stacking a duplicate.
                    linkIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                    )
                    startActivity(linkIntent)
                } catch (_: Exception) {
                    // 目标页面打不开时直接忽略
                }
            }
        }
        // The activity closes whatever the request type and whether or not a link was opened.
        finish()
    }

    override fun onResp(resp: BaseResp) {
        // Response types not listed reach no broker, but the activity still finishes below.
        when (resp) {
            is SendAuth.Resp -> WeChatAuthBroker.finish(
                WeChatAuthBroker.resultOf(resp.errCode, resp.code, resp.state),
            )
            // 分享 / 小程序结果交给 WeChatAuthBroker.finishShare
            is SendMessageToWX.Resp -> WeChatAuthBroker.finishShare(
                WeChatAuthBroker.shareResultOf(resp.errCode),
            )
            is WXLaunchMiniProgram.Resp -> WeChatAuthBroker.finishShare(
                WeChatAuthBroker.shareResultOf(resp.errCode),
            )
            else -> { }
        }
        finish()
    }
}
