package uts.sdk.modules.dhShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 分享纯文本参数。
 *
 * 说明：
 * - `text` 必填，表示要分享的文本内容；
 * - `complete` 不携带回调参数。
 *
 * 对应文件路径：`/uts/sdk/modules/dhShare/ShareTextOptions`。
 */
open class ShareTextOptions (
	@JsonNotNull
	var text: String,
	var title: String? = null,
	var subject: String? = null,
	var targetPackage: String? = null,
	var chooserTitle: String? = null,
	var excludedActivityTypes: UTSArray<String>? = null,
	var success: ((res: ShareResult) -> Unit)? = null,
	var fail: ((err: ShareFail) -> Unit)? = null,
	var complete: (() -> Unit)? = null
) : UTSObject() {}
