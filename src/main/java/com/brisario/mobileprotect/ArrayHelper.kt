/*
 * Provides a property delegate holding an ArrayDeque that is trimmed from the front to a fixed
 * size on every read or assignment, printing each element it drops.
 */
package com.brisario.mobileprotect

import kotlin.collections.ArrayDeque
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import strings.StringDecoder

fun <T> dequeLimiter(limit: Int): ReadWriteProperty<Any?, ArrayDeque<T>> {
    return object : ReadWriteProperty<Any?, ArrayDeque<T>> {
        private var deque = ArrayDeque<T>(limit)

        // Drops the oldest elements until the deque fits the limit
        private fun applyLimit() {
            while (deque.size > limit) {
                val element = deque.removeFirst()
                println("${StringDecoder.decode(7382)}$element")
            }
        }

        /**
         * Trimming on read also catches elements added through the returned deque since the last
         * access: with limit 3 and five queued, the first two go.
         */
        override fun getValue(thisRef: Any?, property: KProperty<*>): ArrayDeque<T> {
            applyLimit()
            return deque
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: ArrayDeque<T>) {
            deque = value
            applyLimit()
        }
    }
}
