package com.dorrato.dgncamera.home;

import org.json.JSONException;

/** 中文：名称输入框确认后的回调。 English: Receives the text confirmed in a name prompt. */
public interface TextInputCallback {
    /** An exception keeps the prompt open and shows its message. */
    void onText(String value) throws JSONException;
}
