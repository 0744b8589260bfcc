/*
 * Writes one Host line, for example "x = ip1, ip2".
 */
package com.leaf.config

data class Host (
    val id: String,
    val ips: List<String>
) {
    fun toConf(): String =
        "$id = ${ips.joinToString()}"
}
