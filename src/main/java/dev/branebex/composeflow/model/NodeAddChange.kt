/*
 * Describes adding a node; a null index leaves the insertion position unspecified.
 */
package dev.branebex.composeflow.model

import androidx.compose.runtime.Immutable

@Immutable
data class NodeAddChange(
    override val id: String,
    val item: Node,
    val index: Int? = null,
) : NodeChange
