/*
 * Runs an embedded Jetty web application on the loopback address and then opens the served URL in
 * a browser. It can be started as an applet through init, or from the command line through main.
 * The applet path sends standard output and error into a text area, checks the document base, and
 * resolves the war or directory and config parameters against it before calling startServer, which
 * main also calls with its arguments. startServer stores the server in the server field, starts
 * it, and then either evaluates a script in the page or shows the URL; the stop button and destroy
 * later stop that stored server.
 */
package applets;

import check.CheckURI;

import java.applet.AppletContext;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import netscape.javascript.JSObject;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.util.TypeUtil;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;

public class Main extends JApplet {

	private static final long serialVersionUID = 1L;

	private static final String contextName = "WappenLite";

	// The server listens on this address only, and the served URL names it.
	private static final String host = "127.0.0.1";

	/**
	 * Assigned by startServer; read by the stop button listener and by destroy.
	 */
	private Server server;

	@Override
	public void init() {
		// touches TypeUtil so the class gets loaded up front
		TypeUtil.convertHexDigit((byte)0x30);
		// UI
		this.setLayout(new FlowLayout());
		JButton stop = new JButton("stop");
		JTextArea error = new JTextArea(20, 80);
		JScrollPane scroll = new JScrollPane(error);
		this.add(stop);
		this.add(scroll);
		// Both streams go to the text area, so every later message, including printStackTrace
		// output, shows in the applet.
		System.setOut(new JTextAreaStream(error));
		System.setErr(new JTextAreaStream(error));

		URL baseURL = this.getDocumentBase();
		try {

			// When CheckURI rejects the page's own URI, init returns before any server is built
			// and before the stop listener is attached.
			if (!CheckURI.checkURI(baseURL.toURI())) {
				System.err.printf("invalid document base URL %s%n", baseURL);
				System.err.printf("applets.Main#init failure.%n");
				return;
			}
		} catch (URISyntaxException e2) {
			e2.printStackTrace(System.err);
			System.err.printf("applets.Main#init failure.%n");
			return;
		}

		// build server
		try {
			String config = this.getParameter("wappen.config");
			if (config != null) {
				config = new URL(baseURL, config).toExternalForm();
			}
			String json = this.getParameter("wappen.json");
			System.err.printf("Json: %s%n", json);
			String war = this.getParameter("wappen.war");
			String start = this.getParameter("wappen.start");
			String target = this.getParameter("wappen.target");
			String eval = this.getParameter("wappen.eval");
			String port = this.getParameter("wappen.port");
			// Stays 0 when the parameter is missing or unparsable, which lets the connector pick a
			// free port that is read back after start.
			int portN = 0;
			if (port != null) {
				try {
					portN = Integer.parseInt(port);
				} catch (NumberFormatException e) {
					System.err.printf("wappen.port is specified but cannot be parsed (ignored): %s%n", port);
				}
			}
			if (war != null) {
				war = new URL(baseURL, war).toExternalForm();
				if (war.endsWith(".war")) {
					war = "jar:" + war + "!/";
				}
				startServer(war, config, json, start, target, eval, portN);
			} else {
				String dir = this.getParameter("wappen.dir");
				if (dir == null) {
					System.err.println("Either wappen.dir or wappen.war must be specified.");
					return;
				}
				dir = new URL(baseURL, dir).toExternalForm();
				startServer(dir, config, json, start, target, eval, portN);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}

		// Attached only when startServer returns without an IOException.
		stop.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					Main.this.server.stop();
				} catch (Exception e1) {
					e1.printStackTrace();
					System.err.printf("could not stop server for some reason!%n");
				}
			}
		});
	}

	@Override
	public void destroy() {
		System.out.println("destroy");
		try {
			this.server.stop();
		} catch (Exception e) {
			e.printStackTrace();
			System.err.printf("could not stop server for some reason!%n");
		}
	}

	public static void main(String[] args) throws IOException {
		TypeUtil.convertHexDigit((byte)0x30);
		// Arguments are dir or war, config, start format, then an optional port.
		String dir = args[0];
		if (dir.endsWith(".war")) {
			dir = "jar:" + dir + "!/";
		}
		int port = 0;
		if (args.length > 3) {
			try {
				port = Integer.parseInt(args[3]);
			} catch (Exception e) {
				System.err.printf("wappen.port is specified but cannot be parsed (ignored): %s%n", args[3]);
			}
		}
		// json, target and eval are null here, so the webapp gets args[1] as its config, and the
		// URL is opened through showDocument or its desktop fallback.
		new Main().startServer(dir, args[1], null, args[2], null, null, port);
	}

	private void startServer(String url, String config, String json, String start, String target, String eval,
			int port) throws IOException {
		System.err.printf("startServer: url = %s, port = %d.%n", url, port);
		Resource resource;
		try {
			resource = Resource.newResource(url);
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		// Returning here leaves the server field unassigned.
		if (!resource.exists()) {
			System.err.printf("resource (%s) does not exist, exitting ...%n", url);
			return;
		}
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setPort(port);
		connector.setHost(host);
		server = new Server();
		server.setConnectors(new Connector[] { connector });
		WebAppContext web = new WebAppContext();
		web.setBaseResource(resource);
		web.setContextPath(String.format("/%s", contextName));
		try {
			// config takes precedence over json, and documentBase is supplied only alongside json.
			if (config != null) {
				web.getServletContext().setInitParameter("config", config);
			} else if (json != null) {
				web.getServletContext().setInitParameter("json", json);
				web.getServletContext().setInitParameter("documentBase", getDocumentBase().toExternalForm());
			} else {
				System.err.println("Either wappen.config or wappen.json must be specified.");
				return;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			System.err.println(web.getServletContext().toString());
			System.exit(1);
		}
		// Limits webapp setup to web.xml processing.
		web.setConfigurationClasses(new String[] { "org.eclipse.jetty.webapp.WebXmlConfiguration" });
		server.setHandler(web);
		try {
			server.start();
			// Reads the actual bound port, which differs from the requested one when that was 0.
			port = server.getConnectors()[0].getLocalPort();
			String urlStr = String.format("http://%s:%d/%s/", host, port, contextName);
			if (eval != null) {
				JSObject window = JSObject.getWindow(this);
				window.eval(String.format(eval, urlStr));
			} else {
				String callStr = urlStr;
				if (start != null) {
					// start is likewise a format string with the URL substituted for %s.
					callStr = String.format(start, urlStr);
				}
				System.out.println(callStr);
				try {
					AppletContext appContext = this.getAppletContext();
					System.err.printf("myURL = %s%n", urlStr);
					if (target != null) {
						// callStr resolves against the document base, so a relative start result
						// lands beside the page while an absolute URL is used unchanged.
						appContext.showDocument(new URL(this.getDocumentBase(), callStr), target);
					} else {
						appContext.showDocument(new URL(this.getDocumentBase(), callStr), "_blank");
					}
				} catch (NullPointerException e) {
					// no applet context (e.g. started from main): fall back to the desktop browser
					Desktop.getDesktop().browse(new URI(callStr));
				}
			}
		} catch (Exception e) {
			System.err.println("server failed to start:");
			e.printStackTrace(System.err);
		}
	}
}
