/*
 * Shows a list of business images as a horizontally scrolling row of cards, each drawn by
 * BrandImage.
 */
package it.zalrerio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import it.zalrerio.android.data.BusinessImage

@Composable
fun BusinessImageCarousel(images: List<BusinessImage>) {
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Images are drawn in list order, and each is forced to 220 by 150 dp with 18 dp rounded
        // corners, so the carousel sets the size, not the image. An empty list gives a row with no
        // items.
        items(images) { image ->
            BrandImage(
                image = image,
                modifier = Modifier
                    .size(220.dp, 150.dp)
                    .clip(RoundedCornerShape(18.dp))
            )
        }
    }
}
