/*
 * Checks how ReactFlowState's viewport and selection come out. A state given through
 * LocalReactFlowState is framed on start, a node click reaches onSelectionChange, and fitView is
 * traced through padding, zoom limits and hidden nodes. assertViewport compares with tolerances,
 * because zooms such as 640 / 600 are not exact as doubles.
 */
package dev.branebex.composeflow

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import dev.branebex.composeflow.compose.ReactFlow
import dev.branebex.composeflow.model.Edge
import dev.branebex.composeflow.model.FitViewOptions
import dev.branebex.composeflow.model.Node
import dev.branebex.composeflow.model.Viewport
import dev.branebex.composeflow.model.XYPosition
import dev.branebex.composeflow.runtime.LocalReactFlowState
import dev.branebex.composeflow.runtime.ReactFlowState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class StateTest {
    @get:Rule
    val rule = createComposeRule()

    private fun assertViewport(expected: Viewport, actual: Viewport) {
        assertEquals(expected.x, actual.x, 0.01)
        assertEquals(expected.y, actual.y, 0.01)
        assertEquals(expected.zoom, actual.zoom, 0.0001)
    }

    @Test
    fun providedStateIsFramedOnStart() {
        val state = ReactFlowState()
        rule.setContent {
            CompositionLocalProvider(LocalReactFlowState provides state) {
                Box(Modifier.size(800.dp, 600.dp)) {
                    // No state argument is passed, so the framing seen in state shows that
                    // ReactFlow took the provided local.
                    ReactFlow(nodes = listOf(Node("a"), Node("b", XYPosition(450.0, 260.0))), edges = emptyList())
                }
            }
        }
        rule.waitForIdle()
        // Bounds 600 x 300 in 80% of 800 x 600: zoom 640 / 600, centred.
        val zoom = 640.0 / 600.0
        // The width gives 640 / 600 ≈ 1.067 and the height 480 / 300 = 1.6. The smaller one wins,
        // and the bounds' centre (300, 150) maps to the canvas centre (400, 300).
        assertViewport(Viewport(400 - 300 * zoom, 300 - 150 * zoom, zoom), state.viewport)
    }

    @Test
    fun selectionChangeIsReported() {
        // The label "A" lets the click find node a by its text, and FlowHost.onNodeClick then
        // makes a the only selected node.
        val host = FlowHost(listOf(Node("a", label = "A"), Node("b", XYPosition(300.0, 0.0))), listOf(Edge("ab", "a", "b")))
        val reported = mutableListOf<Pair<List<String>, List<String>>>()
        rule.setContent {
            ReactFlow(
                nodes = host.nodes,
                edges = host.edges,
                onNodeClick = host.onNodeClick,
                onSelectionChange = { nodes, edges -> reported += nodes.map { it.id } to edges.map { it.id } },
            )
        }
        rule.onNodeWithText("A").performClick()
        rule.waitForIdle()
        // A single report is expected, with node a and no edges.
        assertEquals(listOf(listOf("a") to emptyList<String>()), reported)
    }

    @Test
    fun fitViewFramesVisibleNodesWithPaddingWithinZoomLimits() {
        val state = ReactFlowState()
        val nodes = listOf(
            Node("a", width = 100.0, height = 100.0),
            Node("b", XYPosition(900.0, 400.0), width = 100.0, height = 100.0),
            Node("hidden", XYPosition(-5000.0, -5000.0), hidden = true),
        )
        // Nothing before the canvas has a size, nor without nodes.
        state.fitView(nodes, 150.0, 40.0)
        state.setCanvasSize(IntSize(1000, 500))
        state.fitView(emptyList(), 150.0, 40.0)
        // The viewport stays at its default after both calls that have nothing to fit.
        assertEquals(Viewport(), state.viewport)
        // Bounds 1000 x 500, padding 10% a side: zoom 0.8, centred.
        state.fitView(nodes, 150.0, 40.0)
        // The hidden node at -5000 is left out, so the bounds are (0, 0) to (1000, 500). The free
        // share is 0.8, so zoom = min(800 / 1000, 400 / 500) = 0.8, x = 500 - 500 × 0.8 = 100 and
        // y = 250 - 250 × 0.8 = 50.
        assertViewport(Viewport(100.0, 50.0, 0.8), state.viewport)
        state.fitView(nodes, 150.0, 40.0, FitViewOptions(padding = 0.25))
        // Padding 0.25 leaves a free share of 0.5, so zoom = 0.5, x = 500 - 250 = 250 and y = 250
        // - 125 = 125.
        assertViewport(Viewport(250.0, 125.0, 0.5), state.viewport)
        state.fitView(nodes, 150.0, 40.0, FitViewOptions(minZoom = 1.0))
        // The computed 0.8 is raised to the 1.0 minimum.
        assertEquals(1.0, state.viewport.zoom, 0.0)
        // One default-sized node, 150 x 40, would zoom to 5.33; the maximum holds it at 2.
        state.fitView(listOf(Node("c")), 150.0, 40.0)
        // The centre (75, 20) times zoom 2 is (150, 40), which is subtracted from the canvas
        // centre (500, 250).
        assertViewport(Viewport(500.0 - 150.0, 250.0 - 40.0, 2.0), state.viewport)
    }
}
