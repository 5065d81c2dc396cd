package com.dorbevel.server.rmi;

import com.dorbevel.io.ClassLoaderObjectInputStreamJrf;
import com.dorbevel.io.IOUtilsJrf;
import com.dorbevel.util.LongHashMap;
import com.dorbevel.util.RMIProperties;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.j2ee.util.TraceLoggerJrf;
import oracle.oc4j.rmi.RmiCommandSource;
import oracle.oc4j.rmi.RmiTransport;
import oracle.oc4j.security.ExchangingEncryptor;

/** 
 * <p>The RMIProtocol class models the essentials of the communication defined
 * by the ORMI protocol.  It also supports negotiation with remote versions of the
 * same protocol so as to achieve a compatible feature set.</p>
 *
 * <p>The local version is chosen from the configured options (alternative
 * marshalling, interceptor propagation and key exchange) and is lowered to the
 * remote version once the remote connection header has been read.</p>
 *
 * <p>With "alternative marshalling", parameters declared as <code>java.lang.Object</code>
 * are serialized into a separate byte buffer which is written with a length prefix,
 * instead of being written directly to the shared object stream.</p>
 */
public class RMIProtocol
{
    /**
     * The logger.
     */
    private static Logger m_logger = TraceLoggerJrf.getLogger (RMIProtocol.class);

    /**
     * The cached result of the determination of whether alternative marshalling is supported.  Note that this
     * cannot be final, as there is a test-hook that allows
     * reset of the value initially set here. <code>true</code> if alternative marshalling is supported.
     */
    private static boolean m_altMarshall = RMIProperties.getRmiAltMarshall();

    /**
     * The cached result of the determination of whether interceptor propagation is disabled.  Note that this
     * cannot be final, as there is a test-hook that allows
     * reset of the value initially set here. <code>true</code> if propagation is disabled.
     */
    private static boolean m_disablePropagation = RMIProperties.getRmiDisablePropagation();

    /**
     * The cached result of the determination of whether passwords are sent using key exchange.  Note that this
     * cannot be final, as there is a test-hook that allows
     * reset of the value initially set here. <code>true</code> if key exchange is used.
     */
    private static boolean m_useKeyExchange = !RMIProperties.getRmiPlaintextPasswords();

    /**
     * The remote version.
     */
    private Version m_remoteVersion;

    /**
     * The local version.
     */
    private Version m_localVersion;

    /**
     * The interceptor manager.
     */
    private RMIInterceptorManager m_interceptorManager;


    /**
     * ORMI protocol verification header.
     */
    public static final int PROTOCOL_VERIFICATION = 0xE3;

    /**
     * Serialization type (always 1)
     */
    public static final int SERIALIZATION_TYPE = 1;

    /**
     * A reference to an interceptor manager that ignores all interceptors.
     */
    private static RMIInterceptorManager NULL_INTERCEPTOR_MANAGER = new NullInterceptorManager();


    /**
     * Static OC4J RMI version 1.0
     */
    static final Version VERSION_1_0    = new Version_1_0();


    /**
     * Static OC4J RMI version 1.1
     */
    static final Version VERSION_1_1    = new Version_1_1();


    /**
     * Static OC4J RMI version 1.2
     */
    static final Version VERSION_1_2    = new Version_1_2();


    /**
     * Static OC4J RMI version 1.3
     */
    static final Version VERSION_1_3 = new Version_1_3 ();


    /**
     * The latest known version of the ORMI protocol.
     */
    static final Version LATEST_VERSION = VERSION_1_3;


    /**
     * An array of known versions of the protocol, newest first.
     */
    static final Version [] KNOWN_VERSIONS = new Version [] {
       VERSION_1_3,
       VERSION_1_2,
       VERSION_1_1,
       VERSION_1_0
    };


    /**
     * Test hook for interceptor propagation.
     *
     * @param disablePropagation Whether propagation is disabled.
     */
    static void setDisablePropagation (final boolean disablePropagation) {
        // These hooks change only the static defaults. Existing RMIProtocol instances keep the
        // version chosen at construction.
        m_disablePropagation = disablePropagation;
    }

    /**
     * Test hook for alt. marshalling.
     *
     * @param disableAltMarshalling Whether altMarshalling is disabled.
     */
    static void setDisableAltMarshalling (final boolean disableAltMarshalling) {
        // Stored inverted: the field is true when alternative marshalling is allowed.
        m_altMarshall = ! disableAltMarshalling;
    }

    /**
     * Test hook for key exchange.
     *
     * @param disableKeyExchange Whether key exchange is disabled.
     */
    static void setDisableKeyExchange (final boolean disableKeyExchange) {
        // Stored inverted: the field is true when passwords go through key exchange.
        m_useKeyExchange = ! disableKeyExchange;
    }

    /**
     * Restores the options from the configured properties.
     */
    static void resetOptions () {
        m_altMarshall = RMIProperties.getRmiAltMarshall();
        m_disablePropagation = RMIProperties.getRmiDisablePropagation();
        m_useKeyExchange = ! RMIProperties.getRmiPlaintextPasswords();
    }


    /**
     * <p>Constructs a protocol object using the newest version compatible with
     * the configured options.</p>
     */
    public RMIProtocol(final RMIInterceptorManager interceptorManager) {
        // The static options are read only here. A test hook or resetOptions therefore affects
        // only instances created afterwards.
        m_interceptorManager = interceptorManager;

        // Determine the version from the configuration, namely,
        // whether alt marshalling is to be used, whether interceptors
        // are to be propagated and whether key exchange is to be used

        m_localVersion = Version.versionCompatibleWith (
            m_altMarshall, ! m_disablePropagation, m_useKeyExchange
        ); 

        // Until a connection header is read, the peer is assumed to speak the local version.
        m_remoteVersion = m_localVersion;
    }


    /**
     * <p>Returns a description of the effective protocol being used as a string
     * containing the version information.</p>
     *
     * @return A description of the effective protocol being used as a string
     * containing the version information.
     */
    public String getEffectiveProtocol () {
        return this.m_localVersion.asString ();
    }


