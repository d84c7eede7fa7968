/*
 * Marker for input filters, typed as NoCopySpan so copies of the text leave it behind.
 */
package com.daltalin.text

import android.text.NoCopySpan

abstract interface InputFilter : NoCopySpan
