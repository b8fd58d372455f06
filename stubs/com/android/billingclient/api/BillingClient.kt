// Stand-in for Google Play Billing's BillingClient. There is no Play Store here, so every purchase is
// unpaid; it stays open so that a test can answer OK.
package com.android.billingclient.api

open class BillingClient {
    open fun acknowledgePurchase(purchaseToken: String) = notOwned(purchaseToken)

    open fun consumePurchase(purchaseToken: String) = notOwned(purchaseToken)

    private fun notOwned(purchaseToken: String) =
        BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "no Play Store here, $purchaseToken is not owned")

    object BillingResponseCode {
        const val OK = 0
        const val ITEM_NOT_OWNED = 8
    }
}
