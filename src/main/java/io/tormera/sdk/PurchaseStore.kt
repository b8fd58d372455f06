package io.tormera.sdk

import java.io.File

/**
 * Keeps the records by token in [file], written on every save, so what one run leaves unfinished is
 * there when the program starts again. [productTypes] are the products that the app sells.
 */
internal class PurchaseStore(private val file: File, productTypes: Map<String, ProductType>) {
    private val records = mutableMapOf<String, PurchaseRecord>()

    val storage = Storage(productTypes)

    init {
        if (file.exists()) {
            file.forEachLine { line ->
                val (purchaseToken, productId, productType, state) = line.split('\t')
                records[purchaseToken] = PurchaseRecord(
                    productId = productId,
                    productType = ProductType.valueOf(productType),
                    purchaseToken = purchaseToken,
                    state = PurchaseState.valueOf(state),
                )
            }
        }
    }

    inner class Storage(private val productTypes: Map<String, ProductType>) {
        fun purchases(): Map<String, PurchaseRecord> = synchronized(records) { records.toMap() }

        fun productTypes() = productTypes

        fun unfinished() = purchases().values.filter { it.state != PurchaseState.DONE }
    }

    // The whole file is written under the lock, so saves for different tokens at once keep each other.
    fun saveRecord(record: PurchaseRecord) = synchronized(records) {
        records[record.purchaseToken] = record
        file.writeText(
            records.values.joinToString("") { "${it.purchaseToken}\t${it.productId}\t${it.productType}\t${it.state}\n" },
        )
    }

    fun persist(record: PurchaseRecord) = saveRecord(record)
}
