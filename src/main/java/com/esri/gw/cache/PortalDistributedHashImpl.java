/*
 * Adapts a DistributedMap to the MemoryCache interface for a portal site. The constructor gathers
 * the site key, the site password and every portal machine name from the site's config store and
 * passes them to DistributedMap. When the site is not initialized, or the store or site config is
 * missing, the map stays null. Each cache call then does nothing, get returns null and incr
 * returns its increment.
 */
package com.esri.gw.cache;

import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;

import java.util.ArrayList;
import java.util.Properties;

public class PortalDistributedHashImpl implements MemoryCache {

	private DistributedMap<String, Object> map = null;

	public PortalDistributedHashImpl(String mapName) {

		if (SiteManager.getInstance().isSiteInitialized()) {
			ConfigStore cstoreAdmin = ConfigStoreFactory.getConfigStore();
			if (cstoreAdmin != null) {
				SiteConfig siteConfig = cstoreAdmin.getSiteConfig();

				if (siteConfig != null) {
					Properties props = new Properties();
					// These property names must match the ones DistributedMap reads for the
					// cluster group name and password.
					props.setProperty(keys[1], siteConfig.getSiteKey());
					props.setProperty(keys[0], siteConfig.getSitePassword());

					ArrayList<PortalMachine> machines = cstoreAdmin
							.getAllPortalMachines();
					ArrayList<String> ipAddresses = new ArrayList<String>();
					for (PortalMachine pm : machines) {
						// Machine names serve as the TCP/IP member addresses for joining the
						// cluster.
						ipAddresses.add(pm.getMachineName());
					}

					map = new DistributedMap<String, Object>(mapName,
							ipAddresses, props);

				}
			}
		}

	}

	@Override
	public void set(String key, int exp, Object vcache) {

		// exp is not passed on; the entry expires under the map-wide time-to-live that
		// DistributedMap configures.
		if (map != null) {
			map.put(key, vcache);
		}
	}

	@Override
	public void set(String key, Object vcache) {
		if (map != null) {
			map.put(key, vcache);
		}
	}

	@Override
	public Object get(String key) {

		Object v = null;
		if (map != null) {

			// Returns null for an absent key and also for a null key, since containsKey reports
			// false for null.
			if (map.containsKey(key)) {
				v = map.get(key);
			}
		}

		return v;
	}

	@Override
	public void delete(String key) {

		if (map != null) {
			map.remove(key);
		}
	}

	@Override
	public long incr(String ikey, int ivalue, long defaultValue, int expiry) {

		if (map != null) {
			// ivalue widens to long, and defaultValue and expiry go straight to
			// DistributedMap.incr.
			return map.incr(ikey, ivalue, defaultValue, expiry);
		}

		return ivalue;
	}

	@Override
	public void clear() {
		if (map != null) {
			map.clear();
		}
	}

	private static final String[] keys = { decode(""), decode("") };

	// The property names are stored XOR-encoded and decoded once when the
	// class is loaded.
	private static String decode(String encoded) {
		// Uses the same position-modulo-5 XOR as DistributedMap but with its own masks; for
		// example, position 3 uses 13.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 47;
				break;
			case 1:
				mask = 118;
				break;
			case 2:
				mask = 28;
				break;
			case 3:
				mask = 13;
				break;
			default:
				mask = 26;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
