package it.zalrerio.android.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AddBusiness
import androidx.compose.material.icons.outlined.LocalOffer
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.RestaurantMenu
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.zalrerio.android.MainViewModel
import it.zalrerio.android.data.OwnerBusiness

/**
 * The owner's home: notifications and account, a greeting, the business card or an invitation to create
 * one, then a card per section. Content sections show only once a business exists; the plan card always.
 */
@Composable
internal fun OwnerHubScreen(viewModel: MainViewModel) {
    val state = viewModel.owner
    val dashboard = state.dashboard
    val business = dashboard?.business
    val subscription = dashboard?.subscription
    val planTitle = if (subscription?.hasAccess == true) "Il tuo abbonamento" else "Attiva l’abbonamento"
    val actions = listOfNotNull(
        HubAction("Scheda attività", "Nome, indirizzo, contatti e servizi", Icons.Outlined.Storefront).takeIf { business != null },
        HubAction("Foto", "Copertina, logo e galleria", Icons.Outlined.PhotoLibrary).takeIf { business != null },
        HubAction("Orari", "Orari settimanali e giorni speciali", Icons.Outlined.Schedule).takeIf { business != null },
        HubAction("Menù", "Sezioni, piatti, prezzi e allergeni", Icons.Outlined.RestaurantMenu).takeIf { business != null },
        HubAction("Offerte", "Le promozioni che vedono i clienti", Icons.Outlined.LocalOffer).takeIf { business != null },
        HubAction(planTitle, "Stato: ${subscription?.statusLabel ?: "non disponibile"}", Icons.Outlined.WorkspacePremium),
    )
    val actionItem = remember(actions, viewModel, planTitle) { HubActionItem(actions, viewModel, planTitle) }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BrandLockup()
                Spacer(Modifier.weight(1f))
                IconButton(onClick = remember(viewModel) { ShowOwnerNotificationsAction(viewModel) }) {
                    BadgedBox(badge = {
                        val unread = dashboard?.notificationUnreadCount ?: 0
                        if (unread > 0) Badge(containerColor = Coral) { Text("$unread") }
                    }) { Icon(Icons.Outlined.Notifications, contentDescription = "Notifiche", tint = Ink) }
                }
                IconButton(onClick = remember(viewModel) { ShowOwnerAccountAction(viewModel) }) {
                    Icon(Icons.Outlined.AccountCircle, contentDescription = "Account", tint = Ink)
                }
            }
        }
        item {
            Eyebrow("SPAZIO ATTIVITÀ")
            Text(
                dashboard?.account?.firstName?.takeIf { it.isNotBlank() }?.let { "Ciao, $it" } ?: "La tua attività",
                color = Ink, fontSize = 28.sp, fontWeight = FontWeight.Black,
            )
        }
        item { OwnerNotice(state.error, state.message) }
        when {
            dashboard == null -> item { if (state.loading) LoadingBlock() }
            business == null -> item {
                TodayEmptyState(
                    text = "Non hai ancora una scheda: creala per farti trovare dai clienti della tua città.",
                    icon = Icons.Outlined.AddBusiness,
                    actionLabel = "Crea la tua attività",
                    onAction = remember(viewModel) { StartBusinessWizardAction(viewModel) },
                )
            }
            else -> item { BusinessDashboardCard(viewModel, business, subscription?.statusLabel) }
        }
        items(
            count = actions.size,
            key = OwnerHubKeyItems({ it.title }, actions),
            contentType = OwnerHubContentTypeItems(OwnerHubDefaultContentType, actions),
        ) { index -> actionItem(this, index) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = remember(viewModel) { RefreshOwnerAction(viewModel) }) { Text("Aggiorna", color = Coral) }
                TextButton(onClick = remember(viewModel) { OwnerHubChooseVisitorAction(viewModel) }) { Text("Modalità visitatore", color = Ink) }
            }
        }
    }
}

