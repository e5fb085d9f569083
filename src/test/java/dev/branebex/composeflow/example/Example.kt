/*
 * Shows a desktop window with a four-node, three-edge graph whose state lives in this host rather
 * than in ReactFlow. ReactFlow reports drags, selections, clicks, connections and deletions
 * through callbacks. The host turns each report into new node or edge lists, and assigning them to
 * remembered state makes Compose redraw with them. The helpers fold node changes in order, so a
 * later change for the same id overrides an earlier one. For edges, only the last selection change
 * per id counts.
 */
package dev.branebex.composeflow.example

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import dev.branebex.composeflow.compose.ReactFlow
import dev.branebex.composeflow.compose.primitives.EdgeRenderStyle
import dev.branebex.composeflow.model.Edge
import dev.branebex.composeflow.model.EdgeChange
import dev.branebex.composeflow.model.EdgeSelectionChange
import dev.branebex.composeflow.model.Node
import dev.branebex.composeflow.model.NodeChange
import dev.branebex.composeflow.model.NodePositionChange
import dev.branebex.composeflow.model.NodeSelectionChange
import dev.branebex.composeflow.model.XYPosition

/** The library's example: a window with a small graph whose host applies what ReactFlow reports. */
fun main() = application {
    // Closing the window calls exitApplication, which ends the whole application, not just this
    // window.
    Window(onCloseRequest = ::exitApplication, title = "composeflow example") {
        ExampleFlow()
    }
}

/** Applies position and selection changes to the nodes, as a host does. */
fun applyNodeChanges(nodes: List<Node>, changes: List<NodeChange>): List<Node> = nodes.map { node ->
    changes.filter { it.id == node.id }.fold(node) { current, change ->
        when (change) {
            is NodePositionChange -> current.copy(position = change.position)
            is NodeSelectionChange -> current.copy(selected = change.selected)
            else -> current
        }
    }
}

/** Applies selection changes to the edges, as a host does. */
fun applyEdgeChanges(edges: List<Edge>, changes: List<EdgeChange>): List<Edge> = edges.map { edge ->
    changes.filterIsInstance<EdgeSelectionChange>().lastOrNull { it.id == edge.id }
        ?.let { edge.copy(selected = it.selected) } ?: edge
}

/**
 * Every callback below replaces a whole list instead of mutating it, because the state holders
 * only notice reassignment.
 */
@Composable
fun ExampleFlow() {
    // Remembered so drags and selections survive recomposition. The "note" type routes that node
    // to the custom card in nodeTypes. Positions place Start at x 0, Work and Note at x 260 (90
    // above and below), and End at x 520.
    var nodes by remember {
        mutableStateOf(
            listOf(
                Node("start", XYPosition(0.0, 0.0), label = "Start"),
                Node("work", XYPosition(260.0, -90.0), label = "Work"),
                Node("note", XYPosition(260.0, 90.0), type = "note", label = "Note"),
                Node("end", XYPosition(520.0, 0.0), label = "End"),
            )
        )
    }
    // Edge endpoints must match node ids exactly, since deletion below drops edges by source and
    // target id.
    var edges by remember {
        mutableStateOf(
            listOf(
                Edge("start-work", "start", "work", label = "begin"),
                Edge("start-note", "start", "note", label = "remark"),
                Edge("work-end", "work", "end", label = "flow"),
            )
        )
    }
    // Local formatter for log lines, e.g. the Work node prints "work at (260.0, -90.0)".
    fun Node.at() = "$id at (${position.x}, ${position.y})"
    // Clicks select exactly one item and clear selection of the other kind. A position change with
    // dragging false is logged as a drag end. New edges get ids from System.nanoTime so repeated
    // connects between the same pair stay distinct. isValidConnection rejects connecting a node to
    // itself. Deletion also removes any edge touching a deleted node, even if ReactFlow did not
    // list it. onSelectionChange only logs and leaves state to the other callbacks. Only
    // "work-end" is drawn with the flow animation. The note card's border thickens from 1 to 2 dp
    // while selected.
    ReactFlow(
        nodes = nodes,
        edges = edges,
        nodeTypes = mapOf(
            "note" to { props ->
                Box(
                    Modifier.fillMaxSize().background(Color(0xFFFFF2B8), RoundedCornerShape(2.dp))
                        .border(if (props.node.selected) 2.dp else 1.dp, Color(0xFFB08900), RoundedCornerShape(2.dp)),
                    contentAlignment = Alignment.Center,
                ) { Text("Note: ${props.node.label}", color = Color(0xFF3D2F00)) }
            }
        ),
        onNodesChange = { changes ->
            nodes = applyNodeChanges(nodes, changes)
            changes.filterIsInstance<NodePositionChange>().filter { !it.dragging }
                .forEach { println("node drag end: ${it.id} at (${it.position.x}, ${it.position.y})") }
        },
        onEdgesChange = { edges = applyEdgeChanges(edges, it) },
        onNodeClick = { clicked ->
            println("node click: ${clicked.at()}")
            nodes = nodes.map { it.copy(selected = it.id == clicked.id) }
            edges = edges.map { it.copy(selected = false) }
        },
        onEdgeClick = { clicked ->
            println("edge click: ${clicked.id} (${clicked.source} -> ${clicked.target})")
            edges = edges.map { it.copy(selected = it.id == clicked.id) }
            nodes = nodes.map { it.copy(selected = false) }
        },
        onPaneClick = { println("pane click") },
        onConnectStart = { println("connect start") },
        onConnect = { c ->
            println("connect: ${c.source} -> ${c.target}")
            edges = edges + Edge("e${System.nanoTime()}", c.source, c.target, c.sourceHandle, c.targetHandle)
        },
        onConnectEnd = { println("connect end") },
        isValidConnection = { it.source != it.target },
        onDelete = { deletedNodes, deletedEdges ->
            println("delete: nodes ${deletedNodes.map { it.at() }} edges ${deletedEdges.map { it.id }}")
            val nodeIds = deletedNodes.map { it.id }.toSet()
            val edgeIds = deletedEdges.map { it.id }.toSet()
            nodes = nodes.filter { it.id !in nodeIds }
            edges = edges.filter { it.id !in edgeIds && it.source !in nodeIds && it.target !in nodeIds }
        },
        onSelectionChange = { selectedNodes, selectedEdges ->
            println("selection: nodes ${selectedNodes.map { it.at() }} edges ${selectedEdges.map { it.id }}")
        },
        edgeRenderStyle = { if (it.id == "work-end") EdgeRenderStyle(flowAnimated = true) else EdgeRenderStyle() },
        showMiniMap = true,
    )
}
