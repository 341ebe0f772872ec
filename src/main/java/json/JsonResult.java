package json;

import org.json.simple.JSONObject;

import java.util.Map;

/**
 * The JSON object the API answered with (see RedditApi.createMulti).
 */
public class JsonResult extends JSONObject {

    @SuppressWarnings("unchecked")
    public JsonResult(Map values) {
        if (values != null) {
            putAll(values);
        }
    }
}
