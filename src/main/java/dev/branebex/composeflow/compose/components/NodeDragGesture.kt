package dev.branebex.composeflow.compose.components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.IntSize
import dev.branebex.composeflow.model.Node
import dev.branebex.composeflow.model.NodeChange
import dev.branebex.composeflow.model.NodePositionChange
import dev.branebex.composeflow.model.Viewport
import dev.branebex.composeflow.model.XYPosition
import kotlin.math.round

/**
 * Handles drag gestures on a node, updating position continuously (not just on drag end).
 * Also handles selection via tap (when not dragging).
 *
 * When [autoPanOnDrag] is enabled, panning starts immediately when the pointer
 * approaches the canvas edge (within 40 pixels).
 */
internal suspend fun AwaitPointerEventScope.nodeDragGesture(
    node: Node,
    onNodeClick: ((Node) -> Unit)?,
    onNodesChange: ((List<NodeChange>) -> Unit)?,
    viewport: Viewport,
    snapToGrid: Boolean,
    snapGrid: Pair<Double, Double>,
    autoPanOnDrag: Boolean = false,
    canvasSize: IntSize = IntSize.Zero,
    onPanBy: ((dx: Double, dy: Double) -> Unit)? = null,
) {
    // Each pass handles one press-to-release cycle; the loop never returns, so the gesture lives
    // as long as its pointer scope.
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.pressed }
            ?: continue

        var hasDragged = false
        // The position is taken from `node` once per press and then advanced locally, so updates
        // the caller applies mid-drag are not read back.
        var lastPosition = node.position
        // The unsnapped position, so that small steps add up to a grid cell when snapping.
        var rawPosition = node.position

        // Accumulate drag delta
        var totalDragX = 0f
        var totalDragY = 0f

        while (true) {
            val moveEvent = awaitPointerEvent()
            // If the pointer id disappears, the loop exits without a click or a final `dragging =
            // false` update.
            val moved = moveEvent.changes.firstOrNull { it.id == change.id }
                ?: break

            if (!moved.pressed) {
                // Release: if no drag, treat as selection click
                if (!hasDragged && node.selectable) {
                    onNodeClick?.invoke(node)
                } else if (hasDragged) {
                    // Emit final position
                    onNodesChange?.invoke(listOf(NodePositionChange(
                        id = node.id,
                        position = lastPosition,
                        dragging = false,
                    )))
                }
                break
            }

            // A non-draggable node ignores movement but still gets the click on release.
            if (!node.draggable) continue

            val delta = moved.position - moved.previousPosition
            if (!hasDragged) {
                totalDragX += delta.x
                totalDragY += delta.y
                // This is squared length, so it is compared to 9 (3 px) without a square root.
                // Movement before the threshold is dropped: after steps of 2, 2 and 2 px (total
                // 6), only the last 2 px move the node.
                val dragDistance = totalDragX * totalDragX + totalDragY * totalDragY

                // Require a minimum drag distance before committing
                if (dragDistance < DRAG_THRESHOLD_SQ) continue

                hasDragged = true
                if (node.selectable) {
                    onNodeClick?.invoke(node)
                }
            }

            // Apply zoom-compensated delta
            var newX = rawPosition.x + delta.x / viewport.zoom
            var newY = rawPosition.y + delta.y / viewport.zoom
            rawPosition = XYPosition(newX, newY)

            // Snap to grid
            if (snapToGrid) {
                newX = round(newX / snapGrid.first) * snapGrid.first
                newY = round(newY / snapGrid.second) * snapGrid.second
            }

            // Constrain to extent
            node.extent?.let { (min, max) ->
                newX = newX.coerceIn(min.x, max.x)
                newY = newY.coerceIn(min.y, max.y)
                rawPosition = XYPosition(rawPosition.x.coerceIn(min.x, max.x), rawPosition.y.coerceIn(min.y, max.y))
            }

            lastPosition = XYPosition(newX, newY)

            // Edge-pan during drag
            if (autoPanOnDrag && canvasSize.width > 0 && onPanBy != null) {
                val EDGE_MARGIN = 40f
                val PAN_SPEED = 10.0
                var panDx = 0.0
                var panDy = 0.0
                val px = moved.position.x
                val py = moved.position.y
                // This tests the pointer's screen position, not the node. A corner pans both axes
                // by 10 per pointer event, so panning stops while the pointer is still.
                if (px < EDGE_MARGIN) panDx = -PAN_SPEED
                else if (px > canvasSize.width - EDGE_MARGIN) panDx = PAN_SPEED
                if (py < EDGE_MARGIN) panDy = -PAN_SPEED
                else if (py > canvasSize.height - EDGE_MARGIN) panDy = PAN_SPEED
                if (panDx != 0.0 || panDy != 0.0) onPanBy(panDx, panDy)
            }

            // Emit position update during drag
            onNodesChange?.invoke(listOf(NodePositionChange(
                id = node.id,
                position = lastPosition,
                dragging = true,
            )))

            // Consuming the change keeps enclosing gestures, such as canvas panning, from also
            // acting on it.
            moved.consume()
        }
    }
}

/** Minimum drag distance squared before committing to a drag */
private const val DRAG_THRESHOLD_SQ = 9f // 3px in any direction
