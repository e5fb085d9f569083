/*
 * An edge change that sets the edge with this id as selected or unselected.
 */
package dev.branebex.composeflow.model

import androidx.compose.runtime.Immutable

@Immutable
data class EdgeSelectionChange(
    override val id: String,
    val selected: Boolean,
) : EdgeChange
