package com.dorrato.dgncamera.home;

/** 中文：快捷水印模板：标题、分类和需要填写的字段。 English: A quick watermark template: title, category and the fields to fill. */
public final class RecordTemplate {
    public final String title;
    public final int category;
    public final String[] fields;

    public RecordTemplate(String title, int category, String[] fields) { this.title = title; this.category = category; this.fields = fields; }
}
