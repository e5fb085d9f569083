/*
 * Stands in for a caller that owns nodes and edges as Compose state. The change callbacks log each
 * change and then replace the list with the example's apply result, which recomposes any ReactFlow
 * that reads host.nodes or host.edges. onNodeClick logs the click and makes the clicked node the
 * only selected one.
 */
package dev.branebex.composeflow

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.branebex.composeflow.example.applyEdgeChanges
import dev.branebex.composeflow.example.applyNodeChanges
import dev.branebex.composeflow.model.Edge
import dev.branebex.composeflow.model.EdgeChange
import dev.branebex.composeflow.model.Node
import dev.branebex.composeflow.model.NodeChange

/** A test's caller: keeps nodes and edges in state, applies what ReactFlow reports as the example does, and logs it. */
class FlowHost(nodes: List<Node>, edges: List<Edge> = emptyList()) {
    var nodes by mutableStateOf(nodes)
    var edges by mutableStateOf(edges)
    val log = mutableListOf<Any>()
    /**
     * Logs before applying, so the log keeps the changes in the order they were received.
     */
    val onNodesChange: (List<NodeChange>) -> Unit = { log.addAll(it); this.nodes = applyNodeChanges(this.nodes, it) }
    val onEdgesChange: (List<EdgeChange>) -> Unit = { log.addAll(it); this.edges = applyEdgeChanges(this.edges, it) }
    val onNodeClick: (Node) -> Unit = { clicked ->
        log += "click ${clicked.id}"
        this.nodes = this.nodes.map { it.copy(selected = it.id == clicked.id) }
    }

    /**
     * single throws when no node, or more than one node, has the id.
     */
    fun node(id: String) = nodes.single { it.id == id }
}
