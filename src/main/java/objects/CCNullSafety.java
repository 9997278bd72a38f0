/*
 * Static helpers that let callers read, build and change strings, collections, org.json values,
 * jsoup selections and reflected classes without first checking for null, empty or out-of-range
 * input. Most methods return a default such as false, 0, an empty string or container, or null,
 * instead of throwing. The mutators do nothing when the target or the value is null. The
 * two-argument JSON getters delegate to three-argument forms with a fixed default, so each type's
 * null and parse handling lives in one place, and no state is kept between calls.
 */
package objects;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import objects.blocks.CCBatchRunBlock;
import objects.blocks.NullSafeExecutionBlock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.select.Elements;

import render.UniqueArray;

public class CCNullSafety {

    public static boolean nullSafeEquals(Object obj, Object obj2) {
        // Two nulls count as unequal here, unlike nullOrEquals, so (null, null) gives false.
        return obj == null || obj2 == null ? false : obj.equals(obj2);
    }

    public static boolean nullSafeNotEquals(Object obj, Object obj2) {
        // This is not the negation of nullSafeEquals: any null operand yields false, so (null,
        // "a") is false for both methods.
        return obj == null || obj2 == null ? false : !obj.equals(obj2);
    }

    /**
     * This function can handle both Strings and Integer Map Values
     * @param option1 Either String Or Integer From JSON Map
     * @param option2 Either String Or Integer From JSON Map
     * @return  true if both are the same reference, otherwise option1.equals(option2) when neither is null
     */
    public static boolean nullOrEquals(Object option1, Object option2) {

        // Checking reference equality first makes (null, null) true, which is where this differs
        // from nullSafeEquals.
        if (option1 == option2) return true;
        else if (option1 == null || option2 == null) return false;
        else {
            return option1.equals(option2);
        }
    }

    public static boolean nullOrEqualsIgnoreCase(String option1, String option2) {
        // Works like nullOrEquals but ignores case, so ("Inbox", "INBOX") is true and (null, null)
        // is true.
        if (option1 == option2) return true;
        else if (option1 == null || option2 == null) return false;
        else {
            return option1.equalsIgnoreCase(option2);
        }
    }

    public static boolean nullSafeEqualsIgnoreCase(String obj, String obj2) {
        // Any null operand gives false, including two nulls.
        return obj == null || obj2 == null ? false : obj.equalsIgnoreCase(obj2);
    }

    public static String nullSafeString(String obj, String defaultString) {
        // Empty counts like null, so ("", "x") returns "x". A null default becomes "", so the
        // result is never null.
        if (obj == null || obj.length() == 0) {
            return defaultString != null ? defaultString : "";
        } else {
            return obj;
        }
    }

    public static boolean nullOrEmpty(String string) {
        boolean emptyString = string == null;
        if (!emptyString) {
            if (string.isEmpty()) {
                emptyString = true;
            }
        }
        return emptyString;
    }

    public static boolean kNilOrEq(Object option1, Object option2) {
        // option1 must be non-null unless both arguments are the same reference, since equals is
        // called on it directly.
        return (option1 == option2 || option1.equals(option2));
    }

    public static int nullSafeSize(List list) {
        return list == null ? 0 : list.size();
    }

    public static <T> ArrayList<T> nullSafeModifiableList(Collection<T> list) {
        // Always returns a fresh copy, so changes to the result never touch the caller's
        // collection, and null becomes an empty list.
        return new ArrayList(list == null ? new ArrayList() : list);
    }

    public static <K, V> ConcurrentHashMap<K, V> nullSafeModifiableMap(Map<K, V> map) {
        // ConcurrentHashMap rejects null keys and values, so the source map must contain none; a
        // null map gives an empty one.
        return new ConcurrentHashMap(map == null ? new ConcurrentHashMap() : map);
    }

    public static ArrayList nullSafeFirstKElements(List list, int i) {
        ArrayList arrayList = new ArrayList();
        if (list != null) {
            // Null elements are skipped and do not count toward the limit, so [a, null, b, c] with
            // i = 2 yields [a, b].
            for (Object next : list) {
                if (next != null) {
                    arrayList.add(next);
                }
                if (arrayList.size() >= i) {
                    break;
                }
            }
        }
        return arrayList;
    }

