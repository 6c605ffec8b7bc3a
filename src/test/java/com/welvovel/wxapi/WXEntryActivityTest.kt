/*
 * Drives WXEntryActivity through WeChatApp over one AppHarness. A shown message whose extension
 * text, trimmed, is a listed app link starts a view intent into this app. Other texts, a forged
 * intent and an answer with no registered SDK only finish the entry activity.
 */
package com.welvovel.wxapi

import android.content.Intent
import android.net.Uri
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.welvovel.AppHarness
import expo.modules.timemindwechat.WeChatApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
  private val harness = AppHarness()
  private val wechat = WeChatApp(harness)

  /**
   * messageExt may be null, the case the ignore test ends with.
   */
  private fun showMessage(ext: String?) =
    ShowMessageFromWX.Req().apply { message = WXMediaMessage(WXAppExtendObject()).apply { messageExt = ext } }

  @Test
  fun aListedLinkFromWeChatOpensInThisApp() {
    wechat.register()
    // The spaces around the link check that it is trimmed before matching.
    val entry = wechat.answer(showMessage(" welvovel://friends ")::toBundle).get()
    val linkIntent = shadowOf(harness.app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW to Uri.parse("welvovel://friends"), linkIntent.action to linkIntent.data)
    assertEquals("com.welvovel", linkIntent.`package`)
    // Masking the flags checks that these three are set without forbidding others.
    val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    assertEquals(flags, linkIntent.flags and flags)
    assertTrue(entry.isFinishing)
    // The link reaches MainActivity, which keeps it as its intent.
    harness.controller.newIntent(linkIntent)
    assertEquals(Uri.parse("welvovel://friends"), harness.activity.intent.data)
  }

  @Test
  fun otherMessagesAreIgnored() {
    wechat.register()
    for (ext in listOf("welvovel://parcels/1", "https://example.com", null)) {
      val entry = wechat.answer(showMessage(ext)::toBundle).get()
      // ext doubles as the failure message, telling which case started an activity.
      assertNull(ext, shadowOf(harness.app).nextStartedActivity)
      assertTrue(entry.isFinishing)
    }
  }

  @Test
  fun intentsTheSdkRefusesOrCantHandleFinishAtOnce() {
    // Not from WeChat (no token, no checksum).
    wechat.register()
    val login = harness.call("WelvoVelWeChat", "sendAuth", """["snsapi_userinfo", "s"]""")
    val forged = Intent().putExtras(android.os.Bundle().also { SendAuth.Resp().apply { code = "x" }.toBundle(it) })
    assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, forged).setup().get().isFinishing)
    // The forged response leaves the pending sendAuth promise unsettled.
    assertFalse(login.settled)

    // No registered SDK (the process was started by WeChat's answer).
    WeChatApp(harness)
    // The answer goes through the first WeChatApp after a second one was made.
    val entry = wechat.answer(SendAuth.Resp().apply { code = "x" }::toBundle).get()
    assertTrue(entry.isFinishing)
  }
}
