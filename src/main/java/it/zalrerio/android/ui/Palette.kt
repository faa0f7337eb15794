package it.zalrerio.android.ui

import androidx.compose.ui.graphics.Color

// One warm palette; Ink and Coral are the theme's own values, the other names point at these.
internal val Ink = Color(0xFF2D2522)
internal val InkSoft = Color(0xFF5C4F49)
internal val Muted = Color(0xFF8C7D75)
internal val Coral = Color(0xFFD85F45)
internal val Gold = Color(0xFFC8962E)
internal val GoldSoft = Color(0xFFF8EBD0)
internal val Sand = Color(0xFFF3E8DA)

internal val InkPrimary = Ink
internal val InkSecondary = InkSoft
internal val SurfaceAlt = Sand

internal val experienceInk = Ink
internal val experienceCoral = Coral
internal val experienceCoralSoft = Color(0xFFF2A896)
internal val experienceGold = Gold
internal val experienceMuted = Muted
