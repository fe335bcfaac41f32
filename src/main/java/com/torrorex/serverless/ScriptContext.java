/*
 * Wraps one GraalVM JavaScript context that loads CommonJS service modules from a dist directory,
 * runs their methods and returns the results as JVM objects. The constructor builds the context on
 * the holder's engine and requires "yvan-server" as the server API. Each public entry point enters
 * the context through lock, records count and elapsed time, and leaves it again in its finally
 * block. Every module lookup goes through requireServiceClass, which requires the path, checks for
 * a default export and flushes deferred functions through the server API. execute uses the API
 * lists on the instance prototype to decide how arguments are filled and whether a method is
 * private.
 */
package com.torrorex.serverless;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrorex.YvanUtil;
import com.torrorex.kit.file.FileUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptContext {

    private static final Logger log = LoggerFactory.getLogger(ScriptContext.class);

    /**
     * Supplies the engine, the dist location, the inspect flag and the callback that clears the
     * current context.
     */
    private final ScriptContextHolder holder;
    // 脚本上下文
    private final Context context;

    /**
     * Exports of the "yvan-server" module, used for invokeServerApi and for the
     * "_runAndClearDefer" call made after each module load.
     */
    private final Value serverApi;

    private final Value serviceBeans;

    // 执行次数
    private final AtomicInteger executeCount = new AtomicInteger(0);

    // 是否正在执行
    private final AtomicBoolean isExecuting = new AtomicBoolean(false);

    // 脚本ms数
    private final AtomicLong executeCost = new AtomicLong(0);

    // 执行后强制清理上下文
    private final boolean executeForceClear;

    public void close() {
        // Passing true cancels any execution still running in this context instead of failing on
        // it.
        this.context.close(true);
    }

    /**
     * 进入上下文，并记录执行次数与执行状态
     */
    private void lock() {
        // Binds the context to the calling thread; every public execution path counts once here,
        // including createBroker.
        this.context.enter();
        this.executeCount.incrementAndGet();
        this.isExecuting.set(true);
    }

    private void unlock() {
        this.isExecuting.set(false);
        this.context.leave();
    }

    public ScriptContext(ScriptContextHolder holder, boolean executeForceClear) {
        // The holder's engine is passed to the builder, so every context made from the same holder
        // shares it.
        Engine engine = holder.engine;
        String distLocation = holder.distLocation;
        this.executeForceClear = executeForceClear;

        this.holder = holder;
        // 这里构造脚本上下文的环境
        Context.Builder builder = Context.newBuilder("js")
                .allowIO(true)
                .allowAllAccess(true)
                .allowExperimentalOptions(true)
                .option("js.nashorn-compat", "true")
                .option("js.ecmascript-version", "6");
        String srcPath = FileUtil.normalizePath(distLocation);
        // Start with drive path
        if (srcPath.length() > 2 && srcPath.charAt(2) == ':') {
            srcPath = srcPath.substring(1);
        }
        // The trailing slash makes the require working directory read as a folder, e.g.
        // "D:/app/dist/".
        srcPath = srcPath + "/";
        log.info("== Create ScriptContext path:{}", srcPath);
        builder
                .option("js.commonjs-require", "true")
                .option("js.commonjs-global-properties", "../Reflect2.js")
                .option("js.commonjs-require-cwd", srcPath);
        builder.engine(engine);
        this.context = builder.build();
        // The server API is loaded eagerly, so the constructor throws if "yvan-server" cannot be
        // required.
        this.serverApi = ScriptUtils.require(this.context, "yvan-server");
        this.serviceBeans = this.serverApi.getMember("ServiceBeans");
    }

    public Object invokeServerApi(String name, Object... args) {
        return this.serverApi.invokeMember(name, args);
    }

    /**
     * Returns AMD "define" source that tells the client which methods the module exposes and where
     * to call them. For url "/sys/user.js" and prefix "/api", the ".js" suffix is stripped, the
     * module is required as "./sys/user", and invokeUrl becomes "/api/sys/user".
     */
    public String createBroker(String url, String serverPrefix) {
        final long startTimeMillis = System.currentTimeMillis();
        try {
            this.lock();
            // 去除 .js 后缀
            if (url.toLowerCase().endsWith(".js")) {
                url = url.substring(0, url.length() - ".js".length());
            }
            String invokeUrl = url;
            // The require path is made relative, so it resolves against the working directory set
            // in the constructor.
            if (!url.toLowerCase().startsWith(".")) {
                url = "." + url;
            }
            // The prefix check ignores case, so "/API/x" with prefix "/api" is left as it is.
            if (!invokeUrl.toLowerCase().startsWith(serverPrefix.toLowerCase())) {
                invokeUrl = serverPrefix + invokeUrl;
            }
            // Loading the instance also runs any deferred functions, and it throws if the default
            // export has no prototype "_instance".
            Value moduleInstance = this.getServiceInstance(url);
            final Value proto = moduleInstance.getMember("__proto__");

            // A list missing from the prototype is written out as "[]".
            List<String> funcs = proto.hasMember("__apis")
                    ? proto.getMember("__apis").as(List.class)
                    : Lists.newArrayList();
            List<String> dsFuncs = proto.hasMember("__apids")
                    ? proto.getMember("__apids").as(List.class)
                    : Lists.newArrayList();
            List<String> excelExports = proto.hasMember("__api_export")
                    ? proto.getMember("__api_export").as(List.class)
                    : Lists.newArrayList();
            List<String> excelImports = proto.hasMember("__api_import")
                    ? proto.getMember("__api_import").as(List.class)
                    : Lists.newArrayList();

            StringBuilder result = new StringBuilder();
            result.append("define(function (require, exports) {\n");
            result.append("  exports.funcs = ");
            result.append(YvanUtil.toJson(funcs)).append(";\n");
            result.append("  exports.dsFuncs = ");
            result.append(YvanUtil.toJson(dsFuncs)).append(";\n");
            result.append("  exports.excelExports = ");
            result.append(YvanUtil.toJson(excelExports)).append(";\n");
            result.append("  exports.excelImports = ");
            result.append(YvanUtil.toJson(excelImports)).append(";\n");
            result.append("  exports.invokeUrl = '").append(invokeUrl).append("';\n");
            result.append("})");
            return result.toString();
        } finally {
            // Cost is added even when the call throws, so executeCost is the total time of all
            // calls in milliseconds.
            this.executeCost.addAndGet(System.currentTimeMillis() - startTimeMillis);
            this.unlock();
        }
    }

    /**
     * Runs a function chosen by the caller from the module's default export (the class, not the
     * instance). A null or non-executable pick returns null instead of throwing.
     */
    public Object executeMethod(String path, Function<Value, Value> findMethod, Object... argsRaw) {
        final long startTimeMillis = System.currentTimeMillis();
        try {
            this.lock();

            final Value serviceClass = requireServiceClass(path);
            // 找函数
            Value method = findMethod.apply(serviceClass);
            if (method == null || !method.canExecute()) {
                return null;
            }

            Value result = method.execute(argsRaw);
            // 将结果锻造成 jvm 的对象
            return ScriptUtils.toValue(result);
        } finally {
            this.executeCost.addAndGet(System.currentTimeMillis() - startTimeMillis);
            // Clearing happens only when both inspection and forced clearing are on, and it is
            // done while the context is still entered.
            if (this.holder.inspectEnable && this.executeForceClear)
                this.holder.clearCurrentScriptContext();
            this.unlock();
        }
    }

    /**
     * Returns the default export itself after the deferred functions have run, with the same
     * timing and clearing rules as executeMethod.
     */
    public Value executeGet(String path) {
        final long startTimeMillis = System.currentTimeMillis();
        try {
            this.lock();
            return this.requireServiceClass(path);
        } finally {
            this.executeCost.addAndGet(System.currentTimeMillis() - startTimeMillis);
            if (this.holder.inspectEnable && this.executeForceClear)
                this.holder.clearCurrentScriptContext();
            this.unlock();
        }
    }

    public Object execute(boolean checkPrivate, String path, String methodName, Object... argsRaw) {
        final long startTimeMillis = System.currentTimeMillis();
        try {
            this.lock();
            final Value moduleInstance = this.getServiceInstance(path);
            // A missing method fails before any argument filling, so the request arguments are
            // never read for it.
            if (!moduleInstance.canInvokeMember(methodName)) {
                throw new RuntimeException("method: " + path + "@" + methodName + " not exists");
            }

            // 填充默认参数
            List<Object> args = Lists.newArrayList(argsRaw);
            final Value moduleProto = moduleInstance.getMember("__proto__");
            // The four lists are checked in order and the first list that names the method
            // decides. For "__apis" and "__api_export", a call with no arguments receives the
            // request arguments, e.g. request args [1, "a"] invoke m(1, "a"). "__apids" receives
            // one page grid query, "__api_import" receives nothing extra, and a method in none of
            // the lists is rejected when checkPrivate is true.
            if (moduleProto.hasMember("__apis") &&
                    moduleProto.getMember("__apis").as(List.class).contains(methodName)) {
                // 调用 __apis 内声明的函数，未传参时取请求参数
                if (args.size() == 0) {
                    Object[] extraArgs = RequestUtils.INSTANCE.getArgs();
                    // A null request argument array leaves the call with no arguments rather than
                    // failing.
                    if (extraArgs != null) {
                        for (Object obj : extraArgs) {
                            args.add(obj);
                        }
                    }
                }
            } else if (moduleProto.hasMember("__apids") &&
                    moduleProto.getMember("__apids").as(List.class).contains(methodName)) {
                // 调用 __apids 内声明的函数 [ 只有一个 pageGridQuery 参数 ]
                if (args.size() == 0)
                    args.add(RequestUtils.INSTANCE.getPageGridQuery());
            } else if (moduleProto.hasMember("__api_export") &&
                    moduleProto.getMember("__api_export").as(List.class).contains(methodName)) {
                // 调用 __api_export 内声明的函数，未传参时取请求参数
                if (args.size() == 0) {
                    Object[] extraArgs = RequestUtils.INSTANCE.getArgs();
                    if (extraArgs != null) {
                        for (Object obj : extraArgs) {
                            args.add(obj);
                        }
                    }
                }
            } else if (moduleProto.hasMember("__api_import") &&
                    moduleProto.getMember("__api_import").as(List.class).contains(methodName)) {
                // __api_import 内声明的函数不填充参数
            } else {
                // 没有注释隐藏，且开启了私有方法保护
                if (checkPrivate) {
                    throw new RuntimeException("method: " + path + "@" + methodName + " is private");
                }
            }

            // invokeMember takes varargs, so the filled list is copied into an exact-size array.
            Object[] argsArray = new Object[args.size()];
            args.toArray(argsArray);
            // 执行
            Value result = moduleInstance.invokeMember(methodName, argsArray);
            // 将结果锻造成 jvm 的对象
            return ScriptUtils.toValue(result);
        } finally {
            this.executeCost.addAndGet(System.currentTimeMillis() - startTimeMillis);
            if (this.holder.inspectEnable && this.executeForceClear)
                this.holder.clearCurrentScriptContext();
            this.unlock();
        }
    }

    /**
     * Defaults to checkPrivate true, so only methods listed in one of the four prototype lists can
     * be invoked.
     */
    public Object execute(String path, String methodName, Object... argsRaw) {
        return execute(true, path, methodName, argsRaw);
    }

    private String getClassName(String path) {
        return getClassName(this.getServiceInstance(path));
    }

    private String getClassName(Value moduleInstance) {
        // Reads "className" from the instance's meta object as a string.
        return moduleInstance.getMetaObject().getMember("className").asString();
    }

    // 获取服务类原型上的实例
    private Value getServiceInstance(String path) {
        final Value serviceClass = requireServiceClass(path);

        // 看看原型上面有没有 _instance
        final Value serviceInstance = serviceClass.getMember("prototype");
        // The service instance must be stored as "_instance" on the class prototype; a missing or
        // null prototype also throws.
        if (serviceInstance == null || serviceInstance.isNull() || !serviceInstance.hasMember("_instance")) {
            throw new RuntimeException("can't get moduleInstance: " + path);
        } else {
            return serviceInstance.getMember("_instance");
        }
    }

    private Value requireServiceClass(String path) {
        // 获得模块导出
        final Value moduleClass = ScriptUtils.require(this.context, path);
        // A null or JavaScript-null export is reported as a missing module.
        if (moduleClass == null || moduleClass.isNull()) {
            throw new RuntimeException("can't found module: " + path);
        }

        // 模块没导出？
        if (!moduleClass.hasMember("default")) {
            throw new RuntimeException("module no default export: " + path);
        }

        // 将延期执行的函数执行
        this.runAndClearDefer();
        return moduleClass.getMember("default");
    }

    private void runAndClearDefer() {
        this.serverApi.invokeMember("_runAndClearDefer");
    }

    public Map<String, Object> getState() {
        Map<String, Object> ret = Maps.newLinkedHashMap();
        // Reading the state also resets the context's resource-limit counters, so this call has a
        // side effect on the context.
        context.resetLimits();

        // All three values add up from construction onward and are never reset here.
        ret.put("executeCount", this.executeCount.get());
        ret.put("isExecuting", this.isExecuting.get());
        ret.put("executeCost", this.executeCost.get());
        return ret;
    }

}
