/*
 * Concrete ShareFail whose constructor sets the dh-share subject, the given code and its
 * ShareErrors message, or an empty message for unlisted codes.
 */
package uts.sdk.modules.dhShare

import io.dcloud.uniapp.UniError

/**
 * 分享失败
 */
open class ShareFailImpl : UniError, ShareFail {
	override lateinit var errCode: Number

	constructor(errCode: Number) : super() {
		this.errSubject = UniErrorSubject
		this.errCode = errCode
		this.errMsg = ShareErrors[errCode] ?: ""
	}
}
