package telletix.store.ui

import telletix.store.ui.components.Icon

/** 对话数据：色调 + 图标 + 标题/正文 + 可选文件行 + 可选哈希比对表。 */
class DialogSpec(
    val tone: Tone,
    val icon: Icon,
    val title: String,
    val body: String,
    val fileLine: Pair<String, String>? = null,
    val compare: List<HashRow>? = null,
)
