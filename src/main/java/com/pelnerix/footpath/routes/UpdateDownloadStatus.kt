package com.pelnerix.footpath.routes

import com.pelnerix.footpath.offline.getStatus

/**
 * Updates [downloadStatus] with the latest download status (or lack thereof) of the offline region.
 */
suspend fun RouteDetailsViewModel.updateDownloadStatus() {
    // With no offline region, the status becomes null instead of keeping the old value.
    downloadStatus.value = offlineRegion?.getStatus()
}
