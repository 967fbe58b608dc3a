/*
 * Gathers unrelated helpers under one type. The companion's segment routines read from, refill,
 * reuse and hand back Chunk segments for PacketInput and ServiceLocator streams; the paths that
 * give up a borrowed segment release it to Chunk.POOL. The companion also pulls a 33-bit clock
 * value out of a packet header, wraps sockets and streams, does binary searches, grows capacities,
 * builds date patterns and converts time units. The class implements many interfaces; most
 * overrides do nothing or very little, while lookup, intercept, alloc and construct do real work.
 */
package app.wellafen

import android.text.TextUtils
import android.view.View

import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.z
import androidx.core.view.a1_2
import androidx.datastore.preferences.protobuf.k1_2

import chunks.Chunk

import com.solrorio.tv.R
import com.google.android.gms.internal.play_billing.zzfz
import com.google.gson.internal.ObjectConstructor

import enums.EnumEntryList

import extractor.DiscardingTrackSink
import extractor.ExtractorSink
import extractor.SeekTable
import extractor.TrackSink

import http.ApiRequest
import http.EmptyContent
import http.RequestHook
import http.TunerStore
import http.UrlConnectionTransport
import http.UrlEncodedContent

import io.ktor.http.h0

import java.io.InputStream
import java.net.InetAddress
import java.net.Socket
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Locale

import kotlinx.coroutines.Deferred

import media.ParseFailure

import memory.BufferAllocator

import okhttp3.Dns

import packets.PacketBuilder
import packets.PacketInput
import packets.PacketReader
import packets.ServiceLocator

import parsing.MenuRow

import pools.InstancePool

import streams.BufferingSink
import streams.CategoryEntry
import streams.CategoryItem
import streams.DataSink
import streams.ListEntry
import streams.RecordingListType
import streams.StreamInput
import streams.StreamOutput
import streams.TimeLimit

import tuples.KeyValue

import units.UnitOfTime

import app.dispatch.ReleaseTask

/**
 * One object serves as DNS resolver, request hook, buffer allocator, map constructor and extractor
 * sink; the INSTANCE and SHARED_INSTANCE fields hold two separate instances.
 */
