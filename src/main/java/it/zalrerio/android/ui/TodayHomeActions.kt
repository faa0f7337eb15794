/*
 * Emits four buttons with no container of its own. Each button pairs an icon from
 * ComposableSingletons.SharedContent with an 8 dp gap and an Italian label.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import it.zalrerio.android.MainViewModel

/**
 * Full-width buttons of the home, laid out by the caller's column: change city, profile, saved
 * and the merchant area. Each hands the tap straight to the view model.
 */
@Composable
internal fun TodayHomeActions(viewModel: MainViewModel) {
    // Because nothing wraps the buttons, their spacing comes from the caller. Their order is fixed
    // here: change city, profile, saved, then merchant area.
    OutlinedButton(
        onClick = viewModel::openCityPicker,
        modifier = Modifier.fillMaxWidth()
    ) {
        // The shared icons are invoked as composable functions right inside the button's row.
        ComposableSingletons.SharedContent.changeCityIcon()
        Spacer(Modifier.width(8.dp))
        Text("Cambia città")
    }
    OutlinedButton(
        onClick = viewModel::showCustomerWelcome,
        modifier = Modifier.fillMaxWidth()
    ) {
        ComposableSingletons.SharedContent.customerAccountIcon()
        Spacer(Modifier.width(8.dp))
        Text("Profilo")
    }
    OutlinedButton(
        onClick = viewModel::showFavorites,
        modifier = Modifier.fillMaxWidth()
    ) {
        // Unlike the other three icons, favoritesIcon is passed as a Box's content lambda rather
        // than called directly, so it is drawn inside a Box within the button row.
        Box(content = ComposableSingletons.SharedContent.favoritesIcon)
        Spacer(Modifier.width(8.dp))
        Text("Salvati")
    }
    OutlinedButton(
        onClick = viewModel::chooseOwner,
        modifier = Modifier.fillMaxWidth()
    ) {
        ComposableSingletons.SharedContent.businessAreaIcon()
        Spacer(Modifier.width(8.dp))
        Text("Area commercianti")
    }
}
