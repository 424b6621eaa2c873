/*
 * Wraps a Hazelcast map so it can be used through the standard Map interface. The constructor
 * builds a cluster configuration from a member address list and a Properties object holding group
 * credentials, then obtains the named map from the resulting instance. If any input is null or
 * empty, the wrapped map stays null and each method returns a default instead of throwing. incr
 * adds a locked read-modify-write counter on top, storing counts as decimal strings.
 */
package com.esri.gw.cache;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DistributedMap<K, V> implements Map<K, V> {

	/**
	 * Null until initialize succeeds; every method checks it first.
	 */
	private Map<K, V> map = null;
	private HazelcastInstance hazelcastInstance = null;
	private String mapName = null;

	public DistributedMap(String mapName,
			ArrayList<String> clusterServersIpAddress, Properties props) {
		initialize(mapName, clusterServersIpAddress, props);
	}

	/**
	 * Returns early, leaving all three fields null, when the name, the properties or the address
	 * list is null or empty.
	 */
	private void initialize(String mapName,
			ArrayList<String> clusterServersIpAddress, Properties props) {

		if (mapName == null || mapName.isEmpty()) {
			return;
		}

		if (props == null || props.isEmpty()) {
			return;
		}
		if (clusterServersIpAddress == null
				|| clusterServersIpAddress.size() == 0) {
			return;
		}

		// Group name and password are read from the property names held in keys[1] and keys[0], so
		// callers must fill the Properties under those same names.
		String clusterGroupUserName = props.getProperty(keys[1]);

		String clusterGroupPassword = props.getProperty(keys[0]);

		Config cfg = new Config();
		cfg.getGroupConfig().setName(clusterGroupUserName);
		cfg.getGroupConfig().setPassword(clusterGroupPassword);

		NetworkConfig networkConfig = cfg.getNetworkConfig();

		// Join the cluster over TCP/IP with every given member instead of
		// multicast discovery.
		JoinConfig join = networkConfig.getJoin();
		join.getMulticastConfig().setEnabled(false);

		TcpIpConfig tcpIpConfig = join.getTcpIpConfig();

		for (String ipAddress : clusterServersIpAddress) {
			tcpIpConfig.addMember(ipAddress);
		}
		tcpIpConfig.setEnabled(true);

		// Allows 1800 seconds (thirty minutes) for a TCP/IP connection to a member.
		tcpIpConfig.setConnectionTimeoutSeconds(1800);

		// entries of this map expire after ten minutes
		Map<String, MapConfig> maps = cfg.getMapConfigs();
		MapConfig mc = new MapConfig();
		mc.setName(mapName);
		mc.setTimeToLiveSeconds(600);
		maps.put(mapName, mc);

		hazelcastInstance = HazelCastUtil.getInstance().getHazelcastInstance(
				cfg);

		// Kept so incr can fetch the same map again as an IMap, which supports per-key locks.
		this.mapName = mapName;

		map = hazelcastInstance.getMap(mapName);

	}

	@Override
	public void clear() {
		if (map == null)
			return;

		map.clear();
	}

	@Override
	public boolean containsKey(Object key) {
		// A null key or value is reported as absent rather than passed to Hazelcast.
		if (key == null) {
			return false;
		}
		if (map == null) {
			return false;
		} else {
			if (map.isEmpty()) {
				return false;
			} else {
				return map.containsKey(key);
			}
		}

	}

	@Override
	public boolean containsValue(Object value) {
		if (value == null) {
			return false;
		}
		if (map == null) {
			return false;
		} else {
			if (map.isEmpty()) {
				return false;
			} else {
				return map.containsValue(value);
			}
		}

	}

	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {

		if (map == null) {
			return null;
		} else {
			return map.entrySet();
		}

	}

	@Override
	public V get(Object key) {

		if (key == null) {
			return null;
		}

		if (map == null) {
			return null;
		} else {
			return map.get(key);
		}
	}

	@Override
	public boolean isEmpty() {

		if (map == null) {
			return false;
		} else {
			return map.isEmpty();
		}

	}

	@Override
	public Set<K> keySet() {
		if (map == null) {
			return null;
		} else {
			return map.keySet();
		}

	}

	@Override
	public V put(K key, V value) {

		// A null key or value is not stored and yields null, which is the same result as putting a
		// new key.
		if (key == null || value == null) {
			return null;
		}

		if (map == null) {
			return null;
		} else {
			return map.put(key, value);
		}
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		if (map == null)
			return;

		map.putAll(m);
	}

	@Override
	public V remove(Object key) {

		if (map == null) {
			return null;
		}

		return map.remove(key);
	}

	@Override
	public int size() {
		if (map == null) {
			return 0;
		} else {
			return map.size();
		}

	}

	@Override
	public Collection<V> values() {

		if (map == null) {
			return null;
		}
		return map.values();
	}

	/**
	 * Increments a counter under a cluster-wide lock on ikey, so concurrent callers do not lose
	 * updates, and each write resets the entry's lifetime to expiry seconds. Returns delta
	 * unchanged when the map was never set up.
	 */
	public long incr(K ikey, long delta, long defaultValue, int expiry) {

		long value = delta;

		if (map == null) {
			return delta;
		}
		IMap<K, String> hazelcastMap = this.hazelcastInstance
				.getMap(this.mapName);
		String val = null;
		hazelcastMap.lock(ikey);
		try {

			// Values are kept as strings, so a counter entry must hold a decimal long. Example: a
			// stored "5" with delta 3 writes "8" and returns 8, while an absent key with delta 3
			// stores "3" and returns 3.
			val = hazelcastMap.get(ikey);
			if (val == null) {
				// second parameter when put method is called is the string
				// version of delta
				hazelcastMap.put(ikey, String.valueOf(delta), expiry,
						TimeUnit.SECONDS);

				return value;
			}

			value = Long.valueOf(hazelcastMap.get(ikey)) + delta;

			// second parameter when put method is called is the string
			// version of value
			hazelcastMap.put(ikey, String.valueOf(value), expiry,
					TimeUnit.SECONDS);

		} catch (Exception e) {
		} finally {
			// Unlocking in finally releases the key even when parsing or the put throws.
			hazelcastMap.unlock(ikey);
		}

		return value;

	}

	/**
	 * Filled when the class is loaded, before any instance can run initialize.
	 */
	private static final String[] keys = { decode(""), decode("") };

	// The property names are stored XOR-encoded and decoded once when the
	// class is loaded.
	private static String decode(String encoded) {
		// Each char is XORed with a mask picked by its position modulo 5; for example, position 7
		// gives 7 % 5 = 2 and mask 125. intern returns the pooled copy.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 71;
				break;
			case 1:
				mask = 115;
				break;
			case 2:
				mask = 125;
				break;
			case 3:
				mask = 55;
				break;
			default:
				mask = 116;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
