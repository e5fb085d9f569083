package dev.branebex.composeflow.model

import androidx.compose.runtime.Immutable

/**
 * A node of the graph. A null width or height takes ReactFlow's default size; extent holds the
 * min and max position that a drag may reach.
 */
@Immutable
data class Node(
    val id: String,
    val position: XYPosition = XYPosition(),
    val type: String = "default",
    val label: String? = null,
    val width: Double? = null,
    val height: Double? = null,
    val handles: List<Handle> = listOf(
        Handle(null, HandleType.Target, Position.Left),
        Handle(null, HandleType.Source, Position.Right),
    ),
    val selected: Boolean = false,
    val selectable: Boolean = true,
    val draggable: Boolean = true,
    val deletable: Boolean = true,
    val hidden: Boolean = false,
    val zIndex: Int = 0,
    val extent: Pair<XYPosition, XYPosition>? = null,
)
