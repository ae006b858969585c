package uts.sdk.modules.dhShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 分享成功回调信息。
 *
 * `activityType` 为用户在分享面板中选择的目标；Android 选择器不回传该信息，故为空字符串。
 */
open class ShareResult (
	@JsonNotNull
	var activityType: String
) : UTSObject() {}
