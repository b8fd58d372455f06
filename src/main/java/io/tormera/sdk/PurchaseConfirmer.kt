/*
 * Confirms Google Play purchases by acknowledging them and, for consumables, then consuming them.
 * Each state step is saved to the purchase store, and the outcome is sent to analytics.
 * confirmPurchase handles one incoming purchase and creates an INITIAL record when none is stored,
 * while confirmPendingPurchases walks every stored record. Both go through confirmPurchaseRecord,
 * which claims the token in a mutex-guarded set so two coroutines never work on the same token at
 * once. The caller releases the token after a non-null result and tells the listener when a
 * consumable finished.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class PurchaseConfirmer(
    private val cache: PurchaseStore,
    private val client: BillingApiClient,
    private val analytics: AnalyticsTracker,
    private val listener: PurchaseListener,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
) {
    /**
     * Tokens claimed by confirmPurchaseRecord and not yet released by a caller; only read or
     * changed while holding mutex.
     */
    private val pendingTokens = mutableSetOf<String>()
    private val mutex = Mutex()

    suspend fun confirmPendingPurchases() {
        val purchases = cache.storage.purchases()

        if (purchases.isEmpty()) {
            logger.d { "retryPurchaseConfirmation - no purchases in the local storage" }
            return
        }

        logger.d { "retryPurchaseConfirmation - size = ${purchases.size}" }

        val acknowledgedPurchases = mutableListOf<PurchaseRecord>()

        // Records are confirmed one after another, and the map key is ignored because each record
        // carries its own token.
        for ((_, purchase) in purchases) {
            val acknowledged = confirmPurchaseRecord(purchase)

            // Null means another call owns the token, so it must not be released here; true or
            // false means this call claimed it and must remove it.
            if (acknowledged != null) {
                mutex.withLock {
                    pendingTokens.remove(purchase.purchaseToken)
                }
            }

            if (acknowledged == true) {
                acknowledgedPurchases.add(purchase)
            }
        }

        // The listener fires at most once per pass, however many consumables finished.
        notifyIfConsumable(acknowledgedPurchases)
    }

    suspend fun confirmPurchase(purchase: TormeraPurchasedProduct) {
        val productId = purchase.id
        val purchaseToken = purchase.purchaseToken

        // Without a token nothing can be stored or acknowledged, so only a failure event with an
        // empty token is sent.
        if (purchaseToken == null) {
            logger.logError("confirmPurchase - productId = $productId, purchase token is null")
            val failedProps = buildEventData(productId, null).toMap() +
                mapOf("purchase_token" to "", "reason" to "missing_purchase_token", "detailed_reason" to "")
            analytics.track(
                AnalyticsEvent(
                    "purchase_confirm_failed",
                    properties = failedProps,
                    priority = EventPriority.HIGHEST,
                ),
            )
            return
        }

        val cached = cache.storage.purchases()[purchaseToken]
        val confirmableRecord = if (cached != null) {
            logger.d { "confirmPurchase - found stored purchase" }
            cached
        } else {
            logger.d { "confirmPurchase - create new pending purchase" }
            // Throws NullPointerException if no product type is stored for productId, before any
            // record is saved.
            val productType = cache.storage.productTypes()[productId]!!
            val record = PurchaseRecord(
                productId = productId,
                productType = productType,
                purchaseToken = purchaseToken,
                state = PurchaseState.INITIAL,
            )
            cache.saveRecord(record.copy())
            record
        }

        val acknowledged = confirmPurchaseRecord(confirmableRecord)

        // Another call is confirming this token; notifying with an empty list does nothing.
        if (acknowledged == null) {
            notifyIfConsumable(emptyList())
            return
        }

        mutex.withLock {
            pendingTokens.remove(purchaseToken)
        }

        // False (missing, already DONE or a failed billing step) sends no notification.
        notifyIfConsumable(if (acknowledged) listOf(confirmableRecord) else emptyList())
    }

    /**
     * Returns null when the token is already claimed, false when the record is gone, already DONE
     * or a billing step failed, and true once it reaches DONE here. Non-consumables go INITIAL to
     * DONE; consumables go INITIAL to ACKNOWLEDGED to DONE, and an ACKNOWLEDGED record skips
     * straight to consumption, so a failed consume is resumed on the next pass.
     */
    suspend fun confirmPurchaseRecord(purchase: PurchaseRecord): Boolean? {
        val purchaseToken = purchase.purchaseToken

        mutex.withLock {
            if (pendingTokens.contains(purchaseToken)) {
                logger.d { "confirmPurchase - already in progress, $purchase" }
                return null
            }

            pendingTokens.add(purchaseToken)
        }

        // Read after claiming the token, so the state reflects any run that finished just before.
        val currentPurchase = cache.storage.purchases()[purchaseToken]

        if (currentPurchase == null) {
            logger.d { "confirmPurchase - already confirmed and removed, token = $purchaseToken" }
            return false
        }

        logger.d { "confirmPurchase - confirmPurchase = $currentPurchase" }

        if (currentPurchase.state == PurchaseState.DONE) {
            logger.d { "confirmPurchase - done, nothing to do" }
            return false
        }

        // First step: acknowledge; consumables stay ACKNOWLEDGED until they are consumed.
        if (currentPurchase.state == PurchaseState.INITIAL) {
            logger.d { "confirmPurchase - acknowledging" }

            val acknowledgeResult = RetryPolicy.retry(logger, 5, 1000L, 10000L) {
                withContext(ioDispatcher) { client.acknowledge(purchaseToken) }
            }

            // A null result from the retry and any non-OK response code both count as failure.
            val success = acknowledgeResult?.responseCode == BillingClient.BillingResponseCode.OK

            if (!success) {
                handleConfirmFailure(currentPurchase, acknowledgeResult)
                return false
            }

            logger.d { "confirmPurchase - purchase acknowledged" }

            val state = if (currentPurchase.productType == ProductType.CONSUMABLE) {
                PurchaseState.ACKNOWLEDGED
            } else {
                PurchaseState.DONE
            }

            // The state is set on the fetched instance so the check below sees it, and a copy is
            // saved.
            currentPurchase.state = state
            cache.saveRecord(currentPurchase.copy())
        }

        // A non-consumable was just set to DONE; every other state reaching this point, such as
        // ACKNOWLEDGED, is consumed.
        if (currentPurchase.state == PurchaseState.DONE) {
            logger.d { "confirmPurchase - no consumption needed" }
        } else {
            logger.d { "confirmPurchase - consuming" }

            val consumeResult = RetryPolicy.retry(logger, 5, 1000L, 10000L) {
                withContext(ioDispatcher) { client.consume(purchaseToken) }
            }

            val success = consumeResult?.responseCode == BillingClient.BillingResponseCode.OK

            if (!success) {
                handleConfirmFailure(currentPurchase, consumeResult)
                return false
            }

            logger.d { "confirmPurchase - purchase consumed" }

            currentPurchase.state = PurchaseState.DONE
            cache.saveRecord(currentPurchase.copy())
        }

        logger.log("confirmPurchase - purchase confirmed")

        // The success event uses the productType from the stored record, so the type field is
        // filled in here, unlike the missing-token failure.
        val successProps = currentPurchase.toEventData().toMap() + mapOf("purchase_token" to purchaseToken)
        analytics.track(
            AnalyticsEvent(
                "purchase_confirmed",
                properties = successProps,
                priority = EventPriority.HIGHEST,
            ),
        )

        return true
    }

    /**
     * With a null result only a log line is written: no event and no persist. Otherwise a failure
     * event with reasonOf and the debug message is sent, and the record is persisted with the
     * state it reached before the failed step.
     */
    suspend fun handleConfirmFailure(currentPurchase: PurchaseRecord, billingResult: BillingResult?) {
        if (billingResult == null) {
            logger.d { "confirmPurchase - billingResult is null" }
            return
        }

        val reason = reasonOf(billingResult)

        logger.d { "confirmPurchase - failed with $reason, Billing Result: $billingResult" }

        // Update analytics and persist the purchase
        val failedProps = currentPurchase.toEventData().toMap() +
            mapOf(
                "purchase_token" to currentPurchase.purchaseToken,
                "reason" to reason,
                "detailed_reason" to billingResult.debugMessage,
            )

        analytics.track(
            AnalyticsEvent(
                "purchase_confirm_failed",
                properties = failedProps,
                priority = EventPriority.HIGHEST,
            ),
        )

        cache.persist(currentPurchase)
    }

    fun PurchaseRecord.toEventData(): EventData =
        buildEventData(productId, productType)

    /**
     * The billing-ready, services-found and confirmed flags are fixed values; wasPurchaseSaved is
     * true only when the store reports no unfinished records.
     */
    fun buildEventData(productId: String, productType: ProductType?): EventData =
        EventData(
            ids = productId,
            type = productType?.value,
            isBillingClientReady = true,
            isGooglePlayServicesFound = true,
            wasPurchaseSaved = cache.storage.unfinished().isEmpty(),
            isConfirmed = false,
        )

    /**
     * Non-consumable records never trigger the listener.
     */
    fun notifyIfConsumable(purchases: List<PurchaseRecord>) {
        if (purchases.any { it.productType == ProductType.CONSUMABLE }) {
            listener.onConsumablePurchases()
        }
    }
}
