package unnamed

val noValue = -2
