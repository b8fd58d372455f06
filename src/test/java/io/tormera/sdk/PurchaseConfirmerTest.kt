/*
 * Checks the confirmation flow against a BillingClient subclass that records each call, a
 * PurchaseStore on a temporary file and a Logger that collects lines. Assertions read persisted
 * state through a fresh PurchaseStore on the same file, and read events from the collected log
 * text. runTest and the StandardTestDispatcher share one scheduler, so retry waits pass in virtual
 * time and can be measured.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_NOT_OWNED
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingResult
import io.tormera.sdk.ProductType.CONSUMABLE
import io.tormera.sdk.ProductType.NON_CONSUMABLE
import io.tormera.sdk.PurchaseState.ACKNOWLEDGED
import io.tormera.sdk.PurchaseState.DONE
import io.tormera.sdk.PurchaseState.INITIAL
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

class PurchaseConfirmerTest {
    /**
     * Each instance gets a new temporary directory, so records saved in one test cannot appear in
     * another.
     */
    private val file = File(createTempDirectory().toFile(), "purchases.tsv")
    private val productTypes = mapOf("coins" to CONSUMABLE, "premium" to NON_CONSUMABLE)
    private val lines = mutableListOf<String>()
    /**
     * Captures log lines instead of printing them; events() and the reason checks read from this
     * list.
     */
    private val logger = Logger { lines += it }
    private var listenerCalls = 0

    /** A paid Play Store: answers OK but where a test says otherwise, and records each call. */
    private class PaidBillingClient(var consumeCode: Int = OK, val failure: Exception? = null) : BillingClient() {
        val calls = mutableListOf<String>()

        override fun acknowledgePurchase(purchaseToken: String) = answer("ack $purchaseToken", OK)

        override fun consumePurchase(purchaseToken: String) = answer("consume $purchaseToken", consumeCode)

        /**
         * The call is recorded before any failure is thrown, so every failed attempt still counts
         * in calls.
         */
        private fun answer(call: String, responseCode: Int): BillingResult {
            calls += call
            failure?.let { throw it }
            return BillingResult(responseCode, "")
        }
    }

    /**
     * The dispatcher is built on this TestScope's scheduler, so delays inside the confirmer
     * advance currentTime rather than real time.
     */
    private fun TestScope.confirmer(billingClient: BillingClient) = PurchaseConfirmer(
        PurchaseStore(file, productTypes),
        BillingApiClient(billingClient),
        AnalyticsTracker(logger),
        { listenerCalls++ },
        StandardTestDispatcher(testScheduler),
        logger,
    )

    /**
     * A new store loads the file in its init, so this shows only what was written, as a map from
     * token to state.
     */
    private fun stored() = PurchaseStore(file, productTypes).storage.purchases().mapValues { it.value.state }

    /**
     * The trailing space keeps names apart: "purchase_confirm" would not match
     * purchase_confirm_failed lines.
     */
    private fun events(name: String) = lines.filter { "event $name " in it }

    @Test
    fun confirmPurchaseAcknowledgesBothAndConsumesOnlyTheConsumable() = runTest {
        val billing = PaidBillingClient()
        val confirmer = confirmer(billing)

        confirmer.confirmPurchase(TormeraPurchasedProduct("coins", "t1"))
        confirmer.confirmPurchase(TormeraPurchasedProduct("premium", "t2"))

        // Only the consumable t1 is consumed, and only after its acknowledgement; premium gets the
        // acknowledgement alone.
        assertEquals(listOf("ack t1", "consume t1", "ack t2"), billing.calls)
        assertEquals(mapOf("t1" to DONE, "t2" to DONE), stored())
        assertEquals(2, events("purchase_confirmed").size)
        // Two purchases are confirmed but only one is consumable, so the listener is called once.
        assertEquals(1, listenerCalls)
    }

    @Test
    fun confirmPendingPurchasesFinishesWhatAnotherStoreLeftAndTellsTheListenerOnce() = runTest {
        // A separate store writes the file first; the confirmer's own store reads it when it is
        // constructed.
        PurchaseStore(file, productTypes).run {
            saveRecord(PurchaseRecord("coins", CONSUMABLE, "t1", INITIAL))
            saveRecord(PurchaseRecord("coins", CONSUMABLE, "t2", ACKNOWLEDGED))
            saveRecord(PurchaseRecord("premium", NON_CONSUMABLE, "t3", DONE))
        }
        val billing = PaidBillingClient()

        confirmer(billing).confirmPendingPurchases()

        // t1 in INITIAL needs both calls, t2 in ACKNOWLEDGED needs only a consume, and t3 in DONE
        // gets no call.
        assertEquals(listOf("ack t1", "consume t1", "consume t2"), billing.calls)
        assertEquals(mapOf("t1" to DONE, "t2" to DONE, "t3" to DONE), stored())
        assertEquals(1, listenerCalls)
    }

    @Test
    fun failedConfirmationsTrackTheirReasonAndTellNoListener() = runTest {
        // A plain BillingClient answers ITEM_NOT_OWNED to both acknowledge and consume.
        val confirmer = confirmer(BillingClient())

        confirmer.confirmPurchase(TormeraPurchasedProduct("coins", null))
        assertEquals(emptyMap(), stored())

        confirmer.confirmPurchase(TormeraPurchasedProduct("coins", "t1"))
        // A refused acknowledgement leaves the token stored as INITIAL.
        assertEquals(mapOf("t1" to INITIAL), stored())

        // Takes the text between " reason=" and the next comma in each failure event's log line.
        val reasons = events("purchase_confirm_failed").map { it.substringAfter(" reason=").substringBefore(',') }
        assertEquals(listOf("missing_purchase_token", "item_not_owned"), reasons)
        assertEquals(0, listenerCalls)
    }

    @Test
    fun failedConsumeStaysAcknowledgedAndIsRetriedWithoutAcknowledgingAgain() = runTest {
        // Acknowledgement succeeds while consume is refused.
        val billing = PaidBillingClient(consumeCode = ITEM_NOT_OWNED)
        val confirmer = confirmer(billing)
        val purchase = TormeraPurchasedProduct("coins", "t1")

        confirmer.confirmPurchase(purchase)
        assertEquals(mapOf("t1" to ACKNOWLEDGED), stored())

        billing.consumeCode = OK
        // The same token again resumes from ACKNOWLEDGED.
        confirmer.confirmPurchase(purchase)
        // There is one ack in all, so the second attempt starts with consume.
        assertEquals(listOf("ack t1", "consume t1", "consume t1"), billing.calls)
        assertEquals(mapOf("t1" to DONE), stored())
    }

    @Test
    fun billingCallThatAlwaysThrowsIsTriedFiveTimesWithBackoffAndTracksNothing() = runTest {
        // Every billing call throws instead of answering.
        val billing = PaidBillingClient(failure = IllegalStateException("service disconnected"))

        confirmer(billing).confirmPurchase(TormeraPurchasedProduct("coins", "t1"))

        // All five attempts are acknowledgements, since consume is never reached.
        assertEquals(List(5) { "ack t1" }, billing.calls)
        // Five attempts have four waits between them, starting at 1000 ms and doubling:
        // 1000+2000+4000+8000 = 15000 ms of virtual time, with no wait after the last attempt.
        assertEquals(1_000L + 2_000L + 4_000L + 8_000L, testScheduler.currentTime)
        // Neither a confirmed nor a failed event is logged when every attempt throws.
        assertEquals(emptyList(), lines.filter { "event " in it })
        assertEquals(mapOf("t1" to INITIAL), stored())
    }
}
