/*
 * Describes a change that carries new Dimensions for the given id.
 */
package dev.branebex.composeflow.model

import androidx.compose.runtime.Immutable

@Immutable
data class NodeDimensionChange(
    override val id: String,
    val dimensions: Dimensions,
) : NodeChange
