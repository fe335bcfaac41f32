// 替身(stand-in): 厂商的脚本运行库 "yvan-server" 不在任何仓库中, 这里只写 ScriptContext 与 DaoFunctions 用到的部分。
"use strict";

var JavaUtils = Java.type('com.torrorex.serverless.JavaUtils').INSTANCE;

// 服务实例, 以类名为键
var ServiceBeans = {};

// 模块加载期间延期执行的函数
var defers = [];

// 服务类装饰器: 模块加载完成后才创建实例, 放在原型的 _instance 上
function Service(serviceClass) {
    defers.push(function () {
        var instance = new serviceClass();
        serviceClass.prototype._instance = instance;
        ServiceBeans[serviceClass.name] = instance;
    });
    return serviceClass;
}

function _runAndClearDefer() {
    var list = defers;
    defers = [];
    list.forEach(function (fn) {
        fn();
    });
}

// 把 Java 查询到的一行转成实体
function javaToJsEntity(entityConstructor, row) {
    return row == null ? null : JavaUtils.toEntity(entityConstructor, row);
}

function javaToJsEntityList(entityConstructor, rows) {
    var list = [];
    for (var i = 0; i < rows.size(); i++) {
        list.push(javaToJsEntity(entityConstructor, rows.get(i)));
    }
    return list;
}

exports.ServiceBeans = ServiceBeans;
exports.Service = Service;
exports._runAndClearDefer = _runAndClearDefer;
exports.javaToJsEntity = javaToJsEntity;
exports.javaToJsEntityList = javaToJsEntityList;
