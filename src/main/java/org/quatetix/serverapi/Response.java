/*
 * Holds a list reply: parse decodes the URL-encoded body, reads the status code and message, and
 * keeps data as text only on success.
 */
package org.quatetix.serverapi;

import java.net.URLDecoder;
import java.util.List;

import org.quatetix.entity.DataInfo;
import org.quatetix.library.json.JsonColunm;
import org.quatetix.library.web.HttpResponse;
import org.quatetix.library.web.exception.UnParseableResponseDataException;
import org.quatetix.micorprovider.web.ResultCode;
import org.json.JSONObject;

public class Response extends HttpResponse {

	@JsonColunm(name = "code")
	Integer code;

	@JsonColunm(name = "msg")
	String msg;

	@JsonColunm(name = "data")
	String data;
	
	@JsonColunm(name = "listCount")
	public Integer listCount;
	
	@JsonColunm(name = "dataList")
	public List<DataInfo> dataList;
	
	@Override
	public void parse() throws UnParseableResponseDataException {
		try {
			// The bytes become text with the platform default charset, and only the URL decoding
			// names UTF-8. A missing code defaults to -1.
			String s = new String(mBytesEntity);
			s = URLDecoder.decode(s,"utf-8");
			JSONObject jsonObject = new JSONObject(s);
			code = jsonObject.optInt("code", -1);
			msg = jsonObject.optString("msg");
			if(code==ResultCode.OK.code){
				data = jsonObject.optString("data", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new UnParseableResponseDataException(e.getMessage());
		}
	}
}
