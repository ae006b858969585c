/*
 * Script-side share-link options: fields are assigned one by one and handed to shareUrlByJs, where
 * text precedes url on a new line; url is lateinit and must be set, everything else may stay null.
 */
package uts.sdk.modules.dhShare

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 分享链接参数（兼容 `UTSJSONObject` 输入）。
 *
 * 说明：
 * - `url` 为必填字段。
 *
 * 对应文件路径：`/uts/sdk/modules/dhShare/ShareUrlOptionsJSONObject`。
 */
open class ShareUrlOptionsJSONObject : UTSJSONObject() {
	lateinit var url: String
	var text: String? = null
	var title: String? = null
	var subject: String? = null
	var targetPackage: String? = null
	var chooserTitle: String? = null
	var excludedActivityTypes: UTSArray<String>? = null
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
	var complete: UTSCallback? = null
}
