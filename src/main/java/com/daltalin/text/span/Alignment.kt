/*
 * Lists the three horizontal placements: left, right and centered.
 */
package com.daltalin.text.span

enum class Alignment {
    LEFT, RIGHT, CENTER
}
