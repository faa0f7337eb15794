package it.zalrerio.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.zalrerio.android.MainViewModel

/**
 * Shown to a visitor with no account session: why to sign in, then sign in or create an account.
 * Back (arrow or system key) returns to the visitor's screens.
 */
@Composable
internal fun CustomerWelcomeScreen(viewModel: MainViewModel) {
    val close = remember(viewModel) { CustomerAccountCloseFunction(viewModel) }
    BackHandler(onBack = close)
    CustomerFrame(onBack = close, eyebrow = "IL TUO ACCOUNT", title = "I tuoi locali, sempre con te") {
        Text(
            "Accedi per salvare i preferiti su ogni dispositivo e ricevere un avviso quando pubblicano un’offerta.",
            color = InkSoft,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(8.dp))
        OwnerPrimaryButton("Accedi", onClick = remember(viewModel) { ShowCustomerLoginFunction(viewModel) })
        OutlinedButton(onClick = remember(viewModel) { ShowCustomerRegisterFunction(viewModel) }, modifier = Modifier.fillMaxWidth()) {
            Text("Crea un account", color = Ink, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Email, password and confirmation for a new customer account; on success the view model moves on to
 * the email check. Back returns to the customer welcome.
 */
@Composable
internal fun CustomerRegisterScreen(viewModel: MainViewModel) {
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmation by rememberSaveable { mutableStateOf("") }
    val back = remember(viewModel) { { viewModel.showCustomerWelcome() } }
    BackHandler(onBack = back)
    CustomerFrame(onBack = back, eyebrow = "NUOVO ACCOUNT", title = "Crea il tuo account") {
        OwnerField("Email", email, { email = it })
        OwnerField("Password", password, { password = it }, password = true)
        OwnerField("Conferma password", confirmation, { confirmation = it }, password = true)
        CustomerNotice(viewModel)
        OwnerPrimaryButton("Registrati") { viewModel.registerCustomer(email, password, confirmation) }
    }
}

/**
 * Customer sign-in, with a password reset sent to the email typed above (a blank one gets an error).
 * Back returns to the customer welcome.
 */
@Composable
internal fun CustomerLoginScreen(viewModel: MainViewModel) {
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    val back = remember(viewModel) { { viewModel.showCustomerWelcome() } }
    BackHandler(onBack = back)
    CustomerFrame(onBack = back, eyebrow = "BENTORNATO", title = "Accedi al tuo account") {
        OwnerField("Email", email, { email = it })
        OwnerField("Password", password, { password = it }, password = true)
        CustomerNotice(viewModel)
        OwnerPrimaryButton("Accedi") { viewModel.loginCustomer(email, password) }
        TextButton(onClick = { viewModel.requestCustomerPasswordReset(email) }) {
            Text("Password dimenticata?", color = Coral, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * After a customer or owner registration: the address written to and the server's message.
 * There is no back arrow; the button leads to the sign-in for the kind of account just created.
 */
@Composable
internal fun VerifyEmailScreen(viewModel: MainViewModel, email: String, customer: Boolean) {
    val ownerLogin = remember(viewModel) { ShowOwnerLoginAction(viewModel) }
    val signIn: () -> Unit = remember(viewModel, customer) { if (customer) ShowCustomerLoginFunction(viewModel) else { { ownerLogin() } } }
    val message = if (customer) viewModel.customer.message else viewModel.owner.message
    CustomerFrame(onBack = null, eyebrow = "ULTIMO PASSO", title = "Controlla la tua email") {
        Text("Ti abbiamo scritto a", color = Muted)
        Text(email, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        message?.let { Text(it, color = InkSoft, style = MaterialTheme.typography.bodyLarge) }
        Text("Apri il link che trovi nel messaggio per confermare l’indirizzo, poi accedi.", color = InkSoft)
        OwnerPrimaryButton("Vai all’accesso", onClick = signIn)
    }
}

/**
 * The signed-in customer: email and role, sign-out, deletion request, and the favourites with a switch
 * each for offer alerts, reloaded from the server by the refresh button. Opening a favourite leaves the
 * account for the business's page.
 */
@Composable
internal fun CustomerAccountScreen(viewModel: MainViewModel) {
    val close = remember(viewModel) { CustomerAccountCloseFunction(viewModel) }
    val state = viewModel.customer
    BackHandler(onBack = close)
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = close, content = ComposableSingletons.SharedContent.backIcon)
                BrandLockup()
                Spacer(Modifier.weight(1f))
                IconButton(onClick = { viewModel.refreshCustomer() }) {
                    Icon(Icons.Outlined.Refresh, "Aggiorna", tint = Ink)
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Eyebrow("IL TUO ACCOUNT")
                state.state?.account?.let { account ->
                    Text(account.email, color = Ink, fontSize = 24.sp, fontWeight = FontWeight.Black)
                    Text(account.roleLabel, color = Muted)
                }
                CustomerNotice(viewModel)
                OwnerPrimaryButton("Esci", onClick = remember(viewModel) { CustomerAccountLogoutFunction(viewModel) })
                TextButton(onClick = remember(viewModel) { CustomerDeletionRequestFunction(viewModel) }) {
                    Text("Chiedi la cancellazione dell’account", color = Muted)
                }
            }
        }
        item { SectionHeader("I tuoi preferiti", "Tocca un locale per aprirlo, attiva gli avvisi per le sue offerte.") }
        val favorites = state.state?.favorites.orEmpty()
        if (favorites.isEmpty() && state.state != null) item { EmptyBlock("Non hai ancora salvato locali preferiti.") }
        items(favorites, key = { it.business.slug }) { favorite ->
            val slug = favorite.business.slug
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                BusinessCard(
                    business = favorite.business,
                    favorite = slug in viewModel.favoriteSlugs,
                    onOpen = { close(); viewModel.showBusiness(slug) },
                    onFavorite = remember(viewModel, favorite.business) { ToggleFavoriteCallback(viewModel, favorite.business) },
                )
                Row(Modifier.padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Avvisi offerte", color = Ink, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Switch(
                        checked = slug in viewModel.notificationSlugs,
                        onCheckedChange = { viewModel.toggleNotifications(slug, it) },
                    )
                }
            }
        }
    }
}

/**
 * Back arrow (none when onBack is null), brand, eyebrow and title over the screen's own content,
 * scrolling when it is long.
 */
@Composable
private fun CustomerFrame(onBack: (() -> Unit)?, eyebrow: String, title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (onBack != null) IconButton(onClick = onBack, content = ComposableSingletons.SharedContent.backIcon)
            BrandLockup()
        }
        Spacer(Modifier.height(6.dp))
        Eyebrow(eyebrow)
        Text(title, color = Ink, fontSize = 28.sp, lineHeight = 34.sp, fontWeight = FontWeight.Black)
        content()
    }
}

/** The customer state's error or message, and a spinner while a request runs. */
@Composable
private fun CustomerNotice(viewModel: MainViewModel) {
    val state = viewModel.customer
    OwnerNotice(state.error, state.message)
    if (state.loading) LoadingBlock()
}
