/*
 * Process-wide event bus: post pushes any object into one PublishSubject, and observe returns that
 * stream filtered to events of a given class, subclasses included. Subscribers get only events
 * posted after they subscribe.
 */
package com.bravonex.baselib.bus;

import io.reactivex.Observable;
import io.reactivex.subjects.Subject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 发布订阅模式
 */
public class RxBus {
    private final Subject<Object> subject = io.reactivex.subjects.PublishSubject.create();
    private final Map<Class<?>, Object> typeCache = new ConcurrentHashMap<>();

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built bus to other
     * threads.
     */
    private static volatile RxBus instance;

    public static RxBus getInstance() {
        if (instance == null) {
            synchronized(RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    public void post(Object event) {
        subject.onNext(event);
    }

    public <T> Observable<T> observe(Class<T> eventType) {
        return subject.ofType(eventType);
    }
}
