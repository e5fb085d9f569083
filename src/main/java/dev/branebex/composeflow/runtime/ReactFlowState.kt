package dev.branebex.composeflow.runtime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize
import dev.branebex.composeflow.model.FitViewOptions
import dev.branebex.composeflow.model.Node
import dev.branebex.composeflow.model.Viewport
import kotlin.math.max
import kotlin.math.min

/**
 * The viewport, canvas size and selection that ReactFlow drives. Gestures set [viewport] directly.
 */
@Stable
class ReactFlowState {
    var viewport by mutableStateOf(Viewport())
    private val canvasSizeState = mutableStateOf(IntSize.Zero)
    private val selectedNodeIdsState = mutableStateOf<Set<String>>(emptySet())
    private val selectedEdgeIdsState = mutableStateOf<Set<String>>(emptySet())
    val canvasSize: IntSize get() = canvasSizeState.value
    val selectedNodeIds: Set<String> get() = selectedNodeIdsState.value
    val selectedEdgeIds: Set<String> get() = selectedEdgeIdsState.value

    fun setCanvasSize(size: IntSize) {
        canvasSizeState.value = size
    }

    fun setSelectedNodeIds(ids: Set<String>) {
        selectedNodeIdsState.value = ids
    }

    fun setSelectedEdgeIds(ids: Set<String>) {
        selectedEdgeIdsState.value = ids
    }

    /** Moves the visible window by (dx, dy) screen pixels, so the content shifts the other way. */
    fun panBy(dx: Double, dy: Double) {
        viewport = viewport.copy(x = viewport.x - dx, y = viewport.y - dy)
    }

    /**
     * Centres the bounds of the visible nodes in the canvas, leaving padding × canvas on each side,
     * with the zoom within the options' limits. Does nothing without nodes or canvas size.
     */
    fun fitView(
        nodes: List<Node>,
        defaultNodeWidthPx: Double,
        defaultNodeHeightPx: Double,
        fitViewOptions: FitViewOptions = FitViewOptions(),
    ) {
        val visible = nodes.filter { !it.hidden }
        if (visible.isEmpty() || canvasSize.width <= 0 || canvasSize.height <= 0) return
        val minX = visible.minOf { it.position.x }
        val minY = visible.minOf { it.position.y }
        val maxX = visible.maxOf { it.position.x + (it.width ?: defaultNodeWidthPx) }
        val maxY = visible.maxOf { it.position.y + (it.height ?: defaultNodeHeightPx) }
        val free = 1.0 - 2.0 * fitViewOptions.padding
        val zoom = min(
            canvasSize.width * free / max(maxX - minX, 1.0),
            canvasSize.height * free / max(maxY - minY, 1.0),
        ).coerceIn(fitViewOptions.minZoom, fitViewOptions.maxZoom)
        viewport = Viewport(
            x = canvasSize.width / 2.0 - (minX + maxX) / 2.0 * zoom,
            y = canvasSize.height / 2.0 - (minY + maxY) / 2.0 * zoom,
            zoom = zoom,
        )
    }
}

@Composable
fun rememberReactFlowState(): ReactFlowState = remember { ReactFlowState() }

/** A caller's own state for ReactFlow; null lets ReactFlow keep its own. */
val LocalReactFlowState = compositionLocalOf<ReactFlowState?> { null }
