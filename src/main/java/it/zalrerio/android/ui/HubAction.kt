package it.zalrerio.android.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Title, body and icon for one entry.
 */
data class HubAction(
    val title: String,
    val body: String,
    val icon: ImageVector,
)
