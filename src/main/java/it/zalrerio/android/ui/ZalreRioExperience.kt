/*
 * Routes the whole UI from one view-model state. The root reads viewModel.experience and, only for
 * the visitor, viewModel.screen, then draws one screen for that state and hands it the view model.
 * Screens turn taps into action objects built with remember(viewModel), so recomposition reuses
 * the same instance and a new view model gets a new one. The splash waits a fixed time before it
 * calls its action. The onboarding draws the page number it is given, clamped to the three intro
 * pages.
 */
package it.zalrerio.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.zalrerio.android.Experience
import it.zalrerio.android.MainViewModel
import it.zalrerio.android.R
import it.zalrerio.android.Screen
import kotlinx.coroutines.delay

/**
 * The root of the app: one screen for the current experience and, for the visitor, one for the
 * current screen. Content keeps clear of the system bars.
 */
@Composable
fun ZalreRioExperience(viewModel: MainViewModel) {
    // The Surface paints the theme background under every screen, so areas a screen leaves
    // uncovered match the theme.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(Modifier.fillMaxSize().safeDrawingPadding()) {
            // Binding the value lets the is-branches read their case's fields (page, email and
            // customer, step) through a smart cast. The other branches match single objects.
            when (val experience = viewModel.experience) {
                Experience.Splash -> SplashScreen(viewModel)
                is Experience.Onboarding -> OnboardingScreen(viewModel, experience.page)
                Experience.RoleChoice -> RoleChoiceScreen(viewModel)
                Experience.CustomerWelcome -> CustomerWelcomeScreen(viewModel)
                Experience.CustomerRegister -> CustomerRegisterScreen(viewModel)
                Experience.CustomerLogin -> CustomerLoginScreen(viewModel)
                is Experience.VerifyEmail -> VerifyEmailScreen(viewModel, experience.email, experience.customer)
                Experience.CustomerAccount -> CustomerAccountScreen(viewModel)
                // A second when picks the visitor's screen. viewModel.screen is read only in this
                // branch, and Detail carries the slug of the business to load.
                Experience.Visitor -> when (val screen = viewModel.screen) {
                    Screen.Discover -> DiscoverScreen(viewModel)
                    Screen.CityPicker -> CityPickerScreen(viewModel)
                    Screen.AllBusinesses -> AllBusinessesScreen(viewModel)
                    is Screen.Detail -> BusinessDetailScreen(viewModel, screen.slug)
                }
                // Each owner state maps to one screen. BusinessWizard is the only owner case that
                // carries a value, its step.
                Experience.OwnerWelcome -> OwnerWelcomeScreen(viewModel)
                Experience.OwnerLogin -> OwnerLoginScreen(viewModel)
                Experience.OwnerRegister -> OwnerRegisterScreen(viewModel)
                Experience.OwnerBiometric -> OwnerBiometricScreen(viewModel)
                Experience.OwnerHub -> OwnerHubScreen(viewModel)
                is Experience.BusinessWizard -> BusinessWizardScreen(viewModel, experience.step)
                Experience.OwnerHours -> OwnerHoursScreen(viewModel)
                Experience.OwnerImages -> OwnerImagesScreen(viewModel)
                Experience.OwnerOffers -> OwnerOffersScreen(viewModel)
                Experience.OwnerMenus -> OwnerMenusScreen(viewModel)
                Experience.OwnerNotifications -> OwnerNotificationsScreen(viewModel)
                Experience.OwnerAccount -> OwnerAccountScreen(viewModel)
                Experience.OwnerSubscription -> OwnerSubscriptionScreen(viewModel)
            }
        }
    }
}

/**
 * The opening image for 1.2 seconds, then the view model picks onboarding, the saved mode or the
 * role choice.
 */
@Composable
private fun SplashScreen(viewModel: MainViewModel) {
    // The action is keyed on the view model and LaunchedEffect is keyed on the action, so a
    // recomposition does not restart the wait. A new view model gives a new action and a fresh 1.2
    // s wait.
    val finish = remember(viewModel) { FinishSplashAction(viewModel) }
    // A short pause on the opening image, then the view model picks the next screen.
    LaunchedEffect(finish) {
        // The delay runs in the effect's coroutine. If the splash leaves composition before 1200
        // ms, that coroutine is cancelled and finish is not called.
        delay(1200)
        finish()
    }
    // Fit scales the whole image inside the screen, so the Surface background can show in bands
    // beside it.
    Image(
        painter = painterResource(R.drawable.zalrerio_opening),
        contentDescription = stringResource(R.string.app_name),
        contentScale = ContentScale.Fit,
        modifier = Modifier.fillMaxSize(),
    )
}

