// Stand-in for the web page and browser that host the applet (no browser with a Java plug-in runs
// here). Usage: AppletPage <page URL: document and code base> name=value (applet parameters) ...
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import applets.Main;

public class AppletPage {

	public static void main(String[] args) throws Exception {
		final URL page = new URL(args[0]);
		final Map<String, String> parameters = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			parameters.put(pair[0], pair[1]);
		}
		final PrintStream terminal = System.out;
		AppletStub stub = (AppletStub) Proxy.newProxyInstance(AppletPage.class.getClassLoader(),
				new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, method, a) -> {
					switch (method.getName()) {
					case "getDocumentBase":
					case "getCodeBase":
						return page;
					case "getParameter":
						return parameters.get(a[0]);
					case "getAppletContext":
						return proxy;
					// A browser would open a[0] in the frame named a[1]. This stub only prints
					// both, requests the URL, and prints the HTTP status or the exception.
					case "showDocument":
						terminal.printf("showDocument: %s %s%n", a[0], a[1]);
						try {
							terminal.println(((HttpURLConnection) ((URL) a[0]).openConnection()).getResponseCode());
						} catch (Exception e) {
							terminal.println(e);
						}
						return null;
					default:
						return method.getReturnType() == boolean.class ? false : null;
					}
				});
		final Main applet = new Main();
		applet.setStub(stub);
		JFrame frame = new JFrame("AppletPage " + page);
		frame.add(applet);
		applet.init();
		applet.start();
		frame.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
	}
}
