package it.zalrerio.android.ui

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.zalrerio.android.MainViewModel
import it.zalrerio.android.OwnerContentUiState
import it.zalrerio.android.data.OpeningHourDraft
import it.zalrerio.android.data.OwnerImage
import it.zalrerio.android.data.SpecialHourDraft
import java.time.LocalDate
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** Short day names from Monday; an interval saves a day's position in this list, 0 being Monday. */
private val weekdays = listOf("Lun", "Mar", "Mer", "Gio", "Ven", "Sab", "Dom")

/** Photo kinds as pairs of the value sent with the upload and the chip label. */
private val imageKinds = listOf("cover" to "Copertina", "logo" to "Logo", "gallery" to "Galleria")

/**
 * Weekly intervals and special days, edited here from the saved ones and saved together; the
 * saved content replaces the edits once it lands.
 */
@Composable
internal fun OwnerHoursScreen(viewModel: MainViewModel) {
    val state = viewModel.ownerContent
    val data = state.data
    val close = remember(viewModel) { CloseOwnerContentAction(viewModel) }
    val periods = remember(data) {
        data?.openingHours.orEmpty().map { OpeningHourDraft(it.weekday, it.startTime, it.endTime) }.toMutableStateList()
    }
    val specials = remember(data) {
        data?.specialHours.orEmpty().map { SpecialHourDraft(it.date, it.closed, it.startTime, it.endTime, it.note) }.toMutableStateList()
    }
    BackHandler(onBack = close)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { OwnerContentHeader("Orari di apertura", close) }
        if (data == null) {
            item { OwnerContentStatus(state, viewModel) }
            return@LazyColumn
        }
        item { SectionHeader("Orari settimanali", "Più fasce nello stesso giorno per le pause.") }
        itemsIndexed(periods) { index, period ->
            OwnerEditorCard {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    weekdays.forEachIndexed { day, label ->
                        ChoiceChip(label, period.weekday == day) { periods[index] = period.copy(weekday = day) }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ContentField("Apertura", period.startTime, Modifier.weight(1f)) { periods[index] = period.copy(startTime = it) }
                    ContentField("Chiusura", period.endTime, Modifier.weight(1f)) { periods[index] = period.copy(endTime = it) }
                    IconButton(onClick = { periods.removeAt(index) }, content = OwnerContentSingletons.removePeriodIcon)
                }
            }
        }
        item {
            OutlinedButton(
                onClick = { periods += OpeningHourDraft(0, "09:00", "18:00") },
                content = OwnerContentSingletons.addPeriodLabel,
            )
        }
        item { SectionHeader("Giorni speciali", "Chiusure e orari diversi da quelli di ogni settimana.") }
        itemsIndexed(specials) { index, special ->
            OwnerEditorCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ContentField("Data (AAAA-MM-GG)", special.date, Modifier.weight(1f)) { specials[index] = special.copy(date = it) }
                    IconButton(onClick = { specials.removeAt(index) }, content = OwnerContentSingletons.removeSpecialDayIcon)
                }
                Row(
                    Modifier.toggleable(special.closed, role = Role.Switch) { specials[index] = special.copy(closed = it) },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Switch(checked = special.closed, onCheckedChange = null)
                    Text("Chiuso tutto il giorno", color = Ink)
                }
                if (!special.closed) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ContentField("Apertura", special.startTime, Modifier.weight(1f)) { specials[index] = special.copy(startTime = it) }
                        ContentField("Chiusura", special.endTime, Modifier.weight(1f)) { specials[index] = special.copy(endTime = it) }
                    }
                }
                ContentField("Nota", special.note, Modifier.fillMaxWidth()) { specials[index] = special.copy(note = it) }
            }
        }
        item {
            OutlinedButton(
                onClick = { specials += SpecialHourDraft(LocalDate.now().toString()) },
                content = OwnerContentSingletons.addSpecialDayLabel,
            )
        }
        item { OwnerContentStatus(state, viewModel) }
        item {
            Button(
                onClick = { viewModel.saveOwnerSchedule(periods.toList(), specials.toList()) },
                enabled = !state.loading,
                colors = ButtonDefaults.buttonColors(containerColor = Coral),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (state.loading) "Salvataggio…" else "Salva orari", fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * The photos with their kind, and the editor of a picked one: kind, alt text, caption, focal point
 * and zoom, shown on the preview as they will be cropped.
 */
@Composable
internal fun OwnerImagesScreen(viewModel: MainViewModel) {
    val state = viewModel.ownerContent
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val close = remember(viewModel) { CloseOwnerContentAction(viewModel) }
    val pendingImage = remember { mutableStateOf<Triple<ByteArray, String, String>?>(null) }
    val focalX = remember { mutableStateOf(50f) }
    val focalY = remember { mutableStateOf(50f) }
    val cropZoom = remember { mutableStateOf(100f) }
    val kind = remember { mutableStateOf("gallery") }
    var altText by remember { mutableStateOf("") }
    var caption by remember { mutableStateOf("") }
    var toDelete by remember { mutableStateOf<OwnerImage?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickOwnerImage(context, uri, pendingImage, focalX, focalY, cropZoom) }
    }
    // An uploaded image leaves the editor for the list.
    LaunchedEffect(state.message) {
        if (state.message == "Immagine caricata.") {
            pendingImage.value = null
            altText = ""
            caption = ""
        }
    }
    BackHandler(onBack = close)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { OwnerContentHeader("Foto", close) }
        item {
            Button(
                onClick = { picker.launch("image/*") },
                colors = ButtonDefaults.buttonColors(containerColor = Ink),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Scegli una foto", fontWeight = FontWeight.Bold) }
        }
        pendingImage.value?.let { image ->
            item {
                OwnerEditorCard {
                    ImagePreview(image.first, altText, focalX.value, focalY.value, cropZoom.value)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        val chip = OwnerImagesItem(imageKinds, kind)
                        items(
                            imageKinds.size,
                            key = OwnerImagesKeyAt({ it.first }, imageKinds),
                            contentType = OwnerImagesContentTypeAt(OwnerImagesNullContentType, imageKinds),
                        ) { chip(this, it) }
                    }
                    ContentField("Testo alternativo", altText, Modifier.fillMaxWidth()) { altText = it }
                    ContentField("Didascalia", caption, Modifier.fillMaxWidth()) { caption = it }
                    PercentSlider("Punto focale orizzontale", focalX, 0f..100f)
                    PercentSlider("Punto focale verticale", focalY, 0f..100f)
                    PercentSlider("Zoom", cropZoom, 100f..200f)
                    OwnerContentStatus(state, viewModel)
                    Button(
                        onClick = {
                            viewModel.uploadOwnerImage(
                                image.first, image.second, image.third, kind.value, altText, caption,
                                focalX.value.roundToInt(), focalY.value.roundToInt(), cropZoom.value.roundToInt(),
                            )
                        },
                        enabled = !state.loading,
                        colors = ButtonDefaults.buttonColors(containerColor = Coral),
                        modifier = Modifier.fillMaxWidth(),
                        content = OwnerContentSingletons.uploadCropLabel,
                    )
                }
            }
        }
        if (pendingImage.value == null) item { OwnerContentStatus(state, viewModel) }
        val images = state.data?.images.orEmpty()
        if (state.data != null && images.isEmpty()) item { EmptyBlock("Nessuna foto: aggiungi copertina, logo e galleria.") }
        items(images, key = { it.id }) { image ->
            OwnerEditorCard {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    BrandImage(image.thumbnailUrl ?: image.url, image.altText, Modifier.size(72.dp).clip(RoundedCornerShape(14.dp)))
                    Column(Modifier.weight(1f)) {
                        Text(image.kindLabel, color = Ink, fontWeight = FontWeight.Black)
                        if (image.altText.isNotBlank()) Text(image.altText, color = InkSoft)
                        if (image.caption.isNotBlank()) Text(image.caption, color = Muted, fontSize = 13.sp)
                    }
                    IconButton(onClick = { toDelete = image }, content = OwnerContentSingletons.deleteImageIcon)
                }
            }
        }
    }
    toDelete?.let { image ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text("Eliminare la foto?") },
            text = { Text("${image.kindLabel}: la foto non sarà più visibile ai clienti.") },
            confirmButton = {
                TextButton(
                    onClick = { toDelete = null; viewModel.deleteOwnerImage(image.id) },
                    content = OwnerContentSingletons.confirmDeleteLabel,
                )
            },
            dismissButton = { TextButton(onClick = { toDelete = null }, content = OwnerContentSingletons.cancelDeleteLabel) },
        )
    }
}

