/*
 * Table of result codes, each with a user-facing message. Codes 0 and above come from the server;
 * negative codes stand for client-side network, parsing or request failures. getEnum maps a
 * numeric code back to its constant.
 */
package org.quatetix.micorprovider.web;

public enum ResultCode {
	
	// 服务器错误码
	OK(0, "成功。"),
	NOMORE_DATA(1, "没有更多数据了"),
	SESSION_EXPREE(2, "会话失效。"),
	INVALID_PUBLIC_KEY(3, "公钥无效。"),
	INVALID_AES(4, "AES密钥无效。"),
	INVALID_ACTION(5, "无效的接口编号。"),
	INTERFACE_DEACTIVATED(6, "接口已经停用。"),
	INVALID_POST_PARAM(7, "参数POST错误，参数缺少或者参数值不合法。"),
	POST_IO_ERROR(8, "数据流或者通信失败，POST数据不存在"),
	
	INVALID_PLATFORM(9, "无效的平台编号。"),
	INVALID_APP_ID(10, "无效的应用ID。"),
	INVALID_PROTOCOL_VERSION(11, "无效的协议版本号。"),
	
	UNKNOWN_SERVER_ERROR(997, "未知的服务器错误。"),
	SERVER_MAINTENANCE(998, "服务器维护。"),
	INTERNAL_SERVER_ERROR(999, "服务器内部错误。"),
	
	// 客户端错误码
	UNKNOW(-1, "未知异常。"),
	NET_DISCONNECTED(-2, "网络未打开，请检查网络连接。"),
	SERVER_ERROR(-3, "获取不到数据，请稍后重试。"),
	DATA_PARSE_ERROR(-4, "数据解析异常。"),
	REQUEST_EXCEPTION(-5, "请求未知异常。"),
	NET_IO_ERROR(-6, "通讯异常。");
	
	public int code;
	public String errorMsg;
	
	ResultCode(int code, String errorMsg) {
		this.code = code;
		this.errorMsg = errorMsg;
	}
	
	/**
	 * Linear scan over all values. An unlisted code such as 12 or 500 returns UNKNOW (-1), never
	 * null.
	 */
	public static ResultCode getEnum(int code){
		for (ResultCode value : values()) {
			if (value.code == code) {
				return value;
			}
		}

        return UNKNOW;
	}
}
