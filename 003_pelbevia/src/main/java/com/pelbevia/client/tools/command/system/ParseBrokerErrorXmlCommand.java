/*
 * Looks up a system error number locally, with no server call, and prints its Chinese and English
 * messages. execute passes the -e value to XmlParser.parserErrorXml and treats a null or empty
 * result as an unknown number.
 */
package com.pelbevia.client.tools.command.system;

import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.utils.XmlParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

import java.util.Properties;

/**
 * @Description ：错误信息解析的本地方法
 */
public class ParseBrokerErrorXmlCommand implements SubCommand {
    @Override
    public String commandName() {
        return "queryError";
    }

    @Override
    public String commandDesc() {
        return "specify the error number to query the system error information.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // A fresh Options replaces the argument, leaving only -h and the required -e.
        options = new Options();
        Option opt =new Option("h", "help", false, "Print help");
        opt.setRequired(false);
        options.addOption(opt);
        opt =
                new Option("e", "errorNo", true, "system error number.eg: 1");
        opt.setRequired(true);
        options.addOption(opt);
        return options;
    }

    @Override
    public void execute(final CommandLine commandLine, final Options options, RPCHook rpcHook) {
        String errorNo =commandLine.getOptionValue('e').trim();
        Properties properties = XmlParser.parserErrorXml(errorNo);
        if (properties == null || properties.isEmpty()) {
            System.out.printf("%n system errorNo[ %s ] not exist.%n%n",errorNo);
            return;
        }
        // The zh_CN and en_US entries are read as keys of the returned Properties and trimmed
        // before printing.
        System.out.printf("%n  errorNo:[ %s ] %n infoZhCN:[ %s ] %n infoEnUS:[ %s ] %n%n",errorNo, properties.get("zh_CN").toString().trim(),properties.get("en_US").toString().trim());
    }
}
