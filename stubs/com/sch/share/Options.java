/*
 * Stand-in for the options of a multi-image WeChat share library (com.sch.share), which no
 * registry serves. Carries what the app sets; see WXShareMultiImageHelper.
 */
package com.sch.share;

public class Options {
    private String text;
    private boolean autoFill;
    private boolean autoPost;
    private boolean needShowLoading;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setAutoFill(boolean autoFill) {
        this.autoFill = autoFill;
    }

    public void setAutoPost(boolean autoPost) {
        this.autoPost = autoPost;
    }

    public void setNeedShowLoading(boolean needShowLoading) {
        this.needShowLoading = needShowLoading;
    }
}
