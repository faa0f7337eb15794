/*
 * Renders the string at a given index as a flat pill with fully rounded ends, for use as lazy list
 * item content.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ServicePillItem(
    private val items: List<String>,
) {
    // Renders one service name as a rounded pill.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or List.get throws IndexOutOfBoundsException.
        val service = items[index]
        // Zero elevations keep the pill flat, with no tonal tint or shadow.
        Surface(
            shape = CircleShape,
            color = Sand,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
        ) {
            // The padding sits inside the Surface, so it sizes the pill around the text.
            Text(
                text = service,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                color = Ink,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
            )
        }
    }

}