    /**
     * <p>Writes a given value to the specified output stream using the mechanism
     * selected according to the marshalling semantics of the current version.</p>
     *
     * @param out The output stream to have the marshalled value written to.
     * @param type the class object that reflects the type of the value supplied.
     * @param value The value to marshall
     * @throws IOException 
     */
    void writeObject (final ObjectOutput out, final Class type, final Object value)
        throws IOException
    {
        // Whether an Object-typed value is length-prefixed depends on the negotiated version, so
        // the connection header exchange has to happen before any parameter is written.
        this.m_localVersion.marshallParameter (out, type, value);
    }


    /**
     * <p>Reads an object (parameter or result) from a stream and returns the resulting
     * object value.</p>
     *
     * @param in The input stream to be unmarshalled from
     * @param type The expected type to have the input parameter stream unmarshalled to
     * @return The value read from the stream
     * @throws IOException
     * @throws ClassNotFoundException
     */
    Object readObject (final ObjectInputStream in, final Class type)
        throws IOException, ClassNotFoundException
    {
        return this.m_localVersion.unmarshallParameter (in, type);
    }


    /**
     * <p>Creates a credentials object compatible with the current version.</p>
     *
     * @param userName A valid username string
     * @param password A valid password string for the user
     *
     * @return The credentials object
     */
    public Credentials createCredentials (final String userName, final String password)
    {
        return this.m_localVersion.createCredentials (userName, password);
    }


    /**
     * Returns a dynamic interceptor manager that propagates dynamic interceptors only if the
     * negotiated version supports it.
     *
     * @return Dynamic RMI interceptor manager.
     */
    RMIInterceptorManager getInterceptorManager () {
        // Versions before 1.2 get a manager that writes and reads no interceptor data, keeping the
        // stream layout those peers expect.
        return (this.m_localVersion.isPropagationSupported () ? 
                    this.m_interceptorManager : RMIProtocol.NULL_INTERCEPTOR_MANAGER
               );
    }


    /**
     * Sends a given user name and password to the remote ORMI connection.  How the
     * credentials are transmitted depends on the negotiated protocol version.
     *
     * @param bufferIn An input stream for standard RMI IO
     * @param bufferOut An output stream for standard RMI IO
     * @param username The username string
     * @param password The password string
     * @throws IOException
     */
    public void sendCredentials(
        final InputStream bufferIn, final OutputStream bufferOut, final String username, final String password
    )
        throws IOException
    {
        // Each call builds new credentials, so under 1.3 every send performs its own key exchange.
        // That exchange reads from bufferIn as well as writing to bufferOut.
        this.m_localVersion.createCredentials (username, password).send (bufferIn, bufferOut);
    }


    /**
     * Reads a set of credentials from an input stream.
     *
     * @param bufferIn An input stream for standard RMI IO
     * @param bufferOut An output stream for standard RMI IO
     * @throws IOException 
     * @return The Credentials read from the input stream
     */
    public Credentials receiveCredentials(final InputStream bufferIn, final OutputStream bufferOut)
        throws IOException
    {
        // The peer must send with the same negotiated version. 1.3 expects a key exchange first,
        // while earlier versions expect two plain UTF strings.
        return this.m_localVersion.receiveCredentials (bufferIn, bufferOut);
    }


    /**
     * Writes a value according to the marshalling semantics of the current version.
     * Nothing is written for <code>void</code>; a String is preceded by a flag telling
     * whether it is non-null.
     *
     * @param type the class object reflecting the type of the object that is being marshalled
     * @param out The stream to write to.
     * @param value The value to marshall.
     * @throws IOException 
     *
     */
    void writeValue (final Class type, final ObjectOutputStream out, final Object value)
        throws IOException
    {
        // Each branch must match the same branch in readValue. int uses IOUtilsJrf's compressed
        // form, while the other primitives use fixed widths, so an encoding change has to be made
        // on both sides.
        if (type == void.class) {
            // nothing to write
        }
        else if (type == String.class) {
            // A null String becomes a single false flag. A non-null one is a true flag followed by
            // the long UTF form, so null survives the round trip.
            final boolean isNull = value == null;
            out.writeBoolean(!isNull);
            if (!isNull)
                IOUtilsJrf.writeLongUTF(out, (String) value);
        }
        else if (type == int.class) {
            // Primitive values arrive boxed, and a null value for any primitive type throws
            // NullPointerException. char needs a Character, boolean needs a Boolean, and the other
            // primitives accept any Number, narrowed by the Number accessors.
            IOUtilsJrf.writeCompressedInt(out, ((Number) value).intValue());
        }
        else if (type == float.class) {
            out.writeFloat(((Number) value).floatValue());
        }
        else if (type == long.class) {
            out.writeLong(((Number) value).longValue());
        }
        else if (type == double.class) {
            out.writeDouble(((Number) value).doubleValue());
        }
        else if (type == byte.class) {
            out.writeByte(((Number) value).byteValue());
        }
        else if (type == char.class) {
            out.writeChar(((Character) value).charValue());
        }
        else if (type == short.class) {
            out.writeShort(((Number) value).shortValue());
        }
        else if (type == boolean.class) {
            out.writeBoolean(((Boolean) value).booleanValue());
        }
        else
            writeObject (out, type, value);
    }


    /**
     * <p>Reads a value (result or parameter) from a stream and returns the resulting
     * value.</p>
     *
     * @param type The class object reflecting the object.
     * @param in The input stream to be unmarshalled from
     * @return The value read from the stream
     * @throws IOException
     */
    Object readValue (final Class type, final ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        if (type == void.class) {
            return null;  // always return null, since void can only be null
        }
        else if (type == String.class) {
            return (in.readBoolean() ?
                        IOUtilsJrf.readLongUTF(in) : null
                   );
        }
        else if (type == int.class) {
            // Primitives are returned boxed. int reads the compressed form that writeValue writes.
            return new Integer(IOUtilsJrf.readCompressedInt(in));
        }
        else if (type == float.class) {
            return new Float(in.readFloat());
        }
        else if (type == long.class) {
            return new Long(in.readLong());
        }
        else if (type == double.class) {
            return new Double(in.readDouble());
        }
        else if (type == byte.class) {
            return new Byte(in.readByte());
        }
        else if (type == char.class) {
            return new Character(in.readChar());
        }
        else if (type == short.class)
        {
            return new Short(in.readShort());
        }
        else if (type == boolean.class)
        {
            // Returns the shared Boolean constants rather than new objects.
            return (in.readBoolean() ?
                        Boolean.TRUE : Boolean.FALSE
                   );
        }
        else
            return readObject (in, type);
    }


