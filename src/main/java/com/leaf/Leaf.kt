package com.leaf

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Represents a Leaf instance.
 *
 * A Leaf is responsible for connecting to a Leaf server, and exposes the status and health of a
 * connection, as well as errors that may occur from connecting to a Leaf server.
 *
 * To create an instance of Leaf, use the [Leaf.Builder].
 */
interface Leaf {

    /** Represents the status of a Leaf connection. */
    enum class Status {
        /** Leaf is disconnected. */
        DISCONNECTED,

        /** Leaf is attempting to connect. */
        CONNECTING,

        /** Leaf is connected. */
        CONNECTED,

        /** Leaf is disconnecting. */
        DISCONNECTING,
    }

    /** Represents the possible errors from a Leaf connection. */
    enum class Error {

        /** No permission to create a VPN service. */
        NO_PERMISSION,

        /** No internet connection. */
        NO_INTERNET,

        /** Invalid Leaf config. */
        INVALID_CONFIG,

        /** VPN service does not exist. */
        VPN_SERVICE_NOT_EXISTS,

        /** Failed to create TUN interface. */
        CREATE_TUN_FAILED,

        /** Failed to start Leaf. */
        START_LEAF_FAILED,
    }

    /** Represents a flow of the health of a Leaf connection. */
    val healthFlow: StateFlow<Boolean>

    /** Represents a flow of the status of a Leaf connection. */
    val statusFlow: StateFlow<Status>

    /**
     * A snapshot of statusFlow's current value at the time of reading; collect statusFlow to be
     * told of later changes.
     */
    val status: Status
        get() = statusFlow.value

    /** Represents a flow of errors that may occur on a Leaf connection. */
    val errorFlow: Flow<Error>

    /** Represents a [StateFlow] of the bytes received. */
    val usageRxFlow: StateFlow<Long>

    /** Represents a [StateFlow] of the bytes transmitted. */
    val usageTxFlow: StateFlow<Long>

    /** Connects to a Leaf server. */
    fun connect(name: String, tags: Collection<String> = emptySet())

    /** Disconnects from a Leaf server. */
    fun disconnect()

    /** Provides functions for initializing a [Leaf] instance. */
    class Builder {

        /**
         * Creates a Leaf instance.
         *
         * @param context A [Context] instance.
         * @param settings The [LeafSettings] to configure Leaf.
         * @param configurator A [LeafConfigurator] the created instance is registered with.
         */
        fun build(
            context: Context,
            settings: LeafSettings,
            configurator: LeafConfigurator,
        ): Leaf {
            // Create the Leaf instance.
            val leaf = LeafImpl(context, settings)
            // Register the created instance.
            configurator.configure(leaf)
            // The instance is returned only after configurator.configure has run, so a throwing
            // configurator means no instance reaches the caller.
            return leaf
        }

        /**
         * Creates a Leaf instance based on the given [LeafOwner].
         *
         * @param leafOwner A [LeafOwner] containing a [LeafSettings] for configuring Leaf.
         */
        fun build(leafOwner: LeafOwner): Leaf = build(
            leafOwner.context,
            leafOwner.appConfig.settings,
            leafOwner.configurator,
        )

        /**
         * Creates a Leaf instance based on a [LeafContext] that contains the context and settings
         * to configure Leaf.
         *
         * @param leafContext A [LeafContext] containing the context and settings to configure Leaf.
         */
        fun build(leafContext: LeafContext): Leaf = build(
            leafContext,
            leafContext.settings,
            leafContext.configurator,
        )

        /** Sets the `channelId` for the notification displayed on VPN connection. */
        fun setChannelId(channelId: String): Builder {
            // These setters write shared static fields on ServiceHelper, LeafService and
            // HealthChecker rather than Builder state, so a value set here is shared across the
            // process and outlives this Builder.
            ServiceHelper.channelId = channelId
            // Returns the same Builder so calls can be chained before build.
            return this
        }

        /** Sets the importance of the notification displayed on VPN connection. */
        fun setChannelImportance(importance: Int): Builder {
            ServiceHelper.channelImportance = importance
            return this
        }

        /** Sets the `channelName` for the notification displayed on VPN connection. */
        fun setChannelName(channelName: String): Builder {
            ServiceHelper.channelName = channelName
            return this
        }

        /** Sets whether the service should monitor data usage. */
        fun setDataMonitorEnabled(enable: Boolean): Builder {
            // Unlike the notification setters, this flag is stored on LeafService rather than
            // ServiceHelper.
            LeafService.dataMonitorEnabled = enable
            return this
        }

        /** Sets whether the health of the connection to a Leaf server should be checked. */
        fun setHealthCheckEnabled(enable: Boolean): Builder {
            // Stored on HealthChecker, not on the built instance, so one setting covers every
            // instance in the process.
            HealthChecker.healthCheckEnabled = enable
            return this
        }

        /** Sets the `notificationIcon` for the notification displayed on VPN connection. */
        fun setNotificationIcon(resId: Int): Builder {
            ServiceHelper.notificationIcon = resId
            return this
        }

        /** Sets the title for the notification displayed on VPN connection. */
        fun setNotificationTitle(title: String): Builder {
            ServiceHelper.notificationTitle = title
            return this
        }
    }

    companion object {
        /**
         * As a const val this string is inlined where it is used, so callers in other modules see
         * a change only after recompiling.
         */
        const val VERSION = "2.5.5"
    }
}
