/*
 * Forwards acknowledge and consume calls for a token to BillingClient, and turns a result's
 * response code into a reason string.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

internal class BillingApiClient(private val billingClient: BillingClient) {
    fun acknowledge(purchaseToken: String): BillingResult = billingClient.acknowledgePurchase(purchaseToken)

    fun consume(purchaseToken: String): BillingResult = billingClient.consumePurchase(purchaseToken)
}

internal fun reasonOf(billingResult: BillingResult): String =
    when (billingResult.responseCode) {
        // Only ITEM_NOT_OWNED gets a name; any other code, e.g. 3, gives billing_response_code_3.
        BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "item_not_owned"
        else -> "billing_response_code_${billingResult.responseCode}"
    }
