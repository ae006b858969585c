/*
 * Holds share-file parameters as a UTSJSONObject subclass with the same fields as
 * ShareFileOptions, and each field starts as null.
 */
package uts.sdk.modules.dhShare

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 分享文件/图片参数（兼容 `UTSJSONObject` 输入）。
 *
 * 对应文件路径：`/uts/sdk/modules/dhShare/ShareFileOptionsJSONObject`。
 */
open class ShareFileOptionsJSONObject : UTSJSONObject() {
	var file: String? = null
	var files: UTSArray<String>? = null
	var mimeType: String? = null
	var title: String? = null
	var subject: String? = null
	var targetPackage: String? = null
	var chooserTitle: String? = null
	var excludedActivityTypes: UTSArray<String>? = null
	/**
	 * The three callbacks are untyped UTSCallback values, not the typed lambdas that
	 * ShareFileOptions uses.
	 */
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
	var complete: UTSCallback? = null
}
