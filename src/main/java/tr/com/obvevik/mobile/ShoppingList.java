package tr.com.obvevik.mobile;

import android.content.SharedPreferences;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the shopping list as product JSON objects keyed by id in insertion order, capped at 100.
 * Every change except update is written back at once as a JSON array string in preferences.
 */
final class ShoppingList {
    private final SharedPreferences preferences;
    final LinkedHashMap<Integer, JSONObject> items = new LinkedHashMap<>();

    ShoppingList(SharedPreferences preferences) {
        this.preferences = preferences;
        try {
            JSONArray array = new JSONArray(preferences.getString("shopping_list", "[]"));
            // Loads at most 100 entries and skips ids below 1; a parse error stops loading and
            // keeps the entries read so far. A repeated id replaces the earlier value but keeps
            // the earlier position.
            for (int index = 0; index < array.length() && index < 100; index++) {
                JSONObject item = array.getJSONObject(index);
                if (item.optInt("id") > 0) items.put(item.optInt("id"), item);
            }
        } catch (Exception ignored) {
        }
    }

    void save() {
        preferences.edit().putString("shopping_list", new JSONArray(items.values()).toString()).apply();
    }

    boolean add(JSONObject product) {
        int id = product.optInt("id");
        if (id < 1) return false;
        // An item already on the list counts as success without resetting its quantity or checked
        // state.
        if (items.containsKey(id)) return true;
        if (items.size() >= 100) return false;
        try {
            // Stores a copy with quantity 1 and unchecked, so later changes to the caller's object
            // do not reach the list.
            JSONObject copy = new JSONObject(product.toString());
            copy.put("quantity", 1);
            copy.put("checked", false);
            items.put(id, copy);
            save();
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    void quantity(int id, int change) {
        JSONObject item = items.get(id);
        if (item == null) return;
        try {
            // Clamps to 1..99: 98 plus 5 gives 99, and 1 minus 3 gives 1.
            item.put("quantity", Math.min(99, Math.max(1, item.optInt("quantity", 1) + change)));
            save();
        } catch (Exception ignored) {
        }
    }

    void check(int id, boolean value) {
        JSONObject item = items.get(id);
        if (item == null) return;
        try {
            item.put("checked", value);
            save();
        } catch (Exception ignored) {
        }
    }

    void remove(int id) {
        items.remove(id);
        save();
    }

    /**
     * Refreshes product fields but keeps the user's quantity and checked state; it does not call
     * save, so the change stays in memory until the next save.
     */
    void update(JSONObject product) {
        JSONObject old = items.get(product.optInt("id"));
        if (old == null) return;
        try {
            int quantity = old.optInt("quantity", 1);
            boolean checked = old.optBoolean("checked");
            JSONObject replacement = new JSONObject(product.toString());
            replacement.put("quantity", quantity);
            replacement.put("checked", checked);
            items.put(product.optInt("id"), replacement);
        } catch (Exception ignored) {
        }
    }

    /**
     * Comma-joined ids in list order, e.g. "12,7,30"; an empty list gives an empty string.
     */
    String ids() {
        StringBuilder value = new StringBuilder();
        for (int id : items.keySet()) {
            if (value.length() > 0) value.append(',');
            value.append(id);
        }
        return value.toString();
    }
}
