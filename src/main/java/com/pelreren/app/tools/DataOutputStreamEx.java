/*
 * Adds array and boolean helpers to DataOutputStream; a boolean is written as one byte, 1 or 0,
 * which DataInputStreamEx reads back.
 */
package com.pelreren.app.tools;

import java.io.DataOutputStream;
import java.io.OutputStream;

public class DataOutputStreamEx extends DataOutputStream {
    public DataOutputStreamEx(OutputStream out) {
        super(out);
    }

    /**
     * Writes size ints in order; an I/O error silently ends the loop, leaving the rest unwritten.
     */
    public void writeInt(int data[], int size) {
        try {
            for(int i=0; i<size; i++) {
                this.writeInt(data[i]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Overloads writeByte(int); the call below goes to the inherited int version.
     */
    public void writeByte(boolean b) {
        int i = b ? 1 : 0;
        try {
            this.writeByte(i);
        } catch (Exception e) {
        }
    }

    public void write(boolean[] data, int size) {
        for(int i=0; i<size; i++) {
            writeByte(data[i]);
        }
    }
}
