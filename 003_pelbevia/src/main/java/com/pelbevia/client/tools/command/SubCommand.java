/*
 * Contract for one admin subcommand: it supplies a name, an optional alias and a description, adds
 * its own options to a shared Options object, and runs against the parsed CommandLine with an
 * optional RPCHook.
 */
package com.pelbevia.client.tools.command;

import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public interface SubCommand {
    public String commandName();

    /**
     * The default of null means "no alias", so any caller comparing aliases has to null-check
     * first.
     */
    default public String commandAlias() {
        return null;
    }

    public String commandDesc();

    public Options buildCommandlineOptions(final Options options);

    public void execute(final CommandLine commandLine, final Options options, RPCHook rpcHook) throws SubCommandException, TLQClientException;
}
