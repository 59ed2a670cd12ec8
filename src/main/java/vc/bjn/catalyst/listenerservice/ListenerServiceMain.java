package vc.bjn.catalyst.listenerservice;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.listenerservice.config.exchange.ExchangeClientPool;
import vc.bjn.catalyst.listenerservice.listener.AbstractListener;
import vc.bjn.catalyst.listenerservice.listener.AmqpFailureHandler;
import vc.bjn.catalyst.listenerservice.listener.AmqpListener;
import vc.bjn.catalyst.listenerservice.listener.WebStompListener;

/**
 * Starts the listener service: reads the settings (first argument, default ./config.properties),
 * builds the Spring context, listens, and waits until {@link #interrupt()} is called.
 */
public final class ListenerServiceMain {

    private static final CountDownLatch STOP = new CountDownLatch(1);

    private ListenerServiceMain() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(args.length > 0 ? args[0] : "config.properties"))) {
            settings.load(reader);
        }
        AnnotationConfigApplicationContext context = createContext(settings);
        context.getBean(AbstractListener.class).listen();
        STOP.await();
        context.close();
        System.exit(1);
    }

    /**
     * Wakes the main thread, which closes the context and exits with status 1.
     */
    public static void interrupt() {
        STOP.countDown();
    }

    /**
     * Builds the context over the project's packages with only the listener in use: the STOMP
     * listener when ws.uri is set, else the AMQP listener and its failure handler.
     */
    public static AnnotationConfigApplicationContext createContext(Properties settings) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("config", settings));
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context);
        if (StringUtils.hasText(settings.getProperty("ws.uri"))) {
            scanner.addExcludeFilter(new AssignableTypeFilter(AmqpListener.class));
            scanner.addExcludeFilter(new AssignableTypeFilter(AmqpFailureHandler.class));
        } else {
            scanner.addExcludeFilter(new AssignableTypeFilter(WebStompListener.class));
        }
        scanner.scan("vc.bjn.catalyst");
        if (StringUtils.hasText(settings.getProperty("calendar.exchange.url"))) {
            context.registerBean(ExchangeClientPool.class);
        }
        context.refresh();
        return context;
    }
}
