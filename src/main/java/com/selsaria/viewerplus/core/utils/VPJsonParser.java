/*
 * Converts JSON from a stream or string into nested HashMaps and ArrayLists using Jackson's tree
 * model. parseToMap and parseToArray call each other: objects become maps, arrays become lists,
 * and scalars become their asText strings, so numbers, booleans and null arrive as text. Parse
 * errors are logged and give an empty map or list instead of an exception.
 */
package com.selsaria.viewerplus.core.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.androidlogger.XRLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VPJsonParser {

	public static Map<String, Object> jsonToMap(final InputStream is) {

		ObjectMapper mapper = new ObjectMapper();
        JsonNode root = null;
		try {
			root = mapper.readTree(is);
        } catch (JsonProcessingException e) {
			XRLog.e("JsonProcessingException");
        	e.printStackTrace();
        } catch (IOException e) {
        	XRLog.e("JsonProcessingException");
        	e.printStackTrace();
        }

        // If readTree failed, root is still null and the result is an empty map. A root that is an
        // array has no fields and also gives an empty map.
        return parseToMap(root);
	}

	public static Map<String, Object> jsonToMap(final String jsonString) {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode root = null;

		try {
			root = mapper.readTree(jsonString);
		} catch (JsonProcessingException e) {
        	XRLog.e("JsonProcessingException");
			e.printStackTrace();
		} catch (IOException e) {
        	XRLog.e("JsonProcessingException");
			e.printStackTrace();
		}

		return parseToMap(root);
	}

    private static Map<String, Object> parseToMap(final JsonNode root) {
        Map<String, Object> map = new HashMap<String, Object>();

        if(root != null) {

            Iterator<Map.Entry<String, JsonNode>> fields = root.fields();

            while (fields.hasNext()) {

                Map.Entry<String, JsonNode> entry = fields.next();

                String key = entry.getKey();
                JsonNode value = entry.getValue();

                // Example: {"a":{"b":1},"c":[1,"x"],"d":null} becomes {a={b="1"}, c=["1","x"],
                // d="null"}.
                if (value.isObject()) { // OBJECT

                    XRLog.d("SCAN OBJECT: " + key + ", " + value);

                    map.put(key, parseToMap(value));

                } else if (value.isArray()) { // ARRAY

                    XRLog.d("SCAN ARRAY: " + key + ", " + value);

                    Iterator<JsonNode> itemsArray = value.elements();

                    ArrayList<Object> arrayElements = new ArrayList<Object>();

                    while (itemsArray.hasNext()) {

                        JsonNode arrayEl = itemsArray.next();

                        if(arrayEl.isContainerNode()) {

                            XRLog.d("SCAN ARRAY'S ITEM: " + arrayEl);

                            // Nested arrays are kept as lists and nested objects as maps, each
                            // converted by recursion.
                            arrayElements.add(arrayEl.isArray() ? parseToArray(arrayEl) : parseToMap(arrayEl));

                        }else {

                            XRLog.d("SCAN ARRAY'S SIMPLE VALUE: " + arrayEl);

                            if(arrayEl.isValueNode()) {
                                arrayElements.add(arrayEl.asText());
                            }else {
                                // Any element that is neither a container nor a value node is
                                // stored as the JsonNode itself.
                                arrayElements.add(arrayEl);
                            }
                        }
                    }

                    map.put(key, arrayElements);

                } else if (value.isValueNode()) { // Single CASE VALUE

                    // Jackson's asText turns a JSON null into the string "null", not a Java null.
                    String jValString = value.asText();

                    XRLog.d("SCAN VALUE: (" + key + ", " + jValString + ")");

                    map.put(key, jValString);
                }
            }
        }

        return map;
    }

	public static ArrayList<Object> jsonToArray(final InputStream is) {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode root = null;

		try {
			root = mapper.readTree(is);
		} catch (JsonProcessingException e) {
			XRLog.e("JsonProcessingException");
			e.printStackTrace();
		} catch (IOException e) {
			XRLog.e("JsonProcessingException");
			e.printStackTrace();
		}

		return parseToArray(root);
	}

	/**
	 * Example: [1,[2],{"a":true}] becomes ["1", ["2"], {a="true"}]. A null root, or an object with
	 * fields, gives an empty list.
	 */
	private static ArrayList<Object> parseToArray(final JsonNode root) {
		ArrayList<Object> array = new ArrayList<Object>();

		if(root != null) {
			Iterator<Map.Entry<String, JsonNode>> fields = root.fields();

			// Only a root without fields (an array) yields elements
			if (!fields.hasNext()) {

				Iterator<JsonNode> itemsArray = root.elements();

				while (itemsArray.hasNext()) {
					XRLog.d("SCAN ELEMENT");

					JsonNode item = itemsArray.next();

					if (item.isArray()) {
						array.add(parseToArray(item));
					} else if (item.isValueNode()) {
						array.add(item.asText());
					} else {
						// Anything that is neither an array nor a value is treated as an object
						// and converted with parseToMap.
						array.add(parseToMap(item));
					}
				}
			}
		}

		return array;
	}
}
