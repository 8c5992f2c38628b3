/*
 * Exposes a DeviceInstallationId as a no-argument function that returns the installation id on
 * each call.
 */
package com.brarolia.pos.di

import com.brarolia.pos.core.binding.DeviceInstallationId

class ProviderNameReference(private val identity: DeviceInstallationId) : () -> String {
    fun readProviderName(): String = identity.installationId()

    override fun invoke(): String = readProviderName()
}
