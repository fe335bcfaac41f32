// 替身(stand-in): Elasticsearch 不能在这里安装, 这是供 ESFunction 使用的小型内存替身 (Node.js, 不用任何包)。
// 启动: node stubs/es-server.js [port], 端口缺省 9200, 0 表示任选; 启动后打印实际端口。
// 支持 PUT/POST /{index}/_doc[/{id}] 存文档, POST /{index}/_search 的 match_all、match、term 查询。
'use strict';
const http = require('http');

const indices = {};
let nextId = 1;

function words(text) {
    return String(text).toLowerCase().split(/[^\p{L}\p{N}]+/u).filter(Boolean);
}

// 查询条件形如 {field: value} 或 {field: {query|value: value}}
function condition(query) {
    const field = Object.keys(query)[0];
    const value = query[field];
    return [field, value !== null && typeof value === 'object' ? (value.query !== undefined ? value.query : value.value) : value];
}

function matches(query, source) {
    if (!query || query.match_all) {
        return true;
    }
    if (query.match) {
        const [field, text] = condition(query.match);
        const have = words(source[field] === undefined ? '' : source[field]);
        return words(text).some(word => have.includes(word));
    }
    if (query.term) {
        const [field, value] = condition(query.term);
        return source[field] === value;
    }
    throw new Error('unsupported query: ' + JSON.stringify(query));
}

function send(res, status, body) {
    res.writeHead(status, {'Content-Type': 'application/json'});
    res.end(JSON.stringify(body));
}

const server = http.createServer((req, res) => {
    let body = '';
    req.on('data', chunk => body += chunk);
    req.on('end', () => {
        try {
            const [index, op, id] = req.url.split('?')[0].split('/').filter(Boolean);
            const docs = indices[index] = indices[index] || new Map();
            if (op === '_doc' && (req.method === 'PUT' || req.method === 'POST')) {
                const docId = id || String(nextId++);
                const result = docs.has(docId) ? 'updated' : 'created';
                docs.set(docId, JSON.parse(body));
                return send(res, result === 'created' ? 201 : 200, {_index: index, _id: docId, result: result});
            }
            if (op === '_search' && (req.method === 'POST' || req.method === 'GET')) {
                const query = body ? JSON.parse(body).query : undefined;
                const hits = [];
                docs.forEach((source, docId) => {
                    if (matches(query, source)) {
                        hits.push({_index: index, _id: docId, _source: source});
                    }
                });
                return send(res, 200, {hits: {total: {value: hits.length}, hits: hits}});
            }
            send(res, 404, {error: 'not supported: ' + req.method + ' ' + req.url});
        } catch (e) {
            send(res, 400, {error: e.message});
        }
    });
});

server.listen(process.argv[2] === undefined ? 9200 : Number(process.argv[2]), '127.0.0.1', () => {
    console.log('es-server listening on ' + server.address().port);
});
