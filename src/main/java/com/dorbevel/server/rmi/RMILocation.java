/*
 * Parses a provider URL into host, port, application and security settings, then turns it into a
 * direct or tunnelled client transport or a server lookup strategy. createRMILocation splits the
 * string at its first colon and picks a subclass by protocol. Each subclass constructor sets
 * urlInstance and secure and then calls parseURL, which strips the '//' prefix, the application
 * path and an optional ':port', and unbrackets IPv6 literals. Subclasses supply the default port
 * and override getTransport, createLookupStrategy or isLookupURL, whose base versions throw or
 * return false. Host names are resolved through a DnsClient that defaults to InetAddress.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.server.cluster.ServerIdentification;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import javax.naming.NamingException;

import oracle.j2ee.rmi.RMIMessages;
import oracle.oc4j.rmi.ClientRmiTransport;
import oracle.oc4j.rmi.tunnelling.TunnelledRmiTransport;

/**
 * Class for encapsulating connection information
 */
public abstract class RMILocation
{
    static class OldTunnelledLocation extends RMILocation
    {
        OldTunnelledLocation(DnsClient theDnsClient, String protocol, String url)
            throws NamingException
        {
            super(theDnsClient);

            urlInstance = url;
            secure = (protocol.equals("https"));

            if (!url.startsWith("ormi:"))
                throw new NamingException("URL does not specify ORMI protocol");

            parseURL();

            // keep only the part of the application name before '@'
            if (application != null)
            {
                int atSign = application.indexOf("@");
                if (atSign != -1)
                {
                    application = application.substring(0, atSign);
                }
            }
        }

        protected int getDefaultPort()
        {
            // 80 for http and 443 for https; getTransport omits the port from the URL when it
            // equals this default.
            return (secure) ? RMILocation.DEFAULT_HTTPS_PORT : RMILocation.DEFAULT_HTTP_PORT;
        }

        protected ClientRmiTransport getTransport()
            throws UnknownHostException, MalformedURLException
        {
            StringBuffer url = new StringBuffer("http");

            if (secure)
                url.append('s');

            url.append("://").append(getLiteralHost());

            if (port != getDefaultPort())
                url.append(':').append(port);

            url.append(TunnelledRmiTransport.getRequestPath(application));

            return ClientRmiTransport.createTunnelledTransport(url.toString());
        }
    }

    /**
     * Handles "ormi:" and "ormis:" URLs of the form "//host:port/app"; "ormis" sets secure.
     */
    static class OrmiLocation extends RMILocation
    {
        public OrmiLocation(DnsClient theDnsClient, String protocol, String url) throws NamingException
        {
            super(theDnsClient);

            secure = protocol.equals("ormis");
            urlInstance = url;
            parseURL();
        }

        protected int getDefaultPort()
        {
            return (secure) ? 23943 : 23791;
        }

        protected ClientRmiTransport getTransport() throws UnknownHostException
        {
            // getAddress picks one of the host's resolved addresses at random.
            return ClientRmiTransport.createDirectTransport(getAddress(), port, secure);
        }

        public boolean isLookupURL()
        {
            try
            {
                // A host resolving to more than one address is treated as a lookup URL; an
                // unresolvable host is not.
                return m_dnsClient.getAllByName(getHost()).length > 1;
            }
            catch (java.net.UnknownHostException ex)
            {
                return false;
            }
        }

        /**
         * Counts only non-loopback addresses, so a host with one loopback and one other address
         * gives false here but true from isLookupURL().
         */
        public boolean isLookupURL(boolean ignoreLoopbackAddress)
        {
            if (!ignoreLoopbackAddress)
                return isLookupURL();

            try
            {
                InetAddress[] addresses;
                int countNotLB = 0;

                addresses = m_dnsClient.getAllByName(getHost());
                for (int currIndx = 0; currIndx < addresses.length; currIndx++)
                {
                    InetAddress nextAddress = addresses[currIndx];
                    if (nextAddress.isLoopbackAddress())
                        continue;
                    //Checking for anything that is not a loopback address.
                    countNotLB++;
                    // More than one non-loopback address is needed.
                    if (countNotLB > 1)
                        return true;
                }
                return false;
            }
            catch (java.net.UnknownHostException ex)
            {
                return false;
            }
        }

