/*
 * Sets up logback in code instead of from a file, attaching a console appender and a rolling file
 * appender to the root logger at INFO. Both appenders share one pattern layout, which is built and
 * started first. The file appender's rolling policy is linked to the appender and started before
 * it. Log files go under the loggingDir system property, which DefineDir's static block sets when
 * DefineDir is first constructed here.
 */
package com.pelbevia.client.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.Configurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.spi.ContextAwareBase;
import ch.qos.logback.core.status.NopStatusListener;
import ch.qos.logback.core.status.StatusManager;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.util.OptionHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicConfigurator extends ContextAwareBase implements Configurator {
    private static Logger log = LoggerFactory.getLogger(BasicConfigurator.class);

    public BasicConfigurator() {
    }

    public void configure(LoggerContext lc) {
        System.out.println("[Read logback configuration class] Read starts.");
        this.addInfo("Setting up manual configuration.");
        // Creating the first DefineDir runs its static block, which sets the loggingDir system
        // property. The ${loggingDir} substitution below can only resolve from that property
        // because it runs later; the object stored here is not a context property.
        lc.putObject("loggingDir", new DefineDir());
        StatusManager sm = lc.getStatusManager();
        // Adds a status listener that discards logback's internal status messages.
        sm.add(new NopStatusListener());
        PatternLayout layout = new PatternLayout();
        // Pads the level to five characters and abbreviates the logger name to at most 50
        // characters.
        layout.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{50} - %msg%n");
        layout.setContext(lc);
        // The layout must be started before either appender formats an event with it.
        layout.start();
        ConsoleAppender<ILoggingEvent> appender = new ConsoleAppender();
        appender.setContext(lc);
        appender.setName("console");
        LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder();
        encoder.setContext(lc);
        encoder.setLayout(layout);
        appender.setEncoder(encoder);
        appender.start();
        SizeAndTimeBasedFNATP sizeAndTimeBasedFNATP = new SizeAndTimeBasedFNATP();
        // Within one day, when the active file reaches 20MB, the %i index goes up, so
        // .log.<day>-0.log is followed by .log.<day>-1.log.
        sizeAndTimeBasedFNATP.setMaxFileSize(FileSize.valueOf("20MB"));
        TimeBasedRollingPolicy timeBasedRollingPolicy = new TimeBasedRollingPolicy();
        timeBasedRollingPolicy.setContext(lc);
        // The file name pattern rolls daily, so seven periods means seven days of archives; the
        // 100MB total cap then removes the oldest archives first.
        timeBasedRollingPolicy.setMaxHistory(7);
        timeBasedRollingPolicy.setFileNamePattern(OptionHelper.substVars("${loggingDir}/tlq-client.log.%d{yyyy-MM-dd}-%i.log", lc));
        timeBasedRollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy(sizeAndTimeBasedFNATP);
        timeBasedRollingPolicy.setTotalSizeCap(FileSize.valueOf("100MB"));
        RollingFileAppender rollingFileAppender = new RollingFileAppender();
        rollingFileAppender.setContext(lc);
        rollingFileAppender.setName("rollingFile");
        rollingFileAppender.setLayout(layout);
        rollingFileAppender.setRollingPolicy(timeBasedRollingPolicy);
        // The policy reads its parent appender when it starts, so the parent link comes before
        // start() and the policy starts before the appender.
        timeBasedRollingPolicy.setParent(rollingFileAppender);
        timeBasedRollingPolicy.start();
        rollingFileAppender.start();
        // "ROOT" returns the root logger, so every logger that inherits its level drops DEBUG and
        // TRACE events.
        ch.qos.logback.classic.Logger root = lc.getLogger("ROOT");
        root.setLevel(Level.INFO);
        root.addAppender(appender);
        root.addAppender(rollingFileAppender);
        System.out.println("[Read logback configuration class] Read finished.");
    }
}
