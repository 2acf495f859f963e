package com.dorrerix.base.utils

import kotlin.coroutines.cancellation.CancellationException
import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Launches the block and hands a throw to onError instead of crashing; cancellation passes through.
 */
fun CoroutineScope.launchSafe(
    onError: (Throwable) -> Unit = { Timber.e(it) },
    block: suspend CoroutineScope.() -> Unit
): Job = launch {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        onError(e)
    }
}

/**
 * A property that calls onChange with each value that is set.
 */
fun <T> delegateOf(initial: T, onChange: (T) -> Unit): ReadWriteProperty<Any?, T> =
    Delegates.observable(initial) { _, _, value -> onChange(value) }
