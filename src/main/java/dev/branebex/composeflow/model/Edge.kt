package dev.branebex.composeflow.model

import androidx.compose.runtime.Immutable

/**
 * An edge from the source node to the target node; a null handle id takes the node's first
 * handle of that type.
 */
@Immutable
data class Edge(
    val id: String,
    val source: String,
    val target: String,
    val sourceHandle: String? = null,
    val targetHandle: String? = null,
    val label: String? = null,
    val selected: Boolean = false,
    val deletable: Boolean = true,
    val hidden: Boolean = false,
    val zIndex: Int = 0,
)
