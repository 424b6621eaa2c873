/*
 * Keeps one Hazelcast member per group name for the whole process. A later request for the same
 * group reuses the running member and adds the new map configs to it; a member that has stopped is
 * replaced by a new one. The method is synchronized, so two callers never start two members for
 * one group.
 */
package com.esri.gw.cache;

import com.hazelcast.config.Config;
import com.hazelcast.config.MapConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts one Hazelcast member per cluster group and hands it out again for later
 * configurations of the same group.
 */
public class HazelCastUtil {

	private static final HazelCastUtil INSTANCE = new HazelCastUtil();

	private final Map<String, HazelcastInstance> instances = new HashMap<String, HazelcastInstance>();

	public static HazelCastUtil getInstance() {
		return INSTANCE;
	}

	public synchronized HazelcastInstance getHazelcastInstance(Config cfg) {
		String group = cfg.getGroupConfig().getName();
		HazelcastInstance instance = instances.get(group);
		// A stopped member is not reused; the new member below overwrites its map entry.
		if (instance != null && instance.getLifecycleService().isRunning()) {
			for (MapConfig mc : cfg.getMapConfigs().values()) {
				instance.getConfig().addMapConfig(mc);
			}
			return instance;
		}
		instance = Hazelcast.newHazelcastInstance(cfg);
		instances.put(group, instance);
		return instance;
	}
}
