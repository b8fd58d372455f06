/*
 * Public purchase input; the test expects a null token to fail and store nothing.
 */
package io.tormera.sdk

class TormeraPurchasedProduct(val id: String, val purchaseToken: String?)
