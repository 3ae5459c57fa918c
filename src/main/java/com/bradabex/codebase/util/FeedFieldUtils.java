/*
 * Builds a display label for a feed item. The config maps a key to a path inside the item, and the
 * value found there becomes a string. A list stored under the key plus Filters then reworks that
 * string in order, with regex replacement, date parsing and formatting, and translation of regex
 * matches through AppConfig.
 */
package com.bradabex.codebase.util;

import com.bradabex.codebase.AppConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedFieldUtils {

    public static String getLabelForItem(Map<String, Object> map, Map<String, Object> config, String key) {
        // The config value under key is itself a path. It is read first and then used as the path
        // into the item map.
        String path = MapUtil.getStringByPath(config, key);
        Object value = MapUtil.getByPath(map, path);
        String label = "";


        // A list is joined with comma and space, so [a, b] gives "a, b". Values that are neither
        // an ArrayList nor a String give an empty label.
        if (value instanceof ArrayList) {
            for (int i = 0; i < ((ArrayList) value).size(); i++) {
                if (i > 0) {
                    label += ", ";
                }
                label += ((ArrayList) value).get(i).toString();
            }
        } else if (value instanceof String) {
            label = (String) value;
        }

        // For example, title becomes titleFilters. containsKey looks only at the config's top
        // level.
        key += "Filters";
        if (config.containsKey(key)) {
            // there are some filters for this key
            ArrayList<Map<String, String>> filters = (ArrayList) MapUtil.getByPath(config, key);
            // Held as Object because stringToDate turns the value into a Date between steps.
            Object finalValue = label;

            for (int i = 0; i < filters.size(); i++) {
                Map<String, String> filter = filters.get(i);
                String filterType = filter.get("type");

                if (filterType.equalsIgnoreCase("regexReplace")) {
                    String searchPattern = filter.get("search");
                    String replacePattern = filter.get("replace");

                    // The search is a regex. The replacement may use group references such as $1.
                    finalValue = finalValue.toString().replaceAll(searchPattern, replacePattern);
                } else if (filterType.equalsIgnoreCase("stringToDate")) {
                    String dateFormatStr = "";
                    // androidFormat wins over format when both are given.
                    if (filter.containsKey("androidFormat")) {
                        dateFormatStr = filter.get("androidFormat");
                    } else {
                        dateFormatStr = filter.get("format");
                    }

                    SimpleDateFormat f = new SimpleDateFormat(dateFormatStr);

                    try {
                        // A parse failure is only printed and leaves the value as a string, which
                        // a later dateToString then leaves as it is.
                        finalValue = f.parse(finalValue.toString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if (filterType.equalsIgnoreCase("dateToString")) {
                    String dateFormatStr = "";
                    if (filter.containsKey("androidFormat")) {
                        dateFormatStr = filter.get("androidFormat");
                    } else {
                        dateFormatStr = filter.get("format");
                    }

                    SimpleDateFormat f = new SimpleDateFormat(dateFormatStr);

                    // Needs a Date, so it formats only after a stringToDate that succeeded.
                    if (finalValue instanceof Date) {
                        finalValue = f.format((Date) finalValue);
                    }
                } else if (filterType.equalsIgnoreCase("translateRegexReplace")) {
                    String searchPattern = filter.get("search");
                    String result = finalValue.toString();
                    Pattern p = Pattern.compile(searchPattern);
                    Matcher m = p.matcher(finalValue.toString());

                    // Each match is read from the unchanged input, so replaced text is never
                    // scanned again. replace then swaps every occurrence of that literal text. A
                    // match with no translation stays as it is.
                    while (m.find()) {
                        String match = finalValue.toString().substring(m.start(), m.end());
                        String translation = AppConfig.getInstance().getTranslatedText(match);
                        if (match != null && translation != null) {
                            result = result.replace(match, translation);
                        }
                    }

                    finalValue = result;
                }
            }

            // A Date left here, from a stringToDate with no later dateToString, becomes its
            // Date.toString form.
            label = finalValue.toString();
        }

        return label;
    }
}
