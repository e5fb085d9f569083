/*
 * Checks what ReactFlow draws rather than how it responds to input. It looks for the text of
 * labels, custom node types, overlays and controls, samples pixel colours for the style hooks, the
 * minimap panel and each background variant, and checks where anchorFor puts handles. With fitView
 * off and the default viewport, world coordinates are used directly as pixel positions in the
 * samples.
 */
package dev.branebex.composeflow

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.unit.dp
import dev.branebex.composeflow.compose.ReactFlow
import dev.branebex.composeflow.compose.components.Background
import dev.branebex.composeflow.compose.primitives.EdgeRenderStyle
import dev.branebex.composeflow.compose.primitives.HandleRenderStyle
import dev.branebex.composeflow.compose.primitives.NodeRenderStyle
import dev.branebex.composeflow.compose.primitives.anchorFor
import dev.branebex.composeflow.compose.theme.flowCanvasBackground
import dev.branebex.composeflow.compose.theme.flowPanelSurface
import dev.branebex.composeflow.model.BackgroundVariant
import dev.branebex.composeflow.model.Edge
import dev.branebex.composeflow.model.Handle
import dev.branebex.composeflow.model.HandleType
import dev.branebex.composeflow.model.Node
import dev.branebex.composeflow.model.Position
import dev.branebex.composeflow.model.XYPosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test

class RenderTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun showsLabelsCustomContentAndOverlaysButNotHiddenNodes() {
        rule.setContent {
            Box(Modifier.size(800.dp, 600.dp)) {
                ReactFlow(
                    nodes = listOf(
                        Node("a", XYPosition(0.0, 0.0), label = "Alpha"),
                        Node("b", XYPosition(300.0, 0.0), type = "custom"),
                        Node("h", XYPosition(0.0, 200.0), label = "Hidden", hidden = true),
                    ),
                    edges = listOf(Edge("ab", "a", "b", label = "ab-label")),
                    nodeTypes = mapOf("custom" to { props -> Text("Custom ${props.node.id}") }),
                    overlay = { Text("screen-overlay") },
                    viewportOverlay = { Text("world-overlay") },
                )
            }
        }
        // Besides the content, the expected texts include the "+", "-" and "Fit" controls, which
        // ViewportTest clicks.
        for (text in listOf("Alpha", "Custom b", "ab-label", "screen-overlay", "world-overlay", "+", "-", "Fit")) {
            rule.onNodeWithText(text).assertExists()
        }
        // A hidden node's label is not found at all, not merely drawn out of view.
        rule.onNodeWithText("Hidden").assertDoesNotExist()
    }

    @Test
    fun styleHooksColourNodesHandlesAndEdges() {
        rule.setContent {
            Box(Modifier.size(800.dp, 600.dp)) {
                ReactFlow(
                    nodes = listOf(Node("a", XYPosition(100.0, 100.0)), Node("b", XYPosition(500.0, 100.0))),
                    edges = listOf(Edge("ab", "a", "b")),
                    fitView = false,
                    showBackground = false,
                    nodeRenderStyle = { NodeRenderStyle(backgroundColor = Color.Red) },
                    edgeRenderStyle = { EdgeRenderStyle(color = Color.Blue) },
                    handleRenderStyle = { _, _ -> HandleRenderStyle(color = Color.Green, size = 12.dp) },
                )
            }
        }
        val pixels = rule.onRoot().captureToImage().toPixelMap()
        // (110, 105) lies inside a, which spans (100..250, 100..140) at the default size.
        assertEquals(Color.Red, pixels[110, 105])
        // a's Source handle sits at (250, 120); the edge runs straight from there to (500, 120).
        assertEquals(Color.Green, pixels[250, 120])
        // The edge is checked by channel thresholds rather than by equality, which lets a blended
        // line pixel pass.
        assert(pixels[375, 120].blue > 0.5f && pixels[375, 120].red < 0.5f)
    }

    @Test
    fun edgeLabelsShowForAnimatedSelectedOrNearlyOpaqueEdges() {
        val nodes = listOf(Node("a"), Node("b", XYPosition(300.0, 0.0)))
        rule.setContent {
            // The four edges share the same ends and differ only in selection and in the style
            // returned for their id.
            ReactFlow(
                nodes = nodes,
                edges = listOf(
                    Edge("faint", "a", "b", label = "faint"),
                    Edge("chosen", "a", "b", label = "chosen", selected = true),
                    Edge("animated", "a", "b", label = "animated"),
                    Edge("opaque", "a", "b", label = "opaque"),
                ),
                edgeRenderStyle = {
                    when (it.id) {
                        "animated" -> EdgeRenderStyle(alpha = 0.5f, flowAnimated = true)
                        "opaque" -> EdgeRenderStyle(alpha = 0.9f)
                        else -> EdgeRenderStyle(alpha = 0.5f)
                    }
                },
            )
        }
        // faint has alpha 0.5, and it is neither selected nor animated, so its label is expected
        // to be absent.
        rule.onNodeWithText("faint").assertDoesNotExist()
        // chosen qualifies by selection, animated by flowAnimated, and opaque by its 0.9 alpha.
        for (text in listOf("chosen", "animated", "opaque")) rule.onNodeWithText(text).assertExists()
    }

    @Test
    fun miniMapIsDrawnWhenAsked() {
        // Held in snapshot state, so setting it after setContent recomposes ReactFlow with the new
        // flag.
        var showMiniMap by mutableStateOf(false)
        rule.setContent {
            Box(Modifier.size(800.dp, 600.dp)) {
                ReactFlow(nodes = listOf(Node("a")), edges = emptyList(), showBackground = false, showMiniMap = showMiniMap)
            }
        }
        // The minimap's panel sits at the bottom right corner.
        fun cornerPixel() = rule.onRoot().captureToImage().toPixelMap()[760, 580]
        // With no minimap and no background pattern, the corner shows the plain canvas colour, and
        // the panel's surface colour after the flag is set.
        assertEquals(flowCanvasBackground, cornerPixel())
        showMiniMap = true
        rule.waitForIdle()
        assertEquals(flowPanelSurface, cornerPixel())
    }

    @Test
    fun backgroundDrawsEachVariant() {
        var variant by mutableStateOf(BackgroundVariant.Dots)
        rule.setContent {
            // A white backing makes any pixel other than white count as pattern.
            Box(Modifier.size(200.dp, 200.dp).background(Color.White)) {
                Background(Modifier.size(200.dp, 200.dp), variant = variant)
            }
        }
        // entries follow the declared order Dots, Lines, Cross, so images holds the variants in
        // that order.
        val images = BackgroundVariant.entries.map {
            variant = it
            rule.waitForIdle()
            val pixels = rule.onRoot().captureToImage().toPixelMap()
            // Collects all 200 x 200 pixels, column by column. List equality then compares them
            // one by one.
            val drawn = (0 until 200).flatMap { x -> (0 until 200).map { y -> pixels[x, y] } }
            assert(drawn.any { color -> color != Color.White }) { "$it draws nothing" }
            drawn
        }
        assertNotEquals(images[0], images[1])
        assertNotEquals(images[1], images[2])
    }

    @Test
    fun anchorForPicksTheHandleAndSpreadsThemAlongTheSide() {
        val node = Node(
            "n", XYPosition(100.0, 50.0), width = 200.0, height = 90.0,
            handles = listOf(
                Handle("in", HandleType.Target, Position.Top),
                Handle("out1", HandleType.Source, Position.Right),
                Handle("out2", HandleType.Source, Position.Right),
            ),
        )
        // 150 and 40 are the width and height used for a node whose own size is null.
        fun anchor(id: String?, type: HandleType) = anchorFor(node, id, type, 150.0, 40.0)
        // The single Top Target handle sits at the middle of the top side: x = 100 + 200 / 2 =
        // 200, y = 50.
        assertEquals(Offset(200f, 50f), anchor("in", HandleType.Target).point)
        assertEquals(Position.Top, anchor("in", HandleType.Target).position)
        // Two handles on the right side sit at a third and two thirds of its height.
        assertEquals(Offset(300f, 80f), anchor("out1", HandleType.Source).point)
        // With height 90, the thirds fall at 50 + 30 = 80 and 50 + 60 = 110, on the right side at
        // x = 100 + 200 = 300.
        assertEquals(Offset(300f, 110f), anchor("out2", HandleType.Source).point)
        // A null id takes the first handle of that type.
        assertEquals(Offset(300f, 80f), anchor(null, HandleType.Source).point)
        // A missing handle falls back to the middle of the right side for Source, the left for Target.
        assertEquals(Offset(300f, 95f), anchor("nope", HandleType.Source).point)
        val bare = node.copy(handles = emptyList(), width = null, height = null)
        // With no handles and the 150 x 40 default size, Target falls back to the middle of the
        // left side: (100, 50 + 20).
        assertEquals(Offset(100f, 70f), anchorFor(bare, null, HandleType.Target, 150.0, 40.0).point)
    }
}
