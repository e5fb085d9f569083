package dev.branebex.composeflow.compose.primitives

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import dev.branebex.composeflow.compose.theme.flowEdge
import dev.branebex.composeflow.compose.theme.flowSelection
import dev.branebex.composeflow.model.Edge
import dev.branebex.composeflow.model.HandleType
import dev.branebex.composeflow.model.Node
import dev.branebex.composeflow.model.Position
import dev.branebex.composeflow.model.Viewport
import dev.branebex.composeflow.runtime.LocalReactFlowState
import kotlin.math.max

/** Where a handle sits, in world units, and the side that a curve leaves it from. */
@Immutable
data class HandleAnchor(val point: Offset, val position: Position)

/**
 * The anchor of the node's handle of [handleType] with [handleId], or its first of that type when
 * the id is null. Handles on one side are spread evenly along it; with no such handle, the middle
 * of the Right side for Source and of the Left side for Target.
 */
fun anchorFor(
    node: Node,
    handleId: String?,
    handleType: HandleType,
    defaultNodeWidth: Double,
    defaultNodeHeight: Double,
): HandleAnchor {
    val handle = node.handles.firstOrNull { it.type == handleType && (handleId == null || it.id == handleId) }
    val side = handle?.position ?: if (handleType == HandleType.Source) Position.Right else Position.Left
    val onSide = node.handles.filter { it.position == side }
    val fraction = if (handle == null) 0.5f else (onSide.indexOf(handle) + 1f) / (onSide.size + 1f)
    val x = node.position.x.toFloat()
    val y = node.position.y.toFloat()
    val width = (node.width ?: defaultNodeWidth).toFloat()
    val height = (node.height ?: defaultNodeHeight).toFloat()
    val point = when (side) {
        Position.Left -> Offset(x, y + height * fraction)
        Position.Right -> Offset(x + width, y + height * fraction)
        Position.Top -> Offset(x + width * fraction, y)
        Position.Bottom -> Offset(x + width * fraction, y + height)
    }
    return HandleAnchor(point, side)
}

private fun Position.outward(): Offset = when (this) {
    Position.Left -> Offset(-1f, 0f)
    Position.Right -> Offset(1f, 0f)
    Position.Top -> Offset(0f, -1f)
    Position.Bottom -> Offset(0f, 1f)
}

/** A curve from [start] to [end], its control points pushed out along each anchor's side. */
private fun edgePath(start: HandleAnchor, end: HandleAnchor, pathStyle: EdgePathStyle): Path = when (pathStyle) {
    EdgePathStyle.Bezier -> {
        val reach = max(30f, (end.point - start.point).getDistance() / 3f)
        val c1 = start.point + start.position.outward() * reach
        val c2 = end.point + end.position.outward() * reach
        Path().apply {
            moveTo(start.point.x, start.point.y)
            cubicTo(c1.x, c1.y, c2.x, c2.y, end.point.x, end.point.y)
        }
    }
}

private fun edgePath(source: Node, target: Node, edge: Edge, pathStyle: EdgePathStyle, width: Double, height: Double) =
    edgePath(
        anchorFor(source, edge.sourceHandle, HandleType.Source, width, height),
        anchorFor(target, edge.targetHandle, HandleType.Target, width, height),
        pathStyle,
    )

/** Draws the edge from its source handle to its target handle; an animated edge gets a moving dash. */
fun drawFlowEdge(
    drawScope: DrawScope,
    source: Node,
    target: Node,
    edge: Edge,
    renderStyle: EdgeRenderStyle,
    pathStyle: EdgePathStyle,
    defaultNodeWidth: Double,
    defaultNodeHeight: Double,
    flowPhasePx: Float,
) {
    val color = renderStyle.color ?: if (edge.selected) flowSelection else flowEdge
    // The dash period is 22, the span of the phase animation, so the loop has no visible jump.
    val dash = if (renderStyle.flowAnimated) PathEffect.dashPathEffect(floatArrayOf(12f, 10f), -flowPhasePx) else null
    drawScope.drawPath(
        path = edgePath(source, target, edge, pathStyle, defaultNodeWidth, defaultNodeHeight),
        color = color,
        alpha = renderStyle.alpha,
        style = Stroke(width = if (edge.selected) 2.5f else 1.5f, pathEffect = dash),
    )
}

/** Draws the pending connection from [start] to the free end [end], in world units. */
fun drawConnectionLine(drawScope: DrawScope, start: HandleAnchor, end: Offset, pathStyle: EdgePathStyle, color: Color) {
    val endSide = Position.entries[(start.position.ordinal + 2) % 4]
    drawScope.drawPath(
        path = edgePath(start, HandleAnchor(end, endSide), pathStyle),
        color = color,
        style = Stroke(width = 2f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 4f))),
    )
}

/**
 * For each visible edge whose two nodes exist, an invisible band a few pixels either side of its
 * path that calls [onEdgeTap] on a tap; the pane beneath gets the pointer everywhere else.
 */
@Composable
fun EdgeHitAreaOverlay(
    edges: List<Edge>,
    nodeById: Map<String, Node>,
    defaultNodeWidth: Double,
    defaultNodeHeight: Double,
    onEdgeTap: ((Edge) -> Unit)?,
) {
    val viewport = LocalReactFlowState.current?.viewport ?: Viewport()
    val currentOnEdgeTap by rememberUpdatedState(onEdgeTap)
    val zoom = viewport.zoom.toFloat()
    val shift = Offset(viewport.x.toFloat(), viewport.y.toFloat())
    for (edge in edges) {
        if (edge.hidden) continue
        val source = nodeById[edge.source] ?: continue
        val target = nodeById[edge.target] ?: continue
        val measure = PathMeasure()
        measure.setPath(edgePath(source, target, edge, EdgePathStyle.Bezier, defaultNodeWidth, defaultNodeHeight), false)
        // Samples along the path in canvas pixels, each with its normal scaled to the band's half width.
        val samples = (0..HIT_SAMPLES).map { i ->
            val distance = measure.length * i / HIT_SAMPLES
            val tangent = measure.getTangent(distance)
            measure.getPosition(distance) * zoom + shift to Offset(-tangent.y, tangent.x) * HIT_HALF_WIDTH
        }
        val band = Path().apply {
            moveTo(samples[0].first.x + samples[0].second.x, samples[0].first.y + samples[0].second.y)
            samples.forEach { (point, normal) -> lineTo(point.x + normal.x, point.y + normal.y) }
            samples.asReversed().forEach { (point, normal) -> lineTo(point.x - normal.x, point.y - normal.y) }
            close()
        }
        key(edge.id) {
            Box(Modifier.canvasPixelArea(viewport, band).pointerInput(edge) {
                detectTapGestures { currentOnEdgeTap?.invoke(edge) }
            })
        }
    }
}

private const val HIT_SAMPLES = 32
private const val HIT_HALF_WIDTH = 6f
