/*
 * Describes a move to a new XYPosition; dragging defaults to false unless set.
 */
package dev.branebex.composeflow.model

import androidx.compose.runtime.Immutable

@Immutable
data class NodePositionChange(
    override val id: String,
    val position: XYPosition,
    val dragging: Boolean = false,
) : NodeChange
