/*
 * Immutable pair of Double coordinates, both defaulting to zero.
 */
package dev.branebex.composeflow.model

import androidx.compose.runtime.Immutable

@Immutable
data class XYPosition(
    val x: Double = 0.0,
    val y: Double = 0.0,
)
