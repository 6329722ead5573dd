/* Stand-in for the ndt7 Android client's measurement model (see NDTTest.kt). */
package net.measurementlab.ndt7.android.models

/** A finished measurement: [numBytes] transferred in [elapsedTime] microseconds. */
data class ClientResponse(val numBytes: Long, val elapsedTime: Long)
