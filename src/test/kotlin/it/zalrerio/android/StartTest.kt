/*
 * Checks the start flow: first launch runs through onboarding to the role choice and records that
 * onboarding was seen, page moves stay within the three pages, and a saved mode sends a returning
 * user straight to its screen. Tests go through the UI with tap and waitForText and also call the
 * view model directly. The owner case relaunches after writing a session token and the biometric
 * flag into preferences, which changes where launch lands.
 */
package it.zalrerio.android

import androidx.compose.ui.test.onNodeWithText
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Test

/** Splash, onboarding, role choice, and a returning user's saved mode. */
class StartTest : AppTest() {
    @Test
    fun firstStartGoesThroughOnboardingToRoleChoice() {
        launch()
        // Matched as a substring because the first page's text is longer than this phrase.
        waitForText("I locali della tua città", substring = true)
        tap("Avanti")
        waitForText("Chi è aperto e cosa offre adesso")
        tap("Indietro")
        waitForText("I locali della tua città", substring = true)
        tap("Avanti")
        // System back on page two returns to page one, as "Indietro" does.
        Espresso.pressBack()
        waitForText("I locali della tua città", substring = true)
        tap("Salta")
        waitForText("Cosa ti porta qui?")
        assertEquals(Experience.RoleChoice, viewModel().experience)
        // Onboarding is not shown again.
        assertEquals(true, preferences().getBoolean("onboarding_seen", false))
    }

    @Test
    fun onboardingPagesStayInBounds() {
        launch()
        waitForText("Avanti")
        val model = viewModel()
        // Going back on page 0 keeps it at 0.
        model.previousOnboarding()
        assertEquals(Experience.Onboarding(0), model.experience)
        // Two moves from page 0 reach page 2, the last page.
        model.nextOnboarding(); model.nextOnboarding()
        assertEquals(Experience.Onboarding(2), model.experience)
        // Moving on from the last page finishes the onboarding.
        model.nextOnboarding()
        assertEquals(Experience.RoleChoice, model.experience)
        // Outside the onboarding, next and back do nothing.
        model.nextOnboarding(); model.previousOnboarding()
        assertEquals(Experience.RoleChoice, model.experience)
    }

    @Test
    fun returningVisitorGoesStraightToVisitorMode() {
        returning("visitor")
        launch()
        waitFor { viewModel().experience == Experience.Visitor }
    }

    @Test
    fun returningOwnerWithoutSessionGetsWelcomeAndWithLockGetsBiometric() {
        returning("owner")
        launch()
        waitFor { viewModel().experience == Experience.OwnerWelcome }
        // The activity is closed before writing, so the next launch reads the new values.
        scenario.close()
        // A stored token plus the biometric flag sends the next launch to the biometric lock
        // instead of the welcome screen.
        context.getSharedPreferences("zalrerio_session", 0).edit().putString("token", "t").commit()
        preferences().edit().putBoolean("owner_biometric_enabled", true).commit()
        launch()
        waitFor { viewModel().experience == Experience.OwnerBiometric }
    }
}
