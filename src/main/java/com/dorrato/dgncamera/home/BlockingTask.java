package com.dorrato.dgncamera.home;

/**
 * Work that ToolPageActivity.perform runs on its worker. Any exception becomes the status message.
 */
public interface BlockingTask {
    void run() throws Exception;
}
