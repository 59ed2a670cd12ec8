package vc.bjn.catalyst.listenerservice.config.exchange;

/**
 * Present as a bean only when calendar.exchange.url is set; its presence makes the listener also
 * bind the enterprise's Exchange poll topic.
 */
public class ExchangeClientPool {
}
