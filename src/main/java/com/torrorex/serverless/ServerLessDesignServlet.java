/*
 * Serves design-time requests under the prefix set in the design settings, passing module reads,
 * saves, creation and deletion to DesignService and writing each result back as JSON. Both
 * handlers normalize the request URI and choose a branch from its path. They return without
 * writing anything when the design settings or their url are missing, or when the URI lies outside
 * that prefix. An exception in any branch becomes a fail Model with status 500 and is logged, and
 * the result is serialized by YvanUtil.toJson in one final write.
 */
package com.torrorex.serverless;

import com.google.common.base.Strings;
import com.torrorex.YvanUtil;
import com.torrorex.kit.file.FileUtil;
import com.torrorex.mvc.Model;
import com.torrorex.mvc.ModelOps;
import com.torrorex.platform.JsonWapper;
import com.torrorex.springmvc.HttpUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ServerLessDesignServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(ServerLessDesignServlet.class);
    @Autowired
    private DesignService designService;
    @Autowired
    private ServerLessProperties properties;


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
        String url = request.getRequestURI();
        url = FileUtil.normalizePath(url);
        // An empty or missing url turns the endpoints off, and the method returns with an empty
        // response.
        if (properties.getDesign() == null || Strings.isNullOrEmpty(properties.getDesign().getUrl())) {
            return;
        }
        if (!url.startsWith(properties.getDesign().getUrl())) {
            return;
        }
        // Strips the prefix so dispatch sees only the tail, e.g. prefix "/design" and URI
        // "/design/module_tree" leave "/module_tree".
        url = url.substring(properties.getDesign().getUrl().length());
        Object result = "";
        try {
            // The health check is answered as plain text and returns before the JSON write at the
            // end.
            if (url.equalsIgnoreCase("/ok")) {
                HttpUtils.writeToResponse(resp, "text/plain", "OK");
                return;
            }


            if (url.equalsIgnoreCase("/load_sql")) {
                request.getParameter("namespace");
                request.getParameter("sqlId");
            } else if (url.endsWith("/check_module_last_modify")) {
                String modulePath = request.getParameter("path");
                result = designService.moduleCheck(modulePath);
            } else if (url.equalsIgnoreCase("/module_content")) {
                String modulePath = request.getParameter("path");
                result = designService.moduleContent(modulePath);
            } else if (url.equalsIgnoreCase("/module_service_content")) {
                String modulePath = request.getParameter("path");
                result = designService.moduleServiceContent(modulePath);
            } else if (url.equalsIgnoreCase("/module_tree")) {
                result = designService.moduleTree();
            } else if (url.equalsIgnoreCase("/meta")) {
                // Both redirects target absolute paths outside the design prefix and return early,
                // so no JSON body follows.
                resp.sendRedirect("/meta");
                return;
            } else if (url.equalsIgnoreCase("/meta_reload")) {
                resp.sendRedirect("/meta_reload");
                return;
            } else if (url.equalsIgnoreCase("/sql_tree")) {
                result = ModelOps.newSuccess();
            } else if (url.equalsIgnoreCase("/info")) {
                result = designService.appInfo();
            } else {
                HttpUtils.writeToResponse(resp, "text/text", "404");
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                result = Model.newFail("not support");
            }

        } catch (Exception e) {
            // toString() puts the exception class name in front of its message in the fail text.
            result = Model.newFail(e.toString());
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            log.error("YvanUIDesign", e);
        }

        HttpUtils.writeToResponse(resp, "application/json;charset=utf-8", YvanUtil.toJson(result));
    }


    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
        String url = request.getRequestURI();
        url = FileUtil.normalizePath(url);
        YvanUIDesignProperties design = properties.getDesign();
        // Same gate as doGet in one condition, but the prefix is not stripped here, so the
        // branches below match on the URI's suffix.
        if (design == null || Strings.isNullOrEmpty(design.getUrl()) || !url.startsWith(design.getUrl())) {
            return;
        }
        Object result = null;
        try {
            if (url.endsWith("/save_module_content")) {
                // Each body is parsed as JSON into a JsonWapper, and try-with-resources closes the
                // request stream once the service call returns.
                try (InputStream is = request.getInputStream()) {
                    JsonWapper jw = new JsonWapper(is);
                    result = designService.moduleSave(jw);
                }

            } else if (url.endsWith("/save_module_service_content")) {
                try (InputStream is = request.getInputStream()) {
                    JsonWapper jw = new JsonWapper(is);
                    result = designService.moduleServiceSave(jw);
                }
            } else if (url.endsWith("/create_module")) {
                try (InputStream is = request.getInputStream()) {
                    JsonWapper jw = new JsonWapper(is);
                    result = designService.moduleCreate(jw);
                }
            } else if (url.endsWith("/delete_module")) {
                // Deletion takes the module path from a request parameter, not from a JSON body.
                String modulePath = request.getParameter("path");
                result = designService.moduleDelete(modulePath);

            } else if (url.endsWith("/save_sql")) {
                throw new RuntimeException("not supported");
            } else {
                throw new RuntimeException("not supported");
            }
        } catch (Exception e) {
            // getMessage() drops the class name, and it is null for exceptions built without a
            // message.
            result = Model.newFail(e.getMessage());
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            log.error("yvanui", e);
        }
        HttpUtils.writeToResponse(resp, "application/json;charset=utf-8", YvanUtil.toJson(result));
    }

}
