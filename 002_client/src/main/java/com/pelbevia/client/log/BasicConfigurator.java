/*
 * Builds the logback setup in code when logback hands a LoggerContext to this Configurator. One
 * pattern layout is shared by a console appender and a size- and date-rolling file appender, and
 * both are attached to the ROOT logger at INFO. Registering DefineDir first fixes the log
 * directory, because the file name pattern later reads the loggingDir system property that
 * DefineDir's static block sets. Each component is given the context and started before it is
 * attached.
 */
package com.pelbevia.client.log;

import com.pelbevia.logback.classic.Level;
import com.pelbevia.logback.classic.LoggerContext;
import com.pelbevia.logback.classic.PatternLayout;
import com.pelbevia.logback.classic.spi.Configurator;
import com.pelbevia.logback.classic.spi.ILoggingEvent;
import com.pelbevia.logback.core.ConsoleAppender;
import com.pelbevia.logback.core.encoder.LayoutWrappingEncoder;
import com.pelbevia.logback.core.rolling.RollingFileAppender;
import com.pelbevia.logback.core.rolling.SizeAndTimeBasedFNATP;
import com.pelbevia.logback.core.rolling.TimeBasedRollingPolicy;
import com.pelbevia.logback.core.spi.ContextAwareBase;
import com.pelbevia.logback.core.status.NopStatusListener;
import com.pelbevia.logback.core.status.StatusListener;
import com.pelbevia.logback.core.status.StatusManager;
import com.pelbevia.logback.core.util.FileSize;
import com.pelbevia.slf4j.Logger;
import com.pelbevia.slf4j.LoggerFactory;

/**
 * 以代码方式配置logback：控制台输出与按日期和大小滚动的文件输出
 */
public class BasicConfigurator extends ContextAwareBase implements Configurator {
    private static Logger log = LoggerFactory.getLogger(BasicConfigurator.class);

    @Override
    public void configure(LoggerContext lc) {
        System.out.println("【读取logback配置类】读取开始.");
        addInfo("Setting up manual configuration.");

        // 注册DefineDir，其静态块会设置loggingDir系统属性
        lc.putObject("loggingDir", new DefineDir());

        // Registering a no-op status listener makes logback discard its own internal status
        // messages instead of printing them.
        StatusListener statusListener = new NopStatusListener();
        StatusManager sm = lc.getStatusManager();
        sm.add(statusListener);

        // %-5level pads the level to five characters, so INFO is followed by one space.
        // %logger{50} shortens logger names to about 50 characters.
        final String logPattern = "%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{50} - %msg%n";

        // 创建PatternLayout对象,它也是logback组件,负责format日志内容
        PatternLayout layout = new PatternLayout();
        layout.setPattern(logPattern);
        layout.setContext(lc);
        layout.start();

        // 此处定义console的日志输出
        // 负责写日志的组件,它需要包含一个Layout
        ConsoleAppender<ILoggingEvent> ca = new ConsoleAppender<>();
        ca.setContext(lc);
        ca.setName("console");
        // 设置上面创建的layout
        LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder<>();
        encoder.setContext(lc);
        encoder.setLayout(layout);
        ca.setEncoder(encoder);
        ca.start();

        SizeAndTimeBasedFNATP triggerPolicy = new SizeAndTimeBasedFNATP();
        // Together with %i in the file name pattern, a day's log moves to the next index each time
        // the file passes 10MB, so one day can produce ...-0.log, then ...-1.log.
        triggerPolicy.setMaxFileSize(FileSize.valueOf("10MB"));

        // 设置滚动策略
        TimeBasedRollingPolicy rollingPolicy = new TimeBasedRollingPolicy();
        // Seven rollover periods are kept, and because the date token is daily, that means seven
        // days of files.
        rollingPolicy.setMaxHistory(7);
        // The directory comes from the loggingDir system property that DefineDir's static block sets.
        rollingPolicy.setFileNamePattern(System.getProperty("loggingDir") + "/tlq-client.log.%d{yyyy-MM-dd}-%i.log");
        rollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy(triggerPolicy);

        // 设置RollingFileAppender
        RollingFileAppender fileAppender = new RollingFileAppender();

        fileAppender.setContext(lc);
        fileAppender.setName("rollingFile");
        // 使用PatternLayout对输出进行格式化
        fileAppender.setLayout(layout);

        // 设置滚动策略
        fileAppender.setRollingPolicy(rollingPolicy);
        rollingPolicy.setContext(lc);
        // The policy is linked to its parent appender and started before fileAppender.start, so
        // the appender starts with a ready rolling policy.
        rollingPolicy.setParent(fileAppender);
        rollingPolicy.start();
        fileAppender.start();

        // lc.getLogger returns logback's Logger, held here through the slf4j interface, hence the
        // casts. At INFO, DEBUG events are dropped unless a child logger sets its own level.
        Logger ROOT_LOGGER = lc.getLogger("ROOT");
        ((com.pelbevia.logback.classic.Logger) ROOT_LOGGER).setLevel(Level.INFO);
        ((com.pelbevia.logback.classic.Logger) ROOT_LOGGER).addAppender(ca);
        ((com.pelbevia.logback.classic.Logger) ROOT_LOGGER).addAppender(fileAppender);

        System.out.println("【读取logback配置类】读取完毕.");
    }
}
