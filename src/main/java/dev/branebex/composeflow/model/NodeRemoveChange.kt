/*
 * Describes removing whatever the id names, carrying no other data.
 */
package dev.branebex.composeflow.model

import androidx.compose.runtime.Immutable

@Immutable
data class NodeRemoveChange(
    override val id: String,
) : NodeChange
