package org.fenvavia.jce.fastparser;

/**
 * A DER value inside the parsed array: where its content starts and how long the content is.
 */
public class Item {
    public int offset;
    public int length;

    public Item(int offset, int length) {
        this.offset = offset;
        this.length = length;
    }

    /** Where the next value starts. */
    int end() {
        return offset + length;
    }
}