    /**
     * <p>Returns the flag indicating whether a call id is to be written for a given
     * (opcode) command.</p>
     *
     * @return The flag indicating whether a call id is to be written for a given
     *         (opcode) command.
     */
    boolean isCallIdRequired(final int command)  {
        return (this.m_localVersion.isCallIdRequired (command));
    }


    /**
     * <p>Reads a queued RMI call from a queue or objectinput stream as described by
     * the protocol for the current version.</p>
     */
    RMICall readQueuedCall (final int command, final RmiCallQueue queue, final ObjectInputStream in)
        throws IOException
    {
        return (this.m_localVersion.readQueuedCall (command, queue, in));
    }


    /**
     * <p>Reads the status (return code) for a given command (request or response) from an
     * (input) stream.</p>
     *
     * @param command The opcode for the command being read
     * @param in The input stream to be read from
     * @see #writeNormalResponse
     * @return The status return code read from the stream.
     */
    int readStatus(final int command, final ObjectInputStream in)
        throws IOException
    {
        return (this.m_localVersion.readStatus (command, in));
    }


    /**
     * <p>Writes a normal response for a (return code) for a given command (request or
     * response) to an (output) stream.  The means of writing the response data or status
     * is abstracted so that the specialization for a given protocol can be performed
     * inline.</p>
     *
     * @param out The output stream to be written to
     * @param status The command status (return code) to be written
     * @param id The call id being responded to
     * @param command The command being responded to
     * @param sic The interceptors to pass to the reply interceptors
     * @throws IOException 
     * @see #readStatus
     */
    void writeNormalResponse(
        final RMIOutputStream out, final int command, final int id, final int status, final LongHashMap sic
    )
        throws IOException
    {
        // The guard avoids building the argument array when FINEST logging is off.
        if (m_logger.isLoggable(Level.FINEST))
            m_logger.log(Level.FINEST, "[{0}] Write command: {1}", new Object [] { Thread.currentThread ().getName(), new Integer (command) });

        this.m_localVersion.writeNormalResponse (out, command, id, status, sic, this.getInterceptorManager ());
    }


    /**
     * <p>Reads an object Id (from an input stream) (after the status has already been read
     * from the input stream) and returns the value to the caller.</p>
     *
     * @param status The status read from the initial portion of the response.
     * @param in The object input stream to read the RMI response from.
     */
    long readObjectResponseId (final int status, final ObjectInputStream in)
        throws IOException
    {
        return (this.m_localVersion.readObjectResponseId (status, in));
    }


    /** <p>Writes an object id to the specified output buffer (that has already
     * been provided with a status header).</p>
     *
     * @param out The output stream which can be used to stream out the value.
     * @param id The value to be written
     */
    void writeObjectResponseId  (final ObjectOutputStream out, final long id)
        throws IOException
    {
        this.m_localVersion.writeObjectResponseId (out, id);
    }


    /**
     * Creates an RMI request
     *
     * @param rmiTransport The RMI transport to perform all link-IO against
     * @param rmiConnection The RMI connection
     * @return msgOut A message out interface for write(s) to the stream
     * @throws IOException
     */
    public RmiTransport.MessageOut createRequest (final RmiTransport rmiTransport, final RMIConnection rmiConnection)
        throws IOException
    {
        return (this.m_localVersion.createMessageOut (rmiTransport, rmiConnection));
    }


    /**
     * Provides a new message-in interface for retrieving data from the peer data source.
     *
     * @param cnxt The RMI connection to fetch the message from
     * @param cs The command source creating the message-in
     * @return The RMI in-message to fetch the provided content of the peer data stream.
     */
    public RmiCommandSource.MessageIn getMessageIn (final RMIConnection cnxt, final RmiCommandSource cs) 
        throws IOException
    {
        return (this.m_localVersion.getMessageIn (cs, cnxt));
    }

    
    /**
     * <p>Reads an RMI connection header (version and protocol info required before role-specific
     * coding of the rmi client or server can take place.</p>
     *
     * @param inputStream The stream to read the header from
     * @param connectionValidation Validates connection types other than the protocol header
     * @return The connection type read
     * @throws IOException
     * @throws RMILoginFailedException
     */
    public int readConnectionHeader(final InputStream inputStream, final ConnectionTypeValidation connectionValidation)
        throws IOException, RMILoginFailedException
    {
        // First get the connection type.
        int connectionType = inputStream.read();

        // read() returns -1 only at end of stream, meaning the peer closed before sending a single
        // byte.
        if (connectionType == -1) {
            throw new EOFException("Disconnected");
        }

        // Only the verification byte is followed by version data. Any other value is a connection
        // type handed to the validator, which may reject it with RMILoginFailedException. In that
        // case the versions are left unchanged.
        if (connectionType == PROTOCOL_VERIFICATION) {
            // Initialize protocol...
            // First read the version data.
            m_remoteVersion = Version.read(inputStream);

            // Compute the effective version. The lower of (client, server) protocol version
            final Version effectiveVersion = Version.lower (m_localVersion, m_remoteVersion);

            // Update the protocol version to the effective version.
            if ((m_remoteVersion != m_localVersion) && m_logger.isLoggable (Level.INFO)) {
                // Version.read returns the shared instances from KNOWN_VERSIONS, so the reference
                // comparison detects any difference in version.
                m_logger.info ("Local ORMI version = " + m_localVersion.asString () +
                                                        " different from remote version " + m_remoteVersion.asString () +
                                                        " will use " + effectiveVersion.asString ()
                              );
            }
            // From here on, every marshalling, credential, message and status call on this object
            // uses the lowered version, so the header must be read before any of them. For
            // example, local 1.3 and remote 1.1 give 1.1.
            m_localVersion = effectiveVersion;
        } else {
            connectionValidation.validateConnectionType(connectionType);
        }

        // Return the connection type...
        return connectionType;
    }


