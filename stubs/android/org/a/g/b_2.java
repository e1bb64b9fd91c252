package org.a.g;

import org.minidns.edns.EdnsOption;

/**
 * Stand-in for an EDNS option under its generated name, holding minidns' EdnsOption.
 */
public class b_2 {
    public final EdnsOption option;

    b_2(EdnsOption option) {
        this.option = option;
    }

    @Override
    public String toString() {
        return option.toString();
    }
}