/** Back arrow beside the business eyebrow and the screen's title, atop the hours and photos screens. */
@Composable
private fun OwnerContentHeader(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack, content = OwnerContentSingletons.backIcon)
        Column {
            Eyebrow("LA TUA ATTIVITÀ")
            Text(title, color = Ink, fontSize = 24.sp, fontWeight = FontWeight.Black)
        }
    }
}

/**
 * Loading while nothing has loaded yet, else the error (with a retry when there is no content), else the
 * last message.
 */
@Composable
private fun OwnerContentStatus(state: OwnerContentUiState, viewModel: MainViewModel) {
    when {
        state.loading && state.data == null -> LoadingBlock()
        state.error != null -> Column {
            Text(state.error, color = Coral, fontWeight = FontWeight.Bold)
            if (state.data == null) TextButton(onClick = viewModel::refreshOwnerContent) { Text("Riprova", color = Ink) }
        }
        state.message != null -> Text(state.message, color = InkSoft, fontWeight = FontWeight.Bold)
    }
}

/** White rounded card stacking the fields of one interval, special day or photo. */
@Composable
private fun OwnerEditorCard(content: @Composable () -> Unit) {
    Card(
        colors = CardDefaults.cardColors(containerColor = Color.White),
        shape = RoundedCornerShape(18.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }
}

/** Single-line text field; the modifier is the caller's, so two fields can share a row by weight. */
@Composable
private fun ContentField(label: String, value: String, modifier: Modifier, onValueChange: (String) -> Unit) {
    OutlinedTextField(value = value, onValueChange = onValueChange, label = { Text(label) }, singleLine = true, modifier = modifier)
}

/**
 * Slider writing straight into [value], with the label and the rounded value as a percentage above it.
 * The photo editor uses 0–100 for the focal point and 100–200 for the zoom.
 */
@Composable
private fun PercentSlider(label: String, value: MutableState<Float>, range: ClosedFloatingPointRange<Float>) {
    Column {
        Text("$label: ${value.value.roundToInt()}%", color = InkSoft, fontSize = 13.sp)
        Slider(
            value = value.value,
            onValueChange = { value.value = it },
            valueRange = range,
            colors = SliderDefaults.colors(thumbColor = Coral, activeTrackColor = Coral, inactiveTrackColor = Sand),
        )
    }
}

/**
 * The picked image as it will be cropped: zoomed around the focal point, which stays in frame. Bytes that
 * do not decode leave an empty sand-coloured frame.
 */
@Composable
private fun ImagePreview(bytes: ByteArray, description: String, focalX: Float, focalY: Float, zoom: Float) {
    val bitmap = remember(bytes) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
    val frame = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(16.dp))
    if (bitmap == null) {
        Box(frame.background(Sand))
    } else {
        Image(
            bitmap.asImageBitmap(),
            description,
            frame.graphicsLayer {
                scaleX = zoom / 100f
                scaleY = zoom / 100f
                transformOrigin = TransformOrigin(focalX / 100f, focalY / 100f)
            },
            alignment = BiasAlignment(focalX / 50f - 1f, focalY / 50f - 1f),
            contentScale = ContentScale.Crop,
        )
    }
}
