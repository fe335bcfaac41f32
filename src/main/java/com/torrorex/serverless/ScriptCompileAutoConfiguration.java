/*
 * Registers two ScriptCompiler beans, one built from the client compile settings and one from the
 * server compile settings, only when serverless.compile.auto is set to a value other than false.
 */
package com.torrorex.serverless;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * description: 脚本自动编译配置
 *
 */
@Configuration
@ConditionalOnProperty(name = "serverless.compile.auto")
public class ScriptCompileAutoConfiguration {

    @Autowired
    public ServerLessProperties properties;

    @Bean(name = "autoCompileClient")
    public ScriptCompiler autoCompileClient(){
        // properties.getCompile() must be non-null whenever this configuration is active.
        return new ScriptCompiler(properties.getCompile().getClient());
    }

    @Bean(name = "autoCompileServer")
    public ScriptCompiler autoCompileServer(){
        return new ScriptCompiler(properties.getCompile().getServer());
    }
    
}
