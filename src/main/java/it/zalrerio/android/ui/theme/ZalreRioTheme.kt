/*
 * Wraps content in MaterialTheme using one fixed light color scheme built from four private named
 * colors plus inline values; roles not passed keep lightColorScheme's defaults.
 */
package it.zalrerio.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * No dark scheme exists, so the same colors apply under any system theme.
 */
@Composable
fun ZalreRioTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}

private val Cream = Color(0xFFFFF9F2)
private val Ink = Color(0xFF2D2522)
private val Coral = Color(0xFFD85F45)
private val Olive = Color(0xFF647249)

private val LightColors = lightColorScheme(
    primary = Coral,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFDBD2),
    onPrimaryContainer = Color(0xFF3B0902),
    secondary = Olive,
    onSecondary = Color.White,
    background = Cream,
    onBackground = Ink,
    surface = Color(0xFFFFFBFF),
    onSurface = Ink,
)
