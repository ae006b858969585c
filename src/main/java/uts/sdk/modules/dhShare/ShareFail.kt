package uts.sdk.modules.dhShare

import io.dcloud.uniapp.IUniError

/**
 * 分享失败回调信息
 */
interface ShareFail : IUniError {
	// errMsg、errSubject 继承自 IUniError
	// errCode=8030001 用户取消分享
	// errCode=8030002 分享失败
	// errCode=8030003 文件不存在或路径无效
	// errCode=8030004 指定应用未安装
	// errCode=8030005 没有可分享的内容
	override var errCode: Number
}
