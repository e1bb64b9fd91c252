package org.a.d;

import org.minidns.dnsmessage.Question;

/**
 * Stand-in for a DNS question under its generated name, holding minidns' Question.
 */
public class b_2 {
    private final Question question;

    public b_2(Question question) {
        this.question = question;
    }

    @Override
    public String toString() {
        return question.toString();
    }
}
