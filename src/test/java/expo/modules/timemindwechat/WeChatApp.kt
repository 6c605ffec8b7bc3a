package expo.modules.timemindwechat

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.welvovel.AppHarness
import com.welvovel.wxapi.WXEntryActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

const val APP_ID = "wx0123456789abcdef"
const val WECHAT = "com.tencent.mm"

/**
 * Plays the WeChat app for the tests: installed through Robolectric's package manager, signed with the
 * certificate the SDK pins, and answering through the SDK's own channel (MMessageActV2, as WeChat sends
 * to an app's .wxapi.WXEntryActivity) from a context named com.tencent.mm.
 */
class WeChatApp(val harness: AppHarness) {
  private val app = harness.app
  private val pm get() = shadowOf(app.packageManager)

  init {
    // WeChatSdk and WeChatAuthBroker are process singletons, which outlive a Robolectric test.
    listOf(WeChatSdk::class.java to "api", WeChatSdk::class.java to "appId", WeChatAuthBroker::class.java to "pending",
      WeChatAuthBroker::class.java to "pendingShare").forEach { (type, name) ->
      type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
  }

  fun install(signature: String = pinnedSignature()) {
    pm.installPackage(PackageInfo().apply {
      packageName = WECHAT
      signatures = arrayOf(Signature(signature))
      applicationInfo = ApplicationInfo().apply { packageName = WECHAT }
    })
    val launcher = ComponentName(WECHAT, "$WECHAT.ui.LauncherUI")
    pm.addActivityIfNotPresent(launcher)
    pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    Provider.queries.clear()
    Robolectric.setupContentProvider(Provider::class.java, "$WECHAT.sdk.comm.provider")
  }

  /** The arguments of the SDK's last query of WeChat's provider at [path] (e.g. launchWXMiniprogram). */
  fun query(path: String): List<String?> = Provider.queries.last { it.first == path }.second

  /** WeChat's provider, which takes some requests (mini-program launches) as queries; it records them. */
  class Provider : ContentProvider() {
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String?>?, order: String?): Cursor? {
      queries += uri.lastPathSegment!! to args.orEmpty().toList()
      return null
    }
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
      val queries = mutableListOf<Pair<String, List<String?>>>()
    }
  }

  fun register(): WeChatApp = apply {
    install()
    check(harness.value("WelvoVelWeChat", "registerApp", """["$APP_ID", ""]""") == true)
  }

  /** The request the SDK last sent to WeChat's entry activity, as a bundle. */
  fun request(): Bundle {
    val intent = shadowOf(app).nextStartedActivity
    check(intent.component == ComponentName(WECHAT, MMessageActV2.MM_MSG_ENTRY_CLASS_NAME)) { "no request to WeChat: $intent" }
    return intent.extras!!
  }

  /** WeChat's answer (a Resp or Req written by [fill]) delivered to WXEntryActivity. */
  fun answer(fill: (Bundle) -> Unit): ActivityController<WXEntryActivity> {
    val bundle = Bundle().apply {
      fill(this)
      putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
    }
    val wechat = object : ContextWrapper(app) { override fun getPackageName() = WECHAT }
    check(MMessageActV2.send(wechat, MMessageActV2.Args().also {
      it.targetPkgName = app.packageName
      it.content = "weixin://sendresp?appid=$APP_ID"
      it.bundle = bundle
    }))
    val intent = shadowOf(app).nextStartedActivity
    // Android lets WeChat start only an exported activity of another app.
    check(app.packageManager.getActivityInfo(intent.component!!, 0).exported)
    return Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().also { harness.idle() }
  }

  companion object {
    /** WeChat's signing certificate, as the SDK pins it. */
    fun pinnedSignature(): String =
      Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
        .apply { isAccessible = true }.get(null) as String
  }
}
