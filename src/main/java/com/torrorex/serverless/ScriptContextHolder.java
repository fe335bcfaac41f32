/*
 * Builds one GraalVM Engine from the typescript settings, with the inspector added when it is
 * enabled. Each thread gets its own ScriptContext through a ThreadLocal, created on first use.
 * Clearing closes and drops that thread's context, so the next get builds a fresh one.
 */
package com.torrorex.serverless;

import java.io.File;

import org.graalvm.polyglot.Engine;
import org.springframework.stereotype.Component;

/**
 * 每个线程一个脚本上下文, 所有上下文共用一个 Engine
 */
@Component
public class ScriptContextHolder {

    final Engine engine;

    // commonjs-require-cwd 需要绝对路径
    final String distLocation;

    final boolean inspectEnable;

    private final ThreadLocal<ScriptContext> current = new ThreadLocal<>();

    public ScriptContextHolder(ServerLessProperties properties) {
        ServerLessProperties.TypescriptProperties typescript = properties.getTypescript();
        // Resolved once against the JVM working directory, so a relative setting such as
        // example/dist becomes an absolute path.
        this.distLocation = new File(typescript.getDistLocation()).getAbsolutePath();
        // Boolean.TRUE.equals treats an unset inspect value as false instead of failing on
        // unboxing.
        this.inspectEnable = Boolean.TRUE.equals(typescript.getInspect());
        Engine.Builder builder = Engine.newBuilder().option("engine.WarnInterpreterOnly", "false");
        if (this.inspectEnable) {
            // 打开 Chrome DevTools 调试端口, 调用不等待调试器
            builder.option("inspect", String.valueOf(typescript.getInspectPort()))
                    .option("inspect.Suspend", "false");
        }
        this.engine = builder.build();
    }

    /**
     * 当前线程的脚本上下文, 第一次使用时创建
     */
    public ScriptContext getCurrentScriptContext() {
        ScriptContext scriptContext = current.get();
        if (scriptContext == null) {
            scriptContext = new ScriptContext(this, true);
            current.set(scriptContext);
        }
        return scriptContext;
    }

    /**
     * 关闭并丢弃当前线程的上下文, 下次调用重新加载脚本
     */
    public void clearCurrentScriptContext() {
        ScriptContext scriptContext = current.get();
        if (scriptContext != null) {
            // Removed before closing, so the thread no longer holds the context even if close
            // throws.
            current.remove();
            scriptContext.close();
        }
    }
}