    /**
     * <p>Writes the client connection header to the specified <code>OutputStream</code>.</p>
     *
     * <p>The RMI connection header currently indicates the major and minor
     * protocol version.</p>
     *
     * @param bufferOut An RMI protocol output stream.
     */
    public void writeConnectionHeader(final OutputStream bufferOut)
        throws IOException
    {
        // The verification byte must come first, because the peer's readConnectionHeader uses it
        // to decide whether version data follows. The version written is the current local one,
        // which after a header has been read is already the lowered version.
        bufferOut.write (PROTOCOL_VERIFICATION);
        m_localVersion.write (bufferOut);
    }


    /**
     * <p>RMIInterceptorManager that ignores all dynamic interceptors.</p>
     *
     */
    static class NullInterceptorManager implements RMIInterceptorManager
    {
        public void fireSendRequestInterceptor(LongHashMap cic, ObjectOutputStream msgOut, int command, int id)
        {}

        public boolean fireReadReplyInterceptor(LongHashMap cic, ObjectInputStream in, int id)
        {
            // The null manager reads nothing from the stream and always reports false.
            return false;
        }

        public void fireReceiveExceptionInterceptor(LongHashMap cic, int id, Throwable e)
        {}

        public void fireReceiveReplyInterceptor(LongHashMap cic, int id)
        {}

        public void fireReadRequestContextInterceptor(LongHashMap sic, ObjectInputStream in, int command, int id)
        {}

        public void fireReceiveRequestInterceptor(LongHashMap sic, int id, RMIInterceptorContext staticContext)
        {}

        public void fireSendExceptionInterceptor(LongHashMap sic, ObjectOutputStream out, int id, Throwable e)
        {}

        public void fireSendReplyInterceptor(LongHashMap sic, RMIOutputStream out, int id)
        {}

    }


    /**
     * <p>The RMI version 1.3 protocol.  This version of ORMI introduces key
     * exchange so that passwords are sent encrypted.</p>
     *
     */
    static class Version_1_3 extends Version_1_2
    {
        /**
         * The minor version identification.
         */
        private static final int MINOR_VERSION =3;


        // *** OVERRIDES:

        short getMinor () { return (MINOR_VERSION); }

        /**
         * Key exchange is reported only by 1.3, which is why disabling it in the configuration
         * selects 1.2 or lower.
         */
        boolean isKeyExchangeSupported () { return (true); }

        AbstractCredentials createCredentials () { return (new SecureCredentials ()); }
    }


    /**
     * <p>The RMI version 1.2 protocol.  This version of ORMI introduces support
     * for interceptor propagation and demarcated data stream handling.</p>
     *
     */
    static class Version_1_2 extends Version_1_0
    {
        /**
         * The number of bytes in a long.
         */
        private static final int BYTES_PER_LONG = 8;

        /**
         * The number of bits shifted for each byte read.
         * @see #read7byteLong(int, ObjectInputStream)
         */
        private static final int BITS_PER_BYTE = 8;


        // *** OVERRIDES:

        short getMinor () { return (2); }

        /**
         * 1.3 inherits this, so propagation is supported by both 1.2 and 1.3.
         */
        boolean isPropagationSupported () { return (true); }

        /**
         * Creates a discrete (demarcated) message-out.
         *
         * @param rmiTransport The rmi transport driver.
         * @param rmiConnection The ORMI connection.
         *
         * @return A message output source.
         *
         * @throws IOException
         */
        RmiTransport.MessageOut createMessageOut (final RmiTransport rmiTransport, final RMIConnection rmiConnection)
            throws IOException
        {
            // From 1.2 on, requests use demarcated messages. Both sides switch together because
            // they share the negotiated version.
            return (rmiTransport.createDiscreteMessageOut (rmiConnection));
        }


        /**
         * Allocates a new discrete message in interface for the rmi connection.
         *
         * @param rmiCommandSource The command source creating the message input source.
         * @param rmiConnection The RMI connection.
         *
         * @return A message input source.
         */
        RmiCommandSource.MessageIn getMessageIn (final RmiCommandSource rmiCommandSource, final RMIConnection rmiConnection)
            throws IOException
        {
            return (rmiCommandSource.createDiscreteMessageIn (rmiConnection));
        }


        /**
         * <p>Always returns true: every command carries a call id in this version.</p>
         */
        public boolean isCallIdRequired(final int command) {
            return (true);
        }


        /**
         * <p>Reads the call id from the stream and returns the matching queued call.</p>
         */
        public RMICall readQueuedCall (final int command, final RmiCallQueue callQueue, final ObjectInputStream objectInputStream)
            throws IOException
        {
            // Every command carries a compressed call id here, unlike 1.0, where command 52 has
            // none.
            final int id = IOUtilsJrf.readCompressedInt (objectInputStream);

            final RMICall rmiCall = callQueue.removeQueuedCall (id);

            if (m_logger.isLoggable (Level.FINEST))
                m_logger.log(
                    Level.FINEST, "callQueue id : " + id + " call object : " + rmiCall
                );

            return (rmiCall);
        }


        /**
         * Reads an integer status.
         *
         * @param command The command to read (ignored).
         * @param objectInputStream The ObjectInputStream to read from.
         * @return The status code (readByte).
         */
        public int readStatus(final int command, final ObjectInputStream objectInputStream)
            throws IOException
        {
            // Returns one byte as 0..255, or -1 at end of stream.
            return (objectInputStream.read ());
        }


        /**
         * <p>Writes an RMI call reply message to the specified message output source.</p>
         *
         * <p>The format is: the command, the call id, the data written by the reply
         * interceptors and a status code.</p>
         *
         * @param out The message output source.
         * @param command The command identification number to reply to.
         * @param callId The call id to reply to.
         * @param status The status code of the operation performed.
         * @param sic The map of server interceptor contexts.
         * @param interceptor The manager of all callbacks related to server side RMI context interceptors.
         *
         * @throws IOException
         */
        public void writeNormalResponse (
            final RMIOutputStream out, final int command, final int callId, final int status, final LongHashMap sic,
            final RMIInterceptorManager interceptor
        )
            throws IOException
        {
            // The field order is command byte, compressed call id, interceptor data, then one
            // status byte. The reading side must consume them in the same order, and the status
            // comes after anything the interceptors add.
            out.write (command);
            IOUtilsJrf.writeCompressedInt (out, callId);

            // From 1.2 on, this is the configured manager, so interceptor context data sits
            // between the call id and the status.
            interceptor.fireSendReplyInterceptor (sic, out, callId);

            out.write (status);
        }