        protected RmiServerLookupStrategy createLookupStrategy() throws UnknownHostException
        {
            if (!isLookupURL())
                throw new RuntimeException("The specified location is not a lookup URL");
            // Resolves the host again, so the addresses used can differ from those counted by
            // isLookupURL.
            InetAddress[] addresses = m_dnsClient.getAllByName(getHost());
            return RmiServerLookupStrategy.createDnsLookupStrategy(addresses, port);
        }

        private static boolean isOrmiUrl(String protocol,
                                         String urlInstance)
        {
            // Requires "//" right after the protocol's colon.
            return (protocol.equals("ormi") || protocol.equals("ormis")) && urlInstance.startsWith("//");
        }
    }

    /**
     * Handles "lookup:" URLs; secure when the remainder begins with "ormis:", and the location is
     * always a lookup URL served by a peer lookup strategy built from the parsed host, port and
     * security.
     */
    static class LookupLocation extends RMILocation
    {
        public LookupLocation(DnsClient theDnsClient, String url) throws NamingException
        {
            super(theDnsClient);

            urlInstance = url;
            if (urlInstance.startsWith("ormis:"))
                secure = true;
            parseURL();
        }

        protected int getDefaultPort()
        {
            return (secure) ? 23943 : 23791;
        }

        protected RmiServerLookupStrategy createLookupStrategy() throws UnknownHostException
        {
            return RmiServerLookupStrategy.createPeerLookupStrategy(getHost(), port, secure);
        }

        public boolean isLookupURL()
        {
            return true;
        }
    }

    /**
     * Handles "opmn:" URLs; secure when the remainder begins with "ormis", the port defaults to
     * 6003 and the instance name defaults to "home".
     */
    static class OpmnLocation extends RMILocation
    {
        public OpmnLocation(DnsClient theDnsClient, String url) throws NamingException
        {
            super(theDnsClient);

            urlInstance = url;
            secure = urlInstance.startsWith("ormis");

            parseURL();
        }

        protected void parseValueAfterColon(int ndx)
        {
            // "h:6003:inst" gives port 6003 and instance "inst", while "h:6003" gives port 6003
            // and instance "home". A non-numeric value is ignored: "h:inst" keeps port 6003 but
            // sets the instance to "inst", because the name is assigned before parseInt fails.
            try
            {
                int nextColonNdx = urlInstance.indexOf(":", ndx + 1);
                if (nextColonNdx > 0)
                {
                    port = Integer.parseInt(urlInstance.substring(ndx + 1, nextColonNdx));
                    oc4jInstanceName = urlInstance.substring(nextColonNdx + 1);
                }
                else
                {
                    oc4jInstanceName = urlInstance.substring(ndx + 1);
                    port = Integer.parseInt(oc4jInstanceName);
                    // assume "home" as the instance name
                    oc4jInstanceName = DEFAULT_OC4J_INSTANCE_NAME;
                }
            }
            catch (NumberFormatException ex)
            {
            }
        }

        protected int getDefaultPort()
        {
            return DEFAULT_ONS_REQUEST_PORT;
        }

        protected RmiServerLookupStrategy createLookupStrategy() throws UnknownHostException
        {
            // Resolves the host, then passes its host name, not the raw URL text.
            return RmiServerLookupStrategy
                    .createOpmnLookupStrategy(getAddress().getHostName(), port, getOc4jInstanceName(), secure);
        }

        public boolean isLookupURL()
        {
            return true;
        }
    }

    public static final int DEFAULT_HTTP_PORT = 80;
    public static final int DEFAULT_HTTPS_PORT = 443;
    public static final int DEFAULT_ONS_REQUEST_PORT = 6003;
    public static final String DEFAULT_OC4J_INSTANCE_NAME = "home";
    protected String urlInstance;
    protected int port;
    protected String oc4jInstanceName = DEFAULT_OC4J_INSTANCE_NAME;
    protected String application = null;
    protected boolean secure = false;
    /**
     * Resolved once when the class loads; it is null if both lookups in getLocalHost fail.
     */
    protected static final InetAddress _localhost = getLocalHost();

    protected final static boolean cacheDnsLookupForever =
    System.getProperty("sun.net.inetaddr.ttl", "-1").equals("-1");

    protected DnsClient m_dnsClient;
    /**
     * Set by parseURL only after brackets were removed; getLiteralHost adds them back.
     */
    private boolean isIPv6Host = false;

