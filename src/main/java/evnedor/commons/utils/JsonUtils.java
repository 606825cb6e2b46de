/*
 * Static helpers for Gson trees: they turn plain Java values into JSON elements, turn arrays back
 * into strings, byte arrays, sets and lists, and search, filter and reshape arrays and objects. In
 * toJsonElement and toString(Object), dates become epoch milliseconds and types outside a fixed
 * list raise a RuntimeException. createJsonObject feeds each value through toJsonElement, and find
 * and compareString read members through getString, so a missing or JSON-null member reads as null
 * there. filter removes elements from the array it is given instead of copying it.
 */
package evnedor.commons.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.w3c.dom.Node;

public class JsonUtils {

    /**
     * Built on the first call of getGson and reused afterwards.
     */
    private static Gson gson = null;

    /**
     * The shared Gson writes and reads java.util.Date in the pattern "yyyy-MM-dd HH:mm:ss", unlike
     * toJsonElement, which turns dates into milliseconds.
     */
    public static Gson getGson() {

        if (gson == null) {
            gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        }
        return gson;
    }

    /**
     * Maps a value to a JSON element by its runtime type; a JsonElement is returned as it is, and
     * null gives Java null rather than JsonNull.
     */
    public static JsonElement toJsonElement(Object value) {

        if (value == null) {
            return null;

        } else if (value instanceof JsonElement) {
            return (JsonElement) value;

        } else if (value instanceof String[]) {
            // String arrays take the size-dependent path below, so {"a"} becomes the primitive "a"
            // and not a one-element array.
            return toJsonElement((String[]) value);

        } else if (value instanceof String) {
            return new JsonPrimitive((String) value);

        } else if (value instanceof Date) {
            return new JsonPrimitive(((Date) value).getTime());

        } else if (value instanceof LocalDateTime) {
            // The local time is read in the JVM default zone before taking milliseconds, so the
            // same LocalDateTime can give different numbers on hosts in different zones.
            return new JsonPrimitive(Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant()).getTime());

        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);

        } else if (value instanceof Byte) {
            return new JsonPrimitive((Byte) value);

        } else if (value instanceof Integer) {
            return new JsonPrimitive((Integer) value);

        } else if (value instanceof Long) {
            return new JsonPrimitive((Long) value);

        } else {
            // Short, Float, Double, BigDecimal, Character and collections all land here.
            throw new RuntimeException("Tipo não suportado: " + value.getClass());
        }
    }

    /**
     * Null or empty gives null, one element gives a primitive, and two or more give an array:
     * {"a","b"} becomes ["a","b"].
     */
    public static JsonElement toJsonElement(String[] strings) {

        if (strings == null || strings.length == 0) {
            return null;

        } else if (strings.length == 1) {
            return new JsonPrimitive(strings[0]);

        } else {
            return createArray(strings);
        }
    }

    public static byte[] toByteArray(JsonArray jsonArray) {

        if (jsonArray == null) {
            return null;
        }

        byte[] bytes = new byte[jsonArray.size()];

        for (int i = 0; i < jsonArray.size(); i++) {
            bytes[i] = jsonArray.get(i).getAsByte();
        }

        return bytes;
    }

    @SuppressWarnings("UnusedReturnValue")
    public static JsonArray createArray(String... strings) {

        if (strings == null) {
            return null;
        }

        JsonArray jsonArray = new JsonArray();
        for (String string : strings) {
            jsonArray.add(string);
        }
        return jsonArray;
    }

    @SuppressWarnings("unused")
    public static JsonArray createStringArray(Collection<String> strings) {

        if (strings == null) {
            return null;
        }

        JsonArray jsonArray = new JsonArray();
        for (String string : strings) {
            jsonArray.add(string);
        }
        return jsonArray;
    }

    /**
     * Values are added as string primitives, and the map must not be null.
     */
    public static JsonObject mapStringToJsonObject(Map<String, String> map) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            json.addProperty(entry.getKey(), entry.getValue());
        }
        return json;
    }

    public static JsonObject mapToJsonObject(Map<String, Object> map) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Every value is stored as its toString text, so numbers and booleans become JSON
            // strings (5 is stored as "5"), and a null value throws NullPointerException.
            json.addProperty(entry.getKey(), entry.getValue().toString());
        }
        return json;
    }

    @SuppressWarnings("UnusedReturnValue")
    public static String toString(JsonObject json) {
        return json == null ? null : json.toString();
    }

    /**
     * Unlike toString(JsonObject), null gives the empty string, and a Date gives its epoch
     * milliseconds as digits.
     */
    public static String toString(Object value) {

        if (value == null) {
            return "";

        } else if (value instanceof String) {
            return (String) value;

        } else if (value instanceof Integer) {

            return "" + value;

        } else if (value instanceof Long) {

            return "" + value;

        } else if (value instanceof Date) {
            return "" + ((Date) value).getTime();

        } else if (value instanceof JsonElement) {
            return value.toString();

        } else if (value instanceof Boolean) {
            return value.toString();

        } else {
            throw new RuntimeException("Tipo não suportado: " + value.getClass());
        }
    }

    /**
     * The single value is wrapped as a one-element varargs array, even when it is itself an array.
     */
    public static JsonObject createJsonObject(String property, Object value) {
        return createJsonObject(new String[]{property}, value);
    }

    /**
     * Pairs properties[i] with values[i]. values needs at least as many entries as properties, and
     * extra values are ignored. Each value goes through toJsonElement, so unsupported types throw.
     */
    public static JsonObject createJsonObject(String[] properties, Object... values) {

        JsonObject json = new JsonObject();

        for (int i = 0; i < properties.length; i++) {
            json.add(properties[i], toJsonElement(values[i]));
        }

        return json;
    }

    @SuppressWarnings("SameReturnValue")
    public static boolean isJsonObject(String json) {
        if (json == null) {
            return false;
        }
        // Only the first character is checked, with no trimming or parsing, so " {" gives false
        // and "{x" gives true.
        return json.startsWith("{");
    }

    public static boolean isValidJsonObject(String json) {
        try {
            // Any failure falls into the catch and gives false, whether it is a syntax error or
            // valid JSON that is not an object, such as "[1]".
            JsonParser.parseString(json).getAsJsonObject();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @SuppressWarnings("SameReturnValue")
    public static boolean isJsonArray(String json) {
        if (json == null) {
            return false;
        }

        // Same first-character check as isJsonObject.
        return json.startsWith("[");
    }

    /**
     * Builds a parenthesised, quoted list: ["a","o'k"] gives ('a', 'o''k').
     */
    public static String getInList(JsonArray jsonArray) {

        StringBuilder strList = new StringBuilder("(");

        for (JsonElement element : jsonArray) { // cada elemento entre aspas simples, com aspas internas duplicadas
            strList.append('\'');
            strList.append(element.getAsString().replace("'", "''"));
            strList.append("', ");
        }

        // Drops the trailing ", " left by the last element.
        strList.delete(strList.length() - 2, strList.length());
        strList.append(")");

        return strList.toString();
    }

    public static List<JsonObject> toJsonObjectList(JsonArray jsonArray) {
        ArrayList<JsonObject> list = new ArrayList<>();

        for (JsonElement json : jsonArray) {
            // Every element must be an object, or Gson's getAsJsonObject throws.
            list.add(json.getAsJsonObject());
        }

        return list;
    }

    public static String[] toStringArray(JsonArray jsonArray) {

        if (jsonArray == null) {
            return null;
        }

        String[] strings = new String[jsonArray.size()];

        for (int i = 0; i < jsonArray.size(); i++) {
            strings[i] = jsonArray.get(i).getAsString();
        }

        return strings;
    }

    /**
     * converter decides the text for each element, and its result goes into the array unchanged,
     * null included.
     */
    public static String[] toStringArray(JsonArray jsonArray, Function<JsonElement, String> converter) {

        if (jsonArray == null) {
            return null;
        }

        String[] strings = new String[jsonArray.size()];

        for (int i = 0; i < jsonArray.size(); i++) {
            strings[i] = converter.apply(jsonArray.get(i));
        }

        return strings;
    }

    /**
     * Duplicate strings collapse into one, and the set's iteration order is not the array's order.
     */
    public static HashSet<String> toStringHashSet(JsonArray jsonArray) {

        if (jsonArray == null) {
            return null;
        }

        HashSet<String> strings = new HashSet<>();

        for (int i = 0; i < jsonArray.size(); i++) {
            strings.add(jsonArray.get(i).getAsString());
        }

        return strings;
    }

    /**
     * Stops at the first element whose string form matches under StringUtils.equals; the array
     * must not be null.
     */
    public static boolean contains(JsonArray jsonArray, String string) {
        for (int i = 0; i < jsonArray.size(); i++) {
            if (StringUtils.equals(jsonArray.get(i).getAsString(), string)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first object whose member fieldName has text equal to fieldValue, or null when
     * none matches. Objects lacking the member are skipped.
     */
    public static JsonObject find(JsonArray jsonArray, String fieldName, String fieldValue) {
        for (JsonElement element : jsonArray) {
            JsonObject json = element.getAsJsonObject();
            if (json.has(fieldName) && StringUtils.equals(getString(json, fieldName), fieldValue)) {
                return json;
            }
        }

        return null;
    }

    public static Comparator<JsonElement> compareString(final String property) {
        // Both elements must be objects. Their property texts, null when the member is missing,
        // are ordered by StringUtils.compare.
        return (o1, o2) -> StringUtils.compare(getString(o1.getAsJsonObject(), property), getString(o2.getAsJsonObject(), property), false);
    }

    /**
     * The member's text, or null when the member is missing or JSON null.
     */
    public static String getString(JsonObject json, String memberName) {
        JsonElement member = json.get(memberName);
        return member == null || member.isJsonNull() ? null : member.getAsString();
    }

    /**
     * Works in place on the given array and returns that same instance; null or empty arrays come
     * back untouched.
     */
    public static JsonArray filter(JsonArray jsonArray, Function<JsonElement, Boolean> condition) {

        if (jsonArray != null && jsonArray.size() != 0) {

            // Walking from the end means a removal only shifts elements already checked, so none
            // is skipped.
            for (int i = jsonArray.size() - 1; i >= 0; i--) {
                if (!condition.apply(jsonArray.get(i))) {
                    jsonArray.remove(i);
                }
            }
        }

        return jsonArray;
    }

    /**
     * propertiesMapping maps old names to new ones: source {"a":1} with mapping {"a":"x"} gives
     * {"x":1}. Only mapped members are carried into the result.
     */
    public static JsonObject renameFields(JsonObject source, JsonObject propertiesMapping) {
        JsonObject result = new JsonObject();

        for (Map.Entry<String, JsonElement> entry : propertiesMapping.entrySet()) {

            result.add(entry.getValue().getAsString(), source.get(entry.getKey()));
        }

        return result;
    }

    /**
     * Never returns null: null and empty collections both give a new empty array.
     */
    public static JsonArray toJsonArray(Collection<? extends JsonElement> collection) {
        if (collection == null || collection.isEmpty()) {
            return new JsonArray();
        }

        JsonArray jsonArray = new JsonArray();

        for (JsonElement element : collection) {
            jsonArray.add(element);
        }

        return jsonArray;
    }

    /**
     * Joins element texts with separator: ["a","b"] and ';' give "a;b", and null or empty gives
     * "".
     */
    public static String toString(JsonArray jsonArray, char separator) {

        StringBuilder string = new StringBuilder();

        if (jsonArray != null && jsonArray.size() > 0) {
            string.append(jsonArray.get(0).getAsString());

            for (int i = 1; i < jsonArray.size(); i++) {
                string.append(separator);
                string.append(jsonArray.get(i).getAsString());
            }
        }

        return string.toString();
    }

    /**
     * In each entry of file2Json, the key names the value read from node with XMLUtils.getString,
     * and the value names the output property that receives it.
     */
    public static JsonObject fromXML(Node node, JsonObject file2Json) {
        JsonObject json = new JsonObject();

        for (Map.Entry<String, JsonElement> entry : file2Json.entrySet()) {

            json.addProperty(entry.getValue().getAsString(), XMLUtils.getString(node, entry.getKey()));
        }

        return json;
    }

    /**
     * Calls handler for each object in the array member memberName, and a missing member means no
     * calls. The first exception from handler stops the loop and propagates.
     */
    public static void forEach(JsonObject root, String memberName, ConsumerWithException<JsonObject> handler) throws Exception {
        JsonArray jsonArray = root.getAsJsonArray(memberName);

        if (jsonArray == null) {
            return;
        }

        for (JsonElement operation : jsonArray) {

            handler.accept(operation.getAsJsonObject());
        }
    }

    /**
     * A Consumer whose accept may throw checked exceptions, used by forEach.
     */
    public interface ConsumerWithException<T> {

        void accept(T t) throws Exception;
    }
}