        /**
         * <p>Reads a long value whose most significant byte is the already read status.</p>
         */
        public long readObjectResponseId (final int firstByte, final ObjectInputStream objectInputStream)
            throws IOException
        {
            return read7byteLong (firstByte, objectInputStream);
        }


        /**
         * <p>Writes the low 7 bytes of a long to an object output stream.</p>
         */
        public void writeObjectResponseId (final ObjectOutputStream out, final long id)
            throws IOException
        {
            write7byteLong (out, id);
        }


        /**
         * Reads 7 further bytes (most significant byte first) from the input stream,
         * after the given first byte.
         */
        private long read7byteLong(final int firstByte, final ObjectInputStream objectInputStream)
            throws IOException
        {
            // The status byte already read becomes the most significant byte, and seven more bytes
            // are shifted in behind it. For example, first byte 0x01 followed by 00 00 00 00 00 00
            // 02 gives 0x0100000000000002.
            long longValue = (long) firstByte;
            for (int i = 0; i < (BYTES_PER_LONG - 1); ++i){
              longValue = (longValue << BITS_PER_BYTE) | (((long) objectInputStream.read ()) & 0xffL);
            }
            return longValue;
        }


        /**
         * Writes the low 7 bytes of a long, most significant byte first.
         *
         *  @param out The object output stream to be written to.
         *  @param lv The long value to be written
         */
        private void write7byteLong(final ObjectOutputStream out, final long lv)
            throws IOException
        {
            // Only bits 55 down to 0 are written. The top byte of the id is not sent here, because
            // the reader takes it from the status byte already on the stream. For id 0x1234 the
            // bytes are 00 00 00 00 00 12 34.
            out.writeByte ((byte) (lv >>> 48));
            out.writeByte ((byte) (lv >>> 40));
            out.writeByte ((byte) (lv >>> 32));
            out.writeByte ((byte) (lv >>> 24));
            out.writeByte ((byte) (lv >>> 16));
            out.writeByte ((byte) (lv >>> 8));
            out.writeByte ((byte) (lv >>> 0));
        }
    }


    /**
     * <p>The RMI version 1.1 protocol.  This version of ORMI introduces support for alternative
     * marshalling of parameters, where arguments of type java.lang.Object are serialized
     * into a distinct buffer.</p>
     *
     */
    static class Version_1_1 extends Version_1_0
    {
        // *** OVERRIDES:

        short getMinor () { return (1); }

        /**
         * Only 1.1 uses alternative marshalling. Versions 1.2 and 1.3 extend 1.0, not 1.1, so they
         * report false and write Object parameters directly.
         */
        boolean usesAltMarshalling ()  { return (true); }

        /**
         * Parameters of type java.lang.Object are written with a length count:
         *
         * <table border=1><tr><td>4 bytes:</td><td>Size of object content in bytes</td></tr><tr><td>NBytes:</td><td>Serialized bytes of one instance of java.lang.Object</td></tr></table>
         *
         * @param type The class of object or value to be written to the stream
         * @param out The object outputstream to write out the serialized object content.
         * @param value The value to be serialized.
         *
         * @throws IOException
         *
         */
        void marshallParameter (final ObjectOutput out, final Class type, final Object value)
            throws IOException
        {
            // Only a declared type of exactly Object takes the buffered path; a subclass or
            // interface type is written straight to the shared stream. Both peers must use the
            // same declared type, or the reader meets a length where it expects an object, or the
            // reverse.
            if (type == Object.class)
                marshallParameterInMemory (out, value);
            else
                marshallParameterDirectly (out, value);
        }


        /**
         * Reads a serialized object graph from the input stream.  The length-prefixed
         * serialized content is read only for java.lang.Object parameters.
         *
         * @param in The object input stream.
         * @throws IOException
         * @throws ClassNotFoundException
         */
        Object unmarshallParameter (final ObjectInputStream in, final Class type)
            throws IOException, ClassNotFoundException
        {
            // Mirrors marshallParameter. The declared type, not the runtime class, decides whether
            // a length prefix is expected.
            if (type == Object.class)
                return unmarshallParameterInMemory (in);
            else
                return unmarshallParameterDirectly (in);
        }
    }


    /**
     * <p>The RMI version 1.0 protocol.  The version is implicitly defined with methods
     * that define how requests and responses are represented.</p>
     *
     */
    static class Version_1_0 extends Version
    {
        // *** OVERRIDES:

        /**
         * This is the ONLY instance of where a protocol MAJOR is defined.
         */
        short getMajor ()  { return (1); }

        short getMinor ()  { return (0); }

        boolean usesAltMarshalling ()  { return (false); }

        boolean isPropagationSupported ()  { return (false); }

        boolean isKeyExchangeSupported () { return (false); }

        /**
         * Simple calls underlying marshaller with no redirection.
         *
         * @param type The value type
         * @param out The object outputstream to write out the serialized object content.
         * @param value The value to be serialized.
         * @throws IOException
         *
         */
        void marshallParameter (final ObjectOutput out, final Class type, final Object value)
            throws IOException
        {
            marshallParameterDirectly (out, value);
        }


        /**
         * Simple calls underlying marshaller with no redirection.
         */
        Object unmarshallParameter (final ObjectInputStream in, final Class type)
            throws IOException, ClassNotFoundException
        {
            return unmarshallParameterDirectly (in);
        }


        /**
         * Creates (and returns) a set of basic credentials (username and password) that are to be
         * sent in clear text over the wire.
         *
         * @return A basic set of credentials.
         */
        AbstractCredentials createCredentials () {
            return (new BasicCredentials ());
        }

        /**
         * <p>Allocates a new continuous (not demarcated) message out for writing request data.</p>
         *
         * @param rmiTransport The rmi transport driver.
         * @param rmiConnection The ORMI connection.
         *
         * @return A message output source.
         *
         * @throws IOException
         */
        RmiTransport.MessageOut createMessageOut (final RmiTransport rmiTransport, final RMIConnection rmiConnection)
            throws IOException
        {
            // Versions 1.0 and 1.1 write requests as one continuous stream.
            return (rmiTransport.createContinuousMessageOut (rmiConnection));
        }


