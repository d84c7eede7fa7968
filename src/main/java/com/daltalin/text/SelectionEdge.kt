/*
 * Two constants that callers use to pick the selection's moving end.
 */
package com.daltalin.text

/**
 * The end of a selection that moves when it is extended; the other end stays as the anchor.
 */
enum class SelectionEdge {
    START, END
}
