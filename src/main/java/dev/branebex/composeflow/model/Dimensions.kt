package dev.branebex.composeflow.model

import androidx.compose.runtime.Immutable

/**
 * A node's size in world units.
 */
@Immutable
data class Dimensions(
    val width: Double,
    val height: Double,
)
