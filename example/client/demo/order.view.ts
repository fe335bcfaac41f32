// 订单页面的视图
export default {
    title: '订单',
    fields: ['name', 'amount', 'created']
};
