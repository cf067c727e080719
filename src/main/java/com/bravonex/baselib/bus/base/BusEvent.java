package com.bravonex.baselib.bus.base;

/**
 * 事件定义
 */
public class BusEvent {
}
