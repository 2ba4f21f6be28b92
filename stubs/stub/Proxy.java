package stub;

import static org.mockito.Mockito.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stand-in for the BungeeCord proxy: the API's own PluginManager loads and enables the plug-in jars of
 * a folder, then each line "name ip [permission...]" fires a PostLoginEvent.
 */
public class Proxy {
	private static final ProxyServer proxy = mock(ProxyServer.class);

	static {
		ProxyServer.setInstance(proxy);
		System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
	}

	private final ForkJoinPool pool = new ForkJoinPool();
	private final PluginManager plugins;
	private final PrintStream out;

	public Proxy(File folder, PrintStream out) {
		this.out = out;
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.addHandler(new StreamHandler(out, new SimpleFormatter()) {
			@Override
			public synchronized void publish(LogRecord r) {
				super.publish(r);
				flush();
			}
		});
		when(proxy.getLogger()).thenReturn(logger);
		plugins = new PluginManager(proxy);
		when(proxy.getPluginManager()).thenReturn(plugins);
		when(proxy.getPluginsFolder()).thenReturn(folder);
		when(proxy.getScheduler()).thenReturn(mock(TaskScheduler.class));
		// runAsync tasks go to a private pool that the constructor and login wait on for up to a
		// minute, unlike BungeeCord, whose callers do not wait.
		when(proxy.getScheduler().runAsync(any(), any())).then(a -> {
			pool.execute(a.getArgument(1, Runnable.class));
			return null;
		});
		plugins.detectPlugins(folder);
		plugins.loadPlugins();
		plugins.enablePlugins();
		pool.awaitQuiescence(1, TimeUnit.MINUTES);
	}

	public void login(String line) {
		String[] w = line.trim().split("\\s+");
		ProxiedPlayer player = mock(ProxiedPlayer.class);
		when(player.getName()).thenReturn(w[0]);
		when(player.getAddress()).thenReturn(new InetSocketAddress(w[1], 25565));
		when(player.hasPermission(anyString())).then(a -> Arrays.asList(w).subList(2, w.length).contains(a.getArgument(0)));
		// Disconnect here only prints "name was kicked: text" to the output, unlike BungeeCord,
		// where it closes the player's connection.
		doAnswer(a -> {
			out.println(w[0] + " was kicked: " + a.getArgument(0, BaseComponent.class).toPlainText());
			return null;
		}).when(player).disconnect(any(BaseComponent.class));
		plugins.callEvent(new PostLoginEvent(player, null, (e, t) -> {
		}));
		pool.awaitQuiescence(1, TimeUnit.MINUTES);
	}

	public void end() {
		for (Plugin plugin : plugins.getPlugins()) {
			plugin.onDisable();
		}
	}

	public static void main(String[] args) throws Exception {
		Proxy proxy = new Proxy(new File(args[0]), System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.equals("end");) {
			proxy.login(line);
		}
		proxy.end();
	}
}
