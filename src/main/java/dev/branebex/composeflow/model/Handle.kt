package dev.branebex.composeflow.model

import androidx.compose.runtime.Immutable

/**
 * A connection point on the side of a node given by position.
 */
@Immutable
data class Handle(
    val id: String?,
    val type: HandleType,
    val position: Position,
)
