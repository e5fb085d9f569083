package dev.branebex.composeflow.model

import androidx.compose.runtime.Immutable

/**
 * The transform of the viewport.
 * A [Viewport] is defined by a position on the x/y axis as well as a zoom level.
 */
@Immutable
data class Viewport(
    val x: Double = 0.0,
    val y: Double = 0.0,
    val zoom: Double = 1.0,
)
