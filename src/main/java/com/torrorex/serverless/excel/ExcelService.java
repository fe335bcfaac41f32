/*
 * Renders Excel templates into HTTP responses and parses uploaded workbooks into maps. An export
 * first checks that the relative template path stays inside the template folder, then joins it to
 * the configured folder (default ./excel/). It fills the template with the map's values and
 * streams the workbook to the response. The static INSTANCE exposes the Spring bean once
 * initialization has run.
 */
package com.torrorex.serverless.excel;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.ExcelImportUtil;
import cn.afterturn.easypoi.excel.entity.ImportParams;
import cn.afterturn.easypoi.excel.entity.TemplateExportParams;
import cn.afterturn.easypoi.excel.entity.result.ExcelImportResult;

import com.torrorex.kit.file.FileUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * excel 服务
 */
@Service
public class ExcelService implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(ExcelService.class);
    /**
     * Assigned in afterPropertiesSet, so it stays null until Spring has built this bean.
     */
    public static ExcelService INSTANCE;
    @Value("${excelTemplate:./excel/}")
    private String templatePath;

    @Override
    public void afterPropertiesSet() {
        INSTANCE = this;
    }

    @SneakyThrows
    public void importExcel(ImportParams params, InputStream inputStream, HttpServletResponse response) {
        // Each row is read into a Map according to params, and the import result is only logged.
        ExcelImportResult<Map> result = ExcelImportUtil.importExcelMore(
                inputStream, Map.class, params);
        log.info("{}", result);
    }

    /**
     * 导出模板
     * @param innerPath 模板地址
     * @param resp HttpServletResponse
     * @param map 参数
     */
    @SneakyThrows
    public void exportTemplate(String innerPath, Map<String, Object> map, HttpServletResponse resp) {
        // The check runs on the caller's relative part before the folder prefix is added.
        if (!isWithinTemplateFolder(innerPath)) {
            throw new IllegalArgumentException("template path outside template folder: " + innerPath);
        }
        innerPath = FileUtil.normalizePath(templatePath + innerPath);
        log.info("excelExport template:" + innerPath);
        TemplateExportParams params = new TemplateExportParams(innerPath);
        // Try-with-resources closes both the workbook and the response stream even if writing
        // fails.
        try(Workbook workbook = ExcelExportUtil.exportExcel(params, map); OutputStream out = resp.getOutputStream()) {
            workbook.write(out);
        }
    }

    /**
     * Splits on / or \ and tracks depth, ignoring "." and empty segments, so "a/../../x" goes 1,
     * 0, -1 and fails.
     */
    private static boolean isWithinTemplateFolder(String innerPath) {
        if (innerPath == null) {
            return true;
        }
        int depth = 0;
        for (String part : innerPath.split("[/\\\\]")) {
            if (part.equals("..")) {
                if (--depth < 0) {
                    return false;
                }
            } else if (!part.isEmpty() && !part.equals(".")) {
                depth++;
            }
        }
        return true;
    }
}
