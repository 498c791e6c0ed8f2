/*
 * Holds a request's code, URL and either a raw body or a form-encoded query, which the senders use
 * to build a POST.
 */
package com.evlavo.mercedesbenskey.networkutils;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class NetworkRequest {

    private final NetworkRequestCodes mCode;
    private final String mUrl;
    /**
     * Both start empty, which NetworkCommTask reads as not set.
     */
    private String mQuery = "";
    private String mBody = "";

    public NetworkRequest (NetworkRequestCodes code, String url) {
        mCode = code;
        mUrl = url;
    }

    public NetworkRequestCodes getCode() {
        return mCode;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getQuery() {
        return mQuery;
    }

    public String getBody() {

        return mBody;
    }

    public void setBody(String body) {

        // Null is stored as empty, so getBody never returns null.
        this.mBody = (body != null) ? body : "";

    }

    /**
     * Joins the pairs as key=value with &, URL-encoding each side as UTF-8; for example, (a b, 1)
     * and (c, 2) give a+b=1&c=2, and an empty list gives an empty query.
     */
    public void setQuery(List<Pair> pairs) throws UnsupportedEncodingException{
        boolean isFirst = true;
        StringBuilder query = new StringBuilder("");
        String key, value;

        for (Pair pair : pairs) {
            key = pair.first.toString();
            value = pair.second.toString();

            if (isFirst) {
                isFirst = false;
            } else {
                query.append("&");
            }

            query.append(URLEncoder.encode(key, "UTF-8")).append("=");
            query.append(URLEncoder.encode(value, "UTF-8"));
        }

        this.mQuery = query.toString();
    }
}
