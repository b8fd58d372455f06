// Stand-in for Google Play Billing's BillingResult, which no registry here serves.
package com.android.billingclient.api

data class BillingResult(val responseCode: Int, val debugMessage: String)
