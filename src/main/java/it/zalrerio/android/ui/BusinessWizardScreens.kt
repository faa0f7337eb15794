package it.zalrerio.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.zalrerio.android.MainViewModel
import it.zalrerio.android.data.BusinessDraft
import it.zalrerio.android.data.OwnerCatalog

/** Price ranges as pairs of saved value and chip label: the draft keeps only the euro signs. */
private val priceRanges = listOf("€" to "€ · Conveniente", "€€" to "€€ · Nella media", "€€€" to "€€€ · Ricercato")

/**
 * The business card in two steps: 0 identity, 1 services. Back goes from step 1 to step 0, and from
 * step 0 closes the wizard; the draft lives in the view model until it is saved.
 */
@Composable
internal fun BusinessWizardScreen(viewModel: MainViewModel, step: Int) {
    val owner = viewModel.owner
    val draft = owner.draft
    val back = { if (step > 0) viewModel.setBusinessWizardStep(step - 1) else viewModel.closeBusinessWizard() }
    val identityUpdate = remember(viewModel) { IdentityStepDraftUpdate(viewModel) }
    val servicesUpdate = remember(viewModel) { ServicesStepDraftUpdate(viewModel) }
    val toggleUpdate = remember(viewModel) { ServicesStepToggleDraftUpdate(viewModel) }
    BackHandler(onBack = back)
    LazyColumn(
        Modifier.fillMaxSize(),
        // Each step opens at its top.
        state = remember(step) { LazyListState() },
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = back, content = ComposableSingletons.SharedContent.backIcon)
                Column(Modifier.weight(1f)) {
                    Eyebrow("PASSO ${step + 1} DI 2")
                    Text(
                        if (owner.dashboard?.business == null) "Nuova attività" else "Modifica la scheda",
                        color = Ink,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Black,
                    )
                }
                TextButton(onClick = viewModel::closeBusinessWizard) { Text("Chiudi", color = Muted) }
            }
        }
        if (step == 0) {
            identityStep(draft, owner.dashboard?.catalog ?: OwnerCatalog(emptyList(), emptyList()), identityUpdate)
        } else {
            servicesStep(draft, servicesUpdate, toggleUpdate)
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                owner.error?.let { Text(it, color = Coral, fontWeight = FontWeight.Bold) }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (step > 0) {
                        OutlinedButton(onClick = back, modifier = Modifier.weight(1f)) { Text("Indietro", color = Ink) }
                    }
                    Button(
                        onClick = { if (step == 0) viewModel.setBusinessWizardStep(1) else viewModel.saveBusiness() },
                        enabled = !owner.loading,
                        colors = ButtonDefaults.buttonColors(containerColor = Coral),
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(
                            when {
                                step == 0 -> "Avanti"
                                owner.loading -> "Salvataggio…"
                                else -> "Salva la scheda"
                            },
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Step 0: name, city, main and other categories, descriptions and address. Cities and categories come
 * from the catalog as chip rows; each edit hands [update] a new copy of the draft.
 */
private fun LazyListScope.identityStep(draft: BusinessDraft, catalog: OwnerCatalog, update: (BusinessDraft) -> Unit) {
    val cities = catalog.cities
    // The main category is left out of the secondary ones.
    val secondary = catalog.categories.filter { it.slug != draft.category }
    item { WizardField("Nome dell’attività", draft.name) { update(draft.copy(name = it)) } }
    item {
        WizardSection("Città") {
            val content = IdentityCityItemContent(cities, draft, update)
            items(cities.size, contentType = IdentityCityItemContentType(IdentityCityItemContentTypeDefault, cities)) {
                content.invoke(this, it)
            }
        }
    }
    item {
        WizardSection("Categoria principale") {
            val content = IdentityCategoryItemContent(catalog.categories, draft, update)
            items(
                catalog.categories.size,
                contentType = IdentityCategoryItemContentType(IdentityCategoryItemContentTypeDefault, catalog.categories),
            ) { content.invoke(this, it) }
        }
    }
    item {
        WizardSection("Altre categorie") {
            val content = IdentityStepItem(secondary, draft, update)
            items(
                secondary.size,
                key = IdentityStepKeyItems({ it.slug }, secondary),
                contentType = IdentityStepContentTypeItems(IdentityStepDefaultContentType, secondary),
            ) { content(this, it) }
        }
    }
    item { WizardField("Descrizione breve", draft.shortDescription) { update(draft.copy(shortDescription = it)) } }
    item {
        WizardField("Descrizione completa", draft.description, singleLine = false) { update(draft.copy(description = it)) }
    }
    item { WizardField("Indirizzo", draft.address) { update(draft.copy(address = it)) } }
    item {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            WizardField("CAP", draft.postalCode, Modifier.weight(1f), KeyboardType.Number) {
                update(draft.copy(postalCode = it))
            }
            WizardField("Provincia", draft.province, Modifier.weight(1f)) { update(draft.copy(province = it)) }
        }
    }
}

/**
 * Step 1: contacts and links, the price range, then services and meals as switches. Fields and price
 * chips report through [update], switches through [toggleUpdate]; both reach the same draft.
 */
private fun LazyListScope.servicesStep(
    draft: BusinessDraft,
    update: (BusinessDraft) -> Unit,
    toggleUpdate: (BusinessDraft) -> Unit,
) {
    item { WizardField("Telefono", draft.phone, type = KeyboardType.Phone) { update(draft.copy(phone = it)) } }
    item { WizardField("WhatsApp", draft.whatsapp, type = KeyboardType.Phone) { update(draft.copy(whatsapp = it)) } }
    item { WizardField("Email pubblica", draft.publicEmail, type = KeyboardType.Email) { update(draft.copy(publicEmail = it)) } }
    item { WizardField("Sito web", draft.website, type = KeyboardType.Uri) { update(draft.copy(website = it)) } }
    item { WizardField("Instagram", draft.instagram) { update(draft.copy(instagram = it)) } }
    item { WizardField("Facebook", draft.facebook) { update(draft.copy(facebook = it)) } }
    item { WizardField("Link Just Eat", draft.justEatUrl, type = KeyboardType.Uri) { update(draft.copy(justEatUrl = it)) } }
    item { WizardField("Link Deliveroo", draft.deliverooUrl, type = KeyboardType.Uri) { update(draft.copy(deliverooUrl = it)) } }
    item {
        WizardSection("Fascia di prezzo") {
            val option = ServicesStepOptionItem(priceRanges, draft, update)
            items(
                priceRanges.size,
                key = ServicesStepKey({ it!! }, priceRanges)::invoke,
                contentType = ServicesStepItemContentType(ServicesStepContentType::invoke, priceRanges),
            ) { option(this, it) }
        }
    }
    val amenities = listOf(
        ToggleSpec("Accessibile", draft.accessibility) { toggleUpdate(draft.copy(accessibility = !draft.accessibility)) },
        ToggleSpec("Posti al chiuso", draft.indoorSeating) { toggleUpdate(draft.copy(indoorSeating = !draft.indoorSeating)) },
        ToggleSpec("Posti all’aperto", draft.outdoorSeating) { toggleUpdate(draft.copy(outdoorSeating = !draft.outdoorSeating)) },
        ToggleSpec("Da asporto", draft.takeaway) { toggleUpdate(draft.copy(takeaway = !draft.takeaway)) },
        ToggleSpec("Consegna a domicilio", draft.externalDelivery) { toggleUpdate(draft.copy(externalDelivery = !draft.externalDelivery)) },
        ToggleSpec("Wi-Fi", draft.wifi) { toggleUpdate(draft.copy(wifi = !draft.wifi)) },
        ToggleSpec("Animali ammessi", draft.petsAllowed) { toggleUpdate(draft.copy(petsAllowed = !draft.petsAllowed)) },
    )
    val meals = listOf(
        ToggleSpec("Colazione", draft.breakfast) { toggleUpdate(draft.copy(breakfast = !draft.breakfast)) },
        ToggleSpec("Pranzo", draft.lunch) { toggleUpdate(draft.copy(lunch = !draft.lunch)) },
        ToggleSpec("Aperitivo", draft.aperitif) { toggleUpdate(draft.copy(aperitif = !draft.aperitif)) },
        ToggleSpec("Cena", draft.dinner) { toggleUpdate(draft.copy(dinner = !draft.dinner)) },
    )
    item { WizardLabel("Servizi") }
    items(amenities.size) { WizardToggle(amenities[it]) }
    item { WizardLabel("Pasti") }
    items(meals.size) { WizardToggle(meals[it]) }
}

/** Bold title over a group of the wizard: a chip row or a list of switches. */
@Composable
private fun WizardLabel(text: String) {
    Text(text, color = Ink, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Black)
}

/** A titled chip row that scrolls sideways; the title is also the row's description for screen readers. */
@Composable
private fun WizardSection(title: String, chips: LazyListScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        WizardLabel(title)
        LazyRow(
            Modifier.semantics { contentDescription = title },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = chips,
        )
    }
}

/**
 * Text field of the wizard, full width unless told otherwise, with the keyboard for [type]. A field
 * that is not single-line starts three lines tall, for the long description.
 */
@Composable
private fun WizardField(
    label: String,
    value: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    type: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        modifier = modifier,
    )
}

/** One amenity or meal switch, drawn as the content editors' switch row. */
@Composable
private fun WizardToggle(spec: ToggleSpec) = Flag(spec.label, spec.value) { spec.toggle() }
