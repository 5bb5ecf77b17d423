package com.valreVel.cloudPlayer

import kotlinx.coroutines.CoroutineScope
import unnamed.BrowserService

class CloudAccountSyncLoader(private val result: BrowserService.ResultCallback,
                             private val cloudPlayer: CloudPlayer
) {

    private val cloudLoader = CloudPlayer.cloudLoader
    suspend fun runSuspend(scope: CoroutineScope) {
        // Passes whatever loadSyncAccounts returns straight to the callback, without filtering or
        // checks.
        result.onResult(cloudLoader.loadSyncAccounts(cloudPlayer.context))
    }
}
