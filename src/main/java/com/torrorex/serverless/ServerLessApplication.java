/*
 * Boots the Spring application and wires the serverless runtime. It sets up a Druid pool wrapped
 * by p6spy as the DataSource and MyBatis-Plus pagination. It maps the script servlet and the
 * designer servlet each under a configured URL prefix and registers several helper beans. It also
 * adds static resource handlers for each configured client folder.
 */
package com.torrorex.serverless;

import com.alibaba.druid.pool.DruidDataSource;
import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.p6spy.engine.spy.P6DataSource;
import com.torrorex.Conv;
import com.torrorex.serverless.console.ConsoleFunctions;
import com.torrorex.serverless.dao.DaoFunctions;
import com.torrorex.serverless.es.ESFunction;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 启动类
 */
@SpringBootApplication
@EnableConfigurationProperties(ServerLessProperties.class)
public class ServerLessApplication implements WebMvcConfigurer {

    @Autowired
    private ServerLessProperties properties;

    public static void main(String[] args) {
        SpringApplication.run(ServerLessApplication.class, args);
    }

    /**
     * Druid 连接池外包 p6spy: DaoExecuter 从 p6spy 的连接取回 Druid 池的数据库类型
     */
    @Bean
    public DataSource dataSource(DataSourceProperties dataSourceProperties) {
        // Only URL, username and password are taken from the spring.datasource settings; every
        // other pool setting keeps Druid's default.
        DruidDataSource druidDataSource = new DruidDataSource();
        druidDataSource.setUrl(dataSourceProperties.determineUrl());
        druidDataSource.setUsername(dataSourceProperties.determineUsername());
        druidDataSource.setPassword(dataSourceProperties.determinePassword());
        // Every connection and statement passes through p6spy before it reaches the pool.
        return new P6DataSource(druidDataSource);
    }

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // Page queries are written in the MySQL dialect whatever database the URL points at.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MYSQL));
        return interceptor;
    }

    @Bean
    public ServerLessServlet serverLessServlet() {
        // Declared as a bean so the registration below receives the Spring-managed instance as its
        // parameter.
        return new ServerLessServlet();
    }

    @Bean
    public ServletRegistrationBean<ServerLessServlet> serverLessServletRegistration(ServerLessServlet servlet) {
        return new ServletRegistrationBean<>(servlet, properties.getTypescript().getUrl() + "/*");
    }

    @Bean
    public ServerLessDesignServlet serverLessDesignServlet() {
        return new ServerLessDesignServlet();
    }

    @Bean
    public ServletRegistrationBean<ServerLessDesignServlet> serverLessDesignServletRegistration(ServerLessDesignServlet servlet) {
        // Same scheme for the designer; an empty design url makes it answer every path.
        return new ServletRegistrationBean<>(servlet, properties.getDesign().getUrl() + "/*");
    }

    @Bean
    public RequestUtils requestUtils() {
        return new RequestUtils();
    }

    @Bean
    public ConsoleFunctions consoleFunctions() {
        return new ConsoleFunctions();
    }

    @Bean
    public DaoFunctions daoFunctions() {
        return new DaoFunctions();
    }

    @Bean
    public ESFunction esFunction() {
        return new ESFunction();
    }

    @Bean
    public DesignService designService() {
        return new DesignService(properties);
    }

    /**
     * serverless.client 的每一项作为静态资源
     */
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // With no serverless.client list, no static handlers are added.
        if (properties.getClient() == null) {
            return;
        }
        for (ServerLessProperties.UrlMapping mapping : properties.getClient()) {
            registry.addResourceHandler(mapping.getUrl() + "/**")
                    .addResourceLocations(mapping.getLocation())
                    .setCachePeriod(Conv.asInteger(mapping.getCache()));
        }
    }
}
