package jes.subsystem;

/**
 * 对每个插件实例执行的调用
 */
public interface PluginCaller<T> {
	void call(T plugin);
}
