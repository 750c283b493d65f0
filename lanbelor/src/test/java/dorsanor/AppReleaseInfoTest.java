/*
 * Runs AppReleaseInfo.main with "-t" and with no arguments, then checks that the printed text and
 * the shown window table both carry the project name and version.
 */
package dorsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class AppReleaseInfoTest {

	@Test
	public void textShowsTheReleaseValues() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		System.setOut(new PrintStream(text, true));
		try {
			AppReleaseInfo.main(new String[] { "-t" });
		} finally {
			// Restored in finally so that later tests print to the real console even when main
			// throws.
			System.setOut(out);
		}
		assertTrue(text.toString().contains("Project: DorsaNor"));
		assertTrue(text.toString().contains("Version: TS-3.3.0-SNAPSHOT"));
	}

	@Test
	public void windowShowsTheReleaseValues() throws Exception {
		AppReleaseInfo.main(new String[0]);
		// Waits until tasks already queued on the Swing event thread have run, so the frame exists
		// before it is searched.
		SwingUtilities.invokeAndWait(() -> { });
		JFrame frame = null;
		// Takes the last visible JFrame that getFrames lists.
		for (Frame f : Frame.getFrames())
			if (f.isVisible() && f instanceof JFrame)
				frame = (JFrame) f;
		// Expects the content pane's first component to be a scroll pane whose view is the table.
		JTable table = (JTable) ((JScrollPane) frame.getContentPane().getComponent(0)).getViewport().getView();
		assertEquals("DorsaNor", table.getValueAt(0, 1));
		assertEquals("TS-3.3.0-SNAPSHOT", table.getValueAt(1, 1));
		frame.dispose();
	}
}
