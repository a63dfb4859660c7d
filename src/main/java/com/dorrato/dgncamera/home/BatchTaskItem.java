package com.dorrato.dgncamera.home;

import java.util.UUID;

import org.json.JSONObject;

/** 中文：批量水印任务中的一张照片。 English: One photo of a batch watermark task. */
public final class BatchTaskItem {
    /**
     * Each item starts with a fresh random id, which names its folder inside the task directory.
     * Status: 0 waiting, 1 processing, 2 done, 3 failed.
     */
    public String id = UUID.randomUUID().toString();
    public final String uri;
    public final String name;
    public String exif = "";
    public String error = "";
    public String note = "";
    public int status;
    public JSONObject output;

    public BatchTaskItem(String uri, String name) { this.uri = uri; this.name = name; }
}
