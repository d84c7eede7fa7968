/*
 * Declares range deletion and replacement for span-carrying text, each returning an Editable.
 */
package com.daltalin.text

abstract interface Editable : Spannable, CharSequence {
    public abstract fun delete(st: Int, en: Int): Editable

    public abstract fun replace(st: Int, en: Int, text: CharSequence): Editable
}
