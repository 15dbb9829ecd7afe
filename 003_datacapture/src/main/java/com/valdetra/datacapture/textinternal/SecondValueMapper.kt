/*
 * Returns a pair's second value cast to CharSequence, failing on other types.
 */
package com.valdetra.datacapture.textinternal

private object SecondValueMapper : (Pair<*, *>) -> CharSequence {
    override fun invoke(pair: Pair<*, *>): CharSequence = pair.second as CharSequence
}
