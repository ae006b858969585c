/*
 * Builds an Android share Intent from option objects, starts the system chooser with it and
 * reports back through optional success, fail and complete callbacks. The typed entry points
 * shareText, shareFile and shareUrl, and the JS wrappers that feed them, copy their fields into a
 * ShareOptions and pass it to share. share gathers file paths, turns each into a Uri with
 * filePathToUri and picks a MIME type with mimeTypeFromPath and extToMimeType. It then chooses
 * ACTION_SEND or ACTION_SEND_MULTIPLE. Each exit path in share calls fail or success before
 * complete, and errors carry codes from ShareErrors.
 */
package uts.sdk.modules.dhShare

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.console
import java.io.File

// dh-share 错误主题
val UniErrorSubject: String = "dh-share"

/** 错误码 -> 错误信息 */
val ShareErrors: Map<Number, String> = Map<Number, String>(_uA(
	_uA(8030001, "用户取消分享"),
	_uA(8030002, "分享失败"),
	_uA(8030003, "文件不存在或路径无效"),
	_uA(8030004, "指定应用未安装"),
	_uA(8030005, "没有可分享的内容")
))

// -------------------- 工具函数 --------------------

/** 后缀 -> MIME 类型 */
fun extToMimeType(ext: String): String {
	return when (ext) {
		// 音频
		"mp3" -> "audio/mpeg"
		"wav" -> "audio/wav"
		"aac" -> "audio/aac"
		"m4a" -> "audio/mp4"
		"ogg" -> "audio/ogg"
		"flac" -> "audio/flac"
		"opus" -> "audio/opus"
		"amr" -> "audio/amr"
		// 视频
		"mp4" -> "video/mp4"
		"mov" -> "video/quicktime"
		"avi" -> "video/x-msvideo"
		"mkv" -> "video/x-matroska"
		"webm" -> "video/webm"
		"3gp" -> "video/3gpp"
		// 图片
		"jpg", "jpeg" -> "image/jpeg"
		"png" -> "image/png"
		"gif" -> "image/gif"
		"webp" -> "image/webp"
		"heic", "heif" -> "image/heic"
		"bmp" -> "image/bmp"
		// 文档
		"pdf" -> "application/pdf"
		"txt" -> "text/plain"
		"doc" -> "application/msword"
		"docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
		"xls" -> "application/vnd.ms-excel"
		"xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
		"ppt" -> "application/vnd.ms-powerpoint"
		"pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
		// 压缩包
		"zip" -> "application/zip"
		"rar" -> "application/x-rar-compressed"
		"7z" -> "application/x-7z-compressed"
		"tar" -> "application/x-tar"
		"gz" -> "application/gzip"
		else -> "*/*"
	}
}

/** 本地路径 -> content:// URI（通过 FileProvider）。上下文不可用或文件不存在时返回 null */
fun filePathToUri(filePath: String): Uri? {
	// Returns null without an app context, so share reports it as a missing file (8030003).
	val context = UTSAndroid.getAppContext() ?: return null
	val normalized = if (filePath.startsWith("file://")) filePath.substring(7) else filePath
	val file = File(normalized)
	if (!file.exists()) return null
	return try {
		FileProvider.getUriForFile(context, context.packageName + ".dc.fileprovider", file)
	} catch (e: Throwable) {
		// FileProvider 获取失败时回退为 file:// URI
		Uri.fromFile(file)
	}
}

/** 由文件路径推断 MIME 类型 */
fun mimeTypeFromPath(filePath: String): String {
	val normalized = if (filePath.startsWith("file://")) filePath.substring(7) else filePath
	val dot = normalized.lastIndexOf(".")
	if (dot < 0) return "*/*"
	return extToMimeType(normalized.substring(dot + 1).lowercase())
}

