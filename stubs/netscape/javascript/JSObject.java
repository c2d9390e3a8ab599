// Stand-in for the browser plug-in's netscape.javascript.JSObject, with only the members that
// applets.Main calls. There is no page here to run a script in: eval prints the script.
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

	public static JSObject getWindow(Applet applet) {
		return new JSObject() {

			@Override
			public Object eval(String s) {
				System.out.println("eval: " + s);
				return null;
			}
		};
	}

	public abstract Object eval(String s);
}
