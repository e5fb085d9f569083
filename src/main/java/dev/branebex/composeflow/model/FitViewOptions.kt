package dev.branebex.composeflow.model

import androidx.compose.runtime.Immutable

/**
 * padding is the fraction of the canvas left free on each side; the fitted zoom stays within
 * minZoom and maxZoom.
 */
@Immutable
data class FitViewOptions(
    val padding: Double = 0.1,
    val minZoom: Double = 0.25,
    val maxZoom: Double = 2.0,
)
