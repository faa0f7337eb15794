package it.zalrerio.android.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.zalrerio.android.R
import it.zalrerio.android.data.BusinessImage
import it.zalrerio.android.data.OfferDraft
import java.time.LocalDate

/** Chip of the owner editors: ink when selected, so the choice reads apart from coral actions. */
@Composable
internal fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, fontWeight = FontWeight.SemiBold) },
        shape = CircleShape,
        colors = FilterChipDefaults.filterChipColors(
            labelColor = experienceInk,
            selectedContainerColor = experienceInk,
            selectedLabelColor = Color.White,
        ),
    )
}

/** Chip of the visitor filters: coral when selected, sand otherwise. */
@Composable
internal fun WarmFilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, fontWeight = FontWeight.Bold) },
        shape = CircleShape,
        border = null,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Sand,
            labelColor = Ink,
            selectedContainerColor = Coral,
            selectedLabelColor = Color.White,
        ),
    )
}

/** The app's mark beside its name, heading the start, visitor, customer and owner screens. */
@Composable
internal fun BrandLockup() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Image(painterResource(R.drawable.ic_oquino_mark), contentDescription = null, modifier = Modifier.size(36.dp))
        Text(stringResource(R.string.app_name), color = Ink, fontSize = 22.sp, fontWeight = FontWeight.Black)
    }
}

/** Small spaced coral caption set above a screen's or section's title. */
@Composable
internal fun Eyebrow(text: String) {
    Text(text, color = Coral, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Black, letterSpacing = 1.4.sp)
}

/** A centred coral spinner shown while something loads. */
@Composable
internal fun LoadingBlock() {
    Box(Modifier.fillMaxWidth().padding(28.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Coral)
    }
}

/** A sand panel with a muted line that says why a list has nothing to show. */
@Composable
internal fun EmptyBlock(text: String) {
    Surface(shape = RoundedCornerShape(18.dp), color = SurfaceAlt, modifier = Modifier.fillMaxWidth()) {
        Text(text, color = Muted, modifier = Modifier.padding(18.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

/** Bold section title; the muted subtitle below it is left out when blank. */
@Composable
internal fun SectionHeader(title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Black)
        if (subtitle.isNotBlank()) Text(subtitle, color = Muted, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Card for a section with nothing to show (a home section, the hub without a business): icon,
 * explanation and one action that leads elsewhere, so an empty section still offers a way on.
 */
@Composable
internal fun TodayEmptyState(text: String, icon: ImageVector, actionLabel: String, onAction: () -> Unit) {
    Card(
        colors = CardDefaults.cardColors(containerColor = SurfaceAlt),
        shape = RoundedCornerShape(18.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(icon, contentDescription = null, tint = Coral)
            Text(text, color = InkSecondary, style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = onAction) { Text(actionLabel, color = Coral, fontWeight = FontWeight.Bold) }
        }
    }
}

/** Shows a business picture, its full size first, the thumbnail when that is missing, with its alt text. */
@Composable
fun BrandImage(image: BusinessImage?, modifier: Modifier = Modifier) {
    BrandImage(url = image?.url ?: image?.thumbnailUrl, contentDescription = image?.altText, modifier = modifier)
}

/** Loads url in the background; a plain sand block stands in until it arrives, and stays when there is none. */
@Composable
internal fun BrandImage(url: String?, contentDescription: String?, modifier: Modifier = Modifier) {
    val bitmap by produceState<Bitmap?>(null, url) { value = url?.let { loadRemoteBitmap(it) } }
    val loaded = bitmap
    if (loaded == null) {
        Box(modifier.background(Sand))
    } else {
        Image(loaded.asImageBitmap(), contentDescription, modifier, contentScale = ContentScale.Crop)
    }
}

/**
 * Sets the period and, for the fixed ones, dates from today: "day" is today, "week" seven days,
 * "month" one month; any other period ("custom") keeps the dates typed in the draft.
 */
internal fun applyOfferPeriod(draft: OfferDraft, periodType: String): OfferDraft {
    val today = LocalDate.now()
    val end = when (periodType) {
        "day" -> today
        "week" -> today.plusDays(6)
        "month" -> today.plusMonths(1).minusDays(1)
        else -> return draft.copy(periodType = periodType)
    }
    return draft.copy(periodType = periodType, startsAt = today.toString(), endsAt = end.toString())
}
