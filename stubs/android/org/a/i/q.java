package org.a.i;

import org.a.g.b_2;
import org.minidns.edns.EdnsOption;
import org.minidns.record.OPT;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the data of an OPT record under its generated name, handing on to minidns' OPT.
 */
public class q {
    final OPT opt;

    public q(List<b_2> options) {
        List<EdnsOption> ednsOptions = new ArrayList<>();
        for (b_2 option : options)
            ednsOptions.add(option.option);
        opt = new OPT(ednsOptions);
    }
}
