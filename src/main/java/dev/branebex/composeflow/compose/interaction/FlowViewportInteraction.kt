package dev.branebex.composeflow.compose.interaction

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import dev.branebex.composeflow.model.Viewport
import dev.branebex.composeflow.runtime.ReactFlowState
import kotlin.math.pow

/** Zoom limits and steps of the viewport gestures. */
@Immutable
data class FlowViewportGestureConfig(
    val minZoom: Double,
    val maxZoom: Double,
    val controlZoomFactor: Double = 1.2,
    val wheelZoomFactor: Double = 1.1,
)

/** What the viewport gestures share: whether the user moved the view, and where the canvas and pointer are. */
@Stable
class FlowViewportInteractionState {
    var userModifiedViewport by mutableStateOf(false)
        private set

    /** The canvas's top-left corner in window coordinates. */
    var canvasOriginInWindow = Offset.Zero
        private set

    /** The pointer's last position in canvas pixels. */
    var lastPointerPosition = Offset.Zero
        private set

    fun markViewportAsUserModified() {
        userModifiedViewport = true
    }

    fun clearUserModifiedViewport() {
        userModifiedViewport = false
    }

    fun updateCanvasOriginInWindow(origin: Offset) {
        canvasOriginInWindow = origin
    }

    internal fun updatePointerPosition(position: Offset) {
        lastPointerPosition = position
    }
}

@Composable
fun rememberFlowViewportInteractionState(): FlowViewportInteractionState = remember { FlowViewportInteractionState() }

/** The selection box of a selection drag, in screen pixels. */
@Stable
class SelectionBoxState {
    var isSelecting by mutableStateOf(false)
        internal set
    var selectionRect by mutableStateOf(Rect.Zero)
        internal set
}

/** Zooms by [factor] within the limits, keeping [pivot] (canvas pixels) in place. */
internal fun zoomAround(state: ReactFlowState, pivot: Offset, factor: Double, minZoom: Double, maxZoom: Double) {
    val viewport = state.viewport
    val zoom = (viewport.zoom * factor).coerceIn(minZoom, maxZoom)
    val scale = zoom / viewport.zoom
    state.viewport = Viewport(
        x = pivot.x - (pivot.x - viewport.x) * scale,
        y = pivot.y - (pivot.y - viewport.y) * scale,
        zoom = zoom,
    )
}

/** Zooms by [factor] within the limits, keeping the canvas centre in place. */
fun zoomAroundCanvasCenter(state: ReactFlowState, factor: Double, minZoom: Double, maxZoom: Double) {
    zoomAround(state, Offset(state.canvasSize.width / 2f, state.canvasSize.height / 2f), factor, minZoom, maxZoom)
}

/** Records the pointer's position at every pointer event, before the children see it; consumes nothing. */
fun Modifier.flowViewportPointerTracking(interactionState: FlowViewportInteractionState): Modifier =
    pointerInput(interactionState) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                event.changes.firstOrNull()?.let { interactionState.updatePointerPosition(it.position) }
            }
        }
    }

/**
 * The pane's gestures: a tap calls [onTap]; a drag pans when [panOnDrag], or with [selectionOnDrag]
 * draws the selection box and hands it to [onSelectionEnd] on release; two fingers pinch-zoom.
 */
fun Modifier.flowPointerViewportGestures(
    state: ReactFlowState,
    interactionState: FlowViewportInteractionState,
    config: FlowViewportGestureConfig,
    onTap: () -> Unit,
    panOnDrag: Boolean,
    selectionOnDrag: Boolean,
    selectionBoxState: SelectionBoxState,
    onSelectionEnd: (Rect) -> Unit,
): Modifier = pointerInput(state, config, panOnDrag, selectionOnDrag, selectionBoxState) {
    awaitEachGesture {
        val down = awaitFirstDown()
        var dragged = false
        do {
            val event = awaitPointerEvent()
            val pressed = event.changes.filter { it.pressed }
            if (pressed.size >= 2) {
                dragged = true
                zoomAround(state, event.calculateCentroid(), event.calculateZoom().toDouble(), config.minZoom, config.maxZoom)
                interactionState.markViewportAsUserModified()
                pressed.forEach { it.consume() }
            } else if (pressed.size == 1) {
                val change = pressed[0]
                if (!dragged && (change.position - down.position).getDistance() < viewConfiguration.touchSlop) continue
                dragged = true
                if (selectionOnDrag) {
                    selectionBoxState.selectionRect = Rect(
                        minOf(down.position.x, change.position.x), minOf(down.position.y, change.position.y),
                        maxOf(down.position.x, change.position.x), maxOf(down.position.y, change.position.y),
                    )
                    selectionBoxState.isSelecting = true
                } else if (panOnDrag) {
                    val delta = change.positionChange()
                    state.panBy(-delta.x.toDouble(), -delta.y.toDouble())
                    interactionState.markViewportAsUserModified()
                }
                change.consume()
            }
        } while (event.changes.any { it.pressed })
        if (!dragged) onTap()
        if (selectionBoxState.isSelecting) {
            selectionBoxState.isSelecting = false
            onSelectionEnd(selectionBoxState.selectionRect)
        }
    }
}

/**
 * The mouse wheel zooms around the pointer within the limits; a scroll that [bridge] says comes
 * from a trackpad pans instead. Both mark the viewport as user-modified.
 */
fun Modifier.flowWheelAndTrackpadViewportGestures(
    state: ReactFlowState,
    interactionState: FlowViewportInteractionState,
    config: FlowViewportGestureConfig,
    bridge: FlowViewportPlatformBridge?,
): Modifier = pointerInput(state, interactionState, config, bridge) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull() ?: continue
            if (event.type != PointerEventType.Scroll) continue
            val scroll = change.scrollDelta
            if (bridge?.isTrackpadScroll(event) == true) {
                state.panBy(scroll.x.toDouble(), scroll.y.toDouble())
            } else {
                val factor = config.wheelZoomFactor.pow(-scroll.y.toDouble())
                zoomAround(state, interactionState.lastPointerPosition, factor, config.minZoom, config.maxZoom)
            }
            interactionState.markViewportAsUserModified()
            change.consume()
        }
    }
}
