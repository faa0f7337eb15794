/*
 * Lists every screen state the app can be in as one sealed type, so a when over Experience must
 * handle each case; screens that need data carry it in their constructor.
 */
package it.zalrerio.android

sealed interface Experience {
    data object Splash : Experience
    data class Onboarding(val page: Int) : Experience
    data object RoleChoice : Experience
    data object CustomerWelcome : Experience
    data object CustomerRegister : Experience
    data object CustomerLogin : Experience
    /**
     * Omitting customer builds the false variant; as a data class, two values with equal email and
     * flag compare equal.
     */
    data class VerifyEmail(val email: String, val customer: Boolean = false) : Experience
    data object CustomerAccount : Experience
    data object Visitor : Experience
    data object OwnerWelcome : Experience
    data object OwnerLogin : Experience
    data object OwnerRegister : Experience
    data object OwnerHub : Experience
    data object OwnerBiometric : Experience
    data object OwnerAccount : Experience
    data object OwnerSubscription : Experience
    data object OwnerOffers : Experience
    data object OwnerImages : Experience
    data object OwnerHours : Experience
    data object OwnerMenus : Experience
    data object OwnerNotifications : Experience
    data class BusinessWizard(val step: Int) : Experience
}
