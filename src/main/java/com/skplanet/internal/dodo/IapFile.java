/*
 * Lets a payment page's script save and load UTF-8 text files by name in IapPlugin.dataDir. write
 * replaces the whole file and reports success or failure. read returns the whole content, or null
 * when the file cannot be opened.
 */
package com.skplanet.internal.dodo;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.skplanet.dodo.IapPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * <b>IAPFile</b>: 결제 웹 페이지가 IapPlugin.dataDir 아래의 텍스트 파일을 읽고 쓰는 JavaScript 인터페이스.
 */
public class IapFile {

    /**
     * The activity is ignored and no state is kept, so each call resolves the name against
     * IapPlugin.dataDir again.
     */
    public IapFile(Activity activity) {
    }

    /** @return 성공 여부 */
    @JavascriptInterface
    public boolean write(String name, String text) {
        try (OutputStream out = new FileOutputStream(new File(IapPlugin.dataDir, name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** @return 파일 내용, 없으면 null */
    @JavascriptInterface
    public String read(String name) {
        File file = new File(IapPlugin.dataDir, name);
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[(int) file.length()];
            int length = 0;
            // A single read may return fewer bytes than asked, so this loops. It stops at the
            // length taken before opening or at end of stream, so a file that shrank yields only
            // the bytes read.
            for (int n; length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) > 0; ) length += n;
            return new String(buffer, 0, length, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
