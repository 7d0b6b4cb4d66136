/*
 * Message broker host, its AMQP and MQTT ports, and whether to use SSL.
 */
package kr.galrirel.player.data

data class ServerConfigData(
    val mqHost: String,
    val amqpPort: Int,
    val mqttPort: Int,
    val useSsl: Boolean)
