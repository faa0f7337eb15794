/*
 * Shows one owner notification in a lazy list and animates it in by fading and sliding after a
 * staggered delay. Taps go to the view model's openOwnerNotification.
 */
package it.zalrerio.android.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import it.zalrerio.android.MainViewModel
import it.zalrerio.android.data.OwnerNotification
import kotlinx.coroutines.delay

class OwnerNotificationItem(
    private val items: List<OwnerNotification>,
    private val viewModel: MainViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val notification = items[index]
        // This starts hidden and is keyed on the notification id, so a different notification at
        // this index resets it to hidden and replays the entrance.
        var visible by remember(notification.id) { mutableStateOf(false) }

        LaunchedEffect(notification.id) {
            // Stagger the entrance of the first items
            val delayIndex = index.coerceAtMost(6)
            // The delay grows by 55 ms per index and stops growing at index 6. For example, index
            // 2 waits 110 ms and index 10 waits 330 ms.
            delay(delayIndex.toLong() * 55)
            visible = true
        }

        // The fade runs for 280 ms and the slide for 320 ms, starting a third of the card's height
        // below its final place.
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(tween(durationMillis = 280)) +
                slideInVertically(tween(durationMillis = 320)) { it / 3 },
        ) {
            OwnerNotificationCard(
                item = notification,
                onClick = { viewModel.openOwnerNotification(notification) },
            )
        }
    }
}
