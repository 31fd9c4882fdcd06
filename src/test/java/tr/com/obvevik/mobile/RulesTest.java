/*
 * Checks three app rules against Robolectric's real SharedPreferences: the shopping list's cap,
 * its quantity clamp, how it saves and reloads (including from damaged data), which URLs
 * Repository.publicHttps accepts, and how MainActivity.fold lowers Turkish letters to plain ASCII.
 */
package tr.com.obvevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the catalogue jobs rest on: list limits, safe links, folded city names. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Minimal product JSON with id, name and price; the id is the key the list is indexed by in
     * the checks below.
     */
    private static JSONObject product(int id) throws Exception {
        return new JSONObject().put("id", id).put("name", "P" + id).put("price", 1.5);
    }

    @Test
    public void shoppingListCapsAtHundredClampsQuantityAndKeepsStateOnUpdate() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("t", Context.MODE_PRIVATE);
        ShoppingList list = new ShoppingList(prefs);
        // add returns false for id 0, so a product with that id is refused.
        assertFalse(list.add(product(0)));
        // Ids 1 to 100 fill the list to its cap of 100, so a 101st distinct id is refused.
        for (int id = 1; id <= 100; id++) assertTrue(list.add(product(id)));
        assertFalse(list.add(product(101)));
        // Re-adding id 5 while full still succeeds: an id already in the list does not count
        // against the cap.
        assertTrue(list.add(product(5)));
        // Quantities are clamped to 1..99: -3 becomes 1 and 500 becomes 99.
        list.quantity(5, -3);
        assertEquals(1, list.items.get(5).optInt("quantity"));
        list.quantity(5, 500);
        assertEquals(99, list.items.get(5).optInt("quantity"));
        list.check(5, true);
        // Updating with a new price keeps the item's quantity and checked flag.
        list.update(product(5).put("price", 2.5));
        assertEquals(99, list.items.get(5).optInt("quantity"));
        assertTrue(list.items.get(5).optBoolean("checked"));
        list.remove(1);
        // A new list over the same preferences reads what was saved: 100 items minus removed id 1
        // leaves 99, still in insertion order from 2.
        ShoppingList reloaded = new ShoppingList(prefs);
        assertEquals(99, reloaded.items.size());
        assertTrue(reloaded.ids().startsWith("2,3,"));
        // Reloading keeps only the entries before the first bad one: 7 survives, while -1, the
        // string and even the valid 8 after them are dropped.
        prefs.edit().putString("shopping_list", "[{\"id\":7},{\"id\":-1},\"bad\",{\"id\":8}]").commit();
        assertEquals("7", new ShoppingList(prefs).ids());
    }

    @Test
    public void publicHttpsAcceptsOnlyPublicHttpsHosts() {
        assertTrue(Repository.publicHttps("https://market-a.example/urun/1"));
        assertTrue(Repository.publicHttps("https://obvevik.com.tr:443/x"));
        // Port 443 given explicitly passes, but plain http, user info, any other port, localhost,
        // a loopback address, a .local host and unparsable text are all refused.
        assertFalse(Repository.publicHttps("http://market-a.example/"));
        assertFalse(Repository.publicHttps("https://user@market-a.example/"));
        assertFalse(Repository.publicHttps("https://market-a.example:8443/"));
        assertFalse(Repository.publicHttps("https://localhost/"));
        assertFalse(Repository.publicHttps("https://127.0.0.1/"));
        assertFalse(Repository.publicHttps("https://printer.local/"));
        assertFalse(Repository.publicHttps("not a url"));
    }

    @Test
    public void foldMatchesTurkishLettersBothWays() {
        // Dotted and dotless I, in both cases, fold to i, and Ğ, Ş, Ç, Ö and Ü fold to g, s, c, o
        // and u.
        assertEquals("igdir", MainActivity.fold("IĞDIR"));
        assertEquals("istanbul", MainActivity.fold("İstanbul"));
        assertEquals("sanliurfa", MainActivity.fold("Şanlıurfa"));
        assertEquals("cosgun", MainActivity.fold("ÇÖŞGÜN"));
    }
}
