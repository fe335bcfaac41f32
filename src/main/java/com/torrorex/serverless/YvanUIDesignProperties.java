/*
 * Holds the design-tool settings bound under serverless.design through ServerLessProperties as
 * plain bean properties: an auth value, the URL prefix for design requests and four source
 * locations.
 */
package com.torrorex.serverless;

public class YvanUIDesignProperties {
    private String auth;
    /**
     * Defaults to empty rather than null; ServerLessDesignServlet treats an empty url like a
     * missing one and returns early on every request, so the design endpoints stay off until a
     * prefix is configured.
     */
    private String url = "";
    private String clientSrcLocation;
    private String serverSrcLocation;
    private String bpmSrcLocation;
    private String modelSrcLocation;

    public String getAuth() {
        return auth;
    }

    public String getUrl() {
        return url;
    }

    public String getClientSrcLocation() {
        return clientSrcLocation;
    }

    public String getServerSrcLocation() {
        return serverSrcLocation;
    }

    public String getBpmSrcLocation() {
        return bpmSrcLocation;
    }

    public String getModelSrcLocation() {
        return modelSrcLocation;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setClientSrcLocation(String clientSrcLocation) {
        this.clientSrcLocation = clientSrcLocation;
    }

    public void setServerSrcLocation(String serverSrcLocation) {
        this.serverSrcLocation = serverSrcLocation;
    }

    public void setBpmSrcLocation(String bpmSrcLocation) {
        this.bpmSrcLocation = bpmSrcLocation;
    }

    public void setModelSrcLocation(String modelSrcLocation) {
        this.modelSrcLocation = modelSrcLocation;
    }
}
