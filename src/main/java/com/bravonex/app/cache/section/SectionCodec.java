package com.bravonex.app.cache.section;

/**
 * 项目备份各部分编解码器的基类。
 */
public abstract class SectionCodec {
}