    public static RMILocation createRMILocation(String urlInstance) throws NamingException
    {
        return createRMILocation(DEFAULT_DNS_CLIENT, urlInstance);
    }

    public static RMILocation createRMILocation(DnsClient theDnsClient,
                                                String urlString) throws NamingException
    {
        if (urlString == null)
            throw new NamingException("Provider URL must not be null");

        int ndx = urlString.indexOf(':');
        if (ndx < 0)
            throw new NamingException("Provider URL: " + urlString + " has no protocol string");

        String protocol = urlString.substring(0, ndx);
        String urlInstance = urlString.substring(ndx + 1);

        if (TunnelledRmiLocation.isTunnelingUrl(protocol, urlInstance))
        {
            return new TunnelledRmiLocation(theDnsClient, urlInstance);
        }
        else if (OrmiLocation.isOrmiUrl(protocol, urlInstance))
        {
            return new OrmiLocation(theDnsClient, protocol, urlInstance);
        }
        else if (protocol.equals("http") || protocol.equals("https"))
        {
            return new OldTunnelledLocation(theDnsClient, protocol, urlInstance);
        }
        else if (protocol.equals("lookup"))
        {
            return new LookupLocation(theDnsClient, urlInstance);
        }
        else if (protocol.equals("opmn"))
        {
            return new OpmnLocation(theDnsClient, urlInstance);
        }
        else
        {
            throw new NamingException("Invalid provider URL");
        }
    }

    protected RMILocation(DnsClient theDnsClient)
    {
        m_dnsClient = theDnsClient;
    }

    protected void parseURL() throws NamingException
    {
        // Extract the protocol and double-slash.
        stripProtocolAndPunctuation();

        // get application name if present, else this is instance location
        stripApplicationFromEnd();

        // Set the default port number, then "parse off" the instance host, and
        // update the port that may have been provided.
        port = getDefaultPort();

        //get the host string and see if we are hexadecimal IPv6 literal (RFC2732 literal)
        boolean rfc2732literal =
        // if urlInstance is null, then rfc2732literal is false
            (urlInstance != null) && (urlInstance.trim().length() > 0) && (urlInstance.charAt(0) == '[');
        // Search for the port separator after the closing bracket of an IPv6 literal.
        int startNdx = rfc2732literal ? urlInstance.indexOf(']', 1) + 1 : 0;
        // For "[::1]:23791", startNdx is 4 + 1 = 5, the colon is found at 5, the port becomes
        // 23791 and the host text "[::1]" is unbracketed to "::1" below.
        int colonNdx = urlInstance.indexOf(':', startNdx);

        // Requires index > 0, so a colon at index 0 (empty host) is not taken as a port separator.
        if (colonNdx > 0)
        {
            parseValueAfterColon(colonNdx);
            urlInstance = urlInstance.substring(0, colonNdx);
        }
        // startNdx > 1 only when a closing bracket was found; a "[" without "]" gives startNdx 0
        // and the text is kept as is.
        if (rfc2732literal && startNdx > 1)
        {
            // Strip off ending and begin brackets from the host string.
            urlInstance = urlInstance.substring(1, startNdx - 1);
            isIPv6Host = rfc2732literal;
        }
    }

    /**
     * The application path was already removed, so everything after the colon is the port; a
     * non-numeric value keeps the default.
     */
    protected void parseValueAfterColon(int ndx)
    {
        try
        {
            port = Integer.parseInt(urlInstance.substring(ndx + 1));
        }
        catch (NumberFormatException ex)
        {
        }
    }

    protected abstract int getDefaultPort();

    /**
     * Only the first slash after position 0 splits; "h:1/a/b" leaves "h:1" and application "a/b",
     * and a leading slash is not treated as a separator.
     */
    protected void stripApplicationFromEnd()
    {
        int application_ndx = urlInstance.indexOf("/");
        if (application_ndx > 0)
        {
            // store the application name and keep the host part
            application = urlInstance.substring(application_ndx + 1);
            urlInstance = urlInstance.substring(0, application_ndx);
        }
    }

    protected void stripProtocolAndPunctuation() throws NamingException
    {
        // Everything up to and including the first "//" is dropped, such as an inner "ormi:"
        // prefix.
        int ndx = urlInstance.indexOf("//");
        if (ndx < 0)
            throw new NamingException("Invalid provider URL");

        urlInstance = urlInstance.substring(ndx + 2);
    }