    /**
     * Returns true as soon as one argument is null or empty; with no arguments the result is
     * false.
     */
    public static boolean nullOrEmptyString(String... strings) {
        boolean b = false;
        for (String s : strings) {
            if (s == null || s.isEmpty()) {
                b = true;
                break;
            }
        }
        return b;
    }

    public static <T> T nullSafeLong(String s, T t) {
        try {
            // Long.valueOf throws NumberFormatException for null as well as for non-numeric text,
            // so both return t. Otherwise the result is a Long under an unchecked cast to T.
            return (T) Long.valueOf(s);
        } catch (NumberFormatException e) {
            return t;
        }
    }

    public static <T> ArrayList<T> modifiableList(List<T> list) {
        // Unlike nullSafeModifiableList, the argument here must be non-null.
        return new ArrayList<>(list);
    }

    public static <T> ArrayList<T> newList(T... items) {
        // Copies out of Arrays.asList so the result can grow and shrink.
        return new ArrayList<T>(Arrays.asList(items));
    }

    public static <T> HashSet<T> newSet(Set<T> items) {
        // A null set gives an empty HashSet. Passing a Set argument picks this overload rather
        // than the varargs one.
        return items == null ? new HashSet<>() : new HashSet<T>(items);
    }


    public static <K, V> ConcurrentHashMap<K, V> newConcurrentMap(K key, V value) {
        // ConcurrentHashMap rejects null, so key and value must both be non-null.
        ConcurrentHashMap<K,V> map = new ConcurrentHashMap<>();
        map.put(key, value);
        return map;
    }

