/*
 * Builds the text of a Leaf config from hosts, proxies and one proxy group. Sections are written
 * in a fixed order: General and Env, an optional Host section, an optional Proxy section, the
 * Proxy Group, and finally the Rule section. A blank line ends each section so the next one starts
 * cleanly.
 */
package com.leaf.config

fun toConf(
    hosts: List<Host> = emptyList(),
    proxies: List<Proxy>,
    group: ProxyGroup
): String = StringBuilder().apply {
    appendLine("""
        [General]
        loglevel = error
        dns-server = 8.8.8.8, 8.8.4.4
        
        [Env]
        HTTP_USER_AGENT = root-go3
        
    """.trimIndent())

    // The Host section is left out entirely when there are no hosts.
    if (hosts.isNotEmpty()) {
        appendLine("[Host]")
        for (h in hosts) {
            appendLine(h.toConf())
        }
        appendLine()
    }

    if (proxies.isNotEmpty()) {
        // Direct, which every fixed rule names, is declared only here, so it is written only when
        // proxies is not empty.
        appendLine("""
            [Proxy]
            Direct = direct
            
        """.trimIndent())

        for (p in proxies) {
            appendLine(p.toConf())
        }
        appendLine()
    }

    val rules = listOf(
        "IP-CIDR, 127.0.0.1, Direct",
        "IP-CIDR, 239.255.255.250, Direct",
        "IP-CIDR, 239.255.255.251, Direct",
        "IP-CIDR, 255.255.255.255, Direct",
        "IP-CIDR, 10.0.0.0/8, Direct",
        "IP-CIDR, 192.168.0.0/16, Direct",
        "IP-CIDR, 172.16.0.0/12, Direct",
        "DOMAIN-SUFFIX, local, Direct",
        "DOMAIN-SUFFIX, lan, Direct",
        "DOMAIN-SUFFIX, cn, Direct",
        "DOMAIN-SUFFIX, ir, Direct",
        "GEOIP, cn, Direct",
        "GEOIP, ir, Direct",
        "EXTERNAL, site:cn, Direct",
    )
    appendLine("[Proxy Group]")
    appendLine(group.toConf())
    appendLine()
    appendLine("[Rule]")
    for (r in rules) {
        appendLine(r)
    }
    // FINAL comes last and sends whatever the rules above did not match to the group, by its id.
    appendLine("FINAL, ${group.id}")
}.toString()
