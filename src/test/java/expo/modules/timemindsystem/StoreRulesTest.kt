/*
 * Tests the rules of the two notification stores directly, without going through the module.
 * Parcel texts must pass `matches` and are queued per owner and epoch: changing the owner or
 * disabling the store starts a new epoch and empties the queue. Payment texts must pass
 * `candidateText` and are then offered against a configuration snapshot. That snapshot is refused
 * once the store has been reconfigured. The last test drives the module through `AppHarness` to
 * show that losing listener access drops queued payments and later-posted ones.
 */
package expo.modules.timemindsystem

import com.welvovel.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
  private val ctx = RuntimeEnvironment.getApplication()
  private val parcels = ParcelNotificationStore
  private val payments = PaymentNotificationStore

  @Test
  fun parcelMatchingNeedsACodeCueAndParcelContextForGenericVerbs() {
    assertTrue(parcels.matches("您的包裹已到，凭取件码 3-5-1024 取件"))
    assertTrue(parcels.matches("Your pickup code is 4821"))
    assertTrue(parcels.matches("凭 A12 到驿站领取"))
    assertFalse(parcels.matches("凭 A12 领取"))
    assertFalse(parcels.matches("凭 A12 取消订单"))
    assertFalse(parcels.matches("【银行】凭 A12\n\n【活动】到门店领取"))
  }

  @Test
  fun parcelRowsBelongToOneOwnerEpochAndAreCapped() {
    // The store keeps state in the shared application context, so each test sets its own owner and
    // enabled flag rather than relying on earlier tests.
    parcels.setEnabled(ctx, true)
    val first = parcels.setOwner(ctx, "owner-1")
    // Setting the same owner twice returns the same map, so the epoch only changes when the owner
    // actually changes.
    assertEquals(first, parcels.setOwner(ctx, "owner-1"))
    assertTrue(parcels.offer(ctx, "取件码 1", "p", 1L, "owner-1", first["ownerEpoch"]))
    // The same text offered again, at a later time and with default owner arguments, is expected
    // to be refused.
    assertFalse(parcels.offer(ctx, "取件码 1", "p", 2L))

    val second = parcels.setOwner(ctx, "owner-2")
    assertNotEquals(first["ownerEpoch"], second["ownerEpoch"])
    // Switching to a new owner empties the queue, and an offer stamped with the old owner's epoch
    // is then refused.
    assertEquals(emptyList<Any>(), parcels.peek(ctx))
    assertFalse(parcels.offer(ctx, "取件码 2", "p", 3L, "owner-1", first["ownerEpoch"]))

    (1..55).forEach { parcels.offer(ctx, "取件码 $it", "p", it.toLong()) }
    val rows = parcels.peek(ctx)
    assertEquals(ParcelNotificationStore.MAX_ENTRIES, rows.size)
    assertEquals("取件码 55", rows.last()["text"])

    parcels.setEnabled(ctx, false)
    // Disabling the store alone moves the owner epoch on, and re-enabling it leaves an empty
    // queue.
    assertNotEquals(second["ownerEpoch"], parcels.ownerState(ctx)["ownerEpoch"])
    parcels.setEnabled(ctx, true)
    assertEquals(emptyList<Any>(), parcels.peek(ctx))
  }

  @Test
  fun paymentCandidatesNeedACompletedPaymentWithAnAmount() {
    // An accepted candidate is the title and body joined by a newline. A sender-like title, a
    // missing amount, a verification code, a refund wording, or PayPal text without a counterparty
    // are each expected to give null.
    assertEquals("微信支付\n已支付¥25.00", payments.candidateText("wechat", "微信支付", "已支付¥25.00"))
    assertNull(payments.candidateText("wechat", "张三", "已支付¥25.00"))
    assertNull(payments.candidateText("alipay", "支付宝", "支付成功"))
    assertNull(payments.candidateText("alipay", "支付宝", "支付成功 ¥9.00 验证码 1234"))
    assertNull(payments.candidateText("alipay", "支付宝", "退款成功 ¥9.00"))
    assertNull(payments.candidateText("paypal", "PayPal", "Payment successful USD 5"))
    assertEquals("PayPal\nPayment successful USD 5 to merchant",
      payments.candidateText("paypal", "PayPal", "Payment successful USD 5 to merchant"))
  }

  @Test
  fun paymentOffersAreCheckedAgainstConfigurationDedupedAndCapped() {
    // The configuration is made 1,000 ms before `now`. A post at exactly that time is refused,
    // while one 500 ms later is accepted.
    val now = 10_000_000L
    payments.configure(ctx, "owner-1", listOf("alipay"), now = now - 1_000)
    val config = payments.configuration(ctx)
    assertFalse(payments.offer(ctx, config, "alipay", "k", now - 1_000, "t", now))
    assertTrue(payments.offer(ctx, config, "alipay", "k", now - 500, "t", now))
    // Acknowledging removes the row but not its key, so re-offering "k" with the same post time is
    // still refused.
    payments.acknowledge(ctx, payments.peek(ctx, now).map { it["id"] as String }, now)
    assertFalse(payments.offer(ctx, config, "alipay", "k", now - 500, "t", now))

    (1..30).forEach { assertTrue(payments.offer(ctx, config, "alipay", "k$it", now - 100 + it, "t$it", now)) }
    assertEquals(24, payments.peek(ctx, now).size)

    // Reconfiguring for another owner makes the earlier `config` snapshot stale, so offers made
    // with it fail and the queue is emptied.
    payments.configure(ctx, "owner-2", listOf("alipay"), now = now)
    assertFalse(payments.offer(ctx, config, "alipay", "k99", now, "t", now + 1))
    assertEquals(emptyList<Any>(), payments.peek(ctx, now + 1))
  }

  @Test
  fun revokedListenerAccessDropsQueuedPaymentsAndEarlierPosts() {
    val harness = AppHarness()
    harness.value(SYS, "configurePaymentIntake", """["owner-1", ["alipay"]]""")
    setListenerAccess(harness, true)
    // The short sleep keeps `posted` from sharing a millisecond with the access grant just made.
    Thread.sleep(5)
    val posted = System.currentTimeMillis()
    postNotification("com.eg.android.AlipayGphone", "支付宝", "支付成功 ¥9.00", posted)
    assertEquals(1, (harness.value(SYS, "peekPaymentNotifications") as List<*>).size)

    setListenerAccess(harness, false)
    assertEquals(false, (harness.value(SYS, "getPaymentIntakeState") as Map<*, *>)["granted"])
    assertEquals(emptyList<Any>(), payments.peek(ctx))
    // This second post, made while access is revoked, carries the same early post time. After
    // access is granted again it is expected not to appear.
    postNotification("com.eg.android.AlipayGphone", "支付宝", "支付成功 ¥8.00", posted, id = 2)
    setListenerAccess(harness, true)
    assertEquals(emptyList<Any>(), harness.value(SYS, "peekPaymentNotifications"))
  }
}
