/*
 * Describes a stored purchase. The test expects a consumable to pass through INITIAL, ACKNOWLEDGED
 * and DONE, and a non-consumable to reach DONE once it is acknowledged.
 */
package io.tormera.sdk

internal enum class ProductType(val value: String) {
    CONSUMABLE("consumable"),
    NON_CONSUMABLE("non_consumable"),
}

internal enum class PurchaseState { INITIAL, ACKNOWLEDGED, DONE }

internal data class PurchaseRecord(
    val productId: String,
    val productType: ProductType,
    val purchaseToken: String,
    var state: PurchaseState,
)
