/*
 * Runs the purchase flow once against a store file: it first finishes records an earlier run left
 * unfinished, then confirms a consumable, a non-consumable and a purchase without a token, and
 * prints what was stored.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.io.File

fun main() = runBlocking {
    val logger = Logger()
    val store = PurchaseStore(
        File("target/purchases.tsv"),
        mapOf("coins" to ProductType.CONSUMABLE, "premium" to ProductType.NON_CONSUMABLE),
    )
    val confirmer = PurchaseConfirmer(
        store,
        BillingApiClient(BillingClient()),
        AnalyticsTracker(logger),
        { println("consumable purchases confirmed") },
        Dispatchers.IO,
        logger,
    )

    // As the SDK does when it starts: finish what an earlier run left stored.
    confirmer.confirmPendingPurchases()

    confirmer.confirmPurchase(TormeraPurchasedProduct("coins", "token-coins"))
    confirmer.confirmPurchase(TormeraPurchasedProduct("premium", "token-premium"))
    // The test expects a null token to be reported as a failure and never stored.
    confirmer.confirmPurchase(TormeraPurchasedProduct("coins", null))

    store.storage.purchases().values.forEach { println("stored: $it") }
}
