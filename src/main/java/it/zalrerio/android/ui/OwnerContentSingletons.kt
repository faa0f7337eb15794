/*
 * Supplies fixed Compose content lambdas for the owner screens' buttons and icon buttons to use as
 * their content slot. Each is a val in a singleton object, so it is built once and every read
 * returns the same function instance, which lets Compose treat the slot argument as unchanged
 * across recompositions. Lambdas with a RowScope receiver fit row-shaped slots such as a Material
 * 3 Button's content, placing their children left to right. The plain ones fit single-child slots
 * such as an IconButton.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.RestaurantMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared, non-capturing composable contents for buttons and icons of the owner content screens.
internal object OwnerContentSingletons {
  /**
   * The Icon has a null contentDescription because the text next to it already names the action,
   * so accessibility services skip the icon. The 6.dp spacer sets the gap between icon and text
   * inside the row.
   */
  internal val addSpecialDayLabel: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.Add, contentDescription = null)
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Aggiungi giorno speciale", fontWeight = FontWeight.Bold)
  }

  /**
   * This icon stands alone, so contentDescription carries the spoken label. The delete icons below
   * differ mainly in that text, so each target is announced differently.
   */
  internal val removeSpecialDayIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Delete, contentDescription = "Rimuovi giorno speciale", tint = experienceCoral)
  }

  internal val removePeriodIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Delete, contentDescription = "Rimuovi intervallo", tint = experienceCoral)
  }

  /**
   * The icon is shrunk to 18.dp from Material's default of 24.dp and the gap is 5.dp, so this
   * label is more compact than addSpecialDayLabel.
   */
  internal val addPeriodLabel: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(5.dp))
    Text(text = "Aggiungi intervallo", fontWeight = FontWeight.Bold)
  }

  /**
   * This label is text only, with no icon. FontWeight.Black is the heaviest weight (900), heavier
   * than the Bold used in other labels.
   */
  internal val uploadCropLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Carica con questo ritaglio", fontWeight = FontWeight.Black)
  }

  internal val deleteImageIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Delete, contentDescription = "Elimina", tint = experienceCoral)
  }

  internal val createOfferLabel: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.Add, contentDescription = null)
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Crea una nuova offerta", fontWeight = FontWeight.Black)
  }

  /**
   * This edit icon is tinted experienceInk, while every delete icon here uses experienceCoral, so
   * editing and deleting look different.
   */
  internal val editOfferIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Edit, contentDescription = "Modifica", tint = experienceInk)
  }

  internal val deleteOfferIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Delete, contentDescription = "Elimina", tint = experienceCoral)
  }

  internal val cancelOfferLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Annulla", color = experienceInk)
  }

  internal val backToEditingLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Torna a modificare", color = experienceInk, fontWeight = FontWeight.Bold)
  }

  internal val saveDraftLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Salva come bozza", color = experienceMuted)
  }

  internal val createMenuLabel: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.Add, contentDescription = null)
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Crea un menù", fontWeight = FontWeight.Black)
  }

  /**
   * This icon is decorative (null description) and has 10.dp padding on every side. Its laid-out
   * box grows by 20.dp each way, so a default 24.dp icon takes up 44.dp.
   */
  internal val menuIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.RestaurantMenu, contentDescription = null, modifier = Modifier.padding(10.dp), tint = experienceInk)
  }

  /**
   * The AutoMirrored arrow flips in right-to-left layouts, so it keeps pointing backward. The Text
   * sets no weight or color, so it takes both from the surrounding style and content color.
   */
  internal val allMenusLabel: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
    Spacer(modifier = Modifier.width(5.dp))
    Text(text = "Tutti i menù")
  }

  internal val editMenuLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Modifica", color = experienceGold)
  }

  internal val deleteMenuLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Elimina", color = experienceCoralSoft)
  }

  internal val addSectionLabel: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.Add, contentDescription = null)
    Spacer(modifier = Modifier.width(5.dp))
    Text(text = "Aggiungi sezione")
  }

  /**
   * No tint is given, so the Icon uses the LocalContentColor supplied by the enclosing component.
   */
  internal val editSectionIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Edit, contentDescription = "Modifica sezione")
  }

  internal val deleteSectionIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Delete, contentDescription = "Elimina sezione", tint = experienceCoral)
  }

  internal val editItemIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Edit, contentDescription = "Modifica voce")
  }

  internal val deleteItemIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Delete, contentDescription = "Elimina voce", tint = experienceCoral)
  }

  internal val addItemLabel: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(17.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(text = "Aggiungi voce")
  }

  /**
   * This has the same content as cancelOfferLabel but is a separate instance, so either one can
   * change without affecting the other.
   */
  internal val cancelEditLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Annulla", color = experienceInk)
  }

  internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Indietro", tint = experienceInk)
  }

  /**
   * Neither confirmDeleteLabel nor cancelDeleteLabel sets a color or weight, so the enclosing
   * button's content color and text style decide how they look.
   */
  internal val confirmDeleteLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Elimina")
  }

  internal val cancelDeleteLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Annulla")
  }
}
