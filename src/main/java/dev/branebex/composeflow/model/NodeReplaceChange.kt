/*
 * Describes swapping in a whole new Node for the given id.
 */
package dev.branebex.composeflow.model

import androidx.compose.runtime.Immutable

@Immutable
data class NodeReplaceChange(
    override val id: String,
    val item: Node,
) : NodeChange
