package com.brarolia.pos.sync2

interface DaySealApi {
    /**
     * Submits a day manifest to the server.
     *
     * @param businessDate the business date
     * @param branchId the branch
     * @param registerId the register being sealed
     * @param tenantId the tenant
     * @param shiftId the id of the close that ends the day
     */
    suspend fun submitSeal(
        businessDate: String,
        branchId: String,
        registerId: String,
        tenantId: String,
        shiftId: String,
    ): DaySealResult

    /**
     * The stored status of the day for this register, or null when the day has no seal.
     */
    fun fetchSeal(
        businessDate: String,
        registerId: String,
    ): BackupStatus?
}
