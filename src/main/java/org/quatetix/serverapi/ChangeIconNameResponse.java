/*
 * Holds the server's reply to avatar and nickname changes. It decodes the UTF-8 body into a status
 * code, plus the data text on success or an error message on failure.
 */
package org.quatetix.serverapi;

import android.util.Log;

import org.quatetix.library.json.JsonColunm;
import org.quatetix.library.web.HttpResponse;
import org.quatetix.library.web.exception.UnParseableResponseDataException;
import org.quatetix.micorprovider.web.ResultCode;
import org.json.JSONObject;

public class ChangeIconNameResponse extends HttpResponse {

	@JsonColunm(name = "code")
	Integer code;

	@JsonColunm(name = "msg")
	String msg;

	@JsonColunm(name = "data")
	String data;
	
	@JsonColunm(name = "id")
	public Integer id;
	
	@JsonColunm(name = "nickname")
	public String nickname;
	
	@JsonColunm(name = "avatar")
	public String avatar;
	
	@Override
	public void parse() throws UnParseableResponseDataException {
		try {
			String str = new String(mBytesEntity, "utf-8");
			Log.d("test", str);
			JSONObject jsonObject = new JSONObject(str);
			// A missing or non-numeric code becomes -1, which takes the error branch unless it
			// equals the OK code.
			code = jsonObject.optInt("code", -1);
			if(code==ResultCode.OK.code){
				data = jsonObject.optString("data", "");
			}else{
				// On failure the message sits inside a nested data object. If data is absent or
				// not an object, getJSONObject throws and parse reports unparseable data.
				msg = jsonObject.getJSONObject("data").getString("msg");
			}			
		} catch (Exception e) {
			e.printStackTrace();
			throw new UnParseableResponseDataException(e.getMessage());
		}
	}
}
