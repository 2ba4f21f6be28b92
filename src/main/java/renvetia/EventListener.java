/*
 * Starts the VPN check through CheckVPN.start for each player once their proxy login completes.
 */
package renvetia;

import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class EventListener implements Listener {
	@EventHandler
	public void onPostLogin(PostLoginEvent e) {
		CheckVPN.start(e.getPlayer());
	}
}
