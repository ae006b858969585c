package uts.sdk.modules.dhShare

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 分享文件/图片参数。
 *
 * 对应文件路径：`/uts/sdk/modules/dhShare/ShareFileOptions`。
 */
open class ShareFileOptions (
	var file: String? = null,
	var files: UTSArray<String>? = null,
	var mimeType: String? = null,
	var title: String? = null,
	var subject: String? = null,
	var targetPackage: String? = null,
	var chooserTitle: String? = null,
	var excludedActivityTypes: UTSArray<String>? = null,
	var success: ((res: ShareResult) -> Unit)? = null,
	var fail: ((err: ShareFail) -> Unit)? = null,
	var complete: (() -> Unit)? = null
) : UTSObject() {}
