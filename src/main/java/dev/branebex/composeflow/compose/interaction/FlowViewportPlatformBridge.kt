package dev.branebex.composeflow.compose.interaction

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import dev.branebex.composeflow.runtime.ReactFlowState

/** The host's platform gestures; a host that has them provides one through [LocalFlowViewportPlatformBridge]. */
interface FlowViewportPlatformBridge {
    /** Whether [event], a scroll, comes from a trackpad. */
    fun isTrackpadScroll(event: PointerEvent): Boolean

    /**
     * Starts delivering the platform's pinch zoom: a factor and a position in window coordinates.
     * The returned call stops it.
     */
    fun startPinchZoom(onZoom: (factor: Double, positionInWindow: Offset) -> Unit): () -> Unit
}

val LocalFlowViewportPlatformBridge = staticCompositionLocalOf<FlowViewportPlatformBridge?> { null }

/** While [bridge] is there, its pinch zooms around its position within the limits and marks the viewport. */
@Composable
fun FlowViewportPlatformGestureEffect(
    state: ReactFlowState,
    interactionState: FlowViewportInteractionState,
    gestureConfig: FlowViewportGestureConfig,
    bridge: FlowViewportPlatformBridge?,
) {
    DisposableEffect(state, interactionState, gestureConfig, bridge) {
        val stop = bridge?.startPinchZoom { factor, positionInWindow ->
            val pivot = positionInWindow - interactionState.canvasOriginInWindow
            zoomAround(state, pivot, factor, gestureConfig.minZoom, gestureConfig.maxZoom)
            interactionState.markViewportAsUserModified()
        }
        onDispose { stop?.invoke() }
    }
}
