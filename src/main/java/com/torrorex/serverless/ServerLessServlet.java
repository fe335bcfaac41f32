/*
 * Runs server-side scripts over HTTP through the current script context from ScriptContextHolder.
 * A POST path, once the typescript url prefix is stripped, must have the form "<script>@<method>".
 * execute checks and rewrites the script part, then runs it inside a transaction that is committed
 * on success and rolled back on failure. GET answers a health check and returns generated
 * JavaScript for any ".js" path. Exceptions from execute, including PolyglotException from the
 * GraalVM engine, become a failed ModelOps with status 500.
 */
package com.torrorex.serverless;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.torrorex.YvanUtil;
import com.torrorex.kit.file.FileUtil;
import com.torrorex.mvc.Model;
import com.torrorex.mvc.ModelOps;
import com.torrorex.platform.Tuple;
import com.torrorex.serverless.dao.TransactionService;
import com.torrorex.springmvc.HttpUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.graalvm.polyglot.PolyglotException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

public class ServerLessServlet extends HttpServlet {

    private final static Logger log = LoggerFactory.getLogger(ServerLessServlet.class);

    @Autowired
    private ServerLessProperties properties;
    @Autowired
    private ScriptContextHolder scriptContextHolder;
    @Autowired
    private TransactionService transactionService;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
        String url = request.getRequestURI();
        url = FileUtil.normalizePath(url);
        // The prefix is stripped only when present, e.g. "/api/user@list" with prefix "/api" gives
        // "/user@list"; otherwise the whole normalized URI is passed on.
        if (url.startsWith(properties.getTypescript().getUrl())) {
            url = url.substring(properties.getTypescript().getUrl().length());
        }
        Object result = null;
        try {
            result = this.execute(url);
        } catch (PolyglotException e) {
            log.error("PolyglotException", e);
            ModelOps modelOps = new ModelOps();
            modelOps.setSuccess(false);
            modelOps.setMsg(e.toString());
            // Engine errors carry the message text as data, while the generic branch below puts
            // the exception object itself into data.
            modelOps.setData(e.getMessage());
            result = modelOps;
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
            log.error("Exception", e);
            ModelOps modelOps = new ModelOps();
            modelOps.setSuccess(false);
            modelOps.setMsg(e.toString());
            modelOps.setData(e);
            result = modelOps;
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        // Serialization is guarded on its own because data may hold an exception object; a failure
        // here is logged and status 500 set, with no fallback body.
        try {
            HttpUtils.writeToResponse(resp, "application/json;charset=utf-8", YvanUtil.toJson(result));
        }catch (Exception e){
            log.error("e:  "+e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }


    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
        String url = request.getRequestURI();
        url = FileUtil.normalizePath(url);
        if (url.startsWith(properties.getTypescript().getUrl())) {
            url = url.substring(properties.getTypescript().getUrl().length());
        }
        if ("/ok".equalsIgnoreCase(url)) {
            HttpUtils.writeToResponse(resp, "text/plain", "OK");
            return;
        }
        // The check is case-insensitive, so ".JS" also matches; the broker text comes from the
        // current script context, given the stripped path and the prefix.
        if (url.toLowerCase().endsWith(".js")) {
            String content = scriptContextHolder.getCurrentScriptContext().createBroker(url, properties.getTypescript().getUrl());
            HttpUtils.writeToResponse(resp, "text/javascript;charset=utf-8", content);
        } else {
            HttpUtils.writeToResponse(resp, "text/text", "404");
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    public Object execute(String path) throws JsonProcessingException {
        Tuple<String, String> tuplePath = parsePath(path);
        // A rejected path returns a fail Model as an ordinary result, so doPost replies with the
        // default status instead of the 500 used for thrown exceptions.
        if (tuplePath.v1.contains("\"") || tuplePath.v1.contains("'")) {
            return Model.newFail("非法请求路径");
        }
        if (tuplePath.v1.contains("..")) {
            return Model.newFail("非法请求路径");
        }
        // Worked example: "/user/service@list" splits into "/user/service" and "list", then
        // becomes "./user/service"; a bare "user/service" gets "./" prepended to reach the same
        // form.
        if (tuplePath.v1.startsWith("/")) {
            tuplePath.v1 = "." + tuplePath.v1;
        }
        if (!tuplePath.v1.startsWith("./")) {
            tuplePath.v1 = "./" + tuplePath.v1;
        }
        // The transaction spans only the script call, and the exception is rethrown after rollback
        // so doPost still reports it.
        TransactionStatus transactionStatus = transactionService.begin();
        try {
            Object obj = scriptContextHolder.getCurrentScriptContext().execute(tuplePath.v1, tuplePath.v2);
            transactionService.commit(transactionStatus);
            return obj;
        } catch (Exception e) {
            transactionService.rollback(transactionStatus);
            throw e;
        }
    }

    private Tuple<String, String> parsePath(String path) {
        // Splits at the last "@", so "a@b@c" gives script "a@b" and method "c"; a path without "@"
        // throws, which doPost turns into a 500 reply.
        int pos = path.lastIndexOf("@");
        if (pos < 0) {
            throw new RuntimeException("非法路径:" + path);
        }
        return new Tuple<>(path.substring(0, pos), path.substring(pos + 1));
    }
}
