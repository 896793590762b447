/*
 * Mutable holder that pairs an input stream with a flag marking the response as secure, read and
 * written through plain accessors.
 */
package app.response;

import java.io.InputStream;

public final class ResponseStream {
    /**
     * Null until setStream is called.
     */
    private InputStream stream;
    /**
     * False by default until setSecure changes it.
     */
    private boolean     secure;
    
    public final InputStream    getStream                       (){ return this.stream; }
    public final void           setStream   (InputStream stream){ this.stream = stream; }
    
    public final boolean        getSecure                       (){ return this.secure; }
    public final void           setSecure   (boolean isSecureResponse){ this.secure = isSecureResponse; }
}
