/*
 * Bundles the owner's account, catalog and unread count; business and subscription may be null.
 */
package it.zalrerio.android.data

data class OwnerDashboard(
    val account: OwnerAccount,
    val business: OwnerBusiness?,
    val subscription: OwnerSubscription?,
    val catalog: OwnerCatalog,
    val notificationUnreadCount: Int,
)