    protected ClientRmiTransport getTransport()
        throws UnknownHostException, MalformedURLException
    {
        // OldTunnelledLocation and OrmiLocation override this; other locations only offer lookup
        // strategies.
        throw new RuntimeException("Not a single connection location");
    }

    String getHost()
    {
        return urlInstance;
    }

    String getLiteralHost()
    {
        return isIPv6Host ? "[" + getHost() + "]" : getHost();
    }

    public boolean isLookupURL()
    {
        return false;
    }

    /**
     * Used to test whether we need to do a Lookup.
     * 
     * @param ignoreLoopbackAddress -
     *            if true, then the loopback addresses are not to be counted in the resolution.
     * @return true if client needs to lookup addresses.
     */
    public boolean isLookupURL(boolean ignoreLoopbackAddress)
    {
        return isLookupURL();
    }

    public boolean isSecureProtocol()
    {
        return secure;
    }

    String getOc4jInstanceName()
    {
        return oc4jInstanceName;
    }

    String getApplication()
    {
        return application;
    }

    public boolean isLocal() throws UnknownHostException
    {
        InetAddress address = getAddress();
        return _localhost.equals(address) || address.isLoopbackAddress() || address.getHostAddress().equals("0.0.0.0");
    }

    InetAddress getAddress() throws UnknownHostException
    {
        InetAddress possibleAddresses[] = m_dnsClient.getAllByName(getHost());
        if (possibleAddresses != null)
        {
            // Math.random() is in [0, 1), so floor(r × n) is in 0..n-1; for example, n = 3 and r =
            // 0.7 give 2, and the modulo keeps the index in range.
            int idx = (int) (Math.floor(Math.random() * possibleAddresses.length));
            return possibleAddresses[idx % possibleAddresses.length];
        }

        // Reached only when the DnsClient returns null from getAllByName.
        return m_dnsClient.getByName(getHost());
    }

    /**
     * Tries the system's local host first, then the name "localhost"; each failure is logged at
     * finer level, and the result can be null.
     */
    static final InetAddress getLocalHost()
    {
        InetAddress sysLocalHost = null;
        try
        {
            sysLocalHost = InetAddress.getLocalHost();
        }
        catch (UnknownHostException e)
        {
            RMIMessages.finerThrowable("Cannot get Localhost: " + e.getMessage(), e);
        }

        try
        {
            if (sysLocalHost == null)
            {
                sysLocalHost = InetAddress.getByName("localhost");
            }
        }
        catch (UnknownHostException e)
        {
            RMIMessages.finerThrowable("Cannot get Localhost: " + e.getMessage(), e);
        }

        return sysLocalHost;
    }

    boolean isRequestForLocalServer(RMIClient server) throws UnknownHostException
    {
        // All three must hold: the address is local, the given server listens on this port, and it
        // matches this application.
        return isLocal() && server.isListeningToPort(port) && server.isMatchingApplication(application);
    }

    protected RmiServerLookupStrategy createLookupStrategy() throws UnknownHostException
    {
        throw new RuntimeException("The specified location is not a lookup URL");
    }

    ClientRmiTransport getTransportForServer(ServerIdentification serverIdentification)
        throws UnknownHostException
    {
        // Resolves the server's address with InetAddress directly rather than through m_dnsClient,
        // and keeps this location's secure flag.
        return ClientRmiTransport.createDirectTransport(InetAddress.getByName(serverIdentification.getAddress()),
                                                        serverIdentification.getPort(), secure);
    }

    class URLProfile
    {
        InetAddress address;
        boolean isRemote = false;
        boolean hasProvidedURL = false;
        String ipString = null;
        InetAddress[] addresses = null;
    }

    /**
     * Every host resolution in this class goes through this interface, except
     * getTransportForServer and getLocalHost.
     */
    interface DnsClient
    {
        InetAddress getByName(String host) throws UnknownHostException;

        InetAddress[] getAllByName(String host) throws UnknownHostException;
    }

    /**
     * Delegates to InetAddress, which throws UnknownHostException for an unknown host rather than
     * returning null.
     */
    static DnsClient DEFAULT_DNS_CLIENT = new DnsClient()
    {
        public InetAddress getByName(String host) throws UnknownHostException
        {
            return InetAddress.getByName(host);
        }

        public InetAddress[] getAllByName(String host) throws UnknownHostException
        {
            return InetAddress.getAllByName(host);
        }
    };
}
