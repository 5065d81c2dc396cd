package oracle.oc4j.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  Use this class to wrap your InputStreams and OutputStreams
 *  to print a hexadecimal representation of the data traveling
 *  through those pipes.
 */
public class HexDisplayJrf {


        // -------------------------------------------------------------------------
        // MEMBERS
        // -------------------------------------------------------------------------

            /**
             *  A buffered input stream which prints the bytes obtained from each
             *  array read in hexadecimal format.
             */
            private static class HexDisplayInputStream extends BufferedInputStream {

                // -------------------------------------------------------------------------
                // FEATURES
                // -------------------------------------------------------------------------

                    public HexDisplayInputStream( InputStream stream ) {
                        super( stream );
                    }

                // -------------------------------------------------------------------------
                // METHODS
                // -------------------------------------------------------------------------

                    public synchronized int read( byte[] b, int off, int len )
                            throws IOException {
                        // Only this array read is overridden. Single-byte read() calls pass
                        // through without being dumped.
                        int numRead = super.read( b, off , len );

                        // Returns -1 (end of stream) and 0 unchanged without printing anything.
                        if ( numRead <= 0 )
                            return numRead;

                        HexBuffer display = new HexBuffer();

                        for ( int i = 0; i < numRead; i++ ) {
                            // Only the newly filled range b[off..off+numRead) is dumped, not the
                            // whole array.
                            display.addByte( b[i+off] );
                        }

                        // The dump starts on its own line because HexBuffer's text begins with a
                        // newline.
                        System.out.println( "Read in (" + numRead +" bytes):" +
                            display );

                        return numRead;
                    }
        }

        // -------------------------------------------------------------------------
        // HexDisplayOutputStream
        // -------------------------------------------------------------------------
        /**
         *  A stream which prints all bytes written to the output
         *  stream in hexidecimal format.  In general, this class is
         *  not used directly, but instead built via the
         *  HexDisplayJrf.wrap() method.
         *
         *  @see HexDisplayJrf#wrap( java.io.OutputStream )
         */

            private static class HexDisplayOutputStream extends OutputStream {

                // -------------------------------------------------------------------------
                // MEMBERS
                // -------------------------------------------------------------------------

                    private HexBuffer m_display = new HexBuffer();
                    private OutputStream m_stream;

                // -------------------------------------------------------------------------
                // FEATURES
                // -------------------------------------------------------------------------

                    /*
                     * Construct a HexDisplayOutputStream which will write all of its
                     * bytes to the passed in OutputStream, as well as create a
                     * hex representation of them.
                     */
                    public HexDisplayOutputStream( OutputStream stream ) {
                        m_stream = stream;
                    }

                    public void flush() throws IOException {
                        m_stream.flush();
                        System.out.println( "flushing output stream:" + m_display );

                        // A fresh buffer means each dump shows only the bytes written since the
                        // previous flush.
                        m_display = new HexBuffer();
                    }

                    public void close() throws IOException {
                        // The underlying stream is closed before the pending bytes are printed. If
                        // close() throws, nothing is printed.
                        m_stream.close();
                        // m_display is not reset here, and close() does not call flush(). Bytes
                        // already shown by an earlier flush are not repeated.
                        System.out.println( "closing output stream:" + m_display );
                    }

                    public void write( int b ) throws IOException {
                        // The byte is recorded before it is forwarded, so it appears in the dump
                        // even if the underlying write throws.
                        m_display.addByte( (byte)b );
                        m_stream.write( b );
                    }
        }


        // -------------------------------------------------------------------------
        // PUBLIC
        // -------------------------------------------------------------------------

            /**
             *  Add a stream filter to the inputstream specified. Future array
             *  reads from this stream result in a "Hexdump" written to stdout.
             */

            public static InputStream wrap( InputStream inputstream ) {
                  return new HexDisplayJrf.HexDisplayInputStream( inputstream );
            }

            /**
             *  Add a stream filter to the outputstream specified. Future writes
             *  to this stream result in a "Hexdump" written to stdout.
             */

