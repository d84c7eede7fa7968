/*
 * Span base class: each instance takes the next id from a shared atomic counter starting at 1.
 */
package com.daltalin.text.span

import java.util.concurrent.atomic.AtomicInteger

public abstract class Span {
    private val id = idCounter.getAndIncrement()

    public companion object {
        private val idCounter = AtomicInteger(1)
    }

    public open val flags: Int = 0
}
