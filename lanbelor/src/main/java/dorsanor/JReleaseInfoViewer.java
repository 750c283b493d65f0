package dorsanor;

import com.lanbelor.releaseinfo.ReleaseInfo;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Shows the release data of a {@link ReleaseInfo} class, as text on standard output or in a window.
 */
public class JReleaseInfoViewer
{
	private final ReleaseInfo info;

	/**
	 * @param releaseClass the release class, instantiated through its no-argument constructor
	 */
	public JReleaseInfoViewer(Class<? extends ReleaseInfo> releaseClass) throws ReflectiveOperationException
	{
		info = releaseClass.getDeclaredConstructor().newInstance();
	}

	/**
	 * @return each value with its name, one row each
	 */
	private Object[][] rows()
	{
		return new Object[][] {
			{ "Project", info.getProject() }, { "Version", info.getVersion() },
			{ "Build number", info.getBuildNumber() }, { "Build revision", info.getBuildRevision() },
			{ "Build date", info.getBuildDate() }, { "Build time stamp", info.getBuildTimeStamp() },
			{ "Build host", info.getBuildHost() }, { "Company", info.getCompany() },
			{ "Copyright", info.getCopyright() }, { "Mail", info.getMail() }, { "Home", info.getHome() } };
	}

	/**
	 * Prints the release data on standard output.
	 */
	public void showText()
	{
		for (Object[] row : rows())
			System.out.println(row[0] + ": " + row[1]);
	}

	/**
	 * Opens a window listing the release data; closing it ends the program.
	 */
	public void showInfo()
	{
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame(info.getProject() + " " + info.getVersion());
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(new JScrollPane(new JTable(rows(), new Object[] { "Name", "Value" })));
			frame.pack();
			frame.setVisible(true);
		});
	}
}
