package dev.branebex.composeflow.runtime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import dev.branebex.composeflow.model.Connection
import dev.branebex.composeflow.model.Handle
import dev.branebex.composeflow.model.HandleType

/**
 * The connection being dragged from a handle, in canvas pixels. Handles register their on-screen
 * areas, so that [completeConnection] can find the handle under the line's end.
 */
@Stable
class ConnectionController {
    var isConnecting by mutableStateOf(false)
        private set
    var sourceNodeId by mutableStateOf<String?>(null)
        private set
    var sourceHandleId by mutableStateOf<String?>(null)
        private set
    var sourceHandleType by mutableStateOf<HandleType?>(null)
        private set
    var connectionLineEnd by mutableStateOf(Offset.Zero)
        private set

    private val handleAreas = mutableMapOf<Pair<String, Handle>, Rect>()

    /** Records where [handle] of node [nodeId] sits on screen; the returned call removes it. */
    fun registerHandleArea(nodeId: String, handle: Handle, area: Rect): () -> Unit {
        val key = nodeId to handle
        handleAreas[key] = area
        return { handleAreas.remove(key) }
    }

    fun startConnection(fromNodeId: String, fromHandleId: String?, fromHandleType: HandleType, startPosition: Offset) {
        sourceNodeId = fromNodeId
        sourceHandleId = fromHandleId
        sourceHandleType = fromHandleType
        connectionLineEnd = startPosition
        isConnecting = true
    }

    fun updateConnectionEnd(position: Offset) {
        connectionLineEnd = position
    }

    /**
     * Connects to the handle of the other type under the line's end, from its Source side to its
     * Target side, when [isValidConnection] allows it; ends the connection in every case.
     */
    fun completeConnection(isValidConnection: (Connection) -> Boolean, onConnect: (Connection) -> Unit) {
        val fromNodeId = sourceNodeId
        val fromType = sourceHandleType
        val other = handleAreas.entries
            .firstOrNull { (key, area) -> key.second.type != fromType && area.contains(connectionLineEnd) }?.key
        if (isConnecting && fromNodeId != null && other != null) {
            val (otherNodeId, otherHandle) = other
            val connection = if (fromType == HandleType.Source) {
                Connection(fromNodeId, otherNodeId, sourceHandleId, otherHandle.id)
            } else {
                Connection(otherNodeId, fromNodeId, otherHandle.id, sourceHandleId)
            }
            if (isValidConnection(connection)) onConnect(connection)
        }
        isConnecting = false
        sourceNodeId = null
        sourceHandleId = null
        sourceHandleType = null
    }
}

@Composable
fun rememberConnectionController(): ConnectionController = remember { ConnectionController() }

/** The controller of the enclosing ReactFlow; its handles read it. */
val LocalConnectionController = staticCompositionLocalOf<ConnectionController> {
    error("No ConnectionController: handles live inside ReactFlow")
}
