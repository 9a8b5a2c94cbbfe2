/*
 * A string parameter that is sent through the command context as a choice parameter rather than a
 * plain string.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

public class ChoiceParam extends StringParam {

    public ChoiceParam(String key, String value) {
        super(key, value);
    }

    @Override
    void send(CommandContext ctx) throws Exception {
        ctx.sendChoiceParam(key, _value);
    }
}
