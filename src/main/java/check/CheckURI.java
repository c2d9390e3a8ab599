package check;

import java.net.URI;

public class CheckURI {

	// The applet starts a server on this machine and serves what the page names, so only a page on
	// this machine may drive it: a file, or http(s) on localhost or 127.0.0.1.
	public static boolean checkURI(URI uri) {
		String scheme = uri.getScheme();
		if ("file".equals(scheme)) {
			return true;
		}
		String host = uri.getHost();
		return ("http".equals(scheme) || "https".equals(scheme))
				&& ("localhost".equals(host) || "127.0.0.1".equals(host));
	}
}
