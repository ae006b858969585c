/*
 * Stand-in for the uni-app x runtime's error types (io.dcloud.uniapp), as the plug-ins' fail
 * objects use them.
 */
package io.dcloud.uniapp

interface IUniError {
    var errSubject: String
    var errMsg: String
    val errCode: Number
}

open class UniError : IUniError {
    override var errSubject: String = ""
    override var errMsg: String = ""
    override open var errCode: Number = 0
}
