/*
 * Binds configuration keys under the "serverless" prefix into nested groups for TypeScript script
 * serving, the design tool, client URL mappings, compilation and an address list. When Spring Boot
 * binds this class, it fills each group through its setters. A group with no keys stays null,
 * which is why ServerLessDesignServlet checks getDesign() for null before reading its url.
 */
package com.torrorex.serverless;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Spring Boot relaxed binding maps keys such as serverless.typescript.inspect-port onto
 * inspectPort, so dashed and camel-case names both bind.
 */
@ConfigurationProperties(prefix = "serverless")
public class ServerLessProperties {
    /**
     * Its url is the prefix ServerLessServlet strips from script and broker requests.
     */
    private TypescriptProperties typescript;
    /**
     * Read by ServerLessDesignServlet, whose url is the prefix of every design request.
     */
    private YvanUIDesignProperties design;
    /**
     * Bound from indexed keys such as serverless.client[0].url, each entry holding a url, location
     * and cache value.
     */
    private List<UrlMapping> client;
    private CompileProperties compile;
    private ESProperties es;

    public TypescriptProperties getTypescript() {
        return typescript;
    }

    public YvanUIDesignProperties getDesign() {
        return design;
    }

    public List<UrlMapping> getClient() {
        return client;
    }

    public CompileProperties getCompile() {
        return compile;
    }

    public ESProperties getEs() {
        return es;
    }

    public void setTypescript(TypescriptProperties typescript) {
        this.typescript = typescript;
    }

    public void setDesign(YvanUIDesignProperties design) {
        this.design = design;
    }

    public void setClient(List<UrlMapping> client) {
        this.client = client;
    }

    public void setCompile(CompileProperties compile) {
        this.compile = compile;
    }

    public void setEs(ESProperties es) {
        this.es = es;
    }

    public static class UrlMapping {
        private String url;
        private String location;
        private String cache;

        public String getUrl() {
            return url;
        }

        public String getLocation() {
            return location;
        }

        public String getCache() {
            return cache;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public void setCache(String cache) {
            this.cache = cache;
        }
    }

    public static class ESProperties {
        /**
         * Bound from indexed keys or from one comma-separated value, which Spring Boot splits into
         * array elements.
         */
        private String[] address;

        public String[] getAddress() {
            return address;
        }

        public void setAddress(String[] address) {
            this.address = address;
        }
    }

    static class TypescriptProperties {
        /**
         * Boxed types keep an unset value as null, so it stays distinct from false or 0.
         */
        private Boolean inspect;
        private Integer inspectPort;
        private String url;
        private String srcLocation;
        private String distLocation;

        public Boolean getInspect() {
            return inspect;
        }

        public Integer getInspectPort() {
            return inspectPort;
        }

        public String getUrl() {
            return url;
        }

        public String getSrcLocation() {
            return srcLocation;
        }

        public String getDistLocation() {
            return distLocation;
        }

        public void setInspect(Boolean inspect) {
            this.inspect = inspect;
        }

        public void setInspectPort(Integer inspectPort) {
            this.inspectPort = inspectPort;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setSrcLocation(String srcLocation) {
            this.srcLocation = srcLocation;
        }

        public void setDistLocation(String distLocation) {
            this.distLocation = distLocation;
        }

    }

    /**
     * Package-private like TypescriptProperties, so only this package can name the type, while
     * binding still goes through the public setter.
     */
    static class CompileProperties {
        private Boolean auto;
        private String client;
        private String server;

        public Boolean getAuto() {
            return auto;
        }

        public String getClient() {
            return client;
        }

        public String getServer() {
            return server;
        }

        public void setAuto(Boolean auto) {
            this.auto = auto;
        }

        public void setClient(String client) {
            this.client = client;
        }

        public void setServer(String server) {
            this.server = server;
        }
    }
}
