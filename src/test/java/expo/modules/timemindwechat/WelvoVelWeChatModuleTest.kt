/*
 * Drives the WelvoVelWeChat module through AppHarness while WeChatApp plays the WeChat app. A
 * typical test registers, makes a module call, reads what the SDK sent to WeChat (an
 * entry-activity bundle, or a provider query for mini-program launches), then has WeChatApp answer
 * into WXEntryActivity and checks the map the promise settles with. Logins hold one pending
 * promise, and shares and mini-program launches share another: a new call or a cancel settles the
 * old one with cancel and leaves the other slot alone. theGate checks the three refusals:
 * unavailable, error -3 and notInstalled.
 */
package expo.modules.timemindwechat

import android.graphics.Bitmap
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.welvovel.AppHarness
import expo.modules.kotlin.HostPromise
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WelvoVelWeChatModuleTest {
  private val harness = AppHarness()
  /**
   * JUnit builds a new instance for each test, so this constructor runs per test and clears the
   * SDK and broker singletons the previous test left behind.
   */
  private val wechat = WeChatApp(harness)

  /**
   * Returns the promise unsettled where the module waits for WeChat, unlike harness.value, which
   * the tests use for calls that answer at once.
   */
  private fun call(function: String, args: String = "[]"): HostPromise = harness.call("WelvoVelWeChat", function, args)

  private fun result(vararg pairs: Pair<String, Any>) = mapOf(*pairs)

  /**
   * Writes a real 40 by 30 PNG into the cache dir, so share calls and the SDK have a readable
   * image file.
   */
  private fun picture(name: String) = File(harness.app.cacheDir, name).also { file ->
    file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
  }

  private fun shareResp(errCode: Int) = SendMessageToWX.Resp().also { it.errCode = errCode }

  @Test
  fun isSupported() {
    assertEquals(true, harness.value("WelvoVelWeChat", "isSupported"))
  }

  @Test
  fun isInstalledLooksUpWeChatsLaunchIntent() {
    // Nothing is installed yet, so the lookup fails; install adds the package and a launcher
    // activity, which turns the answer to true.
    assertEquals(false, harness.value("WelvoVelWeChat", "isInstalled"))
    wechat.install()
    assertEquals(true, harness.value("WelvoVelWeChat", "isInstalled"))
  }

  @Test
  fun registerAppNeedsTheIdPatternAndWeChatsSignature() {
    // A valid id with a certificate other than the pinned one is still refused.
    wechat.install(signature = "30820001")
    assertEquals(false, harness.value("WelvoVelWeChat", "registerApp", """["$APP_ID", ""]"""))
    wechat.install()
    // The same id with uppercase hex is refused, and so is one with an extra trailing character.
    assertEquals(false, harness.value("WelvoVelWeChat", "registerApp", """["wx0123456789ABCDEF", ""]"""))
    assertEquals(false, harness.value("WelvoVelWeChat", "registerApp", """["wx0123456789abcdef0", ""]"""))
    assertEquals(true, harness.value("WelvoVelWeChat", "registerApp", """["$APP_ID", ""]"""))
  }

  @Test
  fun sendAuthSettlesWithWeChatsCode() {
    wechat.register()
    // Arguments are scope, then state; both travel unchanged into the SendAuth request.
    val promise = call("sendAuth", """["snsapi_userinfo", "s1"]""")
    val req = SendAuth.Req(wechat.request())
    assertEquals("snsapi_userinfo" to "s1", req.scope to req.state)
    // The promise stays open until WeChat answers.
    assertFalse(promise.settled)

    // The Resp's toBundle serves as the fill callback, so WeChat's answer is the SDK's own
    // serialized response.
    wechat.answer(SendAuth.Resp().apply { errCode = 0; code = "CODE1"; state = "s1" }::toBundle)
    assertEquals(result("type" to "success", "code" to "CODE1", "state" to "s1"), promise.value)
  }

  @Test
  fun sendAuthOutcomes() {
    wechat.register()
    // Cancel and denied map to their own types; ERR_UNSUPPORT comes back as error with errCode -5.
    val cases = listOf(
      SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL } to result("type" to "cancel"),
      SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_AUTH_DENIED } to result("type" to "denied"),
      SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_UNSUPPORT } to result("type" to "error", "errCode" to -5),
      // WeChat said OK but sent no code.
      SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK } to result("type" to "error", "errCode" to 0),
      SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "C" } to result("type" to "success", "code" to "C", "state" to ""),
    )
    // The single registration serves every case: each answer settles that case's promise before
    // the next call is made.
    for ((resp, expected) in cases) {
      val promise = call("sendAuth", """["snsapi_userinfo", "s"]""")
      wechat.answer(resp::toBundle)
      assertEquals(expected, promise.value)
    }
  }

  @Test
  fun cancelAuthAndANewLoginCancelThePendingOne() {
    wechat.register()
    val first = call("sendAuth", """["snsapi_userinfo", "a"]""")
    // Starting a second login settles the first with cancel at once.
    val second = call("sendAuth", """["snsapi_userinfo", "b"]""")
    assertEquals(result("type" to "cancel"), first.value)
    assertFalse(second.settled)
    call("cancelAuth")
    assertEquals(result("type" to "cancel"), second.value)
    // A late answer finds nothing parked; the share slot is not touched by logins.
    val share = call("launchMiniProgram", """["gh_1", "p", "release"]""")
    wechat.answer(SendAuth.Resp().apply { errCode = 0; code = "late" }::toBundle)
    assertFalse(share.settled)
  }

  @Test
  fun shareImageSendsTheFileToTheScene() {
    wechat.register()
    val file = picture("pic.png")
    val promise = call("shareImage", """["timeline", "file://${file.path}"]""")
    val req = SendMessageToWX.Req(wechat.request())
    assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene)
    // The image reaches WeChat as the file's exact bytes.
    assertArrayEquals(file.readBytes(), (req.message.mediaObject as WXImageObject).imageData)

    wechat.answer(shareResp(BaseResp.ErrCode.ERR_OK)::toBundle)
    assertEquals(result("type" to "success"), promise.value)
  }

  @Test
  fun shareWebpageSendsTheCardWithANullDescription() {
    wechat.register()
    // Without INTERNET the SDK skips its online check of shared links (a request to WeChat's server).
    shadowOf(harness.app.packageManager).getInternalMutablePackageInfo(harness.app.packageName).requestedPermissions = arrayOf()
    // Arguments are scene, URL, title, description and a last value; the URL's spaces are trimmed
    // and the null description comes back as an empty string.
    val promise = call("shareWebpage", """["session", " https://example.com/a ", "Title", null, ""]""")
    val req = SendMessageToWX.Req(wechat.request())
    assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
    assertEquals("https://example.com/a", (req.message.mediaObject as WXWebpageObject).webpageUrl)
    assertEquals("Title" to "", req.message.title to req.message.description)

    wechat.answer(shareResp(BaseResp.ErrCode.ERR_USER_CANCEL)::toBundle)
    assertEquals(result("type" to "cancel"), promise.value)
  }

  @Test
  fun shareMiniProgramSendsTheCard() {
    wechat.register()
    // The SDK refuses a mini-program card without its cover (the JS localIdentifier).
    val cover = picture("cover.png")
    // Timeline is asked for, yet the request's scene is session, as the next assertions check.
    val promise = call("shareMiniProgram", """["timeline", "https://example.com/old", "gh_abc", "pages/index", "Title", "Desc", "${cover.path}"]""")
    val req = SendMessageToWX.Req(wechat.request())
    val card = req.message.mediaObject as WXMiniProgramObject
    // The SDK itself adds "@app" to the user name and ".html" to the path.
    assertEquals(listOf("gh_abc@app", "pages/index.html", "https://example.com/old", 0), listOf(card.userName, card.path, card.webpageUrl, card.miniprogramType))
    assertEquals(listOf("Title", "Desc", SendMessageToWX.Req.WXSceneSession), listOf(req.message.title, req.message.description, req.scene))
    assertTrue(req.message.thumbData.isNotEmpty())

    wechat.answer(shareResp(BaseResp.ErrCode.ERR_AUTH_DENIED)::toBundle)
    assertEquals(result("type" to "denied"), promise.value)
  }

  @Test
  fun launchMiniProgramSettlesWithWeChatsAnswer() {
    wechat.register()
    // The user name is trimmed, and the "test" environment arrives as "1" in the provider query's
    // fourth argument.
    val promise = call("launchMiniProgram", """[" gh_abc ", "pages/x", "test"]""")
    assertEquals(listOf(APP_ID, "gh_abc", "pages/x", "1"), wechat.query("launchWXMiniprogram").take(4))
    assertFalse(promise.settled)
    // ERR_SENT_FAILED settles as error with errCode -3.
    wechat.answer(WXLaunchMiniProgram.Resp().apply { errCode = BaseResp.ErrCode.ERR_SENT_FAILED }::toBundle)
    assertEquals(result("type" to "error", "errCode" to -3), promise.value)
  }

  @Test
  fun cancelShareAndANewShareCancelThePendingOne() {
    wechat.register()
    val launch = call("launchMiniProgram", """["gh_abc", "pages/x", "release"]""")
    val share = call("shareImage", """["session", "${picture("pic.png").path}"]""")
    // A share and a launch share one slot, so the share cancels the pending launch.
    assertEquals(result("type" to "cancel"), launch.value)
    val login = call("sendAuth", """["snsapi_userinfo", "s"]""")
    // cancelShare clears only the share slot; the login started just before stays open.
    call("cancelShare")
    assertEquals(result("type" to "cancel"), share.value)
    assertFalse(login.settled)
  }

  @Test
  fun theGate() {
    val actions = listOf(
      "sendAuth" to """["snsapi_userinfo", "s"]""",
      "shareImage" to """["session", "/nowhere.png"]""",
      "shareWebpage" to """["session", "https://example.com", "T", null, ""]""",
      "shareMiniProgram" to """["session", "https://example.com", "gh_abc", "p", "T", null, ""]""",
      "launchMiniProgram" to """["gh_abc", "p", "release"]""",
    )
    wechat.install()
    // WeChatApp reset the SDK in its constructor, so with WeChat installed but never registered
    // every action settles unavailable without reaching WeChat.
    for ((name, args) in actions) assertEquals(name, result("type" to "unavailable"), call(name, args).value)

    // WeChat refuses the request: the SDK's argument check (an empty scope), or an image that can't be read.
    wechat.register()
    // Once registered, an empty scope fails the SDK's argument check and settles as error -3
    // without any answer from WeChat.
    assertEquals(result("type" to "error", "errCode" to -3), call("sendAuth", """["", "s"]""").value)
    assertEquals(result("type" to "error", "errCode" to -3), call("shareImage", """["session", "/nowhere.png"]""").value)

    shadowOf(harness.app.packageManager).deletePackage(WECHAT)
    // Removing the package after registration turns every action into notInstalled.
    for ((name, args) in actions) assertEquals(name, result("type" to "notInstalled"), call(name, args).value)
  }
}
