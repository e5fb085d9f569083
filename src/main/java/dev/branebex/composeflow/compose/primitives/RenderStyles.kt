package dev.branebex.composeflow.compose.primitives

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.branebex.composeflow.compose.theme.flowBorder
import dev.branebex.composeflow.compose.theme.flowPanelSurface
import dev.branebex.composeflow.compose.theme.flowText
import dev.branebex.composeflow.model.Node

/** What a `nodeTypes` content gets. */
@Immutable
data class NodeProps(val node: Node)

/** The default node box's look. */
@Immutable
data class NodeRenderStyle(
    val backgroundColor: Color = flowPanelSurface,
    val borderColor: Color = flowBorder,
    val textColor: Color = flowText,
)

/** An edge's look; a null color takes the theme's, flowAnimated moves a dash along it. */
@Immutable
data class EdgeRenderStyle(
    val color: Color? = null,
    val alpha: Float = 1f,
    val flowAnimated: Boolean = false,
)

/** A handle's dot. */
@Immutable
data class HandleRenderStyle(
    val color: Color = flowText,
    val size: Dp = 8.dp,
)

/** The shape of edge paths. */
enum class EdgePathStyle {
    Bezier,
}
