package com.valreVel.cloudPlayer

import kotlinx.coroutines.CoroutineScope
import unnamed.BrowserService

class CloudAccountLoader(private val result: BrowserService.ResultCallback,
                         private val cloudPlayer: CloudPlayer
) {

    private val cloudLoader = CloudPlayer.cloudLoader
    suspend fun runSuspend(scope: CoroutineScope) {
        // Passes whatever loadAccounts returns straight to the callback, without filtering or
        // checks.
        result.onResult(cloudLoader.loadAccounts(cloudPlayer.context))
    }
}