class CommonUtils : a1_2, ObjectConstructor<Any>, TunerStore, RequestHook, transport.Transformer, ExtractorSink, Dns,
    androidx.datastore.core.b_2, BufferAllocator {
    companion object {
        /**
         * Shared zero-length array, so callers needing an empty result need not allocate one.
         */
        val EMPTY_BYTES: ByteArray = ByteArray(0)
        val pool: InstancePool = InstancePool(2)
        val INSTANCE: CommonUtils = CommonUtils()

        val EMPTY_INTS = IntArray(0)
        val EMPTY_OBJECTS = arrayOfNulls<Any>(0)

        fun isSockNameFailure(e: AssertionError): Boolean {
            val logger = RecordingListType.logger
            // True only when the error has a cause and its message contains "getsockname failed",
            // matched case-sensitively.
            return e.cause != null && (e.message?.let { it.contains("getsockname failed", false) } == true)
        }

        val SHARED_INSTANCE: CommonUtils = CommonUtils()

        /**
         * A PacketReader prepares the read itself, and a Chunk returns itself if it has unread
         * bytes (writePosition greater than readPosition). Any other input gets a freshly borrowed
         * pool chunk filled by peekTo. The result is null at end of input.
         */
        fun readSegment(input: PacketInput, minSize: Int): Chunk? {
            when (input) {
                is PacketReader -> return input.prepareRead(minSize, input.headChunk())
                is Chunk -> {
                    return if (input.state.writePosition > input.state.readPosition) input else null
                }

                else -> {
                    var head: Chunk? = null
                    if (!input.endOfInput()) {
                        head = Chunk.POOL.borrow() as Chunk
                        // Asks for at least minSize bytes and at most the chunk's free space
                        // (limit minus writePosition).
                        val read = input.peekTo(
                            head.memory,
                            head.state.writePosition.toLong(),
                            0L,
                            minSize.toLong(),
                            (head.state.limit - head.state.writePosition).toLong()
                        ).toInt()
                        // Only the bytes actually peeked count as written.
                        head.commitWritten(read)
                        // Short reads are handed to k1_2.z with the minimum that was needed.
                        if (read < minSize) {
                            k1_2.z(minSize)
                        }
                    }
                    return head
                }
            }
        }


        /**
         * Returns the segment with more data or null. On the generic path the segment goes back to
         * Chunk.POOL whenever null is returned.
         */
        fun transferSegment(input: PacketInput, segment: Chunk): Chunk? {
            if (segment === input) {
                return if (segment.state.writePosition > segment.state.readPosition) segment else null
            } else if (input is PacketReader) {
                return input.ensureNext(segment)
            }
            val state = segment.state
            // Simplifies to limit minus readPosition. For example, capacity 4096, readPosition 100
            // and limit 4096 give 3996, so z.E receives 100.
            val pending = state.limit - state.writePosition + (state.writePosition - state.readPosition)

            z.E(input, segment.capacity - pending)
            segment.reserveEndGap(segment.capacity - segment.state.startGap)
            if (!input.endOfInput()) {
                val free = state.limit - state.writePosition
                // Needs at least one free byte; otherwise require throws IllegalArgumentException
                // with the message below.
                require(1 <= free) {
                    "Not enough free space in the destination buffer to write the specified minimum number of bytes: min = 1, free = " +
                            (state.limit - state.writePosition) + "."
                }
                val writeSize = if (Int.MAX_VALUE <= free) Int.MAX_VALUE else free

                val read = input.peekTo(segment.memory, state.writePosition.toLong(), 0L, 1L, writeSize.toLong())
                val d1 = read.toInt()
                segment.commitWritten(d1)
                // A zero-byte peek falls through, so the segment is released and null is returned.
                if (d1 > 0) return segment
            }
            segment.release(Chunk.POOL)
            return null
        }

        /**
         * For a PacketBuilder, the builder supplies the head; if a previous segment exists,
         * afterHeadWrite runs first to close it. For other locators, a null curr borrows a fresh
         * chunk, and a non-null one is passed to z.r0 and then reused with its end gap reset.
         */
        fun obtainSegment(source: ServiceLocator, size: Int, curr: Chunk?): Chunk? {
            var next = curr
            if (source is PacketBuilder) {
                next?.also { source.afterHeadWrite() }
                return source.prepareWriteHead(size)
            } else {
                if (next == null) {
                    next = Chunk.POOL.borrow() as Chunk
                } else {
                    z.r0(source, next)
                    next.reserveEndGap(next.capacity - next.state.startGap)
                }
                return next

            }
        }


        /**
         * Returns the sentinel -9223372036854775807L (Long.MIN_VALUE + 1) whenever a check fails.
         * Callers must compare against it before using the value.
         */
        fun parseTimestamp(
            payloadUnitStartIndicator: Int,
            expectedPid: Int,
            sectionData: MenuRow
        ): Long {
            // Moves to the offset given by the first argument. The check below requires the
            // four-byte word plus one more byte.
            sectionData.setPosition(payloadUnitStartIndicator)
            if (sectionData.limit - sectionData.position < 5) {
                return -9223372036854775807L
            }

            val programClockReferenceBase = sectionData.readInt()
            // A set 0x800000 bit rejects the header straight away.
            if (programClockReferenceBase and 0x800000 != 0) {
                return -9223372036854775807L
            }

            // Takes bits 8 to 20 of the word. For example, a word of 0x47010030 yields 0x100,
            // which is 256, and that must equal expectedPid.
            val pid = programClockReferenceBase and 0x1FFF00 shr 8
            if (pid != expectedPid) {
                return -9223372036854775807L
            }
            // Bit 0x20 must be set, or there is nothing further to read.
            if (programClockReferenceBase and 0x20 == 0) {
                return -9223372036854775807L
            }
            // The length byte must be at least 7, and at least 7 bytes must remain, before the
            // flags byte is read.
            if (sectionData.readUnsignedByte() >= 7) {
                if (sectionData.limit - sectionData.position >= 7) {
                    val pcrFlags = sectionData.readUnsignedByte()
                    if (pcrFlags and 0x10 == 0x10) {
                        val pcrBytes = ByteArray(6)
                        sectionData.readBytes(0, pcrBytes.size, pcrBytes)

                        val pcrBaseLsb = pcrBytes[0].toLong() and 0xFF
                        val pcrBaseMsb = pcrBytes[1].toLong() and 0xFF
                        val pcrBaseLeastSignificantBits = pcrBytes[2].toLong() and 0xFF
                        val pcrBaseMostSignificantBit = pcrBytes[3].toLong() and 0xFF
                        // Packs bytes 0 to 3 shifted left by 25, 17, 9 and 1, plus the top bit of
                        // byte 4, into a 33-bit value. The sixth byte is read but not used.
                        val pcrTimeUs =
                            pcrBaseLsb shl 25 or (pcrBaseMsb shl 17) or (pcrBaseLeastSignificantBits shl 9) or
                                    (pcrBaseMostSignificantBit shl 1) or (pcrBytes[4].toLong() and 0xFF shr 7)
                        return pcrTimeUs
                    }
                }
            }
            return -9223372036854775807L
        }

        /**
         * Styleable attribute arrays in alphabetical order. A styled-attributes lookup reads each
         * value by its position in the array, so reordering or inserting entries changes which
         * index holds which attribute.
         */
        val resizeModeAttrs = intArrayOf(R.attr.resize_mode)

        val timeBarAttrs = intArrayOf(
            R.attr.ad_marker_color,
            R.attr.ad_marker_width,
            R.attr.bar_gravity,
            R.attr.bar_height,
            R.attr.buffered_color,
            R.attr.played_ad_marker_color,
            R.attr.played_color,
            R.attr.scrubber_color,
            R.attr.scrubber_disabled_size,
            R.attr.scrubber_dragged_size,
            R.attr.scrubber_drawable,
            R.attr.scrubber_enabled_size,
            R.attr.touch_target_height,
            R.attr.unplayed_color
        )

        val playerControlAttrs = intArrayOf(
            R.attr.ad_marker_color,
            R.attr.ad_marker_width,
            R.attr.animation_enabled,
            R.attr.bar_gravity,
            R.attr.bar_height,
            R.attr.buffered_color,
            R.attr.controller_layout_id,
            R.attr.played_ad_marker_color,
            R.attr.played_color,
            R.attr.repeat_toggle_modes,
            R.attr.scrubber_color,
            R.attr.scrubber_disabled_size,
            R.attr.scrubber_dragged_size,
            R.attr.scrubber_drawable,
            R.attr.scrubber_enabled_size,
            R.attr.show_fastforward_button,
            R.attr.show_next_button,
            R.attr.show_previous_button,
            R.attr.show_rewind_button,
            R.attr.show_shuffle_button,
            R.attr.show_subtitle_button,
            R.attr.show_timeout,
            R.attr.show_vr_button,
            R.attr.time_bar_min_update_interval,
            R.attr.touch_target_height,
            R.attr.unplayed_color
        )

        val playerViewAttrs = intArrayOf(
            R.attr.ad_marker_color,
            R.attr.ad_marker_width,
            R.attr.animation_enabled,
            R.attr.artwork_display_mode,
            R.attr.auto_show,
            R.attr.bar_gravity,
            R.attr.bar_height,
            R.attr.buffered_color,
            R.attr.controller_layout_id,
            R.attr.default_artwork,
            R.attr.hide_during_ads,
            R.attr.hide_on_touch,
            R.attr.keep_content_on_player_reset,
            R.attr.played_ad_marker_color,
            R.attr.played_color,
            R.attr.player_layout_id,
            R.attr.repeat_toggle_modes,
            R.attr.resize_mode,
            R.attr.scrubber_color,
            R.attr.scrubber_disabled_size,
            R.attr.scrubber_dragged_size,
            R.attr.scrubber_drawable,
            R.attr.scrubber_enabled_size,
            R.attr.show_buffering,
            R.attr.show_shuffle_button,
            R.attr.show_subtitle_button,
            R.attr.show_timeout,
            R.attr.show_vr_button,
            R.attr.shutter_background_color,
            R.attr.surface_type,
            R.attr.time_bar_min_update_interval,
            R.attr.touch_target_height,
            R.attr.unplayed_color,
            R.attr.use_artwork,
            R.attr.use_controller
        )

        var enabled = false
        /**
         * CategoryEntry built from the socket acts as the timeout and is passed to the stream
         * wrapper before sink() wraps it.
         */
        fun openSocketSink(socket: Socket): DataSink {
            val logger = RecordingListType.logger
            val timeoutSink = CategoryEntry(socket)
            val outputStream = socket.getOutputStream()
            return timeoutSink.sink(StreamOutput(outputStream, timeoutSink))
        }

        fun streamSource(stream: InputStream): StreamInput {
            val logger = RecordingListType.logger
            // Uses a fresh TimeLimit, not tied to any socket, unlike the two socket helpers.
            return StreamInput(stream, TimeLimit())
        }

        fun openSocketSource(socket: Socket): CategoryItem {
            val logger = RecordingListType.logger
            // Mirrors openSocketSink: one CategoryEntry is the timeout for the input stream
            // wrapper and the object whose source() wraps it.
            val timeoutSource = CategoryEntry(socket)
            val inputStream = socket.getInputStream()
            return timeoutSource.source(StreamInput(inputStream, timeoutSource))
        }

        /**
         * Counterpart of obtainSegment. A builder finishes its own head; otherwise the segment
         * goes to z.r0 and is then released to Chunk.POOL, so it must not be used afterwards.
         */
        fun recycleSegment(output: ServiceLocator, segment: Chunk) {
            when (output) {
                is PacketBuilder -> output.afterHeadWrite()
                else -> {
                    z.r0(output, segment)
                    segment.release(Chunk.POOL)
                }
            }
        }

        fun asListenableFuture(
            d: Deferred<*>
        ): androidx.concurrent.futures.e<Any?> {
            // Completer and future point at each other: the future is built from the completer,
            // and the completer's b field is set back to the future.
            val completer = androidx.concurrent.futures.c_2<Any?>()
            val future = androidx.concurrent.futures.e<Any?>(completer)
            completer.b = future
            completer.a = ReleaseTask::class.java
            try {
                // The completion handler a_2 gets both the completer and the Deferred. If
                // registration throws, the exception goes into the future instead of escaping.
                d.invokeOnCompletion(androidx.privacysandbox.ads.adservices.java.internal.a_2(completer, d))
                completer.a = "Deferred.asListenableFuture"
            } catch (e: Exception) {
                future.b.setException(e)
            }
            return future
        }

        /**
         * Plain constructor wrappers; each call creates a new wrapper around the given sink or
         * source.
         */
        fun asBufferedSink(
            sink: DataSink
        ): BufferingSink = BufferingSink(sink)

        fun asBufferedSource(
            source: CategoryItem
        ): ListEntry = ListEntry(source)

        fun assertNotNull(source: Any?) {
            if (source == null) {
                val srcOrDefault = "null"
                TextUtils.isEmpty(null)
                if (!TextUtils.isEmpty(srcOrDefault)) {
                    TextUtils.isEmpty("Null Pointer")
                }
            }
        }


        /**
         * Syncs the segment's read state back into the input after bytes were consumed. Passing
         * the input itself as the segment does nothing.
         */
        fun moveSegment(input: PacketInput, segment: Chunk) {
            if (segment === input) return
            val capacity = segment.capacity
            val state = segment.state
            if (input is PacketReader) {
                val writePosition = state.writePosition
                val readPosition = state.readPosition
                // Nothing unread remains, so the reader moves on to its next chunk.
                if (writePosition <= readPosition) {
                    input.ensureNext(segment)
                } else {
                    val endGap = capacity - state.limit
                    val readerState = input.state
                    // With fewer than 8 bytes after limit, the code tries to borrow room from the
                    // next chunk's start gap. For example, capacity 4096 and limit 4090 give an
                    // end gap of 6, so min is the smaller of the unread count and 2.
                    if (endGap < 8) {
                        val next = segment.nextChunk()
                        if (next != null) {
                            val remaining = state.writePosition - state.readPosition
                            val min = Math.min(remaining, 8 - (capacity - state.limit))
                            val nextState = next.state
                            if (nextState.startGap >= min) {
                                next.releaseStartGap(nextState.readPosition - min)
                                // If more than min bytes remain, the segment stays the head with
                                // limit widened to capacity, and the reader's bookkeeping grows by
                                // min.
                                if (remaining > min) {
                                    state.limit = capacity
                                    readerState.headEndExclusive = state.writePosition
                                    input.setTailRemaining(readerState.tailRemaining + min)
                                    return
                                }
                                // Otherwise the next chunk becomes the head and this segment is
                                // unlinked and released to the reader's own pool, not Chunk.POOL.
                                input.setHead(next)
                                input.setTailRemaining(readerState.tailRemaining - (nextState.writePosition - nextState.readPosition - min))
                                segment.cleanNext()
                                segment.release(input.pool)
                                return
                            }
                        }
                        // No next chunk, or its start gap is smaller than min.
                        input.fixGapFallback(segment)
                    } else {
                        // Enough end gap, so only the reader's head position needs updating.
                        readerState.headPosition = readPosition
                    }
                }
                return
            }
            val limit = state.limit
            val writePosition = state.writePosition
            // Passes capacity minus free space minus unread bytes, which is capacity minus limit
            // plus readPosition, before releasing the segment to Chunk.POOL.
            z.E(input, capacity - (limit - writePosition) - (writePosition - state.readPosition))
            segment.release(Chunk.POOL)
        }

        fun appendQueryParameters(set: Set<Map.Entry<String, List<String>>>, builder: StringBuilder, encoding: h0) {
            // A key with an empty value list still emits one pair with a null value. For example,
            // a=[1,2] and b=[] give (a,1), (a,2), (b,null), transformed by v_2 and joined with
            // "&".
            set.flatMap { (key, values) ->
                if (values.isEmpty()) listOf(
                    KeyValue(
                        key,
                        null
                    )
                ) else values.map { KeyValue(key, it) }
            }.joinTo(builder, "&", transform = io.ktor.http.v_2(encoding))
        }

        /**
         * Builds a fixed Locale.US pattern from the two styles; any other style value throws
         * IllegalArgumentException. For example, FULL with SHORT gives "EEEE, MMMM d, yyyy h:mm
         * a".
         */
        fun createDateFormat(dateStyle: Int, timeStyle: Int): SimpleDateFormat {
            val dateTimePattern = StringBuilder()
            dateTimePattern.append(
                when (dateStyle) {
                    DateFormat.FULL -> "EEEE, MMMM d, yyyy"
                    DateFormat.LONG -> "MMMM d, yyyy"
                    DateFormat.MEDIUM -> "MMM d, yyyy"
                    DateFormat.SHORT -> "M/d/yy"
                    else -> throw IllegalArgumentException("Unknown DateFormat style: $dateStyle")
                }
            )
            dateTimePattern.append(" ")
            dateTimePattern.append(
                when (timeStyle) {
                    // FULL and LONG share one time pattern that ends with the zone.
                    DateFormat.FULL, DateFormat.LONG -> "h:mm:ss a z"
                    DateFormat.MEDIUM -> "h:mm:ss a"
                    DateFormat.SHORT -> "h:mm a"
                    else -> throw IllegalArgumentException("Unknown DateFormat style: $timeStyle")
                }
            )
            return SimpleDateFormat(dateTimePattern.toString(), Locale.US)
        }

        /**
         * Negative input is returned unchanged, and 0 to 2 grow by one. Up to 2^30 the result is
         * capacity/0.75 + 1, so 12 becomes 17. Anything larger saturates at Int.MAX_VALUE.
         */
        fun growCapacity(capacity: Int): Int {
            var newCapacity = capacity
            return if (newCapacity < 0) {
                newCapacity
            } else if (newCapacity < 3) {
                newCapacity + 1
            } else if (newCapacity < 1073741824) {
                (newCapacity / 0.75F + 1.0F).toInt()
            } else {
                Int.MAX_VALUE
            }
        }

        /**
         * a must be as long as b or one character longer; otherwise require throws. For example,
         * "abc" and "xy" give "axbyc".
         */
        fun interleave(a: String, b: String): String {
            val diff = a.length - b.length
            require(!(diff < 0 || diff > 1)) { "Invalid input received" }
            val builder = StringBuilder(a.length + b.length)
            for (i in a.indices) {
                builder.append(a[i])
                if (b.length > i) {
                    builder.append(b[i])
                }
            }
            return builder.toString()
        }

        fun setOnBackPressedDispatcherOwner(
            view: View,
            onBackPressedDispatcherOwner: OnBackPressedDispatcherOwner
        ) {
            // Stores the owner under this tag id, so a lookup by that id on the view can find it.
            view.setTag(
                R.id.view_tree_on_back_pressed_dispatcher_owner,
                onBackPressedDispatcherOwner
            )
        }

        fun <K, V> toSingletonMap(map: Map<out K, V>): Map<K, V> {
            // Keeps only the first entry, and an empty map makes next() throw
            // NoSuchElementException. The result is an immutable single-entry map.
            val (key, value) = map.entries.iterator().next()
            return Collections.singletonMap(key, value)
        }

        /**
         * Searches only the first length elements, which must be sorted ascending. A missing value
         * returns the bitwise inverse of its insertion point: searching 4 in [1,3,5] ends with low
         * 2 and returns -3.
         */
        fun binarySearchInts(length: Int, value: Int, array: IntArray): Int {
            var low = 0
            var high = length - 1

            while (low <= high) {
                // Addition binds tighter than ushr, so the sum is halved unsigned, which stays
                // correct even if low plus high passes Int.MAX_VALUE.
                val mid = low + high ushr 1
                val midVal = array[mid]
                if (midVal < value) {
                    low = mid + 1
                } else if (midVal > value) {
                    high = mid - 1
                } else {
                    return mid // value found
                }
            }
            return low.inv() // value not present
        }

        /**
         * Same algorithm as binarySearchInts for longs, with the array as the first argument.
         */
        fun binarySearchLongs(array: LongArray, length: Int, value: Long): Int {
            var low = 0
            var high = length - 1

            while (low <= high) {
                val mid = low + high ushr 1
                val midVal = array[mid]
                if (midVal < value) {
                    low = mid + 1
                } else if (midVal > value) {
                    high = mid - 1
                } else {
                    return mid // value found
                }
            }
            return low.inv() // value not present
        }

        fun checkParse(
            value: String,
            expression: Boolean
        ) {
            if (!expression) {
                // Throws ParseFailure.malformed with the value and no cause when the check is
                // false.
                throw ParseFailure.malformed(value, null)
            }
        }

        /**
         * When converting one source unit into the target gives a positive count, d is multiplied
         * by that count; otherwise d is divided by the number of target units in one source unit.
         * For example, seconds to milliseconds gives 1000, so d is multiplied by 1000, while
         * milliseconds to seconds gives 0, so d is divided by 1000.
         */
        fun convertDouble(d: Double, sourceUnit: UnitOfTime, targetUnit: UnitOfTime): Double =
            if (targetUnit.timeUnit.convert(
                    1,
                    sourceUnit.timeUnit
                ) > 0
            ) d * targetUnit.timeUnit.convert(
                1,
                sourceUnit.timeUnit
            ) else d / sourceUnit.timeUnit.convert(1, targetUnit.timeUnit)

        /**
         * Delegates to convert on the target unit's timeUnit, so whole-number rounding follows
         * that method.
         */
        fun convertLong(
            d: Long,
            sourceUnit: UnitOfTime,
            targetUnit: UnitOfTime
        ): Long = targetUnit.timeUnit.convert(
            d,
            sourceUnit.timeUnit
        )

        fun enumEntries(entries: Array<Enum<*>>) = EnumEntryList(entries)
    }


    override fun a(exception: androidx.datastore.core.a_2): Any {
        // Rethrows the given exception; no value is ever returned.
        throw exception
    }

    override fun apply(message: Any?): Any {
        // Any message that is not a zzfz fails the cast with ClassCastException.
        return (message as zzfz<*>).zzc()
    }

    override fun lookup(hostname: String): List<InetAddress> {
        return try {
            // A NullPointerException from the system resolver is rethrown as UnknownHostException
            // with the original as its cause, so callers need to catch only the usual lookup
            // failure.
            InetAddress.getAllByName(hostname).toList()
        } catch (nnpe: NullPointerException) {
            val ex = UnknownHostException("Broken system behaviour for dns lookup of $hostname")
            ex.initCause(nnpe)
            throw ex
        }
    }

    override fun c(view: View?) {
    }

    override fun intercept(requestTypes: ApiRequest) {
        // Only POST is treated as already carrying a body, so POST is never rewritten.
        val methodNeedsBody = requestTypes.method == "POST"
        // Another method is rewritten if it is a GET whose built URL exceeds 2048 characters, or
        // if it is missing from SUPPORTED_METHODS. Arrays.binarySearch needs that array sorted.
        val methodNotSupported =
            !methodNeedsBody && (requestTypes.method == "GET" && requestTypes.url.build().length > 2048 || Arrays.binarySearch(
                UrlConnectionTransport.SUPPORTED_METHODS, requestTypes.method) < 0)
        if (!methodNotSupported) {
            return
        }
        val originalMethod: String = requestTypes.method
        requestTypes.setRequestMethod("POST")
        // The real method travels in the X-HTTP-Method-Override header while the request itself
        // goes out as POST.
        requestTypes.headers.setHeader("X-HTTP-Method-Override", originalMethod)
        if (originalMethod == "GET") {
            // For GET, a UrlEncodedContent is built from a clone of the URL and becomes the body,
            // and then the URL itself is cleared.
            val bodyParameters = UrlEncodedContent(requestTypes.url.clone())
            requestTypes.content = bodyParameters
            requestTypes.url.clear()
        } else if (requestTypes.content == null) {
            // Other rewritten methods get an empty body only if they had none.
            requestTypes.content = EmptyContent()
        }
    }

    override fun endTracks() {
    }

    override fun free(instance: ByteBuffer) {
    }

    override fun seekTable(table: SeekTable) {
    }

    /**
     * Allocates a new heap ByteBuffer on every call; free does nothing, so buffers are not reused.
     */
    override fun alloc(size: Int): ByteBuffer {
        val buffer = ByteBuffer.allocate(size)
        return buffer
    }

    override fun construct(): Any {
        // Insertion-ordered map, so entries keep the order in which they were added.
        return LinkedHashMap<String, String>()
    }

    override fun o() {
    }

    override fun track(id: Int, type: Int): TrackSink {
        // Each call returns a new DiscardingTrackSink, whatever the id or type, so no track data
        // is kept.
        return DiscardingTrackSink()
    }


}
