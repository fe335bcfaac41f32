"use strict";
Object.defineProperty(exports, "__esModule", { value: true });
// 实体: 原型上的 _tableName 与 __cols 描述表与字段
class DemoOrder {
}
exports.default = DemoOrder;
Object.assign(DemoOrder.prototype, {
    _tableName: 'demo_order',
    __cols: {
        id: { type: 'Long', isId: true, field: 'id', option: { insertIgnore: false, updateIgnore: false } },
        name: { type: 'String', isId: false, field: 'name', option: { insertIgnore: false, updateIgnore: false } },
        amount: { type: 'BigDecimal', isId: false, field: 'amount', option: { insertIgnore: false, updateIgnore: false } },
        created: { type: 'JodaTime', isId: false, field: 'created', option: { insertIgnore: false, updateIgnore: true } }
    }
});
