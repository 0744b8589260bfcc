/*
 * Collects the app's shared key strings and defaults: control names built from PREFIX through
 * ConfigStrings.combine, literal preference keys, a fallback proxy configuration, and the folder
 * name for imported configs.
 */
package com.leaf.and.aleaf

import util.ConfigStrings

class Constants {
    companion object {

        val PREFIX = "leaf_vpn_enc"

        val PREF = ConfigStrings.combine(PREFIX, "pref")

        val VPN_CTL_STOP = ConfigStrings.combine(PREFIX, "vpn_ctl_stop")
        val VPN_CTL_STOP_ACTION = ConfigStrings.combine(PREFIX, "vpn_ctl_stop_action")
        val VPN_CTL_START = ConfigStrings.combine(PREFIX, "vpn_ctl_start")
        val VPN_CTL_STOPPED = ConfigStrings.combine(PREFIX, "vpn_ctl_stopped")
        val VPN_CTL_STARTED = ConfigStrings.combine(PREFIX, "vpn_ctl_started")
        val VPN_CTL_PING = ConfigStrings.combine(PREFIX, "vpn_ctl_ping")
        val VPN_CTL_PONG = ConfigStrings.combine(PREFIX, "vpn_ctl_pong")
        val VPN_CTL_START_ERR = ConfigStrings.combine(PREFIX, "vpn_start_err")

        val IS_ENHANCED_MODE_ENABLED = "IS_ENHANCED_MODE_ENABLED"
        val PER_APP_DISALLOWED = "PER_APP_DISALLOWED"
        val RUNNING_CONF_ENC = "RUNNING_CONF_ENC"
        val GO_CONF_ENC = "GO_CONF_ENC"
        val GO_CONF_PREMIUM_ENC = "GO_CONF_PREMIUM_ENC"
        /**
         * A two-line config text with a [Proxy] section whose single entry maps Direct to direct.
         */
        val DEFAULT_GO_CONF = "[Proxy]\nDirect = direct"

        val SELECTED_CUSTOM_CONFIG = "SELECTED_CUSTOM_CONFIG"
        /**
         * Folder under the app's files directory where CustomConfigsActivity saves, lists and
         * deletes .conf files.
         */
        val CUSTOM_CONFIGS_DIR = "custom_configs"
    }
}
