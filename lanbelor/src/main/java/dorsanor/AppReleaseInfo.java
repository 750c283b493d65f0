package dorsanor;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * Every value is held in a static field, so all instances report the same release data.
 */
public class AppReleaseInfo extends ReleaseInfo
{
	/**buildDate*/
	private static Date buildDate = new Date(1651656289940L);
	/**
	 * buildDate
	 */
	@Override
	 public Date getBuildDate()
	{
		return buildDate;
	}
	/**project*/
	private static String project = "DorsaNor";
	/**
	 * project
	 */
	@Override
	 public String getProject()
	{
		return project;
	}
	/**buildTimeStamp*/
	private static String buildTimeStamp = "20220504-1124";
	/**
	 * buildTimeStamp
	 */
	@Override
	 public String getBuildTimeStamp()
	{
		return buildTimeStamp;
	}
	/**copyright*/
	private static String copyright = "Example Vendor GmbH.";
	/**
	 * copyright
	 */
	@Override
	 public String getCopyright()
	{
		return copyright;
	}
	/**mail*/
	private static String mail = "office@vendor.example";
	/**
	 * mail
	 */
	@Override
	 public String getMail()
	{
		return mail;
	}
	/**version*/
	private static String version = "TS-3.3.0-SNAPSHOT";
	/**
	 * version
	 */
	@Override
	 public String getVersion()
	{
		return version;
	}
	/**buildRevision*/
	private static String buildRevision = "0";
	/**
	 * buildRevision
	 */
	@Override
	 public String getBuildRevision()
	{
		return buildRevision;
	}
	/**company*/
	private static String company = "Example Vendor GmbH.";
	/**
	 * company
	 */
	@Override
	 public String getCompany()
	{
		return company;
	}
	/**buildHost*/
	private static String buildHost = "jenkins 10.10.8.68";
	/**
	 * buildHost
	 */
	@Override
	 public String getBuildHost()
	{
		return buildHost;
	}
	/**buildNumber*/
	private static String buildNumber = "1122";
	/**
	 * buildNumber
	 */
	@Override
	 public String getBuildNumber()
	{
		return buildNumber;
	}
	/**home*/
	private static String home = "http://www.vendor.example";
	/**
	 * home
	 */
	@Override
	 public String getHome()
	{
		return home;
	}
 	/**
	* the main. If -t is specified the release info is shown as text. In any other case, the releaseInfo is displayed.
	 */
	public static void main(String [] args) throws Exception 
	{
		// Only an exact, case-sensitive "-t" as the first argument selects text output; no
		// arguments or any other first argument opens the viewer. Arguments after the first are
		// ignored.
		if(args.length==0 || !args[0].equals("-t"))
		{
			// The viewer is given this class rather than an instance.
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
		else
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
	}
}
