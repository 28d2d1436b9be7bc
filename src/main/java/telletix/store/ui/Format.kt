package telletix.store.ui

import android.content.Context
import telletix.store.core.UiText

/** 按资源 id 与参数把 [UiText] 解析为字符串。 */
internal fun Context.text(t: UiText): String = getString(t.id, *t.args.toTypedArray())
