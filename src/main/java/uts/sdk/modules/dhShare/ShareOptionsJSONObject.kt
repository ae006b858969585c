/*
 * Holds the combined text-and-file share parameters as a UTSJSONObject subclass that matches
 * ShareOptions field for field. Every field starts as null, so none is required.
 */
package uts.sdk.modules.dhShare

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 统一分享参数（兼容 `UTSJSONObject` 输入）。
 *
 * 对应文件路径：`/uts/sdk/modules/dhShare/ShareOptionsJSONObject`。
 */
open class ShareOptionsJSONObject : UTSJSONObject() {
	var text: String? = null
	var title: String? = null
	var subject: String? = null
	var url: String? = null
	var file: String? = null
	var files: UTSArray<String>? = null
	var mimeType: String? = null
	var targetPackage: String? = null
	var chooserTitle: String? = null
	var excludedActivityTypes: UTSArray<String>? = null
	/**
	 * The callbacks are UTSCallback values, not the typed lambdas of ShareOptions.
	 */
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
	var complete: UTSCallback? = null
}