/** 统一分享核心实现：依据 ShareOptions 启动系统分享面板 */
fun share(options: ShareOptions) {
	// Without a foreground Activity the chooser cannot be started, so the call fails with 8030002
	// before any option is read.
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		// 拿不到当前 Activity，无法启动系统分享面板
		options.fail?.invoke(ShareFailImpl(8030002))
		options.complete?.invoke()
		return
	}

	// 收集文件路径：file 优先，再追加 files
	val filePaths = UTSArray<String>()
	// An empty file string is skipped, but entries of files are taken as given; an empty entry
	// later fails the existence check with 8030003.
	if ((options.file?.length ?: 0) > 0) {
		filePaths.push(options.file!!)
	}
	if (options.files != null) {
		var i = 0
		while (i < options.files!!.size) {
			filePaths.push(options.files!![i])
			i++
		}
	}

	val hasText = (options.text?.length ?: 0) > 0
	val hasUrl = (options.url?.length ?: 0) > 0
	val hasFiles = filePaths.size > 0

	// Blank text, url and no paths all together count as nothing to share (8030005).
	if (hasText == false && hasUrl == false && hasFiles == false) {
		options.fail?.invoke(ShareFailImpl(8030005))
		options.complete?.invoke()
		return
	}

	// An empty mimeType means detect it from the file extensions below.
	var mimeType = options.mimeType ?: ""
	val intent: Intent

	// When any file is present, text and url are not added to the intent; only subject, title and
	// target package still apply.
	if (hasFiles) {
		// 将路径转换为 URI；任一文件获取失败则返回该文件不存在
		val uris: java.util.ArrayList<Uri> = java.util.ArrayList()
		var i = 0
		while (i < filePaths.size) {
			// The first unresolvable path aborts the whole share, so no partial set of files is
			// sent.
			val uri = filePathToUri(filePaths[i])
			if (uri == null) {
				options.fail?.invoke(ShareFailImpl(8030003))
				options.complete?.invoke()
				return
			}
			uris.add(uri)
			i++
		}

		if (filePaths.size == 1) {
			// 单文件：ACTION_SEND + EXTRA_STREAM
			if (mimeType.isEmpty()) {
				mimeType = mimeTypeFromPath(filePaths[0])
			}
			intent = Intent(Intent.ACTION_SEND)
			intent.setType(mimeType)
			intent.putExtra(Intent.EXTRA_STREAM, uris[0])
			// 临时授权读取 content:// URI
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
		} else {
			// 多文件：ACTION_SEND_MULTIPLE
			if (mimeType.isEmpty()) {
				val firstPrefix = mimeTypeFromPath(filePaths[0]).split("/")[0]
				var sameFamily = true
				var j = 1
				while (j < filePaths.size) {
					if (!mimeTypeFromPath(filePaths[j]).startsWith("$firstPrefix/")) {
						sameFamily = false
						break
					}
					j++
				}
				mimeType = if (sameFamily) "$firstPrefix/*" else "*/*"
			}
			intent = Intent(Intent.ACTION_SEND_MULTIPLE)
			intent.setType(mimeType)
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
		}
	} else {
		// 仅文本（可含 URL）：ACTION_SEND + text/plain
		intent = Intent(Intent.ACTION_SEND)
		intent.setType("text/plain")
		// Text and url are joined by a newline, e.g. text "see" and url "u" give "see\nu"; with
		// only one of them present, that one is sent alone.
		val textPayload = when {
			(options.text?.length ?: 0) > 0 && hasUrl -> "${options.text}\n${options.url}"
			hasUrl -> options.url ?: ""
			else -> options.text ?: ""
		}
		intent.putExtra(Intent.EXTRA_TEXT, textPayload)
	}

	// 公共 extra
	val subjectValue = options.subject ?: options.title ?: ""
	if (subjectValue.length > 0) {
		intent.putExtra(Intent.EXTRA_SUBJECT, subjectValue)
		intent.putExtra(Intent.EXTRA_TITLE, subjectValue)
	}

	if ((options.targetPackage?.length ?: 0) > 0) {
		// Restricts the inner intent to one app; the check in the try block below reports it as
		// 8030004 when that app cannot handle the intent.
		intent.setPackage(options.targetPackage)
	}

	// The chooser wraps the prepared intent, so flags and extras above must be set before this
	// point.
	val chooser = Intent.createChooser(intent, options.chooserTitle ?: "分享")
	try {
		// The chooser itself always resolves, so a target package set above that cannot take the
		// intent is checked first.
		if (intent.`package` != null && intent.resolveActivity(activity.packageManager) == null) {
			throw ActivityNotFoundException()
		}
		activity.startActivity(chooser)
		// 启动分享面板后即回调成功
		options.success?.invoke(ShareResult(""))
		options.complete?.invoke()
	} catch (e: Throwable) {
		// Both the explicit resolve check and a failing startActivity land here as 8030004; any
		// other throwable is logged and mapped to 8030002.
		if (e is ActivityNotFoundException) {
			options.fail?.invoke(ShareFailImpl(8030004))
		} else {
			console.error("[dh-share] 启动分享失败:", e)
			options.fail?.invoke(ShareFailImpl(8030002))
		}
		options.complete?.invoke()
	}
}

