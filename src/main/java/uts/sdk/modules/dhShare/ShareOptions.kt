package uts.sdk.modules.dhShare

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 统一分享参数（文本 + 图片）。
 *
 * 说明：
 * - `complete`：不携带回调参数。
 *
 * 对应文件路径：`/uts/sdk/modules/dhShare/ShareOptions`。
 */
open class ShareOptions (
	var text: String? = null,
	var title: String? = null,
	var subject: String? = null,
	var url: String? = null,
	var file: String? = null,
	var files: UTSArray<String>? = null,
	var mimeType: String? = null,
	var targetPackage: String? = null,
	var chooserTitle: String? = null,
	var excludedActivityTypes: UTSArray<String>? = null,
	var success: ((res: ShareResult) -> Unit)? = null,
	var fail: ((err: ShareFail) -> Unit)? = null,
	var complete: (() -> Unit)? = null
) : UTSObject() {}
