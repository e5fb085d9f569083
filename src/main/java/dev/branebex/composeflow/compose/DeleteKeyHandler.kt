/*
 * Turns a key event into a deletion request: on a Delete or Backspace key-down, it gathers the
 * nodes and edges that are both selected and deletable and passes them to the callback in one
 * call.
 */
package dev.branebex.composeflow.compose

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import dev.branebex.composeflow.model.Edge
import dev.branebex.composeflow.model.Node

/**
 * Handles Delete/Backspace key presses by passing the selected, deletable nodes and edges to [onDelete].
 * Returns true only when something was handed over for deletion.
 */
@Suppress("NestedBlockDepth", "ReturnCount")
internal class DeleteKeyHandler(
    private val onDelete: ((List<Node>, List<Edge>) -> Unit)?,
    private val nodes: List<Node>,
    private val edges: List<Edge>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Any other key or event type, or a missing callback, returns false, so the event stays
        // unconsumed.
        if (onDelete == null ||
            keyEvent.type != KeyEventType.KeyDown ||
            (keyEvent.key != Key.Delete && keyEvent.key != Key.Backspace)
        ) {
            return false
        }

        // Edges attached to a deleted node are not added here.
        val selectedNodes = nodes.filter { it.selected && it.deletable }
        val selectedEdges = edges.filter { it.selected && it.deletable }
        if (selectedNodes.isEmpty() && selectedEdges.isEmpty()) {
            return false
        }
        onDelete(selectedNodes, selectedEdges)
        return true
    }
}
