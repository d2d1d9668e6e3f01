// Stand-in for trinea-android-common's HttpRequest: the URL, query parameters, timeout and headers of a GET.
package cn.trinea.android.common.entity;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest {

    private final String url;
    private Map<String, String> parasMap;
    // milliseconds; 0 or less leaves the platform default
    private int connectTimeout = -1;
    private final Map<String, String> requestProperties = new HashMap<String, String>();

    public HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getParasMap() {
        return parasMap;
    }

    public void setParasMap(Map<String, String> parasMap) {
        this.parasMap = parasMap;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public Map<String, String> getRequestProperties() {
        return requestProperties;
    }

    public void setRequestProperty(String field, String newValue) {
        requestProperties.put(field, newValue);
    }
}
