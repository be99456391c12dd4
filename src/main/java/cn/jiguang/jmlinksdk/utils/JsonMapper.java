/*
 * Converts between JSON and objects by reflecting over public instance fields. fromJson makes a T
 * with its no-argument constructor and passes each present, non-null value to fromValue, which
 * converts it by the field's declared type and recurses into lists, maps and nested classes;
 * typeArgument supplies the element type from the field's generic signature. toJson goes the other
 * way through toValue, which turns collections into arrays and maps or plain objects into JSON
 * objects.
 */
package cn.jiguang.jmlinksdk.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按公有字段的名字在 JSON 与对象之间转换：数字、布尔、String、List、Map 与嵌套的类。
 */
public class JsonMapper {

    public static <T> T fromJson(JSONObject json, Class<T> clazz) throws Exception {
        // clazz needs an accessible no-argument constructor; fields missing from the JSON keep
        // whatever value that constructor leaves.
        T obj = clazz.getDeclaredConstructor().newInstance();
        for (Field field : clazz.getFields()) {
            String name = field.getName();
            // Static fields, absent keys and JSON nulls are skipped, so a null in the JSON never
            // overwrites a default value.
            if (Modifier.isStatic(field.getModifiers()) || !json.has(name) || json.isNull(name)) {
                continue;
            }
            field.set(obj, fromValue(json.get(name), field.getType(), field.getGenericType()));
        }
        return obj;
    }

    private static Object fromValue(Object value, Class<?> type, Type genericType) throws Exception {
        if (type == Object.class) {
            return value;
        }
        if (type == String.class) {
            // Any JSON value becomes its text here, so the number 5 fills a String field with "5".
            return value.toString();
        }
        if (type == boolean.class || type == Boolean.class) {
            // Other values go through Boolean.valueOf, so only the text "true", in any case, gives
            // true.
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            // A string is parsed as a double first and then narrowed, so "3.9" put into an int
            // field becomes 3.
            Number number = value instanceof Number ? (Number) value : Double.valueOf(value.toString());
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            } else if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
            return number.doubleValue();
        }
        if (List.class.isAssignableFrom(type)) {
            JSONArray array = (JSONArray) value;
            // Without a concrete class argument, as with a raw List, typeArgument gives
            // Object.class and the items stay raw JSON values.
            Class<?> itemType = typeArgument(genericType, 0);
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromValue(array.get(i), itemType, itemType));
            }
            return list;
        }
        if (Map.class.isAssignableFrom(type)) {
            JSONObject object = (JSONObject) value;
            // Index 1 is the value type of Map<K,V>; keys always stay the JSON object's strings.
            Class<?> valueType = typeArgument(genericType, 1);
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, fromValue(object.get(key), valueType, valueType));
            }
            return map;
        }
        // Any other type counts as a nested object, so the value must be a JSONObject here.
        return fromJson((JSONObject) value, type);
    }

    private static Class<?> typeArgument(Type genericType, int index) {
        if (genericType instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) genericType).getActualTypeArguments();
            // Only a plain Class argument counts; a nested generic such as List<List<String>> or a
            // wildcard falls back to Object.class.
            if (arguments.length > index && arguments[index] instanceof Class) {
                return (Class<?>) arguments[index];
            }
        }
        return Object.class;
    }

    public static String toJson(Object obj) throws Exception {
        return toValue(obj).toString();
    }

    private static Object toValue(Object value) throws Exception {
        // null stays a Java null, and JSONObject.put with a null value removes the key, so null
        // fields are left out of the output.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toValue(item));
            }
            return array;
        }
        JSONObject json = new JSONObject();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys become text through String.valueOf, so a key 1 is written as "1".
                json.put(String.valueOf(entry.getKey()), toValue(entry.getValue()));
            }
            return json;
        }
        // Only public fields, inherited public ones included, are written; non-public state is
        // left out.
        for (Field field : value.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                json.put(field.getName(), toValue(field.get(value)));
            }
        }
        return json;
    }
}
