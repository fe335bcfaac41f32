/*
 * Starts a tsc watch process for the given project when the bean is built, copies its merged
 * output line by line into the log from a background daemon thread, and stops the process when
 * Spring destroys the bean.
 */
package com.torrorex.serverless;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * 在子进程中运行 tsc --watch 持续编译 location 下的 TypeScript 工程, 应用关闭时停止
 */
public class ScriptCompiler implements DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(ScriptCompiler.class);

    private final Process process;

    public ScriptCompiler(String location) {
        try {
            // Merging stderr into stdout lets the one reader thread below drain both streams, so
            // the child never stalls on a full error pipe.
            this.process = new ProcessBuilder("tsc", "--watch", "--project", location)
                    .redirectErrorStream(true)
                    .start();
        } catch (IOException e) {
            throw new RuntimeException("tsc 启动失败: " + location, e);
        }
        // The read loop ends at end of stream, which comes once tsc exits or destroy stops it.
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.info("[tsc {}] {}", location, line);
                }
            } catch (IOException e) {
                log.info("[tsc {}] {}", location, e.toString());
            }
        }, "tsc-" + location);
        // Daemon, so this reader never keeps the JVM running after shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void destroy() {
        process.destroy();
    }
}