/** Name, status, published or hidden, completion with what is missing, subscription; publish/hide and review. */
@Composable
private fun BusinessDashboardCard(viewModel: MainViewModel, business: OwnerBusiness, subscriptionLabel: String?) {
    val loading = viewModel.owner.loading
    Card(
        colors = CardDefaults.cardColors(containerColor = Color.White),
        shape = RoundedCornerShape(20.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(business.name, color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text("${business.statusLabel} · ${if (business.published) "Pubblicata" else "Nascosta"}", color = InkSoft, fontWeight = FontWeight.Bold)
            Text("Scheda completa al ${business.completion}%", color = Muted, style = MaterialTheme.typography.bodySmall)
            LinearProgressIndicator(progress = { business.completion / 100f }, color = Coral, trackColor = Sand, modifier = Modifier.fillMaxWidth())
            if (business.missing.isNotEmpty()) {
                Text("Manca: ${business.missing.joinToString(", ")}", color = InkSoft, style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = remember(viewModel) { CompleteBusinessCardAction(viewModel) }) { Text("Completa la scheda", color = Coral) }
            }
            Text("Abbonamento: ${subscriptionLabel ?: "non disponibile"}", color = InkSoft, style = MaterialTheme.typography.bodyMedium)
            Button(
                onClick = remember(viewModel) { ToggleBusinessPublishedAction(viewModel) },
                enabled = !loading,
                colors = ButtonDefaults.buttonColors(containerColor = if (business.published) Ink else Coral),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (business.published) "Nascondi la scheda" else "Pubblica la scheda", fontWeight = FontWeight.Bold) }
            if (business.status != "pending") {
                OutlinedButton(
                    onClick = remember(viewModel) { SubmitBusinessForReviewAction(viewModel) },
                    enabled = !loading,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Invia alla revisione", color = Ink, fontWeight = FontWeight.Bold) }
            }
        }
    }
}

/** Frame of the owner's utility screens: back to the hub (button and system key), title, content. */
@Composable
private fun OwnerUtilityFrame(viewModel: MainViewModel, eyebrow: String, title: String, content: @Composable ColumnScope.() -> Unit) {
    val close = remember(viewModel) { CloseOwnerUtilityAction(viewModel) }
    BackHandler { close() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row { IconButton(onClick = { close() }, content = ComposableSingletons.SharedContent.backIcon) }
        Eyebrow(eyebrow)
        Text(title, color = Ink, fontSize = 28.sp, fontWeight = FontWeight.Black)
        if (viewModel.owner.dashboard == null) LoadingBlock() else content()
    }
}

/** A muted label over its value in bold, for the account and plan screens. */
@Composable
private fun OwnerInfoLine(label: String, value: String) {
    Column {
        Text(label, color = Muted, style = MaterialTheme.typography.labelMedium)
        Text(value, color = Ink, fontWeight = FontWeight.Bold)
    }
}

/**
 * Email, name when given, role and the biometric unlock switch, then account deletion and logout.
 * Deletion is only requested here; the server's answer shows as the owner's message.
 */
@Composable
internal fun OwnerAccountScreen(viewModel: MainViewModel) {
    val state = viewModel.owner
    OwnerUtilityFrame(viewModel, "ACCOUNT", "Il tuo account") {
        val account = state.dashboard!!.account
        OwnerInfoLine("Email", account.email)
        "${account.firstName} ${account.lastName}".trim().takeIf { it.isNotEmpty() }?.let { OwnerInfoLine("Nome", it) }
        OwnerInfoLine("Ruolo", account.roleLabel)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Sblocco biometrico", color = Ink, fontWeight = FontWeight.Bold)
                Text("Chiede impronta o volto quando torni nell’app.", color = Muted, style = MaterialTheme.typography.bodySmall)
            }
            Switch(checked = viewModel.biometricEnabled, onCheckedChange = remember(viewModel) { UpdateBiometricEnabledAction(viewModel) })
        }
        OwnerNotice(state.error, state.message)
        OutlinedButton(onClick = viewModel::requestAccountDeletion, enabled = !state.loading, modifier = Modifier.fillMaxWidth()) {
            Text("Chiedi la cancellazione dell’account", color = Coral)
        }
        Button(
            onClick = remember(viewModel) { LogoutOwnerAction(viewModel) },
            colors = ButtonDefaults.buttonColors(containerColor = Ink),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Esci", fontWeight = FontWeight.Bold) }
    }
}

/**
 * Plan status, access and end of the current period, or a note when the account has no plan. The plan is
 * managed on the web: the button opens its page outside the app.
 */
@Composable
internal fun OwnerSubscriptionScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    OwnerUtilityFrame(viewModel, "ABBONAMENTO", "Il tuo piano") {
        val subscription = viewModel.owner.dashboard!!.subscription
        if (subscription == null) {
            EmptyBlock("Nessun abbonamento per questo account.")
        } else {
            OwnerInfoLine("Stato", subscription.statusLabel)
            OwnerInfoLine(
                "Accesso",
                if (subscription.hasAccess) "Sì, il piano è attivo" else "No: attiva il piano per mostrare la tua attività",
            )
            OwnerInfoLine("Valido fino al", subscription.currentPeriodEnd ?: "—")
            Button(
                onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(subscription.manageUrl))) },
                colors = ButtonDefaults.buttonColors(containerColor = Coral),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Gestisci l’abbonamento", fontWeight = FontWeight.Bold) }
        }
    }
}
