/*
 * Defers one GifMakerActivity string callback as a Runnable: action 0 delivers the text as a
 * result, and any other value delivers it as a status message.
 */
package com.dorrato.dgncamera.home;

public final class GifMakerTask2 implements Runnable {
    public final int action;
    public final GifMakerActivity activity;
    public final String text;

    /**
     * The text is fixed when the task is built, so running it later delivers that value.
     */
    public GifMakerTask2(GifMakerActivity gifMakerActivity, String str, int i) {
        this.action = i;
        this.activity = gifMakerActivity;
        this.text = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                GifMakerActivity.onResultString(this.activity, this.text);
                return;
            default:
                GifMakerActivity.onStatusString(this.activity, this.text);
                return;
        }
    }
}
