package unnamed

/** The colours of a terminal's text and background, as ARGB ints. */
class ColorScheme(val foreground: Int, val background: Int)
