/*
 * Blocks players whose address a configured web API reports as bad, and caches each verdict per
 * address. start runs at login: it skips players with the bypass permission and kicks at once on a
 * cached bad verdict. Otherwise it hands the lookup to runCheck on an async task, so the HTTP call
 * stays off the login thread. isVPN checks the shared cache in RenveTiaBungee before fetching
 * apiUrl plus the address and storing the parsed "bad" flag. isUpdated reads one line from
 * updateUrl plus the plugin version.
 */
package renvetia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class CheckVPN {
	public static void start(final ProxiedPlayer pl) {
		// Players with renvetia.bypass are never looked up or kicked.
		if (pl.hasPermission("renvetia.bypass")) {
			return;
		}
		final String ip = pl.getAddress().getAddress().getHostAddress();
		final String msg = RenveTiaBungee.getConfiguration().getString("kickMessage");
		// The cache is checked first because getIP unboxes the stored value and needs an entry to
		// exist.
		if (RenveTiaBungee.isIPCached(ip) && RenveTiaBungee.getIP(ip)) {
			pl.disconnect(new TextComponent(ChatColor.RED + msg));
			return;
		}
		RenveTiaBungee.getPlugin().getProxy().getScheduler().runAsync(RenveTiaBungee.getPlugin(), new Runnable() {
			@Override
			public void run() {
				runCheck(pl);
			}
		});
	}

	public static void runCheck(final ProxiedPlayer pl) {
		String address = pl.getAddress().getAddress().getHostAddress();
		final String msg = RenveTiaBungee.getConfiguration().getString("kickMessage");
		try {
			if (isVPN(address)) {
				RenveTiaBungee.getPlugin().getProxy().getScheduler().runAsync(RenveTiaBungee.getPlugin(), new Runnable() {
					@Override
					public void run() {
						pl.disconnect(new TextComponent(ChatColor.RED + msg));
					}
				});
				RenveTiaBungee.getPlugin().getLogger()
						.info(pl.getName() + " just tried to use a VPN! (" + address + ")");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isVPN(String ip) throws Exception {
		if (RenveTiaBungee.isIPCached(ip)) {
			return RenveTiaBungee.getIP(ip);
		} else {
			JSONObject json = new JSONObject(
					IOUtils.toString(new URL(RenveTiaBungee.getConfiguration().getString("apiUrl") + ip), Charset.forName("UTF-8")));
			if (json == null) {
				return false;
			}
			// The value goes through toString, so a JSON true or the text "TRUE" in any case
			// counts as bad; anything else caches false.
			if (Boolean.parseBoolean(json.get("bad").toString())) {
				RenveTiaBungee.addIP(ip, true);
				return true;
			}
			RenveTiaBungee.addIP(ip, false);
		}
		return false;
	}

	public static boolean isUpdated() throws IOException {
		URL data = null;
		try {
			data = new URL(RenveTiaBungee.getConfiguration().getString("updateUrl") + RenveTiaBungee.getPlugin().getDescription().getVersion());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		String webpageAsString = "";
		try (BufferedReader in = new BufferedReader(new InputStreamReader(data.openStream()))) {
			webpageAsString = in.readLine();
		}
		// A response with no line counts as up to date; only an exact first line "OUTDATED"
		// returns false.
		if (webpageAsString == null) {
			return true;
		}
		if (webpageAsString.equals("OUTDATED")) {
			return false;
		}
		return true;
	}
}
