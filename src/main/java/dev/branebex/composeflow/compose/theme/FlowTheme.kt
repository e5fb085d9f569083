/*
 * Sizes and colours shared by the flow's components. The controls and minimap take their panel
 * dimensions from FlowSizing, node boxes, edges and the minimap read their fixed ARGB colours from
 * the values below, and no value here changes at runtime.
 */
package dev.branebex.composeflow.compose.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Sizes of the flow's parts; node sizes are world units at zoom 1.
 */
object FlowSizing {
    val defaultNodeWidth = 150.dp
    val defaultNodeHeight = 40.dp
    val controlsPadding = 12.dp
    val minimapPadding = 12.dp
    val minimapWidth = 200.dp
    val minimapHeight = 140.dp
    val controlButtonSize = 32.dp
}

val flowCanvasBackground = Color(0xFFF7F8FA)
val flowPanelSurface = Color(0xFFFFFFFF)
val flowBorder = Color(0xFFC3C8D1)
val flowSelection = Color(0xFF1F6FEB)
val flowText = Color(0xFF1F2328)
val flowEdge = Color(0xFF8C94A3)
val flowGridMinor = Color(0xFFB9BFC9)
val flowGridMinorCross = Color(0xFFE3E6EB)
val flowGridMajor = Color(0xFFC9CED6)
