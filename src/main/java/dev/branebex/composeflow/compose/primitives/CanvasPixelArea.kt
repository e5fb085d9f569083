package dev.branebex.composeflow.compose.primitives

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import dev.branebex.composeflow.model.Viewport

/**
 * For a child of the world layer: undoes the viewport's transform, so that local coordinates are
 * canvas pixels, and takes the pointer only inside [area] (canvas pixels); elsewhere it falls
 * through to what lies beneath.
 */
internal fun Modifier.canvasPixelArea(viewport: Viewport, area: Path): Modifier = fillMaxSize().graphicsLayer {
    val zoom = viewport.zoom.toFloat()
    scaleX = 1f / zoom
    scaleY = 1f / zoom
    translationX = -viewport.x.toFloat() / zoom
    translationY = -viewport.y.toFloat() / zoom
    transformOrigin = TransformOrigin(0f, 0f)
    clip = true
    shape = GenericShape { _, _ -> addPath(area) }
}
