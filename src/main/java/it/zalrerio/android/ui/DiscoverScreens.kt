package it.zalrerio.android.ui

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.zalrerio.android.MainViewModel
import kotlinx.coroutines.launch

/** Short name for the shared composable lambdas, which this file uses often. */
private val shared = ComposableSingletons.SharedContent

/** The visitor’s home: city, search, categories, what is open now, today’s offers, actions. */
@Composable
internal fun DiscoverScreen(viewModel: MainViewModel) {
    val state = viewModel.discover
    val snapshot = HomeSnapshot(state)
    // A plain scrolling column: the sections are few and FeaturedBusinessList composes its cards at once.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        BrandLockup()
        TodayHomeHero(snapshot, viewModel)
        TodaySearchStrip(viewModel)
        TodayCategories(viewModel, snapshot.discoveryCategories)
        state.error?.let { ErrorWithRetry(it, remember(viewModel) { RefreshCallback(viewModel) }) }
        if (state.loading) {
            LoadingBlock()
        } else {
            SectionHeader(title = "Aperti adesso", subtitle = countLabel(state.totalCount))
            FeaturedBusinessList(state.businesses, viewModel, "open")
            TodaySectionActions(viewModel)
            TodayOffers(viewModel, state.offers)
        }
        TodayContent(emptyList(), viewModel)
        TodayHomeActions(viewModel)
    }
}