        /**
         * We return a continuous (not demarcated) message-in.
         *
         * @param rmiCommandSource The command source creating the message input source.
         * @param rmiConnection The RMI connection.
         *
         * @return A message input source.
         */
        RmiCommandSource.MessageIn getMessageIn (final RmiCommandSource rmiCommandSource, final RMIConnection rmiConnection)
            throws IOException
        {
            return (rmiCommandSource.createContinuousMessageIn (rmiConnection));
        }


        /**
         * <p>Returns false only for command 8, which carries no call id.</p>
         */
        public boolean isCallIdRequired (final int command)  {
            return (
                (command != RMIConnection.RELEASE_OBJECT) &&
                    (command != RMIConnection.RELEASE_OBJECT)
            );
        }


        /**
         * <p>Reads the call id from the stream and returns the matching queued call;
         * command 52 carries no call id and gets a fresh call.</p>
         */
        public RMICall readQueuedCall (final int command, final RmiCallQueue callQueue, final ObjectInputStream objectInputStream)
            throws IOException
        {

            // Command 52 carries no call id. Nothing is read, and a new call with id -1 is
            // returned instead of one taken from the queue.
            if (command != 52)  {
                final int id = IOUtilsJrf.readCompressedInt (objectInputStream);

                final RMICall rmiCall = callQueue.removeQueuedCall (id);

                if (m_logger.isLoggable (Level.FINEST))
                    m_logger.log(
                        Level.FINEST, "callQueue id : " + id + " call object : " + rmiCall
                    );

                return (rmiCall);

            }
            return (new RMICall(false, -1, -1));
        }


        /**
         * Reads an integer status, unless command 52 is being received.
         *
         * @param command The command being read.
         * @param objectInputStream The ObjectInputStream to read from.
         * @return The status code (readByte), or 0 for command 52.
         */
        public int readStatus (final int command, final ObjectInputStream objectInputStream)
            throws IOException
        {
            // For command 52 nothing is read and STATUS_NORMAL is returned, matching the status
            // byte that writeNormalResponse omits.
            return (
                command != 52 ?
                    objectInputStream.read() : RMIConnection.STATUS_NORMAL
            );
        }


        /**
         * <p>Writes an RMI call reply message to the specified message output source.</p>
         *
         * <p>The format is: the command, the call id, the data written by the reply
         * interceptors and a status code.  For command 52 the call id and the status
         * are omitted.</p>
         *
         * @param out The message output source.
         * @param command The command identification number to reply to.
         * @param callId The call id to reply to.
         * @param status The status code of the operation performed.
         * @param sic The map of server interceptor contexts.
         * @param interceptor The manager of all callbacks related to server side RMI context interceptors.
         *
         * @throws IOException
         */
        public void writeNormalResponse (
           final RMIOutputStream out, final int command, final int callId, final int status, final LongHashMap sic,
           final RMIInterceptorManager interceptor
        )
            throws IOException
        {
            // For command 52, only the command byte and the interceptor data are written.
            // readStatus and readQueuedCall skip the same fields for that command, so these three
            // must change together.
            out.write (command);
            
            if (command != 52) {
                IOUtilsJrf.writeCompressedInt (out, callId);
            }

            // When reached through RMIProtocol, this is always the null manager, because 1.0 and
            // 1.1 report no propagation support. As a result nothing is written here.
            interceptor.fireSendReplyInterceptor (sic, out, callId);

            if (command != 52) {
                 out.write (status);
            }

        }

        /**
         * <p>Reads a long value</p>
         */
        public long readObjectResponseId (final int firstByte, final ObjectInputStream objectInputStream)
            throws IOException
        {
            // firstByte is not used. All eight bytes of the id come from the stream after the
            // status.
            return objectInputStream.readLong();
        }


        /**
         * <p>Writes a long to an object output stream.</p>
         */
        public void writeObjectResponseId (final ObjectOutputStream out, final long id)
            throws IOException
        {
            // Eight bytes, read back by readObjectResponseId of the same version.
            out.writeLong(id);
        }

    } // -- class Version_1_0


    /**
     * <p>An RMI protocol version abstraction.  Note that the version is implicitly defined
     * with methods that define how requests and responses are represented.</p>
     *
     */
    static abstract class Version
    {
        // ***
        // *** ------------ Abstract API Defintion
        // ***

        /**
         * Obtain the major version with a method.
         */
        abstract short getMajor ();

        /**
         * Obtain the minor version with a method.
         */
        abstract short getMinor ();

        /**
         * Determines if this version uses alternative marshalling.
         */
        abstract boolean usesAltMarshalling ();

        /**
         * Determines dynamically if this version supports interceptor propagation.
         */
        abstract boolean isPropagationSupported ();

        abstract boolean isKeyExchangeSupported ();

        /**
         * Marshall a parameter.
         *
         * @param out The object outputstream to write out the serialized object content.
         * @param type The value type
         * @param value The value to be serialized.
         *
         * @throws IOException
         *
         */
        abstract void marshallParameter (final ObjectOutput out, final Class type, final Object value)
            throws IOException;

        /**
         * Unmarshall a parameter object.
         *
         * @param in The object input stream to read the parameters from
         * @param type The type of value being read.
         *
         * @throws IOException
         * @throws ClassNotFoundException
         */
        abstract Object unmarshallParameter (final ObjectInputStream in, final Class type)
            throws IOException, ClassNotFoundException;

        /**
         * Create an empty set of credentials of the kind used by this version.
         *
         * @return A set of credentials.
         */
        abstract AbstractCredentials createCredentials ();

        abstract RmiTransport.MessageOut createMessageOut(RmiTransport rmiTransport, RMIConnection rmiConnection)
            throws IOException;

        abstract RmiCommandSource.MessageIn getMessageIn (RmiCommandSource cs, RMIConnection cnxt)
            throws IOException;

        abstract boolean isCallIdRequired (int command);

        /**
         * <p>Reads a queued RMI call from a queue or objectinput stream as described by
         * the protocol for the current version.</p>
         */
        abstract RMICall readQueuedCall (final int command, final RmiCallQueue queue, final ObjectInputStream in)
            throws IOException;


        /**
         * <p>Reads the status (return code) for a given command (request or response) from an
         * (input) stream.</p>
         *
         * @param command The opcode for the command being read
         * @param in The input stream to be read from
         * @see #writeNormalResponse
         * @return The status return code read from the stream.
         */
        abstract int readStatus (final int command, final ObjectInputStream in)
            throws IOException;


