package org.a.g;

import org.minidns.edns.EdnsOption;

/**
 * Stand-in for an EDNS option of a given code under its generated name, made by minidns.
 */
public class d_2 extends b_2 {

    private d_2(EdnsOption option) {
        super(option);
    }

    /** The option with this code and these data bytes. */
    public static b_2 a(int optionCode, byte[] data) {
        return new d_2(EdnsOption.parse(optionCode, data));
    }
}
