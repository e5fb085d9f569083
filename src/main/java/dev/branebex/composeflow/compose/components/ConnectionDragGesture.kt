package dev.branebex.composeflow.compose.components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import dev.branebex.composeflow.model.Connection
import dev.branebex.composeflow.model.Handle
import dev.branebex.composeflow.model.Node
import dev.branebex.composeflow.runtime.ConnectionController

/**
 * Handles connection-dragging from a handle.
 *
 * Waits for a pressed pointer, begins the connection, then tracks movement until release.
 */
internal suspend fun AwaitPointerEventScope.connectionDragGesture(
    connectionController: ConnectionController,
    node: Node,
    handle: Handle,
    onConnectStart: (() -> Unit)?,
    isValidConnection: (Connection) -> Boolean,
    onConnect: (Connection) -> Unit,
    onConnectEnd: (() -> Unit)?,
) {
    while (true) {
        // Wait for a press on this handle
        val down = awaitPointerEvent().changes.firstOrNull { it.pressed } ?: continue

        // Begin connection dragging at the press position
        connectionController.startConnection(
            fromNodeId = node.id,
            fromHandleId = handle.id,
            fromHandleType = handle.type,
            startPosition = down.position,
        )
        onConnectStart?.invoke()
        // Consuming the press keeps node dragging and canvas gestures from starting on it.
        down.consume()

        while (true) {
            val moveEvent = awaitPointerEvent()
            val moved = moveEvent.changes.firstOrNull { it.id == down.id }
                ?: break

            if (!moved.pressed) {
                // Release: complete connection
                connectionController.completeConnection(
                    isValidConnection = isValidConnection,
                    onConnect = onConnect,
                )
                onConnectEnd?.invoke()
                break
            }

            // Update connection end to follow pointer
            connectionController.updateConnectionEnd(moved.position)
            moved.consume()
        }
    }
}
