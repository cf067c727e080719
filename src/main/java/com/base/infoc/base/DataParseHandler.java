/*
 * Builds binary report packets for analytics events from ContentValues. A single shared instance
 * holds an event-format table, the format of the common fields and a shared `values` map of common
 * field values. `loadCommonFields` picks the common-fields format out of the table and merges
 * client common values. `encodeEvent` writes fixed-layout built-in events by numeric id, while
 * `encodeNamedEvent` serializes by a format looked up by name. Both hand their bytes to
 * `wrapPacket`, which prepends the serialized common fields and a 13-byte header carrying length,
 * source type and a CRC32.
 */
package com.base.infoc.base;

import android.content.ContentValues;

import com.base.infoc.InfocClient;
import com.base.infoc.c.EventFormat;
import com.base.infoc.e.ByteUtils;
import com.base.infoc.e.EventSerializer;
import com.base.infoc.e.LogUtils;
import com.base.infoc.e.LookupMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * 解析数据，结构化进行修改
 */
public class DataParseHandler {


    /**
     * Maps event names to their formats; the common-fields format is also stored here under
     * `publicName`. While null, named events cannot be encoded and `loadCommonFields` skips the
     * lookup.
     */
    LookupMap<String, EventFormat> eventTable;
    /**
     * Null makes `wrapPacket` fall back to the preset common fields instead of serializing
     * `values`.
     */
    private EventFormat commonFields;

    /**
     * Written as a 4-byte int into every packet header.
     */
    public int sourceType;

    /**
     * Serialized with `commonFields` into every packet, and `wrapPacket` writes timestamps into
     * it; it must be assigned before `mergeValues`, `loadCommonFields` or `wrapPacket` runs.
     */
    public ContentValues values;

    public String publicName;
    /**
     * While false, the load and encode methods throw in debug builds and otherwise log and return
     * without doing anything.
     */
    public boolean initialized = false;

    private static DataParseHandler instance;

    private DataParseHandler() {

    }

    /**
     * Creates the instance lazily, rechecking under the class lock so two racing first calls build
     * only one object.
     */
    public static DataParseHandler getInstance() {
        if( instance== null){
            synchronized (DataParseHandler.class){
                if( instance== null){
                    instance = new DataParseHandler();
                }
            }
        }

        return instance;
    }

    /**
     * merge已添加项到values
     */
    public final void mergeValues(ContentValues contentValues) {
        // Keys already present are overwritten by the incoming values.
        values.putAll(contentValues);
    }

    /**
     * 加载公共字段信息
     */
    public final void loadCommonFields() {

        if (!initialized) {
            if (LogUtils.debug) {
                throw new RuntimeException("init fail ,please check !");
            }
            LogUtils.error("DataParseHandler ,initJsonData fail");
            return;
        }

        if (eventTable != null) {
            // May yield null when `publicName` is not in the table; packets then carry the preset
            // common fields.
            commonFields = eventTable.get(publicName);
            if (commonFields == null) {
                LogUtils.warn("公共字段获取为空，请检查时是否放入.dat文件，或者init时传入的publicName是否正确，如果只使用分析功能，不上报数据，可以忽略该条日志");
            }
            InfocClient.getInstance().onCommonFieldsLoaded();
        }

        // Adds the client's common values to `values` so they are serialized with every later
        // packet.
        if (InfocClient.isSessionFieldsEnabled()) {
            values.putAll(InfocClient.getInstance().getCommonValues());
        }
    }


    /**
     * 数据序列化，根据事件类型构造事件序列化数据
     *
     * @param eventId  事件类型
     * @param dataValues 数据
     * @return 序列化后的二进制数据
     */
    public final byte[] encodeEvent(int eventId, ContentValues dataValues) {

        if (!initialized) {
            if (LogUtils.debug) {
                throw new RuntimeException("init fail ,请确保初始化后调用上报接口 !");
            }
            LogUtils.error("DataParseHandler ,initJsonData fail");
            return null;
        }

        byte[] result;

        try {
            ByteArrayOutputStream eventBytes = new ByteArrayOutputStream();

            // Every built-in event starts with its id as 2 bytes; for example id 83 is written as
            // a short, and ids above 32767 wrap when cast.
            eventBytes.write(ByteUtils.shortToBytes((short) eventId));
            switch (eventId) {
                case 83:


                    String activityName = null;
                    // Events 83 and 84 carry only the "extra" string, and null is passed when the
                    // key is absent.
                    if (dataValues.containsKey("extra")) {
                        activityName = dataValues.getAsString("extra");
                    }
                    EventSerializer.writeString(eventBytes, activityName);

                    break;
                case 84:

                    String fragmentName = null;
                    if (dataValues.containsKey("extra")) {
                        fragmentName = dataValues.getAsString("extra");
                    }
                    EventSerializer.writeString(eventBytes, fragmentName);
                    break;

                case 85:
                    // `getAsInteger` returns null for a missing "err_code", and unboxing that
                    // throws; the catch below then logs it and returns null.
                    eventBytes.write(ByteUtils.intToBytes(dataValues.getAsInteger("err_code")));
                    EventSerializer.writeString(eventBytes, dataValues.getAsString("msg"));
                    break;
                case 86:

                    EventSerializer.writeString(eventBytes, dataValues.getAsString("activity_name"));
                    // Two 8-byte times follow the name, resume first, then pause.
                    eventBytes.write(ByteUtils.longToBytes(dataValues.getAsLong("resume_time")));
                    eventBytes.write(ByteUtils.longToBytes(dataValues.getAsLong("pause_time")));

                    break;

                case 87:

                    EventSerializer.writeString(eventBytes, dataValues.getAsString("expid"));
                    EventSerializer.writeString(eventBytes, dataValues.getAsString("event"));
                    EventSerializer.writeString(eventBytes, dataValues.getAsString("msg"));
                    break;

                // Any other id yields a body holding only the 2-byte id.
                default:
                    break;

            }
            eventBytes.flush();
            eventBytes.close();
            result = eventBytes.toByteArray();
            if (result == null) {
                LogUtils.warn(eventId + "序列化失败");
                return null;
            }

            return wrapPacket(result);
        } catch (Exception e) {
            LogUtils.logException(e);
        }

        return null;
    }

