/*
 * Holds fixed composable lambdas in a nested object, so each one is built once and the same
 * instance reaches the screens' slot parameters on every recomposition; Compose can then treat
 * that argument as unchanged. Each value only emits icons, Italian text, colours and child
 * composables defined elsewhere in the package, and none of them reads state. The receiver type of
 * each lambda must match the slot it fills: LazyItemScope for lazy list items, RowScope for row
 * content such as button labels, and BoxScope for box content.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.LocalOffer
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.RestaurantMenu
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletons {

  // Stateless composable lambdas shared by the screens.
  internal object SharedContent {

    val changeCityTitle: @Composable () -> Unit = {
      Text("Cambia città", color = Ink, fontWeight = FontWeight.ExtraBold)
    }

    val backIcon: @Composable () -> Unit = {
      Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Indietro", tint = Ink)
    }

    val brandLockupItem: @Composable LazyItemScope.() -> Unit = {
      BrandLockup()
    }

    val loadingItem: @Composable LazyItemScope.() -> Unit = {
      LoadingBlock()
    }

    val availableCitiesHeaderItem: @Composable LazyItemScope.() -> Unit = {
      Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Eyebrow("OPPURE SCEGLI")
        Text("Città disponibili", color = Ink, fontSize = 24.sp, fontWeight = FontWeight.Black)
      }
    }

    val citySearchPlaceholder: @Composable () -> Unit = {
      Text("Cerca una città…")
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it;
     * the same holds for every other icon here given null.
     */
    val citySearchLeadingIcon: @Composable () -> Unit = {
      Icon(Icons.Filled.Search, null)
    }

    val noMatchingCitiesItem: @Composable LazyItemScope.() -> Unit = {
      EmptyBlock("Nessuna città corrisponde alla ricerca.")
    }

    /**
     * The 10dp padding surrounds the icon's default 24dp size, so the icon takes up a 44dp square.
     */
    val placeIcon: @Composable () -> Unit = {
      Icon(Icons.Outlined.Place, null, Modifier.padding(10.dp), tint = Coral)
    }

    val locationPrivacyNoteItem: @Composable LazyItemScope.() -> Unit = {
      Text(
        "La posizione viene usata solo per riconoscere la città. Non salviamo i tuoi spostamenti.",
        color = Muted,
        style = MaterialTheme.typography.bodySmall
      )
    }

    /**
     * This has the same content as loadingItem and listLoadingItem but is a separate instance, so
     * swapping one for another changes the lambda reference a caller receives.
     */
    val cityLoadingItem: @Composable LazyItemScope.() -> Unit = {
      LoadingBlock()
    }

    val checkAnotherCityLabel: @Composable RowScope.() -> Unit = {
      Text("Controlla un’altra città", color = Coral)
    }

    val backToHomeIcon: @Composable () -> Unit = {
      Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Torna alla home", tint = Ink)
    }

    /**
     * Unlike placeIcon, this place icon has a non-null description, so it is announced to
     * accessibility services.
     */
    val changeCityIcon: @Composable () -> Unit = {
      Icon(Icons.Outlined.Place, "Cambia città", tint = Coral)
    }

    val searchLeadingIcon: @Composable () -> Unit = {
      Icon(Icons.Filled.Search, null)
    }

    val searchSubmitIcon: @Composable () -> Unit = {
      Icon(Icons.Outlined.ChevronRight, "Cerca")
    }

    val resetLabel: @Composable RowScope.() -> Unit = {
      Text("Azzera")
    }

    val listLoadingItem: @Composable LazyItemScope.() -> Unit = {
      LoadingBlock()
    }

    val customerAccountIcon: @Composable () -> Unit = {
      Icon(Icons.Outlined.Person, "Account cliente", tint = Ink)
    }

    val businessAreaIcon: @Composable () -> Unit = {
      Icon(Icons.Outlined.Storefront, "Spazio attività", tint = Ink)
    }

    /**
     * The BoxScope receiver means this lambda fits only a slot that declares box content, not a
     * plain () -> Unit parameter.
     */
    val favoritesIcon: @Composable BoxScope.() -> Unit = {
      Icon(Icons.Outlined.FavoriteBorder, "Preferiti", tint = Ink)
    }

    val searchBarIcon: @Composable () -> Unit = {
      Icon(Icons.Filled.Search, null, tint = InkSoft)
    }

    val searchBarSubmitIcon: @Composable () -> Unit = {
      Icon(Icons.Outlined.ChevronRight, "Cerca")
    }

    /**
     * Modifier order matters here: the padding wraps the 18dp size, so the badge icon occupies 18
     * + 2 × 8 = 34dp.
     */
    val offerBadgeIcon: @Composable () -> Unit = {
      Icon(Icons.Outlined.LocalOffer, null, Modifier.padding(8.dp).size(18.dp), tint = Color.White)
    }

    val detailBackIcon: @Composable () -> Unit = {
      Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Indietro", tint = Ink)
    }

    /**
     * Within RowScope the icon, the 8dp spacer and the bold label are placed from start to end in
     * that order.
     */
    val shareBusinessButtonContent: @Composable RowScope.() -> Unit = {
      Icon(Icons.Outlined.Share, null)
      Spacer(Modifier.width(8.dp))
      Text("Condividi questa attività", fontWeight = FontWeight.Bold)
    }

    val shareOfferIcon: @Composable () -> Unit = {
      Icon(Icons.Outlined.Share, "Condividi offerta", tint = Ink)
    }

    /**
     * A 9dp padding around the 20dp size gives a 38dp footprint, as 20 + 2 × 9 = 38.
     */
    val restaurantMenuIcon: @Composable () -> Unit = {
      Icon(Icons.Outlined.RestaurantMenu, null, Modifier.padding(9.dp).size(20.dp), tint = Gold)
    }

    val retryLabel: @Composable RowScope.() -> Unit = {
      Text("Riprova")
    }

    /**
     * A 12dp padding around the default 24dp icon gives a 48dp box.
     */
    val emptySearchIcon: @Composable () -> Unit = {
      Icon(Icons.Filled.Search, null, Modifier.padding(12.dp), tint = Coral)
    }
  }
}
