/*
 * Immutable pair of a clipboard string and a flag saying whether it is a code taken from between #
 * marks rather than a whole link.
 */
package cn.jiguang.jmlinksdk.core.clip;

/**
 * 剪贴板里读到的链接（content 是 uri）或口令（content 是 code）。
 */
public class ClipData {
    private final String content;
    private final boolean code;

    public ClipData(String content, boolean code) {
        this.content = content;
        this.code = code;
    }

    public String getContent() {
        return content;
    }

    public boolean isCode() {
        return code;
    }
}
