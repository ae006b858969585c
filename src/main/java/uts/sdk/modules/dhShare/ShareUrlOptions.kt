package uts.sdk.modules.dhShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 分享链接参数。
 *
 * 说明：
 * - `url` 必填，表示要分享的链接地址；
 * - `text` 为可选附加文案；
 * - `complete` 不携带回调参数。
 *
 * 对应文件路径：`/uts/sdk/modules/dhShare/ShareUrlOptions`。
 */
open class ShareUrlOptions (
	@JsonNotNull
	var url: String,
	var text: String? = null,
	var title: String? = null,
	var subject: String? = null,
	var targetPackage: String? = null,
	var chooserTitle: String? = null,
	var excludedActivityTypes: UTSArray<String>? = null,
	var success: ((res: ShareResult) -> Unit)? = null,
	var fail: ((err: ShareFail) -> Unit)? = null,
	var complete: (() -> Unit)? = null
) : UTSObject() {}
