/*
 * Reads the server's reply body as a JSON object with code, errormsg and data fields, and hands
 * the data text to callers through getJson for further parsing.
 */
package org.quatetix.micorprovider.web.normal;

import org.quatetix.library.log.Log;
import org.quatetix.library.web.HttpResponse;
import org.quatetix.library.web.exception.UnParseableResponseDataException;
import org.json.JSONObject;

public class NormalResponse extends HttpResponse {

    public int code;

    public String errormsg;

    public String dataString;

    @Override
    public void parse() throws UnParseableResponseDataException {

        Log.LOG_E("", ">>>>response>>>" + new String(mBytesEntity) + "<<<<<");

        try {

            JSONObject object = new JSONObject(new String(mBytesEntity));

            // optInt gives 0 when the code is missing or not numeric.
            code = object.optInt("code");

            errormsg = object.optString("errormsg");

            // Null rather than empty when data is missing, so getJson can return null.
            dataString = object.optString("data", null);

        } catch (Exception e) {

            e.printStackTrace();
            // Any body that is not a JSON object becomes UnParseableResponseDataException, which
            // NormalRequestTask reports as DATA_PARSE_ERROR.
            throw new UnParseableResponseDataException(e.getMessage());
        }

    }

    @Override
    public String getJson() {

        return dataString;
    }

}
