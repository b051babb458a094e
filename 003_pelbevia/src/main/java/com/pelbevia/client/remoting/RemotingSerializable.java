package com.pelbevia.client.remoting;

import com.alibaba.fastjson.JSON;

/**
 * JSON form of a body or a stored object; subclasses write themselves with toJson and are read
 * back with fromJson.
 */
public abstract class RemotingSerializable {

    /**
     * The static form works on any object, not only on subclasses. With prettyFormat true the
     * output is indented over several lines.
     */
    public static String toJson(final Object obj, boolean prettyFormat) {
        return JSON.toJSONString(obj, prettyFormat);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return JSON.parseObject(json, classOfT);
    }

    public String toJson(final boolean prettyFormat) {
        return toJson(this, prettyFormat);
    }
}
