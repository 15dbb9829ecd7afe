package com.valdetra.datacapture.textinternal

/**
 * Selector that returns the second value of a [Pair] as a [CharSequence].
 */
private object SecondValueSelector : (Pair<*, *>) -> CharSequence {
    /**
     * This throws ClassCastException if the second value is null or is not a CharSequence.
     */
    override fun invoke(pair: Pair<*, *>): CharSequence = pair.second as CharSequence
}
