package com.brarolia.pos.sync2

interface DaySealApi {
    /**
     * Submits a day manifest to the server.
     *
     * @param businessDate the business date
     * @param registerId the register being sealed
     * @param branchId the branch
     * @param backupId the backup id
     * @param manifestJson the manifest JSON
     */
    suspend fun submitSeal(
        businessDate: String,
        registerId: String,
        branchId: String,
        backupId: String,
        manifestJson: String,
    ): DaySealResult

    /**
     * The lookup takes only branch and business date, with no register id, unlike submitSeal.
     */
    fun fetchSeal(
        branchId: String,
        businessDate: String,
    ): BackupStatus
}
