/*
 * Builds analytics events and writes them to the log. EventData flattens a confirmation's outcome
 * into a snake_case map for event properties, and AnalyticsTracker logs each event at info level.
 */
package io.tormera.sdk

internal enum class EventPriority { HIGHEST }

internal class AnalyticsEvent(val name: String, val properties: Map<String, Any?>, val priority: EventPriority)

internal class EventData(
    val ids: String,
    val type: String?,
    val isBillingClientReady: Boolean,
    val isGooglePlayServicesFound: Boolean,
    val wasPurchaseSaved: Boolean,
    val isConfirmed: Boolean,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "ids" to ids,
        "type" to type,
        "is_billing_client_ready" to isBillingClientReady,
        "is_google_play_services_found" to isGooglePlayServicesFound,
        "was_purchase_saved" to wasPurchaseSaved,
        "is_confirmed" to isConfirmed,
    )
}

/** The analytics backend is no part of this project, so each event goes to the log. */
internal class AnalyticsTracker(private val logger: Logger) {
    /**
     * The test finds events by the "event <name> " prefix that this line produces.
     */
    fun track(event: AnalyticsEvent) = logger.log("event ${event.name} ${event.priority} ${event.properties}")
}
