/*
 * Blocks the calling thread for the given milliseconds through Thread.sleep.
 */
package com.torrorex.serverless;

public class ServerUtils {

    public void sleep(int millis) throws InterruptedException {
        Thread.sleep(millis);
    }
}
