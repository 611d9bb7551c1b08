package fennevio.apps.undelete.ui

import fennevio.apps.undelete.util.FileSystemScanner

/**
 * Makes sure the storage service runs (started through root if needed) before the scan starts.
 */
object StartScanStep : Function0<Unit> {
    override fun invoke() {
        FileSystemScanner.inst.client.service
    }
}
