package jes.tools;

import java.util.HashMap;

/**
 * 可链式放值的 HashMap
 */
public class EasyMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;

	/**
	 * 放入键值, 返回自身以便连续调用
	 */
	public EasyMap<K, V> putValue(K key, V value) {
		put(key, value);
		return this;
	}
}
