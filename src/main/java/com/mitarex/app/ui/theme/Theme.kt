/*
 * Colours for the whole app: a single light Material3 scheme with police blue as primary, which
 * MitaRexTheme applies around whatever content it wraps.
 */
package com.mitarex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Police blue, the same value as R.color.police_blue that the notifications use. */
val PoliceBlue = Color(0xFF0D47A1)

/**
 * Only these four colour roles are set; every other role keeps the lightColorScheme default.
 */
private val LightColors = lightColorScheme(
    primary = PoliceBlue,
    onPrimary = Color.White,
    secondary = Color(0xFF1565C0),
    error = Color(0xFFC62828)
)

/**
 * The app's Material3 theme. Light colours only: the duty screens are read outdoors.
 */
@Composable
fun MitaRexTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
