/*
 * Tests the applet by playing its host page: start builds a proxy that serves as both applet stub
 * and applet context, records the applet, and calls init. The tests then check three things: the
 * showDocument calls collected in shown, the log text area, and the private Jetty server, which is
 * read by reflection. After each test, stopAll puts back System.out and System.err and stops every
 * server it can reach.
 */
package applets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Test;

import check.CheckURI;

public class MainTest {

	private static final String DIR = "src/test/resources/webapp";

	/**
	 * Captured when the test object is built, so stopAll can restore them and a redirection made
	 * during one test does not carry into later ones.
	 */
	private final PrintStream out = System.out, err = System.err;
	/**
	 * Every applet that start creates is kept here, so stopAll can stop its server even when an
	 * assertion fails.
	 */
	private final List<Main> applets = new ArrayList<>();
	/**
	 * One argument array per showDocument call: [0] is the URL, [1] is the target frame name.
	 */
	private final List<Object[]> shown = new ArrayList<>();
	/**
	 * A file URI in the working directory, which CheckURI accepts whatever its path.
	 */
	private final String page = new File("page.html").toURI().toString();

	// Plays the page: document base, applet parameters (wappen.<name>, value pairs), showDocument.
	private Main start(final String base, String... parameters) throws Exception {
		// Parameters come as name, value pairs, so an odd count throws on the last name. For
		// example, ("dir", DIR, "config", "conf.json") gives wappen.dir and wappen.config.
		final Map<String, String> map = new HashMap<>();
		for (int i = 0; i < parameters.length; i += 2) {
			map.put("wappen." + parameters[i], parameters[i + 1]);
		}
		Main applet = new Main();
		// getAppletContext returns the proxy itself, so showDocument on the context reaches this
		// same handler.
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, method, a) -> {
					switch (method.getName()) {
					case "getDocumentBase":
						return new URL(base);
					case "getParameter":
						return map.get(a[0]);
					case "getAppletContext":
						return proxy;
					case "showDocument":
						// Falls through to return null, which is all a void method needs.
						shown.add(a);
					}
					return null;
				}));
		applets.add(applet);
		// Only init is called, never start, so every assertion below checks state that init alone
		// has produced.
		applet.init();
		return applet;
	}

	/**
	 * Relies on the content pane's order: component 0 is the stop button and component 1 is the
	 * scroll pane holding the log area.
	 */
	private static String text(Main applet) {
		return ((JTextArea) ((JScrollPane) applet.getContentPane().getComponent(1)).getViewport().getView()).getText();
	}

	/**
	 * Gives null when the applet never created a server; assertRefused and stopAll both allow for
	 * that.
	 */
	private static Server server(Main applet) throws Exception {
		Field field = Main.class.getDeclaredField("server");
		field.setAccessible(true);
		return (Server) field.get(applet);
	}

	private static WebAppContext context(Main applet) throws Exception {
		return (WebAppContext) server(applet).getHandler();
	}

	/**
	 * The delimiter \A matches only at the start of input, so next returns the whole body.
	 */
	private static String get(String url) throws Exception {
		try (Scanner scanner = new Scanner(new URL(url).openStream()).useDelimiter("\\A")) {
			return scanner.next();
		}
	}

	@After
	public void stopAll() throws Exception {
		System.setOut(out);
		System.setErr(err);
		for (Main applet : applets) {
			if (server(applet) != null) {
				server(applet).stop();
			}
		}
	}

	@Test
	public void folderWithConfigIsShown() throws Exception {
		Main applet = start(page, "dir", DIR, "config", "conf.json", "start", "%sindex.html", "target", "_self");
		String url = String.format("http://127.0.0.1:%d/WappenLite/index.html",
				server(applet).getConnectors()[0].getLocalPort());
		assertEquals(url, shown.get(0)[0].toString());
		assertEquals("_self", shown.get(0)[1]);
		assertEquals("127.0.0.1", server(applet).getConnectors()[0].getHost());
		assertTrue(get(url).contains("Hello"));
		// The relative config name is resolved against the document base, giving the file URL of
		// conf.json beside page.html.
		assertEquals(new URL(new URL(page), "conf.json").toString(), context(applet).getInitParameter("config"));
	}

	@Test
	public void warIsServed() throws Exception {
		// Builds a one-entry war on the fly. Without start or target, the shown URL is the server
		// base and the target is _blank, so index.html is appended before fetching.
		File war = new File("target/app.war");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war))) {
			zip.putNextEntry(new ZipEntry("index.html"));
			Files.copy(new File(DIR, "index.html").toPath(), zip);
		}
		start(page, "war", war.toURI().toString(), "config", "conf.json");
		assertEquals("_blank", shown.get(0)[1]);
		assertTrue(get(shown.get(0)[0] + "index.html").contains("Hello"));
	}

	@Test
	public void jsonWithoutConfig() throws Exception {
		// With json alone, the json text and the document base become init parameters. When config
		// is also given, config is used and json is not set.
		WebAppContext web = context(start(page, "dir", DIR, "json", "{}"));
		assertEquals("{}", web.getInitParameter("json"));
		assertEquals(page, web.getInitParameter("documentBase"));
		web = context(start(page, "dir", DIR, "json", "{}", "config", "conf.json"));
		assertTrue(web.getInitParameter("config").endsWith("conf.json"));
		assertNull(web.getInitParameter("json"));
	}

	@Test
	public void evalGetsServerUrlAndBadPortIsIgnored() throws Exception {
		// The eval text has its %s filled with the base URL, trailing slash included. The JSObject
		// stub prints that text to System.out, and the assertion finds it in the log area. Nothing
		// is shown. The port x is reported, and a port is still used.
		Main applet = start(page, "dir", DIR, "config", "conf.json", "eval", "open('%s')", "port", "x");
		assertTrue(text(applet).contains("wappen.port is specified but cannot be parsed (ignored): x"));
		assertTrue(text(applet).contains(String.format("eval: open('http://127.0.0.1:%d/WappenLite/')",
				server(applet).getConnectors()[0].getLocalPort())));
		assertTrue(shown.isEmpty());
	}

	@Test
	public void stopButtonAndDestroyStopServer() throws Exception {
		Main applet = start(page, "dir", DIR, "config", "conf.json");
		((JButton) applet.getContentPane().getComponent(0)).doClick();
		assertTrue(server(applet).isStopped());
		applet = start(page, "dir", DIR, "config", "conf.json");
		applet.destroy();
		assertTrue(server(applet).isStopped());
	}

	@Test
	public void commandLineServesFolder() throws Exception {
		// Finds a free port by binding port 0 and closing the socket. The second main call,
		// without a port, only has to return without throwing.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Main.main(new String[] { DIR, "conf.json", "%sindex.html", String.valueOf(port) });
		Main.main(new String[] { DIR, "conf.json", "%sindex.html" });
		assertTrue(get("http://127.0.0.1:" + port + "/WappenLite/index.html").contains("Hello"));
	}

	@Test
	public void checkURIAcceptsOnlyThisMachine() throws Exception {
		// A file URI passes on its scheme alone. A relative URI has neither scheme nor host, so it
		// fails.
		assertTrue(CheckURI.checkURI(new URI("file:/tmp/page.html")));
		assertTrue(CheckURI.checkURI(new URI("http://localhost:8080/page.html")));
		assertTrue(CheckURI.checkURI(new URI("https://127.0.0.1/page.html")));
		assertFalse(CheckURI.checkURI(new URI("http://example.org/page.html")));
		assertFalse(CheckURI.checkURI(new URI("ftp://localhost/page.html")));
		assertFalse(CheckURI.checkURI(new URI("page.html")));
	}

	@Test
	public void refusedInputsStartNothing() throws Exception {
		assertRefused(start("http://example.org/page.html", "dir", DIR, "config", "conf.json"),
				"invalid document base URL http://example.org/page.html");
		assertRefused(start(page, "config", "conf.json"), "Either wappen.dir or wappen.war must be specified.");
		assertRefused(start(page, "dir", DIR), "Either wappen.config or wappen.json must be specified.");
		assertRefused(start(page, "dir", "missing", "config", "conf.json"), "does not exist");
	}

	/**
	 * Because shown is shared, every refusal in the test must also leave showDocument uncalled.
	 */
	private void assertRefused(Main applet, String message) throws Exception {
		assertTrue(text(applet).contains(message));
		assertTrue(server(applet) == null || !server(applet).isStarted());
		assertTrue(shown.isEmpty());
	}
}
