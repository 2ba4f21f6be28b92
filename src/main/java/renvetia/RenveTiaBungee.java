/*
 * Plugin entry point that holds the state CheckVPN shares through static fields: the plugin
 * instance, the loaded configuration and a concurrent map from address to VPN verdict. onEnable
 * fills these before it registers the login listener, so checks depend on it having run. It copies
 * the bundled config.yml into the data folder when none exists, loads it, and starts an async
 * update check that only logs a warning.
 */
package renvetia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class RenveTiaBungee extends Plugin {
	private static Plugin plugin;
	/**
	 * Entries are never removed, so a verdict lasts until onEnable replaces the map.
	 */
	private static ConcurrentHashMap<String, Boolean> ips;
	private static Configuration configuration;

	public void onEnable() {
		plugin = this;
		ips = new ConcurrentHashMap<String, Boolean>();
		if (!getDataFolder().exists())
			getDataFolder().mkdirs();
		File cfg = new File(getDataFolder(), "config.yml");
		if (!cfg.exists()) {
			try (InputStream in = getResourceAsStream("config.yml")) {
				// The copy happens only when the file is absent, so an edited config is never
				// overwritten.
				Files.copy(in, cfg.toPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(cfg);
		} catch (IOException e) {
			e.printStackTrace();
		}
		getProxy().getScheduler().runAsync(this, new Runnable() {
			@Override
			public void run() {
				try {
					if (!CheckVPN.isUpdated())
						getProxy().getLogger().log(Level.WARNING, "RenveTiaBungee v" + getDescription().getVersion() + " is outdated.");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		getProxy().getPluginManager().registerListener(this, new EventListener());
		getProxy().getLogger()
				.log(Level.INFO, "RenveTiaBungee v" + getDescription().getVersion() + " is now protecting your server.");
	}

	public void onDisable() {
		getProxy().getLogger().log(Level.INFO, "RenveTiaBungee v" + getDescription().getVersion() + " has shutdown.");
	}

	public static Plugin getPlugin() {
		return plugin;
	}

	public static void addIP(String ip, boolean vpn) {
		ips.put(ip, vpn);
	}

	public static boolean getIP(String ip) {
		// Callers check isIPCached first, because unboxing the null returned for an absent key
		// throws.
		return ips.get(ip);
	}

	public static boolean isIPCached(String ip) {
		return ips.containsKey(ip);
	}

	public static Configuration getConfiguration() {
		return configuration;
	}
}