    public static <K, V> HashMap<K, V> newMap(K key, V value) {
        HashMap<K,V> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    public static <T> HashSet<T> newSet(T... items) {
        return new HashSet<T>(Arrays.asList(items));
    }

    public static int nullSafeInt(String string) {
        // Only null maps to 0; an empty or non-numeric string still throws NumberFormatException
        // from parseInt.
        return string == null ? 0 : Integer.parseInt(string);
    }

    public static void nullOrExecute(String string, NullSafeExecutionBlock task) {
        if (string != null) {
            task.call(string);
        }
    }


    /**
     * @param object anything
     * @return DefaultValue if input is null otherwise return the value
     */
    public static <T> T nullSafeOrDefault(T object, T def) {
        return ifNullThenDefault(object, def);
    }

    public static <T> T ifNullThenDefault(T object, T def) {
        // Both arguments are evaluated before the call, so a default such as new Date() is built
        // even when object is non-null.
        return (object != null ? object : def);
    }

    public static <T> ArrayList<T> popAll(List<T> list) {
        // Copies before clearing so the returned list keeps the items; the argument must be
        // non-null and support clear.
        ArrayList<T> popped = new ArrayList<T>(list);
        list.clear();
        return popped;
    }

    public static <T> T popList(List<T> list) {
        // Removes and returns the head. Null covers a null list, an empty list and a stored null
        // element alike, so callers cannot tell these cases apart.
        return (list != null && list.size() > 0 ? list.remove(0) : null);
    }

    public static <T> T popListLast(List<T> list) {
        // Same as popList, but takes from the tail.
        return (list != null && list.size() > 0 ? list.remove(list.size() - 1) : null);
    }

    public static void putInJSONObject(JSONObject json, String key, Object value) {
        // Any null argument skips the put, so a null value leaves the key absent rather than set.
        if (json != null && key != null && value != null) {
            json.put(key, value);
        }
    }

    public static void putInJSONObject(JSONObject json, String key, Object value, String defaultValue) {
        if (json != null && key != null) {
            // Unlike the three-argument form, a null value is replaced by defaultValue instead of
            // being skipped.
            json.put(key, value != null ? value : defaultValue);
        }
    }

    public static void putJSONArrayInJSONObject(JSONObject json, String key, JSONArray value) {
        if (json != null && key != null && value != null) {
            json.put(key, value);
        }
    }

    /**
     * The mutators from here on share one rule: a null container, key or element turns the call
     * into a no-op, so nulls never reach the collection.
     */
    public static void removeMap(Map map, Object key) {
        if (map != null && key != null) {
            map.remove(key);
        }
    }

    public static void removeSet(Set set, Object item) {
        if (set != null && item != null) {
            set.remove(item);
        }
    }

    public static void putList(List list, Object object) {
        if (list != null && object != null) {
            list.add(object);
        }
    }

    public static <T> void removeList(List<T> list, T object) {
        if (list != null && object != null) {
            // object has static type T, so Java selects remove(Object) and removes the first equal
            // element; an Integer element is never treated as an index.
            list.remove(object);
        }
    }

    public static void putMap(Map map, String key, Object object) {
        if (map != null && key != null && object != null) {
            map.put(key, object);
        }
    }

    /**
     * Behaves the same as the String-key overload; a String key binds to that one at compile time.
     */
    public static void putMap(Map map, Object key, Object object) {
        if (map != null && key != null && object != null) {
            map.put(key, object);
        }
    }

    public static void putSet(Set set, Object object) {
        if (set != null && object != null) {
            set.add(object);
        }
    }

    public static void putAllList(List receiver, List objects) {
        if (receiver != null && objects != null) {
            receiver.addAll(objects);
        }
    }

    public static <T> void removeUniqueArr(UniqueArray<T> array, T object) {
        if (array != null && object != null) {
            // Delegates only when both the array and the object are non-null.
            array.removeObject(object);
        }
    }

    public static <T> void addUniqueArr(UniqueArray<T> array, T object) {
        if (array != null && object != null) {
            array.addObject(object);
        }
    }


    public static JSONObject newJSONObject(String jsonObject) {
        // Returns null, not an empty object, for null, empty or unparseable text, so callers must
        // null-check.
        if (jsonObject != null && !jsonObject.isEmpty()) {
            try {
                return new JSONObject(jsonObject);
            } catch (JSONException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    //safe access to json object
    public static JSONObject getJSONObject(JSONObject json, String key) {
        // The default is a new detached JSONObject, so writing into it does not add the key to
        // json.
        return getJSONObject(json, key, new JSONObject());
    }

    public static JSONObject getJSONObject(JSONObject json, String key, JSONObject defaultValue) {
        if (json != null && key != null) {
            // If the key is present but its value is not an object, JSONException is raised and
            // defaultValue is returned as well.
            if (json.has(key)) {
                try {
                    return json.getJSONObject(key);
                } catch (JSONException e) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }


    //safe access to json array
    public static JSONObject getJSONObjectFromArray(JSONArray array, int index) {
        // Bounds are checked first, so a negative index or one past the end gives null without
        // touching the array.
        if (array != null && index >= 0 && index < array.length()) {
            try {
                return (JSONObject) array.get(index);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }


    public static boolean getJSONBool(JSONObject json, String key) {
        if (json != null && key != null) {
            try {
                // A missing key, or a value that getBoolean cannot read, raises JSONException,
                // which maps to false.
                return json.getBoolean(key);
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

    public static double getJSONDouble(JSONObject json, String key) {
        // The int literal 0 widens to the double default, and the boxed result of the
        // three-argument form is unboxed here.
        return getJSONDouble(json, key, 0);
    }

    public static Double getJSONDouble(JSONObject json, String key, double defaultValue) {
        if (json != null && key != null) {
            try {
                // isNull is true both for a missing key and for a JSON null, so both return
                // defaultValue without calling getDouble.
                if (json.isNull(key)) {
                    return defaultValue;
                } else {
                    return json.getDouble(key);
                }
            } catch (JSONException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static int getJSONInt(JSONObject json, String key) {
        return getJSONInt(json, key, 0);
    }

    public static int getJSONInt(JSONObject json, String key, int defaultValue) {
        try {
            if (json != null && key != null) {
                // A missing or JSON-null key falls through to defaultValue, and a value that
                // getInt cannot read is caught as JSONException.
                if (!json.isNull(key)) {
                    return json.getInt(key);
                }
            }
        } catch (JSONException err) {
            return defaultValue;
        }
        return defaultValue;
    }

    public static long getJSONLong(JSONObject json, String key) {
        return getJSONLong(json, key, 0L);
    }

    public static long getJSONLong(JSONObject json, String key, Long defaultValue) {
        if (json != null && key != null) {
            try {
                if (json.isNull(key)) {
                    // defaultValue is unboxed to long when returned, so it must not be null.
                    return defaultValue;
                } else {
                    return json.getLong(key);
                }
            } catch (JSONException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static String getJSONString(JSONObject json, String key) {
        return getJSONString(json, key, "");
    }

    public static String getJSONString(JSONObject json, String key, String defaultValue) {
        try {
            if (json != null && key != null) {
                // Follows the getJSONInt pattern: a missing key or JSON null gives defaultValue,
                // and a value that getString rejects is caught.
                if (!json.isNull(key)) {
                    return json.getString(key);
                }
            }
        } catch (JSONException err) {
            return defaultValue;
        }
        return defaultValue;
    }

    public static JSONArray getJSONArray(JSONObject json, String key) {
        return getJSONArray(json, key, new JSONArray());
    }

    public static JSONArray getJSONArray(JSONObject json, String key, JSONArray defaultValue) {
        if (json != null && key != null) {
            // jsonObjToArrayList passes a null default, so there this returns null when the key is
            // absent.
            if (json.has(key)) {
                try {
                    return json.getJSONArray(key);
                } catch (JSONException e) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    public static void nullSafeStreamClose(Closeable stream) {
        try {
            // An IOException is printed and swallowed, so callers cannot tell that a close failed;
            // stream itself must be non-null.
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static <T> T getMap(Map map, String toKey, T alternative) {
        // A stored null and an absent key both yield alternative. The cast is unchecked, so a
        // wrong T fails at the caller's assignment.
        T object = (T) getMap(map, toKey);
        return object != null ? object : alternative;
    }

    public static <T> T getMap(Map map, String toKey) {
        return (map == null || toKey == null) ? null : (T) map.get(toKey);
    }

    public static <T> T getMap(Map map, Object toKey, T alternative) {
        // Object-key twin of the String overload; a String key binds to that overload instead,
        // with identical results.
        T object = (T) (map == null || toKey == null ? null : map.get(toKey));
        return object != null ? object : alternative;
    }


    public static JSONArray stringToJsonArray(String string) {
        // Always returns a non-null array, which is empty for null, empty or unparseable text.
        if (string != null && !string.isEmpty()) {
            try {
                return new JSONArray(string);
            } catch (JSONException e) {
                return new JSONArray();
            }
        }
        return new JSONArray();
    }


    public static boolean compareListUnordered(List list1, List list2) {
        // Compares the sets of distinct elements, so order and duplicate counts are ignored: [a,
        // a, b] equals [b, a]. Both lists must be non-null.
        HashSet set1 = new HashSet(list1);
        HashSet set2 = new HashSet(list2);
        return set1.equals(set2);
    }

    public static int nullSafeIntOrDefault(Double doubleValue, int defaultValue) {
        try {
            // intValue truncates toward zero, and a zero result is replaced. So 3.7 gives 3, while
            // 0.9 truncates to 0 and returns defaultValue.
            int val = doubleValue.intValue();
            return val == 0 ? defaultValue : val;
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    public static int nullSafePortOrDefault(String portString, int defaultValue) {
        try {
            // parseInt throws NumberFormatException for null too. So "8080" gives 8080, while
            // null, "abc" and "0" all give defaultValue; negative numbers pass through.
            int port = Integer.parseInt(portString);
            return port == 0 ? defaultValue : port;
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }

    }

    public static boolean listContainsString(List<String> list, String string) {
        boolean contains = false;
        if (list != null && string != null) {
            // Uses equals, so the match is case-sensitive.
            contains = list.contains(string) ? true : false;
        }
        return contains;
    }

    public static String nullSafeDocumentSelect(Elements elements) {
        // Elements.text joins the text of every matched element; null elements give null rather
        // than an empty string.
        return elements == null ? null : elements.text();
    }

    public static Object getObjectFromJSON(JSONObject json, String key){
        if(json != null && key != null){
            try {
                // get throws for a missing key, which gives null here; a key holding JSON null
                // returns JSONObject.NULL, not a Java null.
                return json.get(key);
            } catch (JSONException e) {
                return null;
            }
        }else{
            return null;
        }
    }
    public static <T> T getObjectFromJSON(JSONObject json, String key, T defaultValue){
        if(json != null && key != null){
            try {
                // The cast is unchecked, so a value of another type is returned as is and fails
                // only where the caller assigns it.
                return (T) json.get(key);
            } catch (JSONException e) {
                return defaultValue;
            }
        }else{
            return defaultValue;
        }
    }

    public static String componentsJoinedByString(ArrayList<String> array, String delimiter) {
        String string = "";
        Iterator<String> iterator = array.iterator();
        while (iterator.hasNext()) {
            String value = iterator.next();
            // The delimiter goes after every element except the last, so [a, b, c] with "," gives
            // "a,b,c" and an empty list gives "".
            if (iterator.hasNext()) {
                value += delimiter;
            }
            string += value;

        }
        return string;
    }

    public static String nullSafeConcat(String delimiter, String... values) {
        String finalString = "";
        for (String string : values) {
            if (string != null) {
                // Null values are skipped, and the delimiter precedes every kept value including
                // the first: (",", "a", null, "b") gives ",a,b".
                finalString = finalString + delimiter + string;
            }
        }
        return finalString;
    }

    public static <T> T invokeStaticMethod(Class cls, String methodName, T defaultReturn, Class<?>... parameterClasses) {
        T value = defaultReturn;
        try {
            // getDeclaredMethod finds only methods declared on cls itself, not inherited ones, and
            // parameterClasses selects the overload.
            Method getInstance = cls.getDeclaredMethod(methodName, parameterClasses);
            // Invoked with a null receiver and no arguments, so the target must be a static method
            // taking no parameters. Any lookup or invocation failure is printed and defaultReturn
            // is kept.
            value = (T) getInstance.invoke(null);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static <T> T invokeStaticMethodWithData(Class cls, String methodName, T defaultReturn, Object data, Class<?>... parameterClasses) {
        T value = defaultReturn;
        try {
            Method getInstance = cls.getDeclaredMethod(methodName, parameterClasses);
            // data is passed as the single argument, so parameterClasses must describe exactly one
            // parameter whose type accepts data.
            value = (T) getInstance.invoke(null, data);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static Class classForName(String className) {
        Class cls = null;
        try {
            // A missing class is printed and yields null, so callers must null-check.
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return cls;
    }

    public static <T> T conditionalOrDefault(boolean condition, T conditionTrueValue, T conditionFalseValue) {
        // Both values are evaluated by the caller before the choice is made.
        T value = condition ? conditionTrueValue : conditionFalseValue;
        return value;
    }

    public static <T> T safeLastObject(List array) {
        // Returns null for a null or empty list; the element cast is unchecked.
        return array == null || array.isEmpty() ? null : (T) array.get(array.size() - 1);
    }

    public static <T> T safeFirstObject(List array) {
        return array == null || array.isEmpty() ? null : (T) array.get(0);
    }

    public static boolean intToBool(Object data) {
        if (data instanceof Integer) {
            // Only Integer values of 1 or more are true, so 0 and negatives are false. Other
            // types, such as Long or the string "1", are also false.
            return (Integer) data >= 1;
        } else if (data instanceof Boolean) {
            return (Boolean) data;
        } else {
            return false;
        }
    }

    public static int boolToInt(Object data) {
        if (data instanceof Boolean) {
            return (Boolean) data ? 1 : 0;
        } else if (data instanceof Integer) {
            // Integers pass through unchanged, so 7 gives 7, not 1; any other type gives 0.
            return (Integer) data;
        } else {
            return 0;
        }
    }

    public static <T> T getArray(T[] arr, int index) {
        // arr must be non-null; an index outside 0 to length-1 gives null.
        return (index >= 0 && index < arr.length) ? arr[index] : null;
    }

    public static <T> T getList(List<T> list, int index) {
        return getList(list, index, null);
    }

    public static <T> T getList(List<T> list, int index, T defaultValue) {
        // A null list and an out-of-range index both return defaultValue.
        return (list != null && index >= 0 && index < list.size()) ? list.get(index) : defaultValue;
    }

    public static void runInBatch(ArrayList itemArray, int batchCount, CCBatchRunBlock task) {
        if (itemArray.size() > 0) {
            float num = itemArray.size();
            // The number of batches is rounded up, so 10 items with batchCount 4 gives ceil(2.5) =
            // 3. batchCount must be positive.
            int count = (int) Math.ceil(num / batchCount);
            for (int i = 0; i < count; i++) {
                    int router = i * batchCount;
                    // The last batch takes only what remains, so for 10 items and size 4 the
                    // batches are [0,4), [4,8) and [8,10).
                    int size = Math.min(batchCount, ((int) num) - router);
                    // subList returns a view backed by itemArray, so the task must not
                    // structurally change itemArray while a batch is in use.
                    List captured = itemArray.subList(router, size + router);
                    task.call(captured);
            }
        }
    }

    public static JSONArray listToJsonArray(ArrayList arrayList) {
        JSONArray jsonArray = null;
        // Returns null, not an empty array, for a null or empty list, in contrast to
        // stringToJsonArray.
        if (arrayList != null && !arrayList.isEmpty()) {
            jsonArray = new JSONArray();
            for (Object ele : arrayList) {
                jsonArray.put(ele);
            }
        }
        return jsonArray;
    }

    public static ArrayList jsonArrayToList(JSONArray jsonArray) {
        ArrayList list = null;
        // Both branches build a new list, so the result is never null; entries whose get throws
        // are skipped.
        if (jsonArray == null || jsonArray.length() == 0) {
            list = new ArrayList();
        } else {
            list = new ArrayList();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    list.add(jsonArray.get(i));
                } catch (JSONException ignored) {
                }
            }
        }
        return list;
    }

    public static ArrayList<String> jsonObjToString(ArrayList<JSONObject> list) {
        ArrayList<String> array = new ArrayList<String>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                JSONObject json = list.get(i);
                // Null entries are dropped, so the output may be shorter than the input.
                if (json != null) {
                    array.add(json.toString());
                }
            }
        }
        return array;
    }

    public static ArrayList<JSONObject> jsonObjToArrayList(JSONObject json, String key) {
        ArrayList<JSONObject> array = new ArrayList<JSONObject>();
        // With a null default, an absent key or a non-array value leaves the result empty.
        JSONArray jsonArray = getJSONArray(json, key, null);
        if (jsonArray != null) {

            for (int i = 0; i < jsonArray.length(); i++) {

                Object o_msg = jsonArray.get(i);
                // JSONObject entries are kept directly; entries that are neither a JSONObject nor
                // a String are ignored.
                if (o_msg instanceof JSONObject) array.add((JSONObject) o_msg);
                if(o_msg instanceof String) {
                    array.add(new JSONObject(o_msg));
                }
            }
        }
        return array;
    }

    public static ArrayList<JSONObject> stringToObject(ArrayList<String> list) {
        ArrayList<JSONObject> array = new ArrayList<JSONObject>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                String json_string = list.get(i);
                if (json_string != null) {
                    // Each non-null string is parsed. Text that is not a JSON object makes the
                    // constructor throw JSONException, which is not caught here.
                    array.add(new JSONObject(json_string));
                }
            }
        }
        return array;
    }

    public static String getString(String string) {
        return string == null ? "" : string;
    }

    public static <T> int ifNullOrNotIntThenDefault(T value, int defaultValue){
        // Only an Integer instance is accepted; Long, Double, String and null all return
        // defaultValue.
        if (value instanceof Integer) {
            return (Integer) value;
        } else {
            return defaultValue;
        }
    }

    public static int getIntFromMap(Object input)
    {
        if(input != null) {
            if (input instanceof Double) {
                // Doubles are truncated toward zero, so 3.9 gives 3, and Integers pass through.
                // Anything else, including null, gives 0.
                return ((Double) input).intValue();
            } else if (input instanceof Integer) {
                return (Integer) input;
            }
        }
        return 0;
    }

    public static int safeInteger(String stringValue, int defaultValue){
        try {
            // Null and non-numeric text both throw NumberFormatException and return defaultValue.
            return Integer.parseInt(stringValue);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
