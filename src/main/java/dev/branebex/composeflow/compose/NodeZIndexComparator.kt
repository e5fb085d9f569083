/*
 * Orders nodes by ascending zIndex; equal zIndex values compare as ties.
 */
package dev.branebex.composeflow.compose

import dev.branebex.composeflow.model.Node

class NodeZIndexComparator : Comparator<Node> {
    override fun compare(
        a: Node,
        b: Node,
    ): Int = compareValues(a.zIndex, b.zIndex)
}
