package com.midaza.tools.util.bytecode;

/**
 * A reference to a code position. Offsets are written relative to the current position, in 16- or
 * 32-bit width, and targetHere fixes where the reference points.
 */
public interface LabelRef {
    /**
     * Set a non-jump instruction operand to the offset between the current and
     * the target location. The offset is set in relationship to the current
     * position.
     * 
     * @param pos
     *            position in the byte code array where the operand begins
     * @param index
     *            operand number to change
     * @returns the operand index after the word
     */
    public int setOffset16(int pos, int index);

    /**
     * Set a non-jump instruction operand to the offset between the current and
     * the target location. The offset is set in relationship to the current
     * position.
     * 
     * @param pos
     *            position in the byte code array where the operand begins
     * @param index
     *            operand number to change
     * @returns the operand index after the word
     */
    public int setOffset32(int pos, int index);

    /**
     * Set the target of this label to this place
     * 
     * @param pos
     *            position in the byte code array
     */
    public void targetHere(int pos);
}
