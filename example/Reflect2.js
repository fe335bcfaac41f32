// commonjs-global-properties 在每个脚本上下文启动时加载的全局脚本, 本例无需全局属性。
