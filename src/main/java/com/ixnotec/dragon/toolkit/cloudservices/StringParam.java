/*
 * Keeps a named text value and hands both to the command context's text sender when a transaction
 * sends its params.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * A text parameter.
 */
public class StringParam extends Param {

    final String _value;

    public StringParam(String key, String value) {
        super(key);
        _value = value;
    }

    @Override
    void send(CommandContext ctx) throws Exception {
        ctx.sendTextParam(key, _value);
    }
}