/**
 * The onboarding pages in order. There are three because the view model counts pages 0 to 2, so
 * adding one here needs a change there too.
 */
private val introPages = listOf(
    IntroPage(
        eyebrow = "BENVENUTO",
        title = "I locali della tua città, in un colpo d’occhio",
        body = "Bar, ristoranti e negozi scelti città per città, con orari, menù e contatti sempre a portata di mano.",
    ),
    IntroPage(
        eyebrow = "OGGI",
        title = "Chi è aperto e cosa offre adesso",
        body = "Guarda le offerte del giorno, salva i tuoi preferiti e ricevi un avviso quando pubblicano una novità.",
    ),
    IntroPage(
        eyebrow = "PER LE ATTIVITÀ",
        title = "Hai un’attività? Raccontala tu",
        body = "Gestisci scheda, foto, orari, menù e offerte dal tuo spazio attività.",
    ),
)

/**
 * One intro page with dots for the progress. "Salta" and the last page's button end the onboarding;
 * back (button or system key) goes to the previous page, and the system key is not caught on the first.
 */
@Composable
private fun OnboardingScreen(viewModel: MainViewModel, page: Int) {
    // The three actions are remembered per view model and passed directly as the back handler and
    // as the button callbacks.
    val next = remember(viewModel) { NextOnboardingAction(viewModel) }
    val previous = remember(viewModel) { PreviousOnboardingAction(viewModel) }
    val complete = remember(viewModel) { CompleteOnboardingAction(viewModel) }
    // Clamping keeps the list index in range: a page of 5 shows the third page and -1 shows the
    // first. The dots and the button label below still use the raw page value.
    val intro = introPages[page.coerceIn(introPages.indices)]
    // The system back key and the "Indietro" button both run the same previous action.
    BackHandler(enabled = page > 0, onBack = previous)
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BrandLockup()
            // The weighted spacer takes all free width, which pushes "Salta" to the end of the
            // row.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = complete) { Text("Salta", color = Muted) }
        }
        // This spacer and the one below share the leftover height equally. That centres the text
        // block vertically between the header row and the buttons.
        Spacer(Modifier.weight(1f))
        Eyebrow(intro.eyebrow)
        Text(intro.title, color = Ink, fontSize = 30.sp, lineHeight = 36.sp, fontWeight = FontWeight.Black)
        Text(intro.body, color = InkSoft, style = MaterialTheme.typography.bodyLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only the current page's dot is stretched into a pill. For page 1 the widths are 8,
            // 24 and 8 dp.
            introPages.indices.forEach { index ->
                Box(
                    Modifier
                        .height(8.dp)
                        .width(if (index == page) 24.dp else 8.dp)
                        .clip(CircleShape)
                        .background(if (index == page) Coral else Sand)
                )
            }
        }
        Spacer(Modifier.weight(1f))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // On page 0 only the main button is drawn. Its weight of 1f then lets it fill the row
            // alone.
            if (page > 0) {
                OutlinedButton(onClick = previous, modifier = Modifier.weight(1f)) { Text("Indietro", color = Ink) }
            }
            Button(
                onClick = next,
                colors = ButtonDefaults.buttonColors(containerColor = Coral),
                modifier = Modifier.weight(1f),
            ) {
                // lastIndex is 2, so pages 0 and 1 read "Avanti" and page 2 reads "Inizia". Both
                // labels run the same next action.
                Text(if (page < introPages.lastIndex) "Avanti" else "Inizia", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Visitor or business owner. The choice is saved as the preferred mode, so later launches skip it. */
@Composable
private fun RoleChoiceScreen(viewModel: MainViewModel) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        BrandLockup()
        Spacer(Modifier.height(20.dp))
        Eyebrow("COME VUOI INIZIARE")
        Text("Cosa ti porta qui?", color = Ink, fontSize = 30.sp, fontWeight = FontWeight.Black)
        // Each card gets its action from its own remember call keyed on the view model, so the
        // action instances survive recomposition.
        HubActionCard(
            HubAction("Scopro la città", "Locali aperti, offerte di oggi e i tuoi preferiti.", Icons.Outlined.Explore),
            remember(viewModel) { ChooseVisitorAction(viewModel) },
        )
        HubActionCard(
            HubAction("Ho un’attività", "Gestisci la scheda, le foto, i menù e le offerte.", Icons.Outlined.Storefront),
            remember(viewModel) { ChooseOwnerAction(viewModel) },
        )
    }
}
