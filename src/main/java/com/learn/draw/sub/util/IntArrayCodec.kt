/*
 * Converts int arrays to and from 4-byte big-endian bytes, ByteBuffer's default order.
 */
package com.learn.draw.sub.util

import java.nio.ByteBuffer

/**
 * Stroke data as bytes: 4 bytes an int, big-endian, as DrawApi sends them.
 */
object IntArrayCodec {
    fun intsToBytes(ints: IntArray): ByteArray {
        val buffer = ByteBuffer.allocate(ints.size * 4)
        buffer.asIntBuffer().put(ints)
        return buffer.array()
    }

    fun decode(bytes: ByteArray?): IntArray {
        // Null gives an empty array, and trailing bytes that don't fill an int are dropped: 10
        // bytes give 2 ints.
        val ints = IntArray((bytes?.size ?: 0) / 4)
        if (bytes != null) ByteBuffer.wrap(bytes).asIntBuffer().get(ints)
        return ints
    }
}
