package telletix.store.ui

/** 哈希比对表中的一行：标签 + 哈希文本。 */
class HashRow(val label: String, val hash: String)
