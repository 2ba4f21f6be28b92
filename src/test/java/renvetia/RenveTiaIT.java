/*
 * Integration tests load the built plug-in jar from a fresh temporary plugins folder into the stub
 * proxy, capture its log in an in-memory buffer and answer its lookups from a local HTTP server.
 * Each test writes or reads the config, drives logins or restarts, and asserts on text in the
 * captured log; stopWeb stops whichever server instance is current after each test.
 */
package renvetia;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import net.md_5.bungee.api.ChatColor;
import stub.Proxy;
import stub.Web;

public class RenveTiaIT {
	private final ByteArrayOutputStream console = new ByteArrayOutputStream();
	private final Path folder = Files.createTempDirectory(Paths.get("target"), "plugins");
	private final Path config = folder.resolve("RenveTiaBungee/config.yml");
	/**
	 * Port 0 binds a free port; this server reports 1.0.0 as current and flags only 203.0.113.66.
	 */
	private HttpServer web = Web.start(0, "1.0.0", "203.0.113.66");
	private final int port = web.getAddress().getPort();

	public RenveTiaIT() throws IOException {
		Files.copy(Paths.get("target/RenveTiaBungee.jar"), folder.resolve("RenveTiaBungee.jar"));
	}

	@After
	public void stopWeb() {
		web.stop(0);
	}

	private String configure() throws IOException {
		String url = "http://127.0.0.1:" + port;
		// Both URLs end at the query key the stub server reads; the text is returned so the first
		// test can check that a second start leaves it unchanged.
		String text = "kickMessage: Edited\napiUrl: " + url + "/info?ip=\nupdateUrl: " + url + "/status.php?v=\n";
		Files.createDirectories(config.getParent());
		Files.write(config, text.getBytes());
		return text;
	}

	private boolean logged(String text) {
		return console.toString().contains(text);
	}

	private Proxy start() {
		return new Proxy(folder.toFile(), new PrintStream(console, true));
	}

	@Test
	public void enableWritesDefaultConfigOnlyWhenAbsentAndDisableLogs() throws IOException {
		start().end();
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/resources/config.yml")), Files.readAllBytes(config));
		assertTrue(logged("INFO: RenveTiaBungee v1.0.0 is now protecting your server."));
		assertTrue(logged("INFO: RenveTiaBungee v1.0.0 has shutdown."));
		String edited = configure();
		start();
		assertEquals(edited, new String(Files.readAllBytes(config)));
	}

	@Test
	public void flaggedIsKickedCleanAndBypassStayRepeatIsKickedFromCache() throws IOException {
		configure();
		Proxy proxy = start();
		proxy.login("vpn 203.0.113.66");
		proxy.login("clean 198.51.100.1");
		proxy.login("admin 203.0.113.66 renvetia.bypass");
		// With the server down, the repeat login can only be kicked from a cached result.
		web.stop(0);
		proxy.login("again 203.0.113.66");
		assertTrue(logged("vpn was kicked: " + ChatColor.RED + "Edited"));
		assertTrue(logged("vpn just tried to use a VPN! (203.0.113.66)"));
		assertTrue(logged("again was kicked"));
		assertFalse(logged("clean was kicked") || logged("admin was kicked"));
	}

	@Test
	public void failedLookupIsNotCachedAndRetried() throws IOException {
		configure();
		web.stop(0);
		Proxy proxy = start();
		proxy.login("vpn 203.0.113.66");
		assertFalse(logged("was kicked"));
		// Reusing the port keeps the URLs in the config valid.
		web = Web.start(port, "1.0.0", "203.0.113.66");
		proxy.login("vpn 203.0.113.66");
		assertTrue(logged("vpn was kicked"));
	}

	@Test
	public void newerLatestVersionWarnsCurrentDoesNot() throws IOException {
		configure();
		start();
		assertFalse(logged("outdated"));
		web.stop(0);
		// No address is flagged here; only the latest version changes, to 2.0.0.
		web = Web.start(port, "2.0.0");
		start();
		assertTrue(logged("WARNING: RenveTiaBungee v1.0.0 is outdated."));
	}
}
