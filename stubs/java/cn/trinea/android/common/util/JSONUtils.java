// Stand-in for trinea-android-common's JSONUtils: reads a JSON object's top-level pairs into a map.
package cn.trinea.android.common.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JSONUtils {

    /**
     * Top-level keys of a JSON object with their values as text: numbers and booleans as written,
     * JSON null as "null", objects and arrays as their JSON text. Null for a null, empty or
     * invalid body.
     */
    public static Map<String, String> parseKeyAndValueToMap(String source) {
        if (source == null || source.length() == 0) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(source);
            Map<String, String> map = new HashMap<String, String>();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, jsonObject.getString(key));
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }
}
