package dev.branebex.composeflow.model

import androidx.compose.runtime.Immutable

/**
 * A new link from the source node's handle to the target node's handle.
 */
@Immutable
data class Connection(
    val source: String,
    val target: String,
    val sourceHandle: String? = null,
    val targetHandle: String? = null,
)
