/*
 * Adds array and boolean helpers to DataInputStream, reading big-endian ints and one byte per
 * boolean.
 */
package com.pelreren.app.tools;

import java.io.DataInputStream;
import java.io.InputStream;

public class DataInputStreamEx extends DataInputStream {
    public DataInputStreamEx(InputStream in) {
        super(in);
    }

    /**
     * Errors such as end of stream are swallowed, so elements after the failure keep their old
     * values.
     */
    public void readInt(int[] data, int size) {
        try {
            for(int i=0; i<size; i++) {
                data[i] = this.readInt();
            }
        } catch (Exception e) {
        }
    }

    public void read(boolean[] data, int size) {
        try {
            for(int i=0; i<size; i++) {
                // Any nonzero byte reads as true.
                data[i] = this.readByte()==0 ? false : true;
            }
        } catch (Exception e) {
        }
    }
}
