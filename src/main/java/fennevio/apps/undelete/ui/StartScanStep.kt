package fennevio.apps.undelete.ui

import fennevio.apps.undelete.util.FileSystemScanner

/**
 * Starts the scan through the storage client of the shared scanner instance.
 */
object StartScanStep : Function0<Unit> {
    override fun invoke() {
        FileSystemScanner.getInstance().storageClient.startScan()
    }
}
