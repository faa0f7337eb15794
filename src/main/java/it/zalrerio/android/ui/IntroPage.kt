package it.zalrerio.android.ui

/**
 * Text for one intro page, private to this file; eyebrow is kept apart from title.
 */
private data class IntroPage(
    val eyebrow: String,
    val title: String,
    val body: String,
)
