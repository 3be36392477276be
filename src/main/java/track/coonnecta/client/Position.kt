package track.coonnecta.client

import java.util.Date

/**
 * One location fix of this device, with its battery level in percent.
 */
data class Position(
    val deviceId: String,
    val time: Date,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val speed: Double,
    val course: Double,
    val accuracy: Double,
    val battery: Double,
)
