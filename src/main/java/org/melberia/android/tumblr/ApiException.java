/*
 * Carries an API failure's status code and message. The JSON constructor reads "status" and "msg"
 * separately and leaves 0 or null for whichever is missing. getMessage returns that message field.
 */
package org.melberia.android.tumblr;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiException extends Exception {
    public int statusCode;
    public String message;

    public ApiException(int statusCode, String message) {
        super();
        this.statusCode = statusCode;
        this.message = message;
    }

    public ApiException(JSONObject object) {
        try {
            statusCode = object.getInt("status");
        }catch (JSONException e) {
        }
        try {
            message = object.getString("msg");
        }catch (JSONException e) {
        }
    }

    @Override
    public String getMessage() {
        return message;
    }
}
