package it.zalrerio.android.ui

import androidx.compose.ui.graphics.Color

// One warm palette; Ink and Coral are the theme's own values, and the aliases below point at these colours.

/** Dark brown of titles and body text; the theme's own ink. */
internal val Ink = Color(0xFF2D2522)
/** Lighter ink for secondary text that must still read on white and sand. */
internal val InkSoft = Color(0xFF5C4F49)
/** Greyed brown for hints, counts and empty states. */
internal val Muted = Color(0xFF8C7D75)
/** Accent of actions, eyebrows and selected visitor chips; the theme's primary. */
internal val Coral = Color(0xFFD85F45)
/** Stars, diet marks and menu icons. */
internal val Gold = Color(0xFFC8962E)
/** Pale gold behind the home's hero, today's offers, the chosen city and unread notifications. */
internal val GoldSoft = Color(0xFFF8EBD0)
/** Warm background of chips, empty blocks and images still loading. */
internal val Sand = Color(0xFFF3E8DA)

/** Title text of the home's cards; the same colour as Ink. */
internal val InkPrimary = Ink
/** Body text of the home's cards; the same colour as InkSoft. */
internal val InkSecondary = InkSoft
/** Background of empty and loading blocks; the same colour as Sand. */
internal val SurfaceAlt = Sand

/** Text and selected chips of the owner's screens; the same colour as Ink. */
internal val experienceInk = Ink
/** Errors and accents of the owner's screens; the same colour as Coral. */
internal val experienceCoral = Coral
/** Pale coral of the owner content's delete label, softer than the error colour. */
internal val experienceCoralSoft = Color(0xFFF2A896)
/** The owner content's edit label; the same colour as Gold. */
internal val experienceGold = Gold
/** Secondary text of the owner's screens; the same colour as Muted. */
internal val experienceMuted = Muted
