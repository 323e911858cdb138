/*
 * Carries one request's id, method and parameter, and builds the query string the payment page
 * receives. An instance built with no arguments stands for "no request", and toQuery returns null
 * for it.
 */
package com.skplanet.internal.dodo.util;

import com.skplanet.dodo.IapPlugin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * IapWeb 이 받은 요청: 요청 id, 종류, 앱이 넘긴 문자열.
 */
public final class RequestInfo {
    public static final String EXTRA_METHOD = "req.method";
    public static final String EXTRA_PARAM = "req.param";

    private final String mId;
    private final String mMethod;
    private final String mParam;

    public RequestInfo() {
        this(null, null, null);
    }

    public RequestInfo(String id, String method, String param) {
        mId = id;
        mMethod = method;
        mParam = param;
    }

    public String getId() {
        return mId;
    }

    /**
     * @return 결제 페이지에 넘길 query, 요청이 없으면 null
     */
    public String toQuery() {
        if (mId == null) return null;
        try {
            // Only the parameter is URL-encoded, and a null parameter counts as empty. For
            // example, id 5, method payment and param {} give
            // req.id=5&req.method=payment&req.param=%7B%7D.
            return IapPlugin.EXTRA_REQUEST_ID + "=" + mId + "&" + EXTRA_METHOD + "=" + mMethod + "&" + EXTRA_PARAM + "="
                    + URLEncoder.encode(mParam == null ? "" : mParam, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