            public static OutputStream wrap( OutputStream outputstream ) {
                return new HexDisplayOutputStream( outputstream );
            }

            /**
             *  Returns a string HEX representation of a byte array.
             *
             *  @param  bytes  the byte array to convert to HEX.
             *  @return The string representation of the passed in byte array
             */

            public static String format( byte[] bytes ) {

                HexBuffer display = new HexBuffer();

                // A null array throws NullPointerException. An empty array returns just the
                // leading newline.
                for ( int i = 0; i < bytes.length; i++ ) {
                    display.addByte( bytes[i] );
                }

                return display.toString();

            }

        // -------------------------------------------------------------------------
        // INNER CLASSES
        // -------------------------------------------------------------------------

            public static class HexBuffer {

                // -------------------------------------------------------------------------
                // MEMBERS
                // -------------------------------------------------------------------------

                    private StringBuffer m_buffer = new StringBuffer( "\n" );
                    /**
                     * The 32 here must match the 32 in the padding loop and the 4 (32 / 8) group
                     * separators in formatBytes().
                     */
                    private byte[] _bytes = new byte[32];
                    private int _count;

                // -------------------------------------------------------------------------
                // FEATURES
                // -------------------------------------------------------------------------

                    /**
                     * Returns a HEX representation of the bytes buffered so far.
                     * Any pending bytes are formatted into the string buffer first.
                     *
                     * @see Object#toString()
                     */
                    public String toString() {
                        // Formatting here empties the pending bytes. Calling toString() twice in a
                        // row gives the same text. Bytes added after the call start a new line
                        // rather than joining the partial one.
                        if ( _count != 0 )
                            formatBytes();

                        return m_buffer.toString();
                    }

                // -------------------------------------------------------------------------
                // METHODS
                // -------------------------------------------------------------------------

                    void addByte( byte b ) {
                        // A line is only formatted once all 32 slots are full and another byte
                        // arrives. A full or partial last line stays pending until toString().
                        if ( _count == _bytes.length )
                            formatBytes();

                        _bytes[_count++] = b;
                    }

                    private void formatBytes() {
                        for ( int i=0; i < _count; i++ ) {
                            formatOneByte( _bytes[i] );

                            // Adds a space after every 8th byte. A full line has 4 such
                            // separators.
                            if ( (i % 8) == 7 )
                                m_buffer.append( ' ' );
                        }

                        // Pad the missing hex digits with two spaces each

                        for ( int i=_count; i<32; i++ )
                            m_buffer.append( "  " );

                        // Pad the missing group separators

                        for ( int i=_count/8; i<4; i++ )
                            m_buffer.append( ' ' );

                        // A line is always 64 hex columns plus 4 separators wide before this gap.
                        // For example, 10 bytes give 20 digits, 1 separator, 22 * 2 = 44 padding
                        // spaces and 3 padding separators, which is 68 characters. This keeps the
                        // text column aligned.
                        m_buffer.append( "  " );

                        // Replace bytes below 32 with NUL
                        for ( int i=0; i<_count; i++ ) {
                            // Bytes are signed, so this also catches values 128 to 255 (negative
                            // here), not just control characters. Overwriting _bytes is fine
                            // because _count is reset below, so these bytes are never used again.
                            if ( _bytes[i] < 32 )
                                _bytes[i] = '\0';
                        }

                        // Decodes with the platform default charset. The text column can differ
                        // between machines for bytes 32 to 127 outside ASCII-compatible charsets.
                        m_buffer.append(  new String( _bytes, 0, _count ) );

                        m_buffer.append( '\n' );

                        _count = 0;
                    }

                    private void formatOneByte( byte aByte ) {
                        // The mask turns the signed byte into 0..255, so toHexString never
                        // produces the "ffffff.." form of a negative int.
                        int value = aByte & 0xff;

                        // toHexString drops leading zeros, so values below 16 are padded to two
                        // digits.
                        if ( value < 16 )
                            m_buffer.append( '0' );

                        m_buffer.append( Integer.toHexString( value ) );
                    }

            }
}