    /**
     * 根据事件名构造事件序列化数据
     *
     * @param eventName  事件名
     * @param dataValues 事件定义的所需数据
     * @return 事件包
     */
    public final byte[] encodeNamedEvent(String eventName, ContentValues dataValues) {
        if (!initialized) {
            if (LogUtils.debug) {
                throw new RuntimeException("init fail ,请确保初始化后调用上报接口 !");
            }
            LogUtils.error("DataParseHandler ,initJsonData fail");
            return null;
        }

        if (eventTable == null) {
            LogUtils.warn("未检查到kfmt.dat文件，不可上报数据，" + eventName);
            return null;
        }

        EventFormat event;

        try {
            event = eventTable.get(eventName);

            if (event == null) {
                LogUtils.warn("埋点表中未找到" + eventName);
                return null;
            }
            // Lays out `dataValues` according to the field definitions of the event format.
            byte[] result = EventSerializer.serialize(event, dataValues);
            if (result == null) {
                LogUtils.warn(event.name + "序列化失败");
                return null;
            }

            return wrapPacket(result);
        } catch (IOException e) {
            LogUtils.logException(e);
        }

        return null;
    }


    /**
     * 在事件数据前拼接公共字段，并加上包头
     *
     * @param originData 数据包
     * @return 处理后的数据包
     * @throws IOException io异常
     */
    private byte[] wrapPacket(byte[] originData) throws IOException {

        try {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            byte[] commonBytes;

            if (commonFields == null) {
                LogUtils.info("未解析成功.dat文件公共字段，将加载预置字段");
                commonBytes = EventSerializer.presetCommonFields();
            } else {

                if (InfocClient.isSessionFieldsEnabled()) {
                    // Seconds since the epoch, truncated to int; it is refreshed on each packet so
                    // each one carries its own send time.
                    values.put("_uptime", (int) (System.currentTimeMillis() / 1000));
                    values.put("_sessionid", SessionManager.getInstance().sessionId);
                }
                if (InfocClient.isUptimeEnabled()) {
                    values.put("uptime", (int) (System.currentTimeMillis() / 1000));
                }

                commonBytes = EventSerializer.serialize(commonFields, values);
            }

            // A null here makes both encode methods return null as well.
            if (commonBytes == null) {
                LogUtils.warn("公共字段为空，不能上报");
                return null;
            }


            packet.write(commonBytes);
            packet.write(originData);

            packet.flush();
            // Counts the common-field bytes plus the event bytes, without the header.
            int dataLength = packet.size();
            byte[] data = packet.toByteArray();
            packet.close();

            // The checksum covers only the common fields and the event body, not the header.
            CRC32 crc32 = new CRC32();
            try {
                crc32.update(data);
            } catch (Exception e) {
                LogUtils.logException(e);
                // A failed checksum is written as 0 below instead of aborting the packet.
                crc32 = null;
            }


            // The header is 2 + 1 + 4 + 2 + 4 = 13 bytes, so a 100-byte payload gives a length of
            // 113; the cast to short wraps once the total passes 32767.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            //包长度
            out.write(ByteUtils.shortToBytes((short) (13 + dataLength)));
            // A one-byte field fixed at 1.
            out.write(ByteUtils.byteToBytes((byte) 1));
            //数据源类型
            out.write(ByteUtils.intToBytes(sourceType));
            // A two-byte field fixed at 2.
            out.write(ByteUtils.shortToBytes((short) 2));
            //crc32
            if (crc32 != null) {
                // Keeps the low 32 bits of the CRC value.
                out.write(ByteUtils.intToBytes((int) crc32.getValue()));
            } else {
                out.write(ByteUtils.intToBytes(0));
            }

            out.write(data);
            out.flush();

            byte[] result = out.toByteArray();
            out.close();

            return result;

        } catch (Exception e) {
            // Rethrows unchanged; `encodeEvent` catches everything, while `encodeNamedEvent`
            // catches only IOException.
            throw e;
        }
    }


}
