package it.zalrerio.android.ui

/**
 * Text for one intro page; eyebrow is kept apart from title.
 */
internal data class IntroPage(
    val eyebrow: String,
    val title: String,
    val body: String,
)
