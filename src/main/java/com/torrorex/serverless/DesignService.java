/*
 * Reads, writes, lists, creates and deletes source files under root directories taken from the
 * design settings of the injected properties. Each path a caller gives is joined to a root chosen
 * by its suffix: the client root for .ts, the model root for .entity.xml and .database.xml, the
 * server root for a Service.ts and .xml pair, and the bpm root otherwise. The joined path then
 * goes through checkInsideBase, so it cannot resolve outside that root. Results are wrapped in
 * Model or ModelOps, and failures surface as RuntimeException. moduleContent, moduleCheck and
 * moduleSave all report the file's lastModified time as a string.
 */
package com.torrorex.serverless;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.torrorex.YvanUtil;
import com.torrorex.kit.file.FileUtil;
import com.torrorex.mvc.Model;
import com.torrorex.mvc.ModelOps;
import com.torrorex.platform.JsonWapper;
import com.torrorex.platform.Tuple;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesignService {

    /**
     * Only moduleDelete logs, once for each directory or file it removes.
     */
    private final static Logger log = LoggerFactory.getLogger(DesignService.class);

    /**
     * Every method reads getDesign() again on each call instead of keeping the design block in a
     * field.
     */
    private final ServerLessProperties properties;

    public DesignService(ServerLessProperties properties) {
        this.properties = properties;
    }

    /**
     * The base goes through FileUtil.normalizePath, and then both paths are made absolute and
     * normalized, so '..' segments collapse before the prefix test. For example, base /src with
     * path /src/../etc/x normalizes to /etc/x, which does not start with /src and is rejected.
     * Path.startsWith compares whole name elements, so /src2/a is rejected for base /src as well.
     * The path argument is returned as given, not in its normalized form.
     */
    private static String checkInsideBase(String base, String path) {
        Path basePath = Paths.get(FileUtil.normalizePath(base)).toAbsolutePath().normalize();
        Path target = Paths.get(path).toAbsolutePath().normalize();
        if (!target.startsWith(basePath)) {
            throw new RuntimeException("非法的路径");
        }
        return path;
    }

    /**
     * This is the only method that checks for a missing design block or an empty url before using
     * it.
     */
    Model<Map<String, Object>> appInfo() {
        YvanUIDesignProperties design = properties.getDesign();
        if (design == null
                || Strings.isNullOrEmpty(design.getUrl())) {
            throw new RuntimeException("该应用不允许修改");
        }
        Map<String, Object> ret = Maps.newLinkedHashMap();
        // needAuth is true for any non-empty auth value, and the value itself is never sent back.
        ret.put("needAuth", !Strings.isNullOrEmpty(design.getAuth()));
        return Model.newSuccess(ret);
    }

    /**
     * The 'view.ts' test runs before the general '.ts' test. Both resolve under the client root
     * and differ only in the type label. Any name that is not .ts, .entity.xml or .database.xml
     * falls through to the bpm root; for example, '/flow/a.bpmn' gets type bpmn.
     */
    Model<Object> moduleContent(String modulePath) {
        YvanUIDesignProperties design = properties.getDesign();
        String path;
        String type;
        if (modulePath.endsWith("view.ts")) {
            path = checkInsideBase(design.getClientSrcLocation(), FileUtil.normalizePath(design.getClientSrcLocation(), modulePath));
            type = "view";
        } else if (modulePath.endsWith(".ts")) {
            path = checkInsideBase(design.getClientSrcLocation(), FileUtil.normalizePath(design.getClientSrcLocation(), modulePath));
            type = "ts";
        } else if (modulePath.endsWith(".entity.xml") || modulePath.endsWith(".database.xml")) {
            path = checkInsideBase(design.getModelSrcLocation(), FileUtil.normalizePath(design.getModelSrcLocation(), modulePath));
            type = "model";
        } else {
            path = checkInsideBase(design.getBpmSrcLocation(), FileUtil.normalizePath(design.getBpmSrcLocation(), modulePath));
            type = "bpmn";
        }
        File file = new File(path);
        if (!file.exists()) {
            throw new RuntimeException("非法的模块" + modulePath);
        }
        String content = FileUtil.readContent(file);
        Map<String, Object> fileContentMap = Maps.newLinkedHashMap();
        fileContentMap.put("path", modulePath);
        fileContentMap.put("type", type);
        fileContentMap.put("content", content);
        // Epoch milliseconds are sent as a string, the same form that moduleCheck and moduleSave
        // return.
        fileContentMap.put("lastModifyTime", file.lastModified()+"");
        return Model.newSuccess(fileContentMap);
    }

    /**
     * modulePath is a base name without an extension. For example, '/order/list' reads
     * '/order/listService.ts' and '/order/list.xml' under the server root. Both files must exist,
     * or the call fails before either one is read.
     */
    Model<Object> moduleServiceContent(String modulePath) {
        YvanUIDesignProperties design = properties.getDesign();
        String servicePath = checkInsideBase(design.getServerSrcLocation(), FileUtil.normalizePath(design.getServerSrcLocation(), modulePath + "Service.ts"));
        String sqlPath = checkInsideBase(design.getServerSrcLocation(), FileUtil.normalizePath(design.getServerSrcLocation(), modulePath + ".xml"));
        File serviceFile = new File(servicePath);
        File sqlFile = new File(sqlPath);
        if (!serviceFile.exists() || !sqlFile.exists()) {
            throw new RuntimeException("非法的模块" + modulePath);
        }
        String serviceContent = FileUtil.readContent(serviceFile);
        String sqlContent = FileUtil.readContent(sqlFile);
        Map<String, Object> fileContentMap = Maps.newLinkedHashMap();
        fileContentMap.put("serviceContent", serviceContent);
        fileContentMap.put("sqlContent", sqlContent);
        return Model.newSuccess(fileContentMap);
    }

    /**
     * Resolves the path exactly as moduleContent does, but returns only the path and the current
     * modification time, without reading the file.
     */
    Model moduleCheck(String modulePath) {
        YvanUIDesignProperties design = properties.getDesign();
        String path;
        if (modulePath.endsWith("view.ts")) {
            path = checkInsideBase(design.getClientSrcLocation(), FileUtil.normalizePath(design.getClientSrcLocation(), modulePath));
        } else if (modulePath.endsWith(".ts")) {
            path = checkInsideBase(design.getClientSrcLocation(), FileUtil.normalizePath(design.getClientSrcLocation(), modulePath));
        } else if (modulePath.endsWith(".entity.xml") || modulePath.endsWith(".database.xml")) {
            path = checkInsideBase(design.getModelSrcLocation(), FileUtil.normalizePath(design.getModelSrcLocation(), modulePath));
        } else {
            path = checkInsideBase(design.getBpmSrcLocation(), FileUtil.normalizePath(design.getBpmSrcLocation(), modulePath));
        }
        File file = new File(path);
        if (!file.exists()) {
            throw new RuntimeException("非法的模块" + modulePath);
        }
        Map<String, String> re = new LinkedHashMap<>();
        re.put("path", modulePath);
        re.put("lastModifyTime", file.lastModified()+"");
        return Model.newSuccess(re);
    }

    Model moduleSave(JsonWapper jw) {
        String modulePath = jw.asStr("path");
        // Validation must come first: after it, only .ts, .bpmn and the two model xml suffixes
        // reach the resolver.
        checkModulePathValid(modulePath);
        Tuple<File, String> tp = getParentDirAndSimpleName(modulePath);
        File parentDir = tp.v1();
        String moduleSimpleName = tp.v2();
        // The write target joins the checked parent directory to the raw simple name.
        String path = parentDir.getAbsolutePath() + "/" + moduleSimpleName;
        YvanUtil.saveToFile(path, jw.asStr("content"));
        File file = new File(path);
        if (!file.exists()) {
            throw new RuntimeException("非法的模块" + modulePath);
        }
        Map<String, String> re = Maps.newLinkedHashMap();
        re.put("path", modulePath);
        re.put("lastModifyTime", file.lastModified()+"");
        return Model.newSuccess(re).setMsg("保存成功!");
    }

    /**
     * Only overwrites an existing pair. As in moduleServiceContent, both Service.ts and .xml must
     * already exist under the server root, and new pairs are made by moduleCreate. The service
     * file is written before the sql file, so if the second write fails, the first has already
     * been replaced.
     */
    ModelOps moduleServiceSave(JsonWapper jw) {
        String modulePath = jw.asStr("path");
        YvanUIDesignProperties design = properties.getDesign();
        String servicePath = checkInsideBase(design.getServerSrcLocation(), FileUtil.normalizePath(design.getServerSrcLocation(), modulePath + "Service.ts"));
        String sqlPath = checkInsideBase(design.getServerSrcLocation(), FileUtil.normalizePath(design.getServerSrcLocation(), modulePath + ".xml"));
        File serviceFile = new File(servicePath);
        File sqlFile = new File(sqlPath);
        if (!serviceFile.exists() || !sqlFile.exists()) {
            throw new RuntimeException("非法的模块" + modulePath);
        }
        YvanUtil.saveToFile(servicePath, jw.asStr("serviceContent"));
        YvanUtil.saveToFile(sqlPath, jw.asStr("sqlContent"));
        return ModelOps.newSuccess();
    }

    /**
     * Only ".ts", "bpmn" and the two xml suffixes map to a root. With no match, fullPath stays
     * empty, lastIndexOf("/") is -1 and substring throws, so both callers run checkModulePathValid
     * first. The parent comes from the resolved path, but the name comes from the raw modulePath.
     * For example, "/a/b.view.ts" gives "b.view.ts".
     */
    Tuple<File, String> getParentDirAndSimpleName(String modulePath) {
        YvanUIDesignProperties design = properties.getDesign();
        String fullPath = "";
        if (modulePath.endsWith(".ts")) {
            fullPath = checkInsideBase(design.getClientSrcLocation(), FileUtil.normalizePath(design.getClientSrcLocation(), modulePath));
        } else if (modulePath.endsWith("bpmn")) {
            fullPath = checkInsideBase(design.getBpmSrcLocation(), FileUtil.normalizePath(design.getBpmSrcLocation(), modulePath));
        } else if (modulePath.endsWith(".entity.xml") || modulePath.endsWith(".database.xml")) {
            fullPath = checkInsideBase(design.getModelSrcLocation(), FileUtil.normalizePath(design.getModelSrcLocation(), modulePath));
        }
        // Only '/' is treated as a separator when the parent is cut from the resolved path.
        File parentDir = new File(fullPath.substring(0, fullPath.lastIndexOf("/")));
        String moduleSimpleName = modulePath.substring(modulePath.lastIndexOf("/") + 1);
        return new Tuple<>(parentDir, moduleSimpleName);
    }

    /**
     * Requires a leading '/' and one of four suffixes. For example, 'a/b.ts' fails the first test
     * and '/a/b.js' fails the second. Containment within a root is left to checkInsideBase.
     */
    void checkModulePathValid(String modulePath) {
        if (!modulePath.startsWith("/")) {
            throw new RuntimeException("模块名必须以 / 开头");
        }
        if (!modulePath.endsWith(".ts") && (!modulePath.endsWith(".bpmn") && !modulePath.endsWith(".entity.xml") && !modulePath.endsWith(".database.xml"))) {
            throw new RuntimeException("模块名必须以 .ts 或 bpmn 或 .entity.xml 或 .database.xml 结尾");
        }
    }

    /**
     * Walks the client, bpm and model roots, in that order, into one flat list, and skips any root
     * that is unset. The server root is not walked. Each path in the list is relative to its own
     * root.
     */
    Model<List<Map<String, Object>>> moduleTree() {
        YvanUIDesignProperties design = properties.getDesign();
        List<Map<String, Object>> result = Lists.newArrayList();
        if (!Strings.isNullOrEmpty(design.getClientSrcLocation())) {
            String path = FileUtil.normalizePath(design.getClientSrcLocation());
            File file = new File(path);
            moduleTreeTrav(result, file, "");
        }
        if (!Strings.isNullOrEmpty(design.getBpmSrcLocation())) {
            String path = FileUtil.normalizePath(design.getBpmSrcLocation());
            File file = new File(path);
            moduleTreeTrav(result, file, "");
        }
        if (!Strings.isNullOrEmpty(design.getModelSrcLocation())) {
            String path = FileUtil.normalizePath(design.getModelSrcLocation());
            File file = new File(path);
            moduleTreeTrav(result, file, "");
        }
        return Model.newSuccess(result);
    }

    /**
     * Depth-first walk that recurses into every directory and appends one row for each matching
     * file. parentLocation is built from '/'-joined names below the root, so
     * root/order/list.view.ts becomes '/order/list.view.ts'. listFiles returns null for a
     * non-directory or on an I/O error, which ends that branch. Entries come in the order
     * listFiles gives, which is not sorted.
     */
    void moduleTreeTrav(List<Map<String, Object>> list, File dir, String parentLocation) {
        File[] files = dir.listFiles();
        if (files == null || files.length <= 0) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                moduleTreeTrav(list, f, parentLocation + "/" + f.getName());
            } else {
                // Suffix matching is case-insensitive, but the stored name keeps its case. Plain
                // .ts files without '.view' are not listed.
                String nameLow = f.getName().toLowerCase();
                if (nameLow.endsWith(".view.ts")) {
                    Map<String, Object> row = Maps.newLinkedHashMap();
                    row.put("path", parentLocation + "/" + f.getName());
                    row.put("name", f.getName());
                    row.put("type", "view");
                    row.put("lastModified", f.lastModified());
                    list.add(row);
                } else if (nameLow.endsWith(".bpmn")) {
                    Map<String, Object> row = Maps.newLinkedHashMap();
                    row.put("path", parentLocation + "/" + f.getName());
                    row.put("name", f.getName());
                    row.put("type", "bpmn");
                    row.put("lastModified", f.lastModified());
                    list.add(row);
                } else if (nameLow.endsWith(".entity.xml") || nameLow.endsWith(".database.xml")) {
                    Map<String, Object> row = Maps.newLinkedHashMap();
                    row.put("path", parentLocation + "/" + f.getName());
                    row.put("name", f.getName());
                    row.put("type", "model");
                    // Model rows store lastModified as a string, while view and bpmn rows store
                    // the long value.
                    row.put("lastModified", f.lastModified()+"");
                    list.add(row);
                }
            }
        }
    }


    /**
     * Creates four files for one module, all inside the modulePath subdirectory: '<name>.ts' and
     * '<name>.view.ts' under the client root, and '<name>.xml' and '<name>Service.ts' under the
     * server root. For example, path '/order' with name 'list' gives '/order/list.ts',
     * '/order/list.view.ts', '/order/list.xml' and '/order/listService.ts'. A bad type or an
     * existing file returns a failure model instead of throwing.
     */
    public Object moduleCreate(JsonWapper jw) {
        String moduleType = jw.asStr("type");
        String modulePath = jw.asStr("path");
        String moduleName = jw.asStr("name");
        String moduleContent = jw.asStr("content");
        String moduleViewContent = jw.asStr("viewContent");
        String serviceContent = jw.asStr("serviceContent");
        String sqlContent = jw.asStr("sqlContent");
        YvanUIDesignProperties design = properties.getDesign();
        // type is only checked against the three allowed values; it does not change which files
        // are made or what goes into them.
        if (!moduleType.equals("module") && !moduleType.equals("dialog") && !moduleType.equals("widget")) {
            return ModelOps.newFail("无效的 type 类型");
        }
        String fileName = moduleName + ".ts";
        String fileViewName = moduleName + ".view.ts";
        String fileFullPath = checkInsideBase(design.getClientSrcLocation(), FileUtil.normalizePath(design.getClientSrcLocation(), modulePath, fileName));
        String fileViewFullPath = checkInsideBase(design.getClientSrcLocation(), FileUtil.normalizePath(design.getClientSrcLocation(), modulePath, fileViewName));
        String sqlFileName = moduleName + ".xml";
        String sqlFileFullPath = checkInsideBase(design.getServerSrcLocation(), FileUtil.normalizePath(design.getServerSrcLocation(), modulePath, sqlFileName));
        String serviceFileName = moduleName + "Service.ts";
        String serviceFileFullPath = checkInsideBase(design.getServerSrcLocation(), FileUtil.normalizePath(design.getServerSrcLocation(), modulePath, serviceFileName));
        File file = new File(fileFullPath);
        File viewFile = new File(fileViewFullPath);
        File sqlFile = new File(sqlFileFullPath);
        File serviceFile = new File(serviceFileFullPath);
        // If any one of the four files already exists, nothing is written, so no existing file is
        // overwritten.
        if (file.exists() || viewFile.exists() || sqlFile.exists() || serviceFile.exists()) {
            return ModelOps.newFail("路径'" + modulePath + "'已经存在！");
        }
        // Missing parent directories are created for all four targets before any file is written.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!viewFile.getParentFile().exists()) {
            viewFile.getParentFile().mkdirs();
        }
        if (!sqlFile.getParentFile().exists()) {
            sqlFile.getParentFile().mkdirs();
        }
        if (!serviceFile.getParentFile().exists()) {
            serviceFile.getParentFile().mkdirs();
        }
        YvanUtil.saveToFile(fileFullPath, moduleContent);
        YvanUtil.saveToFile(fileViewFullPath, moduleViewContent);
        YvanUtil.saveToFile(sqlFileFullPath, sqlContent);
        YvanUtil.saveToFile(serviceFileFullPath, serviceContent);
        ModelOps modelOps = ModelOps.newSuccess();
        modelOps.setMsg("添加成功").setData(modulePath);
        return modelOps;
    }


    /**
     * The existence check resolves modulePath under the root that getParentDirAndSimpleName picks
     * for its suffix, and under the client root otherwise. A directory is removed together with
     * everything inside it.
     */
    @SneakyThrows
    public Object moduleDelete(String modulePath) {
        YvanUIDesignProperties design = properties.getDesign();
        String root = modulePath.endsWith("bpmn") ? design.getBpmSrcLocation()
                : modulePath.endsWith(".entity.xml") || modulePath.endsWith(".database.xml") ? design.getModelSrcLocation()
                : design.getClientSrcLocation();
        String fullPath = checkInsideBase(root, FileUtil.normalizePath(root, modulePath));
        File file = new File(fullPath);
        if (!file.exists()) {
            throw new RuntimeException("文件不存在");
        }
        // A directory is deleted before checkModulePathValid runs, so a directory path needs
        // neither a leading '/' nor a known suffix; containment is still enforced above.
        if (file.isDirectory()) {
            log.info("delete Directory " + file.getAbsolutePath());
            FileUtils.deleteDirectory(file);
            return ModelOps.newSuccess();
        }
        checkModulePathValid(modulePath);
        Tuple<File, String> tp = getParentDirAndSimpleName(modulePath);
        File parentDir = tp.v1();
        String moduleSimpleName = tp.v2();

        // Also removes sibling .js files whose names begin with the full module file name. For
        // example, deleting 'a.ts' removes 'a.ts.js'.
        File[] files = parentDir.listFiles(f -> {
            return f.isFile()
                    && f.getName().startsWith(moduleSimpleName)
                    && f.getName().endsWith(".js");
        });
        // listFiles returns null if parentDir is not a directory or cannot be read, in which case
        // no sibling is removed.
        if (files != null){
            for (File f : files) {
                log.info("delete " + f.getAbsolutePath());
                f.delete();
            }
        }
        // The module file itself is deleted last, after its .js siblings.
        File moduleFile = new File(FileUtil.normalizePath(parentDir.getAbsolutePath(), moduleSimpleName));
        log.info("delete " + moduleFile.getAbsolutePath());
        moduleFile.delete();
        return ModelOps.newSuccess();
    }


}