        /**
         * <p>Writes a normal reply for a command to the output stream.</p>
         */
        abstract void writeNormalResponse (
            final RMIOutputStream out, final int command, final int id, final int status, final LongHashMap sic,
            final RMIInterceptorManager interceptor
        )
            throws IOException;


        /**
         * <p>Reads an object id after the status has been read.</p>
         */
        abstract long readObjectResponseId (final int firstByte, final ObjectInputStream in)
            throws IOException;


        /**
         * <p>Writes an object id to the output stream.</p>
         *
         * @param out The output stream to write to
         * @param id The id to be written
         *
         * @throws IOException
         */
        abstract void writeObjectResponseId (final ObjectOutputStream out, final long id)
            throws IOException;

        // ***
        // *** ------------ Abstract API Helpers
        // ***


        /**
         * Reads a length-prefixed serialized object; lengths above 5 MB are rejected.
         */
        static Object unmarshallParameterInMemory (final ObjectInputStream in)
            throws IOException, ClassNotFoundException
        {
            int size = in.readInt();

            // The limit is 5 * 1024 * 1024 = 5,242,880 bytes. A larger prefix is rejected before
            // any buffer is allocated.
            if (size > (5 * 1024 * 1024)) {
                throw new IOException (
                    "Unmarshall error - serialized parameter appears too long"
                );
            }

            final byte [] buffer = new byte [size];

            int pos = 0;

            // read may deliver the buffer in several chunks. The loop ends only when all size
            // bytes are in, and a size of 0 skips it and yields an empty buffer.
            while (pos < size)
            {
                int read = in.read (buffer, pos, size - pos);
                if (read < 0) {
                    throw new java.io.EOFException (
                        "EOF detected after reading " + pos + " of " + size + " bytes of serialized object"
                    );
                }
                pos += read;
            }

            // The stream must be a ClassLoaderObjectInputStreamJrf or the cast throws
            // ClassCastException. Its class loader is the one used to resolve classes found in the
            // separate buffer.
            return (
                ObjectEncoder.bytesToObject (buffer, ((ClassLoaderObjectInputStreamJrf) in).getClassLoader ())
            );
        }


        static Object unmarshallParameterDirectly (final ObjectInputStream in)
            throws IOException, ClassNotFoundException
        {
            return in.readObject ();
        }


        // ***
        // *** ------------ Concrete API Helpers
        // ***


        static Version versionCompatibleWith (
            final boolean supportObjectParameterMarshalling, final boolean supportPropagation,
            final boolean supportKeyExchange
        ) {
            // Versions are tried newest first, so the first match is the newest version whose
            // features are all allowed. With alternative marshalling on, propagation off and key
            // exchange on, 1.3 and 1.2 fail on propagation and 1.1 is chosen. With every option
            // on, 1.3 is chosen, since 1.3 does not use alternative marshalling.
            for (int i = 0; i < RMIProtocol.KNOWN_VERSIONS.length; ++i) {
                final Version version = RMIProtocol.KNOWN_VERSIONS [i];
                if (version.isCompatible (
                        supportObjectParameterMarshalling, supportPropagation, supportKeyExchange
                    )
                ) { return (version); }
            }
            // Version 1.0 reports none of the three features, so the loop always matches it at the
            // latest. This line is reached only if 1.0 is dropped from KNOWN_VERSIONS.
            return (RMIProtocol.VERSION_1_0);
        }

        /**
         * A version is rejected only when it uses a feature that is switched off. Enabling a
         * feature never excludes a version, so 1.0, which uses none, always matches.
         */
        boolean isCompatible (
            final boolean mayUseAltMarshalling, final boolean mayUsePropagation, final boolean mayUseKeyExchange
        ) { // NOTE: only disabled features can render a version incompatible
            if (
                this.usesAltMarshalling () && ! mayUseAltMarshalling
            ) { return (false); }
            if (
                this.isPropagationSupported () && ! mayUsePropagation
            ) { return (false); }

            if (
                this.isKeyExchangeSupported () && ! mayUseKeyExchange
            ) { return (false); }

            return (true);
        }

        public static Version lower (final Version v1, final Version v2) {
            // Major is compared before minor. For equal versions v1 is returned, which in
            // readConnectionHeader is the local version.
            if ( v1.getMajor () < v2.getMajor () )
                return v1;
            else if ( v1.getMajor () > v2.getMajor () )
                return v2;
            else if ( v1.getMinor () < v2.getMinor () )
                return v1;
            else if ( v1.getMinor () > v2.getMinor () )
                return v2;
            // They are equal. We just return one of them
            return v1;
        }

        /**
         * Returns a new object on every call. A null username or password is stored as an empty
         * string.
         */
        final AbstractCredentials createCredentials (final String username, final String password) {

            final AbstractCredentials credentials = createCredentials ();

            credentials.setUsername (username);
            credentials.setPassword (password);

            return (credentials);
        }


        /**
         * The credentials are of this version's kind, so the wire format read here is the one this
         * version's send writes.
         */
        final Credentials receiveCredentials (final InputStream ins, final OutputStream outs) throws IOException {
            final AbstractCredentials credentials = createCredentials ();

            credentials.receive (ins, outs);

            return (credentials);
        }

       /**
         * <p>Reads version data from an input stream.</p>
         *
         * <p>An unknown version is mapped to the latest known version.</p>
         *
         * @param ins The input stream to read version data from
         *
         * @return The RMI version corresponding to the remote protocol definition
         *
         * @throws IOException
         *
         */
        static Version read (final InputStream ins) 
            throws IOException 
        {
            // Skip the 4 magic bytes, then read:
            //Major           UINT16      Protocol major version
            //Minor           UINT16      Protocol minor version
            ins.read ();

            ins.read ();

            ins.read ();

            ins.read ();

            // The four leading bytes are read and discarded, so only the major and minor that
            // follow select the version.
            final short major = (short) IOUtilsJrf.readShort (ins);
            final short minor = (short) IOUtilsJrf.readShort (ins);

            for (int i = 0; i < RMIProtocol.KNOWN_VERSIONS.length; ++i) {
                final Version version = RMIProtocol.KNOWN_VERSIONS [i];
                if ( version.getMajor () == major && version.getMinor () == minor ) {
                    return (version);
                }
            }
           
            // A major/minor pair not in KNOWN_VERSIONS is treated as 1.3. Because the local
            // version is then lowered to the lower of the two, the effective version stays the
            // local one.
            return (LATEST_VERSION);  // Hopefully it is compatible
        }

