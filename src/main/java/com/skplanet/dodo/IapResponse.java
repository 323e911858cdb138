/*
 * Holds the JSON text a payment page returned, so that a callback can read it back unchanged.
 */
package com.skplanet.dodo;

/**
 * <b>IapResponse</b>는 결제 웹 페이지가 전달한 결과(JSON)를 담습니다.
 */
public class IapResponse {
    private final String mContent;

    public IapResponse(String content) {
        mContent = content;
    }

    /**
     * @return 결과 JSON 문자열
     */
    public String getContentToString() {
        return mContent;
    }
}
