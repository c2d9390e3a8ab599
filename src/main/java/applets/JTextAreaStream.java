package applets;

import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JTextArea;

// A PrintStream that appends what is written to it to a text area.
public class JTextAreaStream extends PrintStream {

	public JTextAreaStream(final JTextArea area) {
		super(new OutputStream() {

			@Override
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				area.append(new String(b, off, len));
			}
		}, true);
	}
}
