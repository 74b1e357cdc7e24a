// 替代 sunyu toolkit 包内重定位的 Spring 类 org.springframework.util.concurrent.ListenableFutureCallback
package kafka.producer.org.springframework.util.concurrent;

public interface ListenableFutureCallback<T> {
    void onSuccess(T result);

    void onFailure(Throwable ex);
}
