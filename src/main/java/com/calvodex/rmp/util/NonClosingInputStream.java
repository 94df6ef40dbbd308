/*
 * Wraps an input stream so close() does nothing, letting code that closes what it reads, such as a
 * try-with-resources block, leave the underlying stream open; closeStream() is the call that
 * actually closes it.
 */
package com.calvodex.rmp.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NonClosingInputStream extends FilterInputStream {
 
    public NonClosingInputStream(InputStream it) {
        super(it);
    }
 
    public void close() throws IOException {
    }
    
    public void closeStream() {
        try{
            in.close();
        }catch(IOException ex){
            ex.printStackTrace();
        }
    }
    
}
