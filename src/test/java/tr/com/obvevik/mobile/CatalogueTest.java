/*
 * Exercises the catalogue side of MainActivity under Robolectric: the explore grid, search,
 * paging, filter chips, category and market tabs, picking a city by name or location, product
 * detail, the shopping list, the offline cache, card images, deep links, back navigation with
 * saved state, and the promo banner. Tests drive the UI through Screen helpers that tap views by
 * label and read the visible text, then check both the screen and the activity's fields such as
 * query, products, city and tab. choose picks an item from the list dialog on screen, and reload
 * is called after actions that trigger a catalogue load, before results are asserted. The city and
 * promo tests also check values written to the activity's preferences and read back by a newly
 * started activity.
 */
package tr.com.obvevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.obvevik.mobile.Screen.dialog;
import static tr.com.obvevik.mobile.Screen.root;
import static tr.com.obvevik.mobile.Screen.start;
import static tr.com.obvevik.mobile.Screen.tap;
import static tr.com.obvevik.mobile.Screen.text;
import static tr.com.obvevik.mobile.Screen.until;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-15: the catalogue screens, run from MainActivity against the catalogue stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    private static void choose(int index) {
        // Clicks the item at this position in the list dialog now showing, then idles the main
        // looper so the work the click posts runs before the test reads state.
        shadowOf((AlertDialog) Screen.showing()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void reload(MainActivity activity) {
        // Delegates to Screen.started; tests call it after each action that reloads the catalogue
        // and before checking its result.
        Screen.started(activity);
    }

    @Test
    public void launchShowsExploreGridCityAndPromo() {
        MainActivity activity = start();
        String screen = text(root(activity));
        assertTrue(screen.contains("Tam yağlı süt 1 L"));
        assertTrue(screen.contains("Fiyatları keşfet"));
        assertEquals(activity.getString(R.string.city_selection, "Türkiye geneli"), activity.cityButton.getText().toString());
        assertTrue(screen.contains("Fiyat Rehberi"));
        // The banner counter starts at the first of three promos, shown as TANITIM 1 / 3.
        assertTrue(screen.contains("TANITIM 1 / 3"));
        assertTrue(screen.contains("Listem"));
        // Three categories are expected from the first load.
        assertEquals(3, activity.categories.length());
    }

    @Test
    public void searchTrimsTheQueryAndShowsMatches() {
        MainActivity activity = start();
        // The surrounding spaces must be trimmed while the letter case is kept, so the stored
        // query is SUT and its heading shows it in quotes.
        activity.search.setText("  SUT  ");
        activity.search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        reload(activity);
        assertEquals("SUT", activity.query);
        assertEquals(1, activity.products.size());
        assertTrue(text(root(activity)).contains("“SUT” için ürünler"));
        // A 200-character query is cut to 160 characters when submitted with the Ara button.
        activity.search.setText("x".repeat(200));
        tap(root(activity), "Ara");
        assertEquals(160, activity.query.length());
    }

    @Test
    public void pagingAddsTheNextPageAndSkipsKnownIds() {
        MainActivity activity = start();
        assertEquals(6, activity.products.size());
        assertTrue(activity.hasMore);
        // Marking id 7 as already loaded makes the next page drop that product, which the test
        // checks by expecting Makarna 500 g to be missing.
        activity.loadedIds.add(7);
        tap(root(activity), "Daha fazla ürün göster");
        // One tap on the more button is expected to move page to 3 and end paging: 9 products in
        // total, hasMore false and the more button gone.
        until(() -> activity.page == 3);
        String screen = text(root(activity));
        assertEquals(9, activity.products.size());
        assertFalse(activity.hasMore);
        assertFalse(screen.contains("Makarna 500 g"));
        assertTrue(screen.contains("Çamaşır suyu 1 L"));
        assertFalse(screen.contains("Daha fazla ürün göster"));
    }

    @Test
    public void filterChipsPickCategoryMarketSortAndClear() {
        MainActivity activity = start();
        tap(root(activity), "Kategoriler ▾");
        // Each chip opens a list dialog; item 3 of the category list gives category 3, then market
        // item 2 narrows the result to one product.
        choose(3);
        reload(activity);
        assertEquals(3, activity.category);
        assertEquals(2, activity.products.size());
        tap(root(activity), "Marketler ▾");
        choose(2);
        reload(activity);
        assertEquals("Ulusal Market B", activity.marketName);
        assertEquals(1, activity.products.size());
        assertTrue(text(root(activity)).contains("Çamaşır suyu 1 L"));
        tap(root(activity), "Temizle ×");
        reload(activity);
        // Temizle must reset both category and market to 0, so their sum is 0.
        assertEquals(0, activity.category + activity.market);
        tap(root(activity), "Sıralama ▾");
        choose(2);
        reload(activity);
        // Sort item 2 is the price sort, after which the first product must be Makarna 500 g.
        assertEquals("fiyat", activity.sort);
        assertEquals("Makarna 500 g", activity.products.get(0).optString("name"));
        tap(root(activity), "Fiyatları yenile");
        reload(activity);
        assertTrue(text(root(activity)).contains("Türkiye geneli · En düşük fiyat"));
    }

    @Test
    public void categoriesTabOpensExploreFilteredByCategory() {
        MainActivity activity = start();
        tap(root(activity), "Kategoriler");
        assertTrue(text(root(activity)).contains("Temel gıda"));
        // Picking a category on its tab must switch back to the explore tab, 0, with that category
        // filtered in.
        tap(root(activity), "Temel gıda");
        reload(activity);
        assertEquals(0, activity.tab);
        assertEquals(2, activity.category);
        assertTrue(text(root(activity)).contains("Ayçiçek yağı 5 L"));
        assertFalse(text(root(activity)).contains("Tam yağlı süt 1 L"));
    }

    @Test
    public void marketsTabExploresAMarketAndAboutOffersSiteAndUpdateCheck() {
        MainActivity activity = start();
        tap(root(activity), "Marketler");
        String screen = text(root(activity));
        assertTrue(screen.contains("Ulusal Market A"));
        assertTrue(screen.contains("Ulusal market"));
        tap(root(activity), "Uygulama hakkında");
        // In the about dialog the neutral button opens the web site and the negative button starts
        // the update check, shown by its toast.
        Screen.press(AlertDialog.BUTTON_NEUTRAL);
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://prices.example"), site.getData());
        tap(root(activity), "Uygulama hakkında");
        Screen.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Güncellemeler kontrol ediliyor…", ShadowToast.getTextOfLatestToast());
        // Exploring from the markets tab sets market 1 and returns to tab 0.
        tap(root(activity), "Ürünleri keşfet →");
        reload(activity);
        assertEquals(1, activity.market);
        assertEquals(0, activity.tab);
        assertTrue(text(root(activity)).contains("Ulusal Market A"));
    }

    @Test
    public void cityDialogFiltersFoldedNamesAndPersistsTheChoice() {
        MainActivity activity = start();
        tap(root(activity), activity.cityButton.getText().toString());
        EditText filter = (EditText) Screen.find(dialog(), "İl ara");
        // IGD must match Iğdır, so the filter compares names with letter differences such as ğ
        // against G folded away, leaving exactly one entry.
        filter.setText("IGD");
        ListView list = Screen.findList(dialog());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Iğdır", list.getAdapter().getItem(0));
        // Clicking the only row selects city 76, stores it under city in preferences and reloads
        // markets and products for that city.
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(76, activity.city);
        assertEquals(76, activity.preferences.getInt("city", 0));
        until(() -> activity.markets.length() == 3 && !activity.products.isEmpty());
        assertTrue(text(root(activity)).contains("Iğdır · En çok aranan"));
        assertEquals("Doğu Yerel", activity.markets.optJSONObject(2).optString("name"));
        assertEquals("Iğdır seçildi.", ShadowToast.getTextOfLatestToast());
        // A newly started activity must pick up the stored city name.
        MainActivity again = start();
        assertEquals("Iğdır", again.cityName);
    }

    @Test
    public void locationAsksPermissionThenFindsTheNearestCity() {
        MainActivity activity = start();
        tap(root(activity), activity.cityButton.getText().toString());
        tap(dialog(), "⌖ Konumumdan ilimi bul");
        // The location button must first ask for the permission with request code 31, passed back
        // below with result 0, the granted value.
        assertEquals(31, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        // A network fix at latitude 38.40, longitude 27.10 is expected to resolve to İzmir, city
        // 35, which is applied only once the found-city dialog is confirmed.
        fix.setLatitude(38.40);
        fix.setLongitude(27.10);
        // The fix carries the current time so it counts as a fresh last known location.
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        activity.onRequestPermissionsResult(31, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{0});
        until(() -> text(Screen.showing().getWindow().getDecorView()).contains("İliniz İzmir olarak bulundu"));
        Screen.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(35, activity.city);
        assertEquals("İzmir", activity.preferences.getString("city_name", ""));
    }

    @Test
    public void detailShowsOffersAddsToListOpensMarketAndShares() {
        MainActivity activity = start();
        tap(root(activity), "Fiyatları gör");
        until(() -> activity.detailData != null);
        String screen = text(root(activity));
        assertTrue(screen.contains("Tam yağlı süt 1 L"));
        // The detail shows 32,90 ₺ as the lowest current price, and the list button must put
        // product 1 into the shopping list.
        assertTrue(screen.contains("En düşük güncel ürün fiyatı\n32,90 ₺"));
        assertTrue(screen.contains("Ulusal Market A"));
        tap(root(activity), "＋ Alışveriş listeme ekle");
        assertTrue(activity.shopping.items.containsKey(1));
        assertEquals("Alışveriş listene eklendi.", ShadowToast.getTextOfLatestToast());
        tap(root(activity), "Markette kontrol et ↗");
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://market-b.example/urun/1", market.getDataString());
        tap(root(activity), "Ürünü paylaş");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing goes through a chooser, so the actual share intent is its EXTRA_INTENT and its
        // text must end with the product page link for product 1 with il=0.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://prices.example/urun.php?urun_id=1&il=0"));
    }

    @Test
    public void shoppingListChecksCountsDeletesRefreshesAndShares() {
        MainActivity activity = start();
        tap(root(activity), "Listeme ekle: Tam yağlı süt 1 L");
        tap(root(activity), "Listeme ekle: Yumurta 15'li");
        tap(root(activity), "Listem");
        // With one milk and one egg pack in the list the total is 131,90 ₺; one more milk makes it
        // 164,80 ₺, so a milk costs 32,90 ₺ and the eggs 99,00 ₺.
        until(() -> text(root(activity)).contains("131,90 ₺"));
        tap(root(activity), "＋");
        assertEquals(2, activity.shopping.items.get(1).optInt("quantity"));
        assertTrue(text(root(activity)).contains("164,80 ₺"));
        // Once the eggs are marked bought only unbought items count, 2 × 32,90 = 65,80 ₺, and the
        // minus button brings milk back to 1, leaving 32,90 ₺ with one item unbought.
        tap(root(activity), "Alındı olarak işaretle: Yumurta 15'li");
        assertTrue(text(root(activity)).contains("65,80 ₺"));
        tap(root(activity), "−");
        assertTrue(text(root(activity)).contains("32,90 ₺\n1 alınmamış"));
        tap(root(activity), "Alışveriş listemi paylaş");
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Bought items are shared with a check mark and their quantity.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("✓ Yumurta 15'li × 1"));
        // Deleting the first item after confirming leaves only product 3, the eggs, and the
        // refreshed list header counts one item.
        tap(root(activity), "Sil");
        Screen.press(AlertDialog.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singleton(3), activity.shopping.items.keySet());
        tap(root(activity), "Fiyatları yenile");
        until(() -> !text(root(activity)).contains("Fiyatlar hazırlanıyor"));
        assertTrue(text(root(activity)).contains("Listem · 1"));
    }

    @Test
    public void offlineShowsTheCachedCopyOrTheErrorAndRetry() {
        MainActivity activity = start();
        ProxySelector original = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException error) {
            }
        });
        try {
            tap(root(activity), "Fiyatları yenile");
            until(() -> activity.offline && !activity.loading);
            // The refresh had a cached answer, so it is shown with the offline notice and its
            // saved time under Kayıt.
            assertTrue(text(root(activity)).contains("Çevrimdışı kayıt gösteriliyor"));
            assertTrue(text(root(activity)).contains("Kayıt: "));
            tap(root(activity), "Kategoriler ▾");
            // A category with no cached answer must give the connection error with a retry button.
            choose(1);
            until(() -> !activity.loading);
            assertTrue(text(root(activity)).contains("Bağlantı kurulamadı. İnternetinizi kontrol edip tekrar deneyin."));
            // The working selector is restored before the retry so that load succeeds; finally
            // restores it again because the default selector is shared by the whole JVM and would
            // break later tests if an assertion failed.
            ProxySelector.setDefault(original);
            tap(root(activity), "Tekrar dene");
            reload(activity);
            assertFalse(text(root(activity)).contains("Bağlantı kurulamadı"));
        } finally {
            ProxySelector.setDefault(original);
        }
    }

    @Test
    public void aFreshAnswerShowsEvenWhenTheCacheFolderIsGone() {
        MainActivity activity = start();
        // Deletes every file of the market-v1 cache folder and then the folder itself, which must
        // succeed so the test really runs without one.
        File folder = new File(activity.getCacheDir(), "market-v1");
        for (File file : folder.listFiles()) file.delete();
        assertTrue(folder.delete());
        tap(root(activity), "Kategoriler ▾");
        choose(3);
        until(() -> !activity.loading);
        // A failed cache write must not mark the answer offline; the two products of category 3
        // still show.
        assertFalse(activity.offline);
        assertEquals(2, activity.products.size());
    }

    @Test
    public void cardImagesArriveFromTheStandIn() {
        MainActivity activity = start();
        ImageView image = (ImageView) Screen.find(root(activity), "Tam yağlı süt 1 L");
        // The card image is found by its product name and must arrive as a bitmap 64 pixels wide.
        until(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void deepLinkOpensTheProductDetail() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://prices.example/urun.php?urun_id=3"));
        // Starting with a view intent for product 3 opens straight into detail mode.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        until(() -> activity.detailData != null);
        assertTrue(activity.detailMode);
        assertTrue(text(root(activity)).contains("Yumurta 15'li"));
        // A second link while running goes through onNewIntent and must switch the detail to
        // product 4.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://prices.example/urun.php?urun_id=4")));
        until(() -> text(root(activity)).contains("Çay 1 kg"));
        assertEquals(4, activity.detailId);
    }

    @Test
    public void backStepsOutLevelByLevelAndStateSurvivesRecreate() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = Screen.started(controller.get());
        activity.search.setText("süt");
        activity.submitSearch();
        reload(activity);
        tap(root(activity), "Fiyatları gör");
        // Back from the detail returns to the product list, leaving detail mode.
        activity.onBackPressed();
        assertFalse(activity.detailMode);
        reload(activity);
        tap(root(activity), "Kategoriler");
        Bundle saved = new Bundle();
        // State saved from the categories tab must give the recreated activity the same query and
        // tab 1.
        controller.saveInstanceState(saved);
        controller.pause().stop().destroy();
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertEquals("süt", restored.query);
        assertEquals(1, restored.tab);
        // Each back press goes up one level: tab 1 to tab 0, then clearing the query, and only
        // then finishing the activity.
        restored.onBackPressed();
        assertEquals(0, restored.tab);
        reload(restored);
        restored.onBackPressed();
        assertEquals("", restored.query);
        reload(restored);
        assertFalse(restored.isFinishing());
        restored.onBackPressed();
        assertTrue(restored.isFinishing());
    }

    @Test
    public void promoBannerRotatesPausesAndOpensItsLink() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = Screen.started(controller.get());
        // The window gains focus before the clock is advanced, and 12 seconds of idling must move
        // the banner from promo 0 to 1.
        controller.windowFocusChanged(true);
        assertNotNull(activity.promos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(1, activity.promos.index);
        assertTrue(text(root(activity)).contains("TANITIM 2 / 3"));
        // After pausing, another 30 seconds must leave the index at 1, with the pause stored under
        // promo_paused.
        tap(root(activity), "Reklam geçişini durdur");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, activity.promos.index);
        assertTrue(activity.preferences.getBoolean("promo_paused", false));
        // Opening the promo link records its index under promo_last, so a new activity must start
        // from the next promo, 2, and still be paused.
        activity.promos.link.performClick();
        assertEquals("https://prices.example/indirimler.php", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, activity.preferences.getInt("promo_last", -1));
        MainActivity next = start();
        assertEquals(2, next.promos.index);
        assertTrue(next.promos.paused);
    }
}
