/*
 * Builds a dark Material 3 colour scheme from three brand colours and applies it through
 * VellaNiaTheme. Blue is primary, violet is secondary and cyan is tertiary. The background is pure
 * black and surfaces are near-black greys.
 */
package com.vellania.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Paleta de marca (oscura).
val BrandViolet = Color(0xFF7C6CFF) // violeta
val BrandBlue = Color(0xFF4C8DF6)   // azul eléctrico
val BrandCyan = Color(0xFF4DC3E8)   // cian

/**
 * Private, so VellaNiaTheme is the only way screens get these colours. The container levels reuse
 * the surface and surfaceVariant greys, so raised containers are barely distinct.
 */
private val BrandScheme = darkColorScheme(
    primary = BrandBlue,
    onPrimary = Color.White,
    secondary = BrandViolet,
    secondaryContainer = Color(0xFF26264A),
    onSecondaryContainer = Color.White,
    tertiary = BrandCyan,
    background = Color.Black,
    onBackground = Color(0xFFF2F2F7),
    surface = Color(0xFF0E0E14),
    onSurface = Color(0xFFF2F2F7),
    surfaceVariant = Color(0xFF1A1A24),
    onSurfaceVariant = Color(0xFFB4B4C0),
    surfaceContainer = Color(0xFF0E0E14),
    surfaceContainerHigh = Color(0xFF1A1A24),
    surfaceContainerHighest = Color(0xFF1A1A24),
)

/** Tema oscuro de la app. */
@Composable
fun VellaNiaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = BrandScheme, content = content)
}
