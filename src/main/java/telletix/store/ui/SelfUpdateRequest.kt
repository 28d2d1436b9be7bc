package telletix.store.ui

import telletix.store.catalog.CatalogApp
import telletix.store.install.JobKind

/** 自更新确认请求（app + 任务类型）。 */
class SelfUpdateRequest(val app: CatalogApp, val kind: JobKind)
