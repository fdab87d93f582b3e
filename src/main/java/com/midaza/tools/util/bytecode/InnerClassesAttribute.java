package com.midaza.tools.util.bytecode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Parses an InnerClasses attribute body: a u2 count followed by four u2 values per entry, so info
 * holds 2 + 8n bytes.
 */
public class InnerClassesAttribute {
    class ClassEntry {
        // next 4 vars are just as in JVMS
        public int innerInfoIndex;

        public int outerInfoIndex;

        public int innerNameIndex;

        public int innerAccessFlags;
    }

    // reference to constant pool, to get info out
    private ConstantPool pool;
    private int numClasses;
    private ClassEntry[] classEntries; // the real meat of the attribute

    public InnerClassesAttribute(ConstantPool pool, byte[] info)
            throws IOException {

        int i;

        // Set the constant pool parameter
        this.pool = pool;

        // Initialize the InputStream and read the attribute data
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(info));

        // readShort sign-extends, so a count of 32768 or more reads as negative.
        numClasses = (in.readShort());
        classEntries = new ClassEntry[numClasses];

        for (i = 0; i < numClasses; i++) {
            classEntries[i] = new ClassEntry();
            classEntries[i].innerInfoIndex = (in.readUnsignedShort());
            classEntries[i].outerInfoIndex = (in.readUnsignedShort());
            classEntries[i].innerNameIndex = (in.readUnsignedShort());
            classEntries[i].innerAccessFlags = (in.readUnsignedShort());
        }

    }

    /**
     * Returns the flags of the first entry whose inner name string equals the argument.
     */
    public int getAccessFlags(String qualifiedClassName) {
        for (int i = 0; i < numClasses; i++) {
            if (pool.idxUTF8(classEntries[i].innerNameIndex).equals(
                    qualifiedClassName))
                return classEntries[i].innerAccessFlags;
        }
        // No entry matched.
        return -1;
    }

    ClassEntry getEntry(int index) {
        return classEntries[index];
    }

    public int getNumClasses() {
        return numClasses;
    }

}
