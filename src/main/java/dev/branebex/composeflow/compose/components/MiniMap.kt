/*
 * Draws a fixed-size panel with each non-hidden node as a filled rectangle and each edge between
 * two such nodes as a line between their centres. Everything is scaled by one factor so that the
 * bounding box of those nodes fits inside an 8-pixel inset and is centred in the panel. Edges are
 * drawn first, so node rectangles cover the ends of the lines. Nothing is kept between draws; the
 * bounds and scale are worked out again on every draw.
 */
package dev.branebex.composeflow.compose.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import dev.branebex.composeflow.compose.theme.FlowSizing
import dev.branebex.composeflow.compose.theme.flowBorder
import dev.branebex.composeflow.compose.theme.flowEdge
import dev.branebex.composeflow.compose.theme.flowGridMajor
import dev.branebex.composeflow.compose.theme.flowPanelSurface
import dev.branebex.composeflow.compose.theme.flowSelection
import dev.branebex.composeflow.model.Edge
import dev.branebex.composeflow.model.Node
import kotlin.math.max
import kotlin.math.min

/** A small panel with the visible nodes as rectangles and the edges between them as lines, scaled to fit. */
@Composable
internal fun MiniMap(
    modifier: Modifier,
    nodes: List<Node>,
    edges: List<Edge>,
    defaultNodeWidth: Double,
    defaultNodeHeight: Double,
) {
    Canvas(
        modifier = modifier
            .size(FlowSizing.minimapWidth, FlowSizing.minimapHeight)
            .background(flowPanelSurface)
            .border(1.dp, flowBorder),
    ) {
        // Hidden nodes count neither for the bounds nor for the lines; with none left, only the
        // background and border are drawn.
        val visible = nodes.filter { !it.hidden }
        if (visible.isEmpty()) return@Canvas
        fun Node.w() = (width ?: defaultNodeWidth).toFloat()
        fun Node.h() = (height ?: defaultNodeHeight).toFloat()
        val minX = visible.minOf { it.position.x.toFloat() }
        val minY = visible.minOf { it.position.y.toFloat() }
        // The floor of 1 keeps the scale finite when the bounds have zero width or height.
        val boundsW = max(visible.maxOf { it.position.x.toFloat() + it.w() } - minX, 1f)
        val boundsH = max(visible.maxOf { it.position.y.toFloat() + it.h() } - minY, 1f)
        val inset = 8f
        // Taking the smaller ratio fits both axes: a panel of 200 by 140 pixels with bounds of
        // 1000 by 200 gives min(184 / 1000, 124 / 200) = 0.184.
        val scale = min((size.width - 2 * inset) / boundsW, (size.height - 2 * inset) / boundsH)
        // Centres the scaled bounds in the panel.
        val origin = Offset((size.width - boundsW * scale) / 2, (size.height - boundsH * scale) / 2)
        // Maps a world point to panel pixels relative to the bounds' top-left corner.
        fun map(x: Float, y: Float) = origin + Offset((x - minX) * scale, (y - minY) * scale)
        // Only visible nodes can be looked up, so an edge to a hidden or missing node is skipped.
        val byId = visible.associateBy { it.id }
        for (edge in edges) {
            if (edge.hidden) continue
            val source = byId[edge.source] ?: continue
            val target = byId[edge.target] ?: continue
            drawLine(
                color = flowEdge,
                start = map(source.position.x.toFloat() + source.w() / 2, source.position.y.toFloat() + source.h() / 2),
                end = map(target.position.x.toFloat() + target.w() / 2, target.position.y.toFloat() + target.h() / 2),
                strokeWidth = 1f,
            )
        }
        for (node in visible) {
            // Selected nodes are filled with flowSelection and all others with flowGridMajor.
            drawRect(
                color = if (node.selected) flowSelection else flowGridMajor,
                topLeft = map(node.position.x.toFloat(), node.position.y.toFloat()),
                size = Size(node.w() * scale, node.h() * scale),
            )
        }
    }
}