/** 分享文本 */
fun shareText(options: ShareTextOptions) {
	// Only text-related fields are forwarded, so no url or file reaches share from this entry
	// point.
	share(ShareOptions(
		text = options.text,
		title = options.title,
		subject = options.subject,
		targetPackage = options.targetPackage,
		chooserTitle = options.chooserTitle,
		excludedActivityTypes = options.excludedActivityTypes,
		success = options.success,
		fail = options.fail,
		complete = options.complete
	))
}

/** 分享文件（单个或多个） */
fun shareFile(options: ShareFileOptions) {
	share(ShareOptions(
		file = options.file,
		files = options.files,
		mimeType = options.mimeType,
		title = options.title,
		subject = options.subject,
		targetPackage = options.targetPackage,
		chooserTitle = options.chooserTitle,
		excludedActivityTypes = options.excludedActivityTypes,
		success = options.success,
		fail = options.fail,
		complete = options.complete
	))
}

/** 分享网址（url + 可选 text） */
fun shareUrl(options: ShareUrlOptions) {
	share(ShareOptions(
		url = options.url,
		text = options.text,
		title = options.title,
		subject = options.subject,
		targetPackage = options.targetPackage,
		chooserTitle = options.chooserTitle,
		excludedActivityTypes = options.excludedActivityTypes,
		success = options.success,
		fail = options.fail,
		complete = options.complete
	))
}

// -------------------- JS 兼容导出 --------------------

fun shareByJs(options: ShareOptionsJSONObject) {
	// Each JS callback is wrapped in a non-null lambda that forwards only when the JS side
	// supplied one, so share can invoke them unconditionally.
	share(ShareOptions(
		text = options.text,
		title = options.title,
		subject = options.subject,
		url = options.url,
		file = options.file,
		files = options.files,
		mimeType = options.mimeType,
		targetPackage = options.targetPackage,
		chooserTitle = options.chooserTitle,
		excludedActivityTypes = options.excludedActivityTypes,
		success = { res: ShareResult -> options.success?.invoke(res) },
		fail = { err: ShareFail -> options.fail?.invoke(err) },
		complete = { options.complete?.invoke() }
	))
}

/**
 * Forwards to shareText with the same lambda wrapping, so text-only rules apply.
 */
fun shareTextByJs(options: ShareTextOptionsJSONObject) {
	shareText(ShareTextOptions(
		text = options.text,
		title = options.title,
		subject = options.subject,
		targetPackage = options.targetPackage,
		chooserTitle = options.chooserTitle,
		excludedActivityTypes = options.excludedActivityTypes,
		success = { res: ShareResult -> options.success?.invoke(res) },
		fail = { err: ShareFail -> options.fail?.invoke(err) },
		complete = { options.complete?.invoke() }
	))
}

/**
 * Forwards to shareFile; file and files are combined and validated inside share.
 */
fun shareFileByJs(options: ShareFileOptionsJSONObject) {
	shareFile(ShareFileOptions(
		file = options.file,
		files = options.files,
		mimeType = options.mimeType,
		title = options.title,
		subject = options.subject,
		targetPackage = options.targetPackage,
		chooserTitle = options.chooserTitle,
		excludedActivityTypes = options.excludedActivityTypes,
		success = { res: ShareResult -> options.success?.invoke(res) },
		fail = { err: ShareFail -> options.fail?.invoke(err) },
		complete = { options.complete?.invoke() }
	))
}

/**
 * Forwards to shareUrl, where an optional text is placed before the url.
 */
fun shareUrlByJs(options: ShareUrlOptionsJSONObject) {
	shareUrl(ShareUrlOptions(
		url = options.url,
		text = options.text,
		title = options.title,
		subject = options.subject,
		targetPackage = options.targetPackage,
		chooserTitle = options.chooserTitle,
		excludedActivityTypes = options.excludedActivityTypes,
		success = { res: ShareResult -> options.success?.invoke(res) },
		fail = { err: ShareFail -> options.fail?.invoke(err) },
		complete = { options.complete?.invoke() }
	))
}