        void write (final OutputStream bufferOut) 
            throws IOException
        {
            // Write the 4 magic bytes followed by
            // the major & minor.

            bufferOut.write ((byte) '\r');
            bufferOut.write ((byte) '\n');
            bufferOut.write ((byte) '\r');
            bufferOut.write ((byte) '\n');
            // Major then minor, each written with IOUtilsJrf.writeShort and read back with
            // IOUtilsJrf.readShort in Version.read.
            IOUtilsJrf.writeShort (bufferOut, this.getMajor ());
            IOUtilsJrf.writeShort (bufferOut, this.getMinor ());
        }


        /**
         * For internal use.
         */
        String asString () {
            // For version 1.3 this gives "1.3".
            return ( getMajor () + "." + getMinor () );
        }


        // ***
        // *** ------------ Concrete API Definition
        // ***


        /**
         * Serializes the value into a separate buffer and writes it with a length prefix.
         *
         * @param out The object outputstream to write out the serialized object content.
         * @param value The value to be serialized.
         * @throws IOException
         *
         */
        static void marshallParameterInMemory (final ObjectOutput out, final Object value)
            throws IOException
        {
            final byte buffer [] = ObjectEncoder.objectToBytes (value);

            // The layout is a four-byte length from writeInt followed by the raw serialized bytes.
            // unmarshallParameterInMemory reads exactly this shape.
            out.writeInt (buffer.length);
            out.write (buffer);
        }


        static void marshallParameterDirectly (final ObjectOutput out, final Object value)
            throws IOException
        {
            out.writeObject (value);
        }

    } // -- Version

    public interface ConnectionTypeValidation {
        public void validateConnectionType (int connectionType)
            throws RMILoginFailedException;
    }


    /**
     * Credentials whose password is encrypted with a key agreed by exchanging public keys.
     */
    static class SecureCredentials extends AbstractCredentials {

        void receive(final InputStream ins, final OutputStream outs)
            throws IOException
        {
            // The order is key exchange, then the username as plain UTF, then the counted
            // encrypted password. It must mirror send step for step.
            final ExchangingEncryptor encryptor = initializeEncryptor (ins, outs);
            super.setUsername (IOUtilsJrf.readUTF (ins));
            super.setPassword (encryptor.getDecryptedValue (readCountedBytes (ins)));
        }


        void send(final InputStream ins, final OutputStream outs)
            throws IOException
        {
            final ExchangingEncryptor encryptor = initializeEncryptor (ins, outs);
            // Only the password is encrypted. The username travels as plain UTF.
            IOUtilsJrf.writeUTF (outs, this.getUsername ());
            writeCountedBytes (outs, encryptor.getEncryptedValue (this.getPassword ()));
        }


        /**
         * Sends the local public key and reads the remote one.
         */
        private ExchangingEncryptor initializeEncryptor (final InputStream ins, final OutputStream outs)
            throws IOException
        {
            final ExchangingEncryptor encryptor = ExchangingEncryptor.create ();
            writeCountedBytes (outs, encryptor.getLocalPublicKey ());
            // Both sides send their own key before reading the peer's. Without the flush the key
            // could stay buffered, and both ends would block waiting for each other.
            outs.flush ();
            encryptor.setRemotePublicKey (readCountedBytes (ins));
            return (encryptor);
        }


        private byte [] readCountedBytes (final InputStream ins)
            throws IOException
        {
            final int length = IOUtilsJrf.readCompressedInt (ins);
            // Counts are limited to 0..65535 (0xFFFF), so a corrupt count cannot make this
            // allocate a large array.
            if (length < 0 || length > 0xFFFF) {
                throw new IOException ("Invalid key exchange length " + length);
            }
            final byte [] bytes = new byte [length];

            int count = 0;

            // read may return fewer bytes than asked for, so this loops until all length bytes
            // have arrived. End of stream raises EOFException rather than returning a short array.
            while (count < length)
            {
                int chunkSize = ins.read (bytes, count, length - count);
                if (chunkSize < 0) {
                    throw new EOFException ();
                }
                count += chunkSize;
            }

            return (bytes);
        }


        private void writeCountedBytes (final OutputStream outs, final byte [] bytes)
            throws IOException
        {
            IOUtilsJrf.writeCompressedInt (outs, bytes.length);
            outs.write (bytes);
        }
    } // class SecureCredentials


    static class BasicCredentials extends AbstractCredentials {

        /**
         * Writes the username and the password in clear text, UTF encoded.
         */
        void send(final InputStream ins, final OutputStream outs)
            throws IOException
        {
            IOUtilsJrf.writeUTF (outs, this.getUsername ());
            IOUtilsJrf.writeUTF (outs, this.getPassword ());
        }


        void receive(final InputStream ins, final OutputStream outs)
            throws IOException
        {
            super.setUsername (IOUtilsJrf.readUTF (ins));
            super.setPassword (IOUtilsJrf.readUTF (ins));
        }
    } // class BasicCredentials


    /**
     * Username and password holder; <code>null</code> values are stored as empty strings.
     */
    static abstract class AbstractCredentials implements Credentials {

        private String m_username = "";

        private String m_password = "";


        protected AbstractCredentials () {
        }


        protected AbstractCredentials (final String password, final String username) {
            setPassword (password);
            setUsername (username);
        }


        void setUsername (final String username) {
            // null becomes the empty string, so getUsername never returns null.
            m_username = (username == null ? "" : username);
        }


        void setPassword (final String password) {
            // null becomes the empty string, so getPassword never returns null.
            m_password = (password == null ? "" : password);
        }


        public String getUsername () {
            return (m_username);
        }


        public String getPassword () {
            return (m_password);
        }


        abstract void send (final InputStream ins, final OutputStream outs)
            throws IOException;


        abstract void receive (final InputStream ins, final OutputStream outs)
            throws IOException;
    } // class AbstractCredentials

} // -- class RMIProtocol
