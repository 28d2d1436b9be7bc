package telletix.store.setup

/** Ein markpakkaröð: app og optimize-staða þess. */
data class OptRow(val item: SetupItem, val status: OptStatus)