/** First-time city choice and change of city: by position or from the catalog's cities. */
@Composable
internal fun CityPickerScreen(viewModel: MainViewModel) {
    val state = viewModel.discover
    var search by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Granted (either precision) looks the city up; refused shows the refusal message.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { answers ->
        if (answers.values.any { it }) viewModel.detectCurrentCity() else viewModel.locationPermissionDenied()
    }
    val locate = {
        permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
    val cities = state.catalog?.cities.orEmpty().filter { it.name.contains(search.trim(), ignoreCase = true) }
    // The items above the search field: title, brand, position card, privacy note, header and the optional ones.
    val searchIndex = 5 + listOf(state.locating, state.locationMessage != null, state.error != null).count { it }
    BackHandler(onBack = viewModel::closeCityPicker)
    LazyColumn(
        Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = viewModel::closeCityPicker, content = shared.backIcon)
                shared.changeCityTitle()
            }
        }
        item(content = shared.brandLockupItem)
        item {
            Card(
                onClick = locate,
                colors = CardDefaults.cardColors(containerColor = GoldSoft),
                shape = RoundedCornerShape(20.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    shared.placeIcon()
                    Column {
                        Text("Usa la mia posizione", color = Ink, fontWeight = FontWeight.Black)
                        Text("Riconosciamo la tua città in un attimo.", color = InkSoft, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        if (state.locating) item(content = shared.cityLoadingItem)
        state.locationMessage?.let { message ->
            item {
                Column {
                    Text(message, color = Ink, style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = { scope.launch { listState.animateScrollToItem(searchIndex) } }, content = shared.checkAnotherCityLabel)
                }
            }
        }
        state.error?.let { error -> item { Text(error, color = Coral, style = MaterialTheme.typography.bodyMedium) } }
        item(content = shared.locationPrivacyNoteItem)
        item(content = shared.availableCitiesHeaderItem)
        item {
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                placeholder = shared.citySearchPlaceholder,
                leadingIcon = shared.citySearchLeadingIcon,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        when {
            state.catalog == null && state.loading -> item(content = shared.loadingItem)
            state.catalog == null -> item { OutlinedButton(onClick = viewModel::refresh, content = shared.retryLabel) }
            cities.isEmpty() -> item(content = shared.noMatchingCitiesItem)
            else -> items(cities, key = { it.slug }) { city ->
                Card(
                    onClick = { viewModel.chooseCity(city.slug) },
                    colors = CardDefaults.cardColors(containerColor = if (city.slug == state.selectedCity) GoldSoft else Color.White),
                    shape = RoundedCornerShape(18.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Row(Modifier.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        shared.placeIcon()
                        Column(Modifier.weight(1f)) {
                            Text(city.name, color = Ink, fontWeight = FontWeight.Black)
                            Text("${city.province} · ${city.region}", color = Muted, style = MaterialTheme.typography.bodySmall)
                        }
                        Icon(Icons.Outlined.ChevronRight, contentDescription = null, tint = Muted)
                    }
                }
            }
        }
    }
}

/** The searchable, filterable list of the city's businesses, or the signed-in customer's favourites. */
@Composable
internal fun AllBusinessesScreen(viewModel: MainViewModel) {
    val state = viewModel.discover
    val categories = state.catalog?.categories.orEmpty()
    val businesses = if (state.favoritesOnly) viewModel.customer.state?.favorites.orEmpty().map { it.business } else state.businesses
    val categoryItem = CategoryItemContent(categories, state, viewModel)
    val businessItem = BusinessItemContent(businesses, viewModel)
    val back = remember(viewModel) { BackToDiscoverCallback(viewModel) }
    val submit = remember(viewModel) { SubmitSearchCallback(viewModel) }
    BackHandler(onBack = back)
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = back, content = shared.backToHomeIcon)
                Text(
                    if (state.favoritesOnly) "I tuoi preferiti" else "Esercizi",
                    color = Ink,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = remember(viewModel) { OpenCityPickerCallback(viewModel) }, content = shared.changeCityIcon)
            }
        }
        if (!state.favoritesOnly) {
            item {
                OutlinedTextField(
                    value = state.query,
                    onValueChange = remember(viewModel) { UpdateQueryCallback(viewModel) },
                    placeholder = { Text("Cerca per nome o categoria") },
                    leadingIcon = shared.searchLeadingIcon,
                    trailingIcon = { IconButton(onClick = submit, content = shared.searchSubmitIcon) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { submit() }),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(categories.size, contentType = CategoryContentTypeMapper(DefaultCategoryContentType, categories)) { categoryItem(this, it) }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    WarmFilterChip("Aperti ora", state.openNow, remember(viewModel) { ToggleOpenNowCallback(viewModel) })
                    WarmFilterChip("Con offerta", state.withOffer, remember(viewModel) { ToggleWithOfferCallback(viewModel) })
                    TextButton(onClick = remember(viewModel) { ClearFiltersCallback(viewModel) }, content = shared.resetLabel)
                }
            }
        }
        // The count is the server's total for these filters, not the length of the page shown;
        // with favourites only, it is the number of favourites.
        item { Text(countLabel(if (state.favoritesOnly) businesses.size else state.totalCount), color = Muted, fontWeight = FontWeight.Bold) }
        if (!state.favoritesOnly && state.loading) {
            item(content = shared.listLoadingItem)
        } else {
            state.error?.takeUnless { state.favoritesOnly }?.let { error -> item { ErrorWithRetry(error, submit) } }
            items(businesses.size, contentType = ItemContentTypeMapper(DefaultItemContentType, businesses)) { businessItem(this, it) }
            if (businesses.isEmpty()) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        shared.emptySearchIcon()
                        Text(
                            if (state.favoritesOnly) "Non hai ancora salvato nessuna attività." else "Nessun esercizio corrisponde alla ricerca.",
                            color = Muted,
                        )
                    }
                }
            }
        }
    }
}

/** An error in coral with a retry button: the home retries its refresh, the list its search. */
@Composable
private fun ErrorWithRetry(message: String, onRetry: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(message, color = Coral, style = MaterialTheme.typography.bodyMedium)
        OutlinedButton(onClick = onRetry, content = shared.retryLabel)
    }
}

/** Italian count of businesses, singular for one ("1 esercizio") and plural otherwise. */
private fun countLabel(count: Int) = if (count == 1) "1 esercizio" else "$count esercizi"
