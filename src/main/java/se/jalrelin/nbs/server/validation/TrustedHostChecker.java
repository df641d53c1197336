/*
 * Answers whether a host string is on an allow-list loaded from properties by init. Hosts are
 * stored and compared lowercased as whole strings, with no pattern or prefix matching. When
 * checking is turned off, every host, null included, counts as trusted.
 */
package se.jalrelin.nbs.server.validation;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.jalrelin.mgmt.config.CanonicProperties;
import se.jalrelin.nbs.server.NBSCoreServerException;
import se.jalrelin.nbs.util.CanonicPropertiesUtil;

public class TrustedHostChecker
{
	protected static final String CHECK_ENABLE = "trusted.hosts.check";
	protected static final String HOST_PREFIX = "trusted.host";

	protected boolean myDoCheck = true;
	protected List myTrustedHosts = new ArrayList();

	public void init(CanonicProperties props) throws NBSCoreServerException
	{

		try
		{
			CanonicPropertiesUtil cpu = new CanonicPropertiesUtil();
			// An absent setting leaves checking enabled.
			myDoCheck = CanonicPropertiesUtil.getBooleanSetting(props,
					CHECK_ENABLE, new Boolean(true), null);
			// Hosts are only loaded while checking is on; otherwise the list stays empty and is
			// never consulted.
			if (doCheck())
			{
				Iterator hosts = cpu.getSimpleListValues(props, HOST_PREFIX);
				while (hosts.hasNext())
				{
					addTrustedHost((String) hosts.next());
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while reading the settings is rewrapped, keeping only the original
			// message.
			throw new NBSCoreServerException(
			                "Error initing the TrustedHostChecker. "
			                + e.getMessage());
		}

	}

	public boolean isTrustedHost(String host)
	{
		// For example, a stored "hosta/10.75" matches "HOSTA/10.75" but not "hosta"; a null host
		// fails whenever checking is on.
		return ! doCheck()
		       || null != host && myTrustedHosts.contains(host.toLowerCase());
	}

	/** One could check with this method if the host checking is active */
	public boolean isCheckEnabled()
	{
		return doCheck();
	}

	protected boolean doCheck()
	{
		return myDoCheck;
	}

	protected void addTrustedHost(String host)
	{
		if (null != host)
		{
			// Duplicates are kept, which does not change the result of contains.
			myTrustedHosts.add(host.toLowerCase());
		}
	}

	private static void main(String args[]) throws Exception
	{
		java.io.InputStream is = new FileInputStream(
		                                               "/Temp/service.properties");
		CanonicProperties cp = new CanonicProperties();
		cp.load(is);
		is.close();
		TrustedHostChecker thc = new TrustedHostChecker();
		thc.init(cp);
		System.out.println(thc.isTrustedHost("localhost/127.0.0.1"));
		System.out.println(thc.isTrustedHost(
		                                  "HOSTA.office.corp.example/127.0.0.1"));
		System.out.println(thc.isTrustedHost("Nothing special"));
		System.out.println(thc.isTrustedHost("hosta/10.75"));
	}

}
