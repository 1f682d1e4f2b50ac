/*
 * Wraps fastjson parsing of one object or of an array into a list of the given class. Any parse
 * exception is printed and null is returned instead of throwing.
 */
package org.dalsaren.laboratoryfree.util;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class JsonUtil
{
    public static <T> T parseObject(String json, Class<T> clazz)
    {
        try
        {
            return JSONObject.parseObject(json, clazz);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public static <T> List<T> parseList(String json, Class<T> clazz)
    {
        try
        {
            return JSONObject.parseArray(json, clazz);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
