/*
 * Stand-in for the part of the uni-app x runtime (io.dcloud.uts) that the plug-ins call. The real
 * runtime is served by no registry; these are small working replacements with JavaScript meaning,
 * holding only the members that the plug-ins use.
 */
package io.dcloud.uts

import kotlin.math.abs

/** Base of the plug-ins' typed option and result objects. */
open class UTSObject

/** Base of the option objects that a page hands over as JSON. */
open class UTSJSONObject

/** Marks a field that is never null in the JSON form. */
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

/** A JavaScript array. */
open class UTSArray<E> : ArrayList<E>() {
    fun push(vararg items: E): Number {
        for (item in items) add(item)
        return size
    }
}

/** An array literal. */
fun <E> _uA(vararg items: E): UTSArray<E> {
    val array = UTSArray<E>()
    for (item in items) array.add(item)
    return array
}

/** A JavaScript Map built from [key, value] pairs; numbers are equal keys whatever their Kotlin type. */
open class Map<K, V>(entries: UTSArray<out UTSArray<*>>) {
    private val entries = LinkedHashMap<Any?, V>()

    init {
        for (pair in entries) {
            @Suppress("UNCHECKED_CAST")
            this.entries[keyOf(pair[0])] = pair[1] as V
        }
    }

    // + 0.0 turns -0.0 into 0.0, as SameValueZero treats them alike.
    private fun keyOf(key: Any?): Any? = if (key is Number) key.toDouble() + 0.0 else key

    operator fun get(key: K): V? = entries[keyOf(key)]
}

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }

    fun error(vararg args: Any?) {
        System.err.println(args.joinToString(" "))
    }
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}

object Math {
    fun max(vararg values: Number): Number {
        var result: Number = Double.NEGATIVE_INFINITY
        for (value in values) {
            if (value.toDouble().isNaN()) return Double.NaN
            if (value.toDouble() > result.toDouble()) result = value
        }
        return result
    }
}

private fun isIntegral(n: Number): Boolean = n is Int || n is Long || n is Short || n is Byte

private fun narrow(value: Long): Number = if (value >= Int.MIN_VALUE && value <= Int.MAX_VALUE) value.toInt() else value

/** ToInt32: the low 32 bits of the truncated value; NaN and infinities give 0. */
private fun toInt32(n: Number): Int {
    if (isIntegral(n)) return n.toLong().toInt()
    val d = n.toDouble()
    if (d.isNaN() || d.isInfinite()) return 0
    return (d % 4294967296.0).toLong().toInt()
}

operator fun Number.plus(other: Number): Number =
    if (isIntegral(this) && isIntegral(other)) narrow(this.toLong() + other.toLong()) else this.toDouble() + other.toDouble()

operator fun Number.minus(other: Number): Number =
    if (isIntegral(this) && isIntegral(other)) narrow(this.toLong() - other.toLong()) else this.toDouble() - other.toDouble()

operator fun Number.times(other: Number): Number =
    if (isIntegral(this) && isIntegral(other)) narrow(this.toLong() * other.toLong()) else this.toDouble() * other.toDouble()

infix fun Number.and(other: Number): Number = toInt32(this) and toInt32(other)

infix fun Number.shr(bits: Number): Number = toInt32(this) shr toInt32(bits)

fun Number.toString(radix: Number): String {
    if (isIntegral(this)) return java.lang.Long.toString(this.toLong(), radix.toInt())
    val d = this.toDouble()
    if (d % 1.0 == 0.0 && abs(d) < 1e21) return java.math.BigDecimal(d).toBigInteger().toString(radix.toInt())
    // Unlike JavaScript, a number with a fraction ignores the radix here: (0.5).toString(2) gives
    // "0.5", not "0.1".
    return d.toString()
}

fun numberEquals(a: Number, b: Number): Boolean =
    if (isIntegral(a) && isIntegral(b)) a.toLong() == b.toLong() else a.toDouble() == b.toDouble()

/** JavaScript's replace with a string pattern: only the first occurrence. */
fun String.replace(searchValue: String, replaceValue: String): String {
    val index = indexOf(searchValue)
    // replaceValue goes in literally, whereas JavaScript would also expand patterns such as $& in
    // it.
    return if (index < 0) this else substring(0, index) + replaceValue + substring(index + searchValue.length)
}

class ArrayBuffer(byteLength: Number) {
    internal val bytes = ByteArray(byteLength.toInt())
}

class Uint8Array(val buffer: ArrayBuffer) {
    val length: Number
        get() = buffer.bytes.size

    operator fun get(index: Number): Number = buffer.bytes[index.toInt()].toInt() and 0xFF

    /** Stores the value modulo 256, as a Uint8Array does. */
    operator fun set(index: Number, value: Number) {
        // toInt() saturates first, so 1e10 stores 255 here, while JavaScript takes it modulo 256
        // and stores 0.
        buffer.bytes[index.toInt()] = value.toInt().toByte()
    }
}

/** A function handed over by a page; fnJS caches the Kotlin function made for it. */
abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}
