"use strict";
Object.defineProperty(exports, "__esModule", { value: true });
const DemoOrder_1 = require("./DemoOrder");
const { Service } = require('yvan-server');
const ConsoleFunctions = Java.type('com.torrorex.serverless.console.ConsoleFunctions').INSTANCE;
const JavaUtils = Java.type('com.torrorex.serverless.JavaUtils').INSTANCE;
const DaoFunctions = Java.type('com.torrorex.serverless.dao.DaoFunctions').INSTANCE;
const RequestUtils = Java.type('com.torrorex.serverless.RequestUtils').INSTANCE;
const ESFunction = Java.type('com.torrorex.serverless.es.ESFunction').INSTANCE;
const ExcelService = Java.type('com.torrorex.serverless.excel.ExcelService').INSTANCE;
const RequestContextHolder = Java.type('org.springframework.web.context.request.RequestContextHolder');
const ImportParams = Java.type('cn.afterturn.easypoi.excel.entity.ImportParams');
function newOrder(id, name, amount, created) {
    const order = new DemoOrder_1.default();
    order.id = id;
    order.name = name;
    order.amount = amount;
    order.created = created;
    return order;
}
class DemoService {
    helpers(name, amount) {
        ConsoleFunctions.log('helpers name={} amount={}', name, amount);
        ConsoleFunctions.error('helpers error line {}', name);
        new (Java.type('com.torrorex.serverless.ServerUtils'))().sleep(1);
        const GlobalClass = Java.type('com.torrorex.serverless.GlobalClass');
        GlobalClass.setTheMain2(this);
        return {
            id: JavaUtils.newId(),
            integer: JavaUtils.toInteger(amount),
            double: JavaUtils.toDouble(name),
            decimal: JavaUtils.toJavaObject('' + amount, 'java.math.BigDecimal'),
            dateTime: JavaUtils.toDateTime(new Date(0)),
            mainSet: GlobalClass.INSTANCE.main === this
        };
    }
    secret() {
        return 'secret';
    }
    page(query) {
        return {
            limit: query.getLimit(),
            offset: query.getLimitOffset(),
            rows: DaoFunctions.selectListAny('demo.selectAll', query.toDaoParam()),
            total: query.getPageDb().getTotal()
        };
    }
    create(name, amount, created) {
        const id = JavaUtils.newId();
        DaoFunctions.insert(newOrder(id, name, amount, created));
        return id;
    }
    createBatch(names) {
        const orders = [];
        for (let i = 0; i < names.length; i++) {
            orders.push(newOrder(JavaUtils.newId(), names[i], i, JavaUtils.toDateTime(new Date())));
        }
        return DaoFunctions.insertBatch(orders);
    }
    get(id) {
        return DaoFunctions.selectById(newOrder(id, null, null, null));
    }
    update(id, name, amount, created) {
        return DaoFunctions.updateById(newOrder(id, name, amount, created));
    }
    remove(id) {
        return DaoFunctions.deleteById(newOrder(id, null, null, null));
    }
    insertAny(table, name, created) {
        return DaoFunctions.insertAny(table, { id: JavaUtils.newId(), name: name, created: created });
    }
    insertAnyBatch(names) {
        const rows = [];
        for (let i = 0; i < names.length; i++) {
            rows.push({ id: JavaUtils.newId(), name: names[i] });
        }
        return DaoFunctions.insertAnyBatch('demo_order', rows);
    }
    insertEmpty() {
        return DaoFunctions.insertAny('demo_order', {});
    }
    updateAny(name, amount) {
        return DaoFunctions.updateAny('demo_order', { amount: amount }, { name: name });
    }
    deleteAny(wheres) {
        return DaoFunctions.deleteAny('demo_order', wheres);
    }
    deleteByIds(ids) {
        return DaoFunctions.deleteByIds('demo_order', 'id', ids);
    }
    saveAmount(name, amount) {
        return DaoFunctions.save('demo.updateAmount', { name: name, amount: amount });
    }
    removeByName(name) {
        return DaoFunctions.remove('demo.deleteByName', { name: name });
    }
    listAll() {
        return DaoFunctions.selectListAny('demo.selectAll');
    }
    listByName(name) {
        return DaoFunctions.selectListAny('demo.selectAll', { name: name });
    }
    listEntities(name) {
        return DaoFunctions.selectList(DemoOrder_1.default, 'demo.selectAll', { name: name });
    }
    createThenFail(name) {
        DaoFunctions.insertAny('demo_order', { id: JavaUtils.newId(), name: name });
        throw new Error('fail after insert');
    }
    search(index, text) {
        ESFunction.query('/' + index + '/_doc', JSON.stringify({ text: text }));
        return JSON.parse(ESFunction.query('/' + index + '/_search', JSON.stringify({ query: { match: { text: text } } })));
    }
    exportOrders(template, title) {
        const response = RequestContextHolder.currentRequestAttributes().getResponse();
        response.setContentType('application/vnd.openxmlformats-officedocument.spreadsheetml.sheet');
        ExcelService.exportTemplate(template, { title: title }, response);
    }
    importOrders() {
        const attributes = RequestContextHolder.currentRequestAttributes();
        ExcelService.importExcel(new ImportParams(), attributes.getRequest().getInputStream(), attributes.getResponse());
        return RequestUtils.getArgsFromHeader();
    }
}
exports.default = DemoService;
Service(DemoService);
Object.assign(DemoService.prototype, {
    __apis: ['helpers', 'create', 'createBatch', 'get', 'update', 'remove', 'insertAny', 'insertAnyBatch', 'insertEmpty',
        'updateAny', 'deleteAny', 'deleteByIds', 'saveAmount', 'removeByName', 'listAll', 'listByName', 'listEntities',
        'createThenFail', 'search'],
    __apids: ['page'],
    __api_export: ['exportOrders'],
    __api_import: ['importOrders']
});
