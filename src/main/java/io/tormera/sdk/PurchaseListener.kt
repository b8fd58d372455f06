/*
 * A single-method callback, so the example and the test can pass a lambda.
 */
package io.tormera.sdk

fun interface PurchaseListener {
    fun onConsumablePurchases()
}
