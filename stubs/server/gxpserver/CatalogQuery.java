// Stand-in for the GXP Xplorer server, for tests and the start command: the small Lucene-like
// query language its catalog/search (query.filter) and sync/initializeSync (query) accept.
package gxpserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;

/**
 * Parses queries such as {@code (tags:mbtiles OR identifier:gpkg)AND libraryImportDate:[* TO NOW]}
 * or {@code tags: ((IMAGE OR VIDEO) AND NOT ((MBTiles) OR ('Image Support')))} into a predicate
 * over a catalog item's JSON view. Terms match a whole word of the field (case-insensitive,
 * a trailing * matches a prefix), quoted phrases match a part of it, [a TO b] ranges compare
 * dates, numbers or text; a term without field looks at every field; adjacent terms are ORed.
 */
final class CatalogQuery {

    private final List<String> mTokens = new ArrayList<>();
    private int mPos;

    private CatalogQuery(String query) {
        int i = 0;
        while (i < query.length()) {
            char c = query.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')') {
                mTokens.add(String.valueOf(c));
                i++;
            } else if (c == '[' || c == '{' || c == '\'' || c == '"') {
                char close = c == '[' ? ']' : c == '{' ? '}' : c;
                int end = query.indexOf(close, i + 1);
                end = end < 0 ? query.length() - 1 : end;
                mTokens.add(query.substring(i, end + 1));
                i = end + 1;
            } else {
                int start = i;
                while (i < query.length() && !Character.isWhitespace(query.charAt(i))
                        && "()[{'\"".indexOf(query.charAt(i)) < 0) {
                    i++;
                }
                mTokens.add(query.substring(start, i));
            }
        }
    }

    /** A predicate for the query; a null or blank query matches everything. */
    static Predicate<JsonObject> parse(String query) {
        if (query == null || query.trim().isEmpty()) {
            return item -> true;
        }
        CatalogQuery parser = new CatalogQuery(query);
        Predicate<JsonObject> result = parser.or(null);
        if (parser.mPos < parser.mTokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + parser.mTokens.get(parser.mPos) + "' in query");
        }
        return result;
    }

    private String peek() {
        return mPos < mTokens.size() ? mTokens.get(mPos) : null;
    }

    private Predicate<JsonObject> or(String field) {
        Predicate<JsonObject> left = and(field);
        while (peek() != null && !")".equals(peek()) && !"AND".equals(peek())) {
            if ("OR".equals(peek()) || "||".equals(peek())) {
                mPos++;
            }
            left = left.or(and(field));
        }
        return left;
    }

    private Predicate<JsonObject> and(String field) {
        Predicate<JsonObject> left = not(field);
        while ("AND".equals(peek()) || "&&".equals(peek())) {
            mPos++;
            left = left.and(not(field));
        }
        return left;
    }

    private Predicate<JsonObject> not(String field) {
        if ("NOT".equals(peek()) || "!".equals(peek())) {
            mPos++;
            return not(field).negate();
        }
        return primary(field);
    }

    private Predicate<JsonObject> primary(String field) {
        String token = peek();
        if (token == null || ")".equals(token)) {
            throw new IllegalArgumentException("Incomplete query");
        }
        mPos++;
        if ("(".equals(token)) {
            Predicate<JsonObject> inner = or(field);
            if (!")".equals(peek())) {
                throw new IllegalArgumentException("Missing ')' in query");
            }
            mPos++;
            return inner;
        }
        int colon = token.indexOf(':');
        if (colon > 0 && "'\"[{".indexOf(token.charAt(0)) < 0) {
            String newField = token.substring(0, colon);
            String rest = token.substring(colon + 1);
            if (rest.isEmpty()) {
                return primary(newField);
            }
            return term(newField, rest);
        }
        return term(field, token);
    }

    private static Predicate<JsonObject> term(String field, String token) {
        char first = token.charAt(0);
        if (first == '[' || first == '{') {
            String[] bounds = token.substring(1, token.length() - 1).trim().split("\\s+TO\\s+");
            if (bounds.length != 2) {
                throw new IllegalArgumentException("Bad range " + token);
            }
            // In this stub both [a TO b] and {a TO b} include their bounds, since inRange compares
            // with >= and <=; in Lucene query syntax only square brackets include the bounds,
            // while curly braces exclude them.
            return item -> values(item, field).stream().anyMatch(v -> inRange(v, bounds[0], bounds[1]));
        }
        if (first == '\'' || first == '"') {
            String phrase = token.substring(1, token.length() - 1).toLowerCase(Locale.ROOT);
            return item -> values(item, field).stream()
                    .anyMatch(v -> v.toLowerCase(Locale.ROOT).contains(phrase));
        }
        String word = token.toLowerCase(Locale.ROOT);
        return item -> values(item, field).stream().anyMatch(v -> matchesWord(v, word));
    }

    private static boolean matchesWord(String value, String word) {
        String lower = value.toLowerCase(Locale.ROOT);
        if ("*".equals(word) || lower.equals(word)) {
            return true;
        }
        List<String> words = Arrays.asList(lower.split("[^\\p{L}\\p{N}]+"));
        if (word.endsWith("*")) {
            String prefix = word.substring(0, word.length() - 1);
            return words.stream().anyMatch(w -> w.startsWith(prefix));
        }
        return words.contains(word);
    }

    private static List<String> values(JsonObject item, String field) {
        List<String> values = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : item.entrySet()) {
            if ((field == null || entry.getKey().equalsIgnoreCase(field))
                    && entry.getValue().isJsonPrimitive()) {
                values.add(entry.getValue().getAsString());
            }
        }
        return values;
    }

    private static boolean inRange(String value, String low, String high) {
        return ("*".equals(low) || compare(value, low) >= 0) && ("*".equals(high) || compare(value, high) <= 0);
    }

    private static int compare(String value, String bound) {
        Long valueTime = time(value);
        Long boundTime = "NOW".equals(bound) ? Long.valueOf(System.currentTimeMillis()) : time(bound);
        if (valueTime != null && boundTime != null) {
            return Long.compare(valueTime, boundTime);
        }
        try {
            return Double.compare(Double.parseDouble(value), Double.parseDouble(bound));
        } catch (NumberFormatException notNumbers) {
            return value.compareToIgnoreCase(bound);
        }
    }

    private static Long time(String text) {
        for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                return format.parse(text).getTime();
            } catch (ParseException notThisPattern) {
                // try the next pattern
            }
        }
        return null;
    }
}
