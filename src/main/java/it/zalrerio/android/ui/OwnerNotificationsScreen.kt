package it.zalrerio.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.zalrerio.android.MainViewModel
import it.zalrerio.android.data.OwnerNotification

/** The owner's notification feed: unread ones are marked, a tap opens one where its action says. */
@Composable
internal fun OwnerNotificationsScreen(viewModel: MainViewModel) {
    val state = viewModel.ownerNotifications
    val close = remember(viewModel) { CloseOwnerUtilityAction(viewModel) }
    val refresh = remember(viewModel) { RefreshOwnerNotificationsAction(viewModel) }
    val items = state.notifications
    val notificationItem = remember(items, viewModel) { OwnerNotificationItem(items, viewModel) }
    BackHandler { close() }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { close() }) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Indietro", tint = experienceInk)
                }
                Column(Modifier.weight(1f)) {
                    Eyebrow("AGGIORNAMENTI")
                    Text("Notifiche", color = experienceInk, fontSize = 26.sp, fontWeight = FontWeight.Black)
                }
                IconButton(onClick = { refresh() }) {
                    Icon(Icons.Outlined.Refresh, contentDescription = "Aggiorna", tint = experienceInk)
                }
            }
        }
        item {
            Text(
                if (state.unreadCount > 0) "Da leggere: ${state.unreadCount}" else "Hai letto tutto",
                color = experienceMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        state.error?.let { error -> item { Text(error, color = experienceCoral) } }
        when {
            state.loading && items.isEmpty() -> item { LoadingBlock() }
            items.isEmpty() -> item { EmptyBlock("Nessuna notifica per ora.") }
        }
        items(
            count = items.size,
            key = OwnerNotificationsKey({ _, notification -> (notification as OwnerNotification).id }, items)::invoke,
            contentType = OwnerNotificationsContentType(items)::invoke,
        ) { index -> notificationItem(this, index) }
    }
}
