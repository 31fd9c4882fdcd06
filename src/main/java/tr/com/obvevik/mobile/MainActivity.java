/*
 * Builds the whole screen in code: a fixed header with search, city and account controls, a
 * swappable body, and a four-tab bottom bar for explore, categories, shopping list and markets,
 * plus a product detail mode that hides the header. Every screen is drawn by clearing the body
 * through newScroll and rebuilding views from the state fields and in-memory JSON. Data arrives
 * through Repository callbacks; each request captures the generation counter, tab or city and
 * drops its result if the user has moved on. The city is kept in SharedPreferences, filters and
 * tab in the saved instance state, and the lifecycle methods start and stop promos, accounts, the
 * updater and location lookups.
 */
package tr.com.obvevik.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * ARGB colours shared by every view builder below; WHITE is just an alias for Color.WHITE.
     */
    static final int ORANGE = 0xFFF5853B;
    static final int PINK = 0xFFEA326B;
    static final int INK = 0xFF30263A;
    static final int MUTED = 0xFF796F82;
    static final int BG = 0xFFFAF8FB;
    static final int LINE = 0xFFEDE5ED;
    static final int WHITE = Color.WHITE;

    /**
     * Main-looper handler for delayed work such as opening the inbox and the location timeout;
     * onDestroy removes all of its callbacks.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Explore-tab products collected across pages. loadedIds holds their ids so a product that
     * shows up again on a later page is skipped rather than drawn twice.
     */
    final ArrayList<JSONObject> products = new ArrayList<>();
    final HashSet<Integer> loadedIds = new HashSet<>();

    /**
     * Helpers created in onCreate. promos is the only one that may stay null, when its constructor
     * throws, so every use of it checks for null first.
     */
    SharedPreferences preferences;
    ShoppingList shopping;
    Repository repository;
    NetworkPromos promos;
    AccountUi accounts;
    AppUpdater updater;
    NumberFormat currency;

    /**
     * root, header, bottom and body are built once in createShell; scroll and content are replaced
     * on every newScroll call, so any reference kept from an earlier render points at a detached
     * view.
     */
    LinearLayout root, header, content, bottom;
    FrameLayout body;
    ScrollView scroll;
    EditText search;
    TextView cityButton, accountButton;

    /**
     * Metadata lists that loadMeta replaces wholesale. They start empty so that dialogs and tabs
     * can test length() before the first response arrives.
     */
    JSONArray cities = new JSONArray();
    JSONArray categories = new JSONArray();
    JSONArray markets = new JSONArray();

    /**
     * Id 0 means no filter for category and market, and the country-wide entry for city. tab is 0
     * to 3 in the bottom bar's order. page is the next page to request. generation is bumped on
     * every screen change, and async callbacks compare it with the value they captured. backScroll
     * is the explore scroll offset saved when detail opens.
     */
    int city, tab, category, market, page = 1, generation, backScroll;
    String cityName = "Türkiye geneli", query = "", sort = "searched",
            categoryName = "Tüm kategoriler", marketName = "Tüm marketler";
    /**
     * loading blocks overlapping product page requests. The three offline flags record whether the
     * products, metadata or list data shown came from cache. appResumed mirrors onResume and
     * onPause so promos only start while the activity is in front.
     */
    boolean loading, hasMore, offline, metadataOffline, listOffline, appResumed;
    AlertDialog cityDialog;
    LocationManager locationManager;
    LocationListener locationListener;
    /**
     * detailMode is true while a product detail replaces the tab content. detailId is the product
     * shown and detailData its last response, which the share button reads.
     */
    boolean detailMode;
    int detailId;
    JSONObject detailData;

    /**
     * Order matters: preferences and repository must exist before loadMeta, accounts before
     * createShell (it calls accounts.bell() and accountLabel()), and createShell before showTab,
     * which touches header, search and bottom.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        currency = NumberFormat.getNumberInstance(new Locale("tr", "TR"));
        currency.setMinimumFractionDigits(2);
        currency.setMaximumFractionDigits(2);
        preferences = getSharedPreferences("zincir-marketler-v1", MODE_PRIVATE);
        shopping = new ShoppingList(preferences);
        repository = new Repository(getCacheDir());
        // The city comes from preferences rather than the bundle, so a fresh launch keeps the last
        // chosen city.
        city = preferences.getInt("city", 0);
        cityName = preferences.getString("city_name", "Türkiye geneli");
        // Filters are restored before createShell so the search box is created already holding the
        // saved query.
        if (state != null) {
            query = state.getString("query", "");
            category = state.getInt("category");
            categoryName = state.getString("category_name", "Tüm kategoriler");
            market = state.getInt("market");
            marketName = state.getString("market_name", "Tüm marketler");
            sort = state.getString("sort", "searched");
            tab = state.getInt("tab");
        }
        accounts = new AccountUi(this);
        createShell();
        // On API 33 and up, back gestures go straight to navigateBack; older versions reach it
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
        }
        loadMeta();
        showTab(tab);
        // getInt returns 0 when the key is absent, so only a saved non-zero detail id reopens the
        // detail; otherwise the launch intent may deep-link to a product.
        if ((state == null ? 0 : state.getInt("detail")) > 0) {
            openDetail(state.getInt("detail"));
        } else {
            handleLink(getIntent());
        }
        updater = new AppUpdater(this, preferences);
        // The inbox opens half a second later, after the first screen has been set up.
        if (getIntent().getBooleanExtra("open_inbox", false)) {
            handler.postDelayed(() -> accounts.inbox(), 500);
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: 14 dp at density 2.625 gives 36.75 +
     * 0.5 = 37.25, which truncates to 37 px.
     */
    int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * "tnum" asks for tabular figures so that digits in prices and counts line up at equal widths.
     */
    TextView text(String value, float size, int color, boolean medium) {
        TextView tv = new TextView(this);
        tv.setText(value);
        tv.setTextSize(size);
        tv.setTextColor(color);
        tv.setFontFeatureSettings("tnum");
        if (medium) tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        tv.setIncludeFontPadding(true);
        return tv;
    }

    /**
     * A stroke colour of 0 means no border; any other value draws a 1 dp border in that colour
     * around the rounded fill.
     */
    GradientDrawable shape(int fill, int dp, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(dp));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    void rounded(View view, int fill, int dp, int stroke) {
        view.setBackground(shape(fill, dp, stroke));
    }

    /**
     * The ripple's content is the filled shape, and a white shape with the same radius is its
     * mask, so the press effect stays inside the rounded corners.
     */
    void touch(View view, int fill, int dp) {
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22EA326B),
                shape(fill, dp, 0), shape(Color.WHITE, dp, 0)));
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Negative sizes pass through unchanged as MATCH_PARENT (-1) or WRAP_CONTENT (-2); other sizes
     * are taken as dp. For example, lp(-1, 48) fills the width and is 48 dp tall.
     */
    LinearLayout.LayoutParams lp(int width, int height) {
        return new LinearLayout.LayoutParams(width < 0 ? width : dp(width),
                height < 0 ? height : dp(height));
    }

    /**
     * Vertical gap made from an empty view 1 dp wide and the given number of dp tall.
     */
    void space(LinearLayout layout, int height) {
        layout.addView(new View(this), lp(1, height));
    }

    void padded(View view, int dp) {
        view.setPadding(dp(dp), dp(dp), dp(dp), dp(dp));
    }

    /**
     * The 48 dp minimum height keeps a usable touch target. Primary buttons get white text on
     * pink; the others get pink text on a light pink fill.
     */
    TextView button(String label, boolean primary, Runnable action) {
        TextView view = text(label, 14, primary ? WHITE : PINK, true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(14), dp(10), dp(14), dp(10));
        view.setMinHeight(dp(48));
        touch(view, primary ? PINK : 0xFFFFEFF5, 14);
        view.setOnClickListener(ignored -> action.run());
        view.setFocusable(true);
        return view;
    }

    /**
     * Starts from a secondary button, then replaces its text colour and background: dark fill when
     * active, white otherwise, with 8 dp spacing to the next chip.
     */
    TextView chip(String label, boolean active, Runnable action) {
        TextView chip = button(label, false, action);
        chip.setTextColor(active ? Color.WHITE : INK);
        touch(chip, active ? INK : Color.WHITE, 22);
        LinearLayout.LayoutParams params = lp(-2, 48);
        params.setMargins(0, 0, dp(8), 0);
        chip.setLayoutParams(params);
        return chip;
    }

    ImageView icon(String name, int color, int sizeDp) {
        ImageView image = new ImageView(this);
        image.setImageDrawable(new Icons.Symbol(name, color));
        image.setLayoutParams(lp(sizeDp, sizeDp));
        return image;
    }

    /**
     * A 48 dp touch frame around a 22 dp glyph. The content description is the only accessible
     * label, because the view has no text.
     */
    View iconButton(String name, String description, Runnable action) {
        FrameLayout layout = new FrameLayout(this);
        layout.setLayoutParams(lp(48, 48));
        ImageView image = icon(name, INK, 22);
        layout.addView(image, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        touch(layout, Color.WHITE, 24);
        layout.setContentDescription(description);
        layout.setFocusable(true);
        layout.setOnClickListener(ignored -> action.run());
        return layout;
    }

    /**
     * Always two fraction digits in Turkish grouping, so 1234.5 becomes "1.234,50 ₺".
     */
    String money(double value) {
        return currency.format(value) + " \u20ba";
    }

    /**
     * Reorders a "yyyy-MM-dd HH:mm…" timestamp into "dd.MM.yyyy HH:mm" using fixed character
     * positions (0–3 year, 5–6 month, 8–9 day, 11–15 time). Strings shorter than 16 characters are
     * returned unchanged.
     */
    String when(String value) {
        return value.length() >= 16 ? value.substring(8, 10) + "." + value.substring(5, 7) + "."
                + value.substring(0, 4) + " " + value.substring(11, 16) : value;
    }

    void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    void createShell() {
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Build.VERSION.SDK_INT >= 26 ? Color.WHITE : INK);
        // Keeps the keyboard hidden when the screen opens and resizes the window rather than
        // panning when it appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        root = column();
        // Making root focusable lets hideKeyboard move focus off the search box, so the box does
        // not take focus again.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        root.setBackgroundColor(BG);
        root.setFitsSystemWindows(false);
        // Pads root by the system bar insets, and on API 30 and up also by the IME inset, so the
        // bottom bar sits above the keyboard. The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.ime());
                view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            } else {
                view.setPadding(windowInsets.getSystemWindowInsetLeft(),
                        windowInsets.getSystemWindowInsetTop(),
                        windowInsets.getSystemWindowInsetRight(),
                        windowInsets.getSystemWindowInsetBottom());
            }
            return windowInsets;
        });
        // Light-bar flags make system icons dark so they stay visible on the white status and
        // navigation bars; the navigation flag exists only from API 26.
        root.setSystemUiVisibility((Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0)
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(root);

        header = column();
        header.setBackgroundColor(Color.WHITE);
        header.setPadding(dp(18), dp(7), dp(18), dp(10));
        root.addView(header, lp(-1, -2));

        LinearLayout top = row();
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_launcher);
        top.addView(logo, lp(36, 36));
        LinearLayout title = column();
        title.setPadding(dp(9), 0, dp(4), 0);
        title.addView(text("zincir marketler", 19, INK, true));
        TextView subtitle = text("SEPETİN İÇİN İYİ FİYAT", 8.5f, MUTED, true);
        subtitle.setLetterSpacing(0.14f);
        title.addView(subtitle);
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // cityButton is created here but added later to accountRow. updateCity needs it to exist,
        // so it is built before that call.
        cityButton = text("", 12, PINK, true);
        cityButton.setGravity(Gravity.CENTER_VERTICAL);
        cityButton.setMinHeight(dp(48));
        cityButton.setMaxWidth(dp(136));
        cityButton.setPadding(dp(5), 0, 0, 0);
        cityButton.setOnClickListener(ignored -> chooseCity());
        cityButton.setFocusable(true);
        top.addView(accounts.bell());
        updateCity();
        header.addView(top, lp(-1, -2));

        LinearLayout searchRow = row();
        rounded(searchRow, BG, 14, LINE);
        search = new EditText(this);
        search.setSingleLine(true);
        search.setTextSize(14);
        search.setTextColor(INK);
        search.setHintTextColor(MUTED);
        search.setHint("Ürün veya marka ara");
        search.setContentDescription("Ürün veya marka ara");
        search.setBackgroundColor(Color.TRANSPARENT);
        search.setPadding(dp(13), dp(9), dp(8), dp(9));
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setText(query);
        // Submits on the IME search action, or on a hardware Enter key when an event is supplied.
        // Returning true consumes the action.
        search.setOnEditorActionListener((ignored, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                submitSearch();
                return true;
            }
            return false;
        });
        searchRow.addView(search, new LinearLayout.LayoutParams(0, dp(50), 1));
        View submit = iconButton("search", "Ara", this::submitSearch);
        // Clears the ripple background set by iconButton so the search glyph blends into the
        // rounded search row.
        submit.setBackgroundColor(Color.TRANSPARENT);
        searchRow.addView(submit);
        header.addView(searchRow, lp(-1, -2));

        LinearLayout accountRow = row();
        accountRow.addView(cityButton, new LinearLayout.LayoutParams(0, -2, 1));
        accountButton = button(accountLabel(), false,
                () -> accounts.account());
        accountRow.addView(accountButton);
        header.addView(accountRow, lp(-1, -2));

        // If the NetworkPromos constructor throws, promos stays null and the screens render
        // without the promo block.
        try {
            promos = new NetworkPromos(this);
        } catch (Exception ignored) {
            promos = null;
        }

        // Height 0 with weight 1 makes the body take all the space between the header and the
        // bottom bar.
        body = new FrameLayout(this);
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        bottom = row();
        bottom.setPadding(dp(8), dp(5), dp(8), dp(5));
        bottom.setBackgroundColor(Color.WHITE);
        root.addView(bottom, lp(-1, -2));
        drawBottom();
    }

    /**
     * The label depends on whether accounts.client reports a signed-in session.
     */
    String accountLabel() {
        return accounts.client.signedIn() ? "Hesabım" : "Giriş Yap";
    }

    void updateAccountButton() {
        // Skips the update when accountButton has not been assigned yet by createShell.
        if (accountButton != null) accountButton.setText(accountLabel());
    }

    void updateCity() {
        cityButton.setText(getString(R.string.city_selection, cityName));
        cityButton.setContentDescription(getString(R.string.city_description, cityName));
    }

    /**
     * The bar is rebuilt on each call so that the highlighted tab and the list count stay current.
     * Label indexes match the tab numbers used throughout.
     */
    void drawBottom() {
        bottom.removeAllViews();
        String[] labels = {"Keşfet", "Kategoriler", "Listem", "Marketler"};
        String[] names = {"home", "grid", "list", "store"};
        for (int i = 0; i < labels.length; i++) {
            LinearLayout tab = column();
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp(3), dp(6), dp(3), dp(6));
            int color = this.tab == i ? PINK : MUTED;
            tab.addView(icon(names[i], color, 22));
            // Tab 2 shows the list size when it is non-empty, for example "Listem · 3"; the active
            // tab's label also uses the medium typeface.
            TextView label = text(labels[i] + (i == 2 && shopping.items.size() > 0
                    ? " · " + shopping.items.size() : ""), 11, color, this.tab == i);
            label.setGravity(Gravity.CENTER);
            tab.addView(label);
            touch(tab, this.tab == i ? 0xFFFFEFF5 : Color.WHITE, 15);
            bottom.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
            tab.setMinimumHeight(dp(56));
            tab.setContentDescription(labels[i]);
            tab.setFocusable(true);
            // Copies the loop index into an effectively final variable for the click lambda.
            int target = i;
            tab.setOnClickListener(ignored -> {
                // The explore tab goes through exploreHome, which clears every filter. The other
                // tabs first leave detail mode so the header and state are restored.
                if (target == 0) exploreHome();
                else {
                    if (detailMode) closeDetail();
                    showTab(target);
                }
            });
        }
    }

    /**
     * Trims the query and caps it at 160 characters, forces the explore tab, leaves detail mode,
     * then restarts paging from page 1.
     */
    void submitSearch() {
        query = search.getText().toString().trim();
        if (query.length() > 160) {
            query = query.substring(0, 160);
        }
        hideKeyboard();
        tab = 0;
        detailMode = false;
        detailId = 0;
        header.setVisibility(View.VISIBLE);
        // Promos restart only while the activity is resumed, because opening a detail may have
        // stopped them.
        if (promos != null && appResumed) {
            promos.start();
        }
        drawBottom();
        loadProducts(true);
    }

    void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(search.getWindowToken(), 0);
        search.clearFocus();
        root.requestFocus();
    }

    void newScroll() {
        // promos.view is reused across renders. A view can have only one parent, so it must be
        // detached from the old content before being added to the new one.
        if (promos != null && promos.view.getParent() instanceof ViewGroup) {
            ((ViewGroup) promos.view.getParent()).removeView(promos.view);
        }
        body.removeAllViews();
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        content = column();
        content.setPadding(dp(18), dp(16), dp(18), dp(24));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        body.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        // The promo block goes first on every tab screen but never on the detail screen.
        if (promos != null && !detailMode) {
            content.addView(promos.view, lp(-1, -2));
            space(content, 14);
        }
    }

    void title(String eyebrow, String value, String detail) {
        TextView kicker = text(eyebrow, 10, PINK, true);
        kicker.setLetterSpacing(0.12f);
        content.addView(kicker);
        space(content, 5);
        content.addView(text(value, 26, INK, true));
        // An empty detail string skips the third line and its spacer.
        if (!detail.isEmpty()) {
            space(content, 5);
            content.addView(text(detail, 13, MUTED, false));
        }
        space(content, 18);
    }

    void notice(String value, boolean warning) {
        TextView notice = text(value, 12, warning ? 0xFF9A3412 : MUTED, false);
        padded(notice, 12);
        rounded(notice, warning ? 0xFFFFF2E6 : 0xFFF1ECF5, 12, 0);
        content.addView(notice, lp(-1, -2));
        space(content, 12);
    }

    /**
     * Resets the search, filters, sort, cached detail and saved scroll offset, then shows tab 0,
     * which reloads page 1.
     */
    void exploreHome() {
        query = "";
        search.setText("");
        category = 0;
        market = 0;
        categoryName = "Tüm kategoriler";
        marketName = "Tüm marketler";
        sort = "searched";
        detailData = null;
        backScroll = 0;
        showTab(0);
    }

    void showTab(int target) {
        hideKeyboard();
        // Bumping generation makes pending callbacks from the previous screen drop their results,
        // and clearing loading lets the new screen start its own request.
        generation++;
        loading = false;
        tab = target;
        detailMode = false;
        detailId = 0;
        header.setVisibility(View.VISIBLE);
        if (promos != null && appResumed) {
            promos.start();
        }
        drawBottom();
        if (tab == 0) {
            loadProducts(true);
        } else if (tab == 1) {
            showCategories();
        } else if (tab == 2) {
            showList(true);
        } else {
            showMarkets();
        }
    }

    /**
     * Only the free-text query is encoded; the other values are ints or fixed sort keys.
     */
    String stateQuery() {
        return "il=" + city + "&kategori_id=" + category + "&market_id=" + market
                + "&sirala=" + sort + "&q=" + Repository.encode(query);
    }

    void loadMeta() {
        // The city is captured because setCity may change it and call loadMeta again; a response
        // for an earlier city is then ignored.
        int expectedCity = city;
        repository.get("action=meta&il=" + city, (response, cached) -> {
            if (expectedCity != city) {
                return;
            }
            if (response.has("error")) {
                // An error message appears only when nothing has been loaded yet; a failed refresh
                // over existing data is silent.
                if (cities.length() == 0) {
                    toast("İl ve kategori listesi yüklenemedi. Bağlantınızı kontrol edin.");
                }
                return;
            }
            cities = response.optJSONArray("cities");
            categories = response.optJSONArray("categories");
            markets = response.optJSONArray("markets");
            metadataOffline = cached;
            // Redraws the categories or markets tab if it is visible, so the new lists appear
            // without another tap.
            if (tab == 1 && !detailMode) {
                showCategories();
            }
            if (tab == 3 && !detailMode) {
                showMarkets();
            }
        });
    }

    void loadProducts(boolean first) {
        // A first load invalidates pending requests, clears accumulated products and flags, and
        // draws the empty header and chips before the spinner is added below them.
        if (first) {
            generation++;
            loading = false;
            page = 1;
            products.clear();
            loadedIds.clear();
            hasMore = false;
            offline = false;
            renderProducts();
        }
        // Drops overlapping next-page requests, for example from repeated scroll events; the
        // first-load path has already cleared the flag.
        if (loading) {
            return;
        }
        loading = true;
        int requestGeneration = generation;
        // requestPage is captured so the page counter moves forward from the page actually
        // requested, not from any later value.
        int requestPage = page;
        if (first) {
            LinearLayout skeleton = column();
            skeleton.setGravity(Gravity.CENTER);
            padded(skeleton, 20);
            skeleton.addView(new ProgressBar(this), lp(34, 34));
            skeleton.addView(text("Fiyatlar hazırlanıyor…", 13, MUTED, false));
            content.addView(skeleton);
        }
        repository.get("action=products&" + stateQuery() + "&page=" + page, (response, cached) -> {
            // The result is discarded if the screen was reset, the user left the explore tab, or a
            // detail was opened while the request was in flight.
            if (requestGeneration != generation || tab != 0 || detailMode) {
                return;
            }
            loading = false;
            if (response.has("error")) {
                // On error hasMore is set so the "more" button can return later; the retry button
                // asks again for the same page, because page was not advanced.
                hasMore = true;
                renderProducts();
                notice(products.isEmpty()
                        ? "Bağlantı kurulamadı. İnternetinizi kontrol edip tekrar deneyin."
                        : "Diğer ürünler yüklenemedi. Yeniden deneyebilirsiniz.", true);
                content.addView(button("Tekrar dene", true, () -> loadProducts(false)));
                return;
            }
            JSONArray values = response.optJSONArray("products");
            if (values != null) {
                for (int i = 0; i < values.length(); i++) {
                    JSONObject item = values.optJSONObject(i);
                    // add returns false for an id already loaded, so duplicates across pages are
                    // skipped. Each kept item is tagged with the current city so the list screen
                    // can tell which city its price belongs to.
                    if (item != null && loadedIds.add(item.optInt("id"))) {
                        try { item.put("_city", city); } catch (Exception ignored) {}
                        products.add(item);
                    }
                }
            }
            // Once any page has come from cache, the offline banner stays until the next
            // first-page load clears the flag.
            offline |= cached;
            hasMore = response.optBoolean("has_more");
            page = requestPage + 1;
            renderProducts();
        });
    }

    void hero() {
        LinearLayout hero = column();
        padded(hero, 20);
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{PINK, 0xFFF65D55, ORANGE});
        gradient.setCornerRadius(dp(22));
        hero.setBackground(gradient);
        TextView eyebrow = text("AYNI ÜRÜN. DAHA İYİ FİYAT.", 10, 0xFFFFE5EF, true);
        eyebrow.setLetterSpacing(0.12f);
        hero.addView(eyebrow);
        space(hero, 7);
        hero.addView(text("Sepetin için\niyi bir başlangıç.", 26, Color.WHITE, true));
        space(hero, 9);
        hero.addView(text("Ulusal zincirleri ve şehrinin marketlerini karşılaştır.", 13, Color.WHITE, false));
        content.addView(hero, lp(-1, -2));
        space(content, 17);
    }

    void renderProducts() {
        // The scroll offset is read before newScroll replaces the ScrollView. It is restored after
        // layout only when page is above 2, meaning at least two pages are loaded: page 3
        // restores, page 2 starts at the top.
        int previousScroll = scroll == null ? 0 : scroll.getScrollY();
        newScroll();
        // The promotional hero shows only on the unfiltered explore screen.
        if (query.isEmpty() && category == 0 && market == 0) {
            hero();
        }
        LinearLayout heading = row();
        LinearLayout headingText = column();
        // With a query the heading quotes it; without one it shows the category name, or the
        // generic title when no category is set.
        headingText.addView(text(query.isEmpty()
                ? category == 0 ? "Fiyatları keşfet" : categoryName
                : "“" + query + "” için ürünler", 22, INK, true));
        headingText.addView(text(cityName + " · " + sortLabel(), 11, MUTED, false));
        heading.addView(headingText, new LinearLayout.LayoutParams(0, -2, 1));
        heading.addView(iconButton("refresh", "Fiyatları yenile", () -> {
            loadMeta();
            loadProducts(true);
        }));
        content.addView(heading);
        space(content, 12);

        HorizontalScrollView chips = new HorizontalScrollView(this);
        chips.setHorizontalScrollBarEnabled(false);
        LinearLayout chipRow = row();
        chipRow.addView(chip(category == 0 ? "Kategoriler ▾" : categoryName, category > 0,
                this::categoryDialog));
        chipRow.addView(chip(market == 0 ? "Marketler ▾" : marketName, market > 0,
                this::marketDialog));
        chipRow.addView(chip("Sıralama ▾", !sort.equals("searched"), this::sortDialog));
        // The clear chip resets query, market and category but leaves the sort order as it is.
        if (!query.isEmpty() || market > 0 || category > 0) {
            chipRow.addView(chip("Temizle ×", false, () -> {
                query = "";
                search.setText("");
                market = 0;
                category = 0;
                categoryName = "Tüm kategoriler";
                marketName = "Tüm marketler";
                loadProducts(true);
            }));
        }
        chips.addView(chipRow);
        content.addView(chips);
        space(content, 12);

        if (offline) {
            notice("Çevrimdışı kayıt gösteriliyor. Fiyat ve stok değişmiş olabilir. Yenilemek için bağlantınızı kontrol edin.", true);
        }
        // The "no products" note needs at least one completed response (page above 1) and no
        // request in flight, so it never shows during the very first load.
        if (products.isEmpty() && !loading && page > 1) {
            notice("Bu filtrelerle güncel ürün bulunamadı. Farklı bir arama deneyin veya filtreleri temizleyin.", false);
        }
        // Two columns when the screen is at least 340 dp wide and font scale is at most 1.25,
        // otherwise one. A 360 dp screen at scale 1.0 gets two.
        int columns = getResources().getConfiguration().screenWidthDp >= 340
                && getResources().getConfiguration().fontScale <= 1.25f ? 2 : 1;
        // Products are laid out in rows of columns cards. A missing slot in the last row gets an
        // empty weight-1 view, so five products in two columns give three rows and the fifth card
        // keeps half width.
        for (int i = 0; i < products.size(); i += columns) {
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setGravity(Gravity.TOP);
            for (int c = 0; c < columns; c++) {
                int index = i + c;
                View item;
                if (index >= products.size()) {
                    item = new View(this);
                    rowLayout.addView(item, new LinearLayout.LayoutParams(0, 1, 1));
                } else {
                    item = productCard(products.get(index));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                    // Inner edges get 6 dp each, giving a 12 dp gutter; outer edges stay flush;
                    // each row has 12 dp below it.
                    params.setMargins(c == 0 ? 0 : dp(6), 0, c == columns - 1 ? 0 : dp(6), dp(12));
                    rowLayout.addView(item, params);
                }
            }
            content.addView(rowLayout, lp(-1, -2));
        }
        if (hasMore && !loading) {
            content.addView(button("Daha fazla ürün göster", false, () -> loadProducts(false)));
        }
        if (!products.isEmpty()) {
            space(content, 12);
            content.addView(text("Fiyatlar günlük taranır. Teslimat ücretleri ve adrese özel fiyatlar değişebilir. Son kontrol tarihini inceleyin.", 11, MUTED, false));
        }
        // Infinite scroll: when moving down with more pages available and the remaining distance
        // (content height minus offset minus viewport) under 700 dp, the next page is requested.
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (y > oldY && hasMore && !loading
                    && content.getHeight() - y - scroll.getHeight() < dp(700)) {
                loadProducts(false);
            }
        });
        if (page > 2) {
            scroll.post(() -> scroll.scrollTo(0, previousScroll));
        }
    }

    /**
     * The image, the name and the "see prices" button all open the same detail. The add button's
     * glyph and description show whether the id is already in the shopping list.
     */
    View productCard(JSONObject product) {
        int productId = product.optInt("id");
        String productName = product.optString("name");
        LinearLayout card = column();
        rounded(card, Color.WHITE, 18, LINE);
        padded(card, 11);

        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(productName);
        card.addView(image, lp(-1, 122));
        repository.image(image, product.optString("image"));
        image.setOnClickListener(ignored -> openDetail(productId));

        space(card, 10);
        card.addView(text(product.optInt("market_count") + " markette", 10, PINK, true));
        space(card, 5);
        TextView name = text(productName, 13, INK, true);
        // Exactly three lines per name keeps cards in the same row level, whatever the name
        // length.
        name.setMinLines(3);
        name.setMaxLines(3);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setContentDescription(productName);
        name.setOnClickListener(ignored -> openDetail(productId));
        card.addView(name, lp(-1, -2));
        space(card, 10);
        card.addView(text(money(product.optDouble("price")), 22, INK, true));
        unit(card, product.optJSONObject("unit_price"));
        // The timestamp label switches wording when the list is showing cached data.
        card.addView(text((offline ? "Kayıt: " : "Son kontrol: ")
                + when(product.optString("updated")), 9, MUTED, false));
        space(card, 9);
        LinearLayout actions = row();
        TextView open = button("Fiyatları gör", false, () -> openDetail(productId));
        open.setTextSize(11);
        open.setPadding(dp(7), dp(8), dp(7), dp(8));
        actions.addView(open, new LinearLayout.LayoutParams(0, -2, 1));
        actions.addView(iconButton(shopping.items.containsKey(productId) ? "check" : "plus",
                shopping.items.containsKey(productId) ? "Listemde: " + productName
                        : "Listeme ekle: " + productName, () -> addToList(product)));
        card.addView(actions);
        return card;
    }

    void unit(LinearLayout card, JSONObject value) {
        // A missing unit price is replaced by a 29 dp spacer so cards with and without it keep a
        // similar height.
        if (value == null) {
            space(card, 29);
            return;
        }
        TextView unit = text(value.optString("label") + " "
                + currency.format(value.optDouble("price")) + " TL", 11, 0xFF9A3412, true);
        unit.setPadding(dp(7), dp(5), dp(7), dp(5));
        rounded(unit, 0xFFFFF4E9, 7, 0xFFFFD5B0);
        LinearLayout.LayoutParams params = lp(-2, -2);
        params.setMargins(0, dp(4), 0, dp(7));
        card.addView(unit, params);
    }

    void addToList(JSONObject product) {
        // Membership is read before add runs, because add changes items; this picks between the
        // "already listed" and "added" messages.
        boolean existed = shopping.items.containsKey(product.optInt("id"));
        // A false result from shopping.add shows the limit message and leaves the bottom bar as it
        // was.
        if (shopping.add(product)) {
            toast(existed ? "Bu ürün zaten listenizde." : "Alışveriş listene eklendi.");
            drawBottom();
        } else {
            toast("Listenize en fazla 100 ürün ekleyebilirsiniz.");
        }
    }

    void categoryDialog() {
        // With no categories loaded yet, a metadata load starts and the dialog is not shown.
        if (categories.length() == 0) {
            toast("Kategoriler yükleniyor. Biraz sonra tekrar deneyin.");
            loadMeta();
            return;
        }
        // labels[0] is the "all" entry, so category i sits at label i + 1 and a choice "which"
        // maps back to categories[which - 1]. The current category is preselected, or index 0 if
        // none matches.
        String[] labels = new String[categories.length() + 1];
        labels[0] = "Tüm kategoriler";
        int selection = 0;
        for (int i = 0; i < categories.length(); i++) {
            labels[i + 1] = categories.optJSONObject(i).optString("name");
            if (categories.optJSONObject(i).optInt("id") == category) selection = i + 1;
        }
        new AlertDialog.Builder(this).setTitle("Kategori seç")
                .setSingleChoiceItems(labels, selection, (dialog, which) -> {
                    category = which == 0 ? 0 : categories.optJSONObject(which - 1).optInt("id");
                    categoryName = labels[which];
                    dialog.dismiss();
                    // Choosing a filter always returns to the explore tab and reloads page 1.
                    tab = 0;
                    drawBottom();
                    loadProducts(true);
                }).setNegativeButton("Vazgeç", null).show();
    }

    void marketDialog() {
        // Same index offset as the category dialog; with no markets loaded only the "all" entry is
        // offered.
        String[] labels = new String[markets.length() + 1];
        labels[0] = "Tüm marketler";
        int selection = 0;
        for (int i = 0; i < markets.length(); i++) {
            labels[i + 1] = markets.optJSONObject(i).optString("name");
            if (markets.optJSONObject(i).optInt("id") == market) selection = i + 1;
        }
        new AlertDialog.Builder(this).setTitle(cityName + " · Market seç")
                .setSingleChoiceItems(labels, selection, (dialog, which) -> {
                    market = which == 0 ? 0 : markets.optJSONObject(which - 1).optInt("id");
                    marketName = labels[which];
                    dialog.dismiss();
                    tab = 0;
                    drawBottom();
                    loadProducts(true);
                }).setNegativeButton("Vazgeç", null).show();
    }

    /**
     * Any sort value other than the first three falls through to the last label.
     */
    String sortLabel() {
        if (sort.equals("searched")) return "En çok aranan";
        if (sort.equals("market")) return "En çok markette bulunanlar";
        if (sort.equals("fiyat")) return "En düşük fiyat";
        return "Son güncellenenler";
    }

    void sortDialog() {
        // values and labels are parallel arrays; the chosen index picks the sort key sent to the
        // server.
        String[] values = {"searched", "market", "fiyat", "yeni"};
        String[] labels = {"En çok aranan", "En çok markette bulunanlar",
                "En düşük fiyat", "Son güncellenenler"};
        int selection = Arrays.asList(values).indexOf(sort);
        new AlertDialog.Builder(this).setTitle("Ürünleri sırala")
                .setSingleChoiceItems(labels, selection, (dialog, which) -> {
                    sort = values[which];
                    dialog.dismiss();
                    loadProducts(true);
                }).setNegativeButton("Vazgeç", null).show();
    }

    void showCategories() {
        newScroll();
        title("İHTİYACINI KEŞFET", "Kategoriler", "Aradığın ürüne daha hızlı ulaş.");
        if (metadataOffline) {
            notice("Kaydedilmiş kategori listesi gösteriliyor.", true);
        }
        if (categories.length() == 0) {
            content.addView(button("Kategorileri yükle", true, this::loadMeta));
            return;
        }
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            LinearLayout row = row();
            padded(row, 16);
            rounded(row, Color.WHITE, 16, LINE);
            // Icons alternate between pink and orange by row parity.
            ImageView icon = icon("package", i % 2 == 0 ? PINK : ORANGE, 27);
            row.addView(icon);
            TextView name = text(category.optString("name"), 15, INK, true);
            name.setPadding(dp(14), 0, 0, 0);
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(text("›", 26, PINK, false));
            LinearLayout.LayoutParams params = lp(-1, -2);
            params.setMargins(0, 0, 0, dp(10));
            content.addView(row, params);
            row.setMinimumHeight(dp(66));
            row.setContentDescription(category.optString("name"));
            row.setFocusable(true);
            row.setOnClickListener(ignored -> {
                // this.category is needed because the local JSONObject named category shadows the
                // field. Picking a category clears the market and query filters.
                this.category = category.optInt("id");
                categoryName = category.optString("name");
                market = 0;
                marketName = "Tüm marketler";
                query = "";
                search.setText("");
                showTab(0);
            });
        }
    }

    void showMarkets() {
        newScroll();
        title("ULUSAL + YEREL", "Şehrinin marketleri", cityName + " için karşılaştırabileceğin marketler.");
        if (metadataOffline) {
            notice("Kaydedilmiş market listesi. Ürün sayıları değişmiş olabilir.", true);
        }
        content.addView(button("⌖ İl seçimini değiştir", false, this::chooseCity));
        space(content, 16);
        if (markets.length() == 0) {
            content.addView(button("Marketleri yükle", true, this::loadMeta));
        }
        for (int i = 0; i < markets.length(); i++) {
            JSONObject market = markets.optJSONObject(i);
            LinearLayout card = column();
            padded(card, 18);
            rounded(card, Color.WHITE, 18, LINE);
            LinearLayout top = row();
            // The avatar is the first character of the market name.
            TextView initial = text(market.optString("name").substring(0, 1), 21, PINK, true);
            initial.setGravity(Gravity.CENTER);
            rounded(initial, 0xFFFFEEF4, 14, 0);
            top.addView(initial, lp(46, 46));
            // This local LinearLayout is named text, yet text(...) still calls the method, because
            // Java keeps variable and method names apart.
            LinearLayout text = column();
            text.setPadding(dp(13), 0, 0, 0);
            text.addView(text(market.optString("name"), 17, INK, true));
            text.addView(text(market.optBoolean("regional") ? "Seçili ilde hizmet veren market" : "Ulusal market",
                    11, MUTED, false));
            top.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            card.addView(top);
            space(card, 12);
            card.addView(text(market.optInt("count") + " güncel ürün", 13, PINK, true));
            space(card, 8);
            card.addView(button("Ürünleri keşfet →", false, () -> {
                // this.market is needed because the local JSONObject shadows the field; picking a
                // market clears the category and query.
                this.market = market.optInt("id");
                marketName = market.optString("name");
                category = 0;
                categoryName = "Tüm kategoriler";
                query = "";
                search.setText("");
                showTab(0);
            }));
            content.addView(card, lp(-1, -2));
            space(content, 12);
        }
        content.addView(button("Uygulama hakkında", false, this::about));
    }

    void chooseCity() {
        hideKeyboard();
        // This local content is the dialog body and shadows the field, so the tab content is left
        // untouched.
        LinearLayout content = column();
        content.setPadding(dp(18), 0, dp(18), dp(12));
        content.addView(text("İlinizi seçince ulusal marketlere şehrinizin yerel marketleri de eklenir.", 13, MUTED, false));
        space(content, 8);
        content.addView(button("⌖ Konumumdan ilimi bul", false, this::requestLocation));
        EditText filter = new EditText(this);
        filter.setHint("İl ara");
        filter.setSingleLine(true);
        filter.setTextSize(15);
        filter.setContentDescription("İl ara");
        content.addView(filter, lp(-1, 52));
        ListView list = new ListView(this);
        // names and ids are parallel lists, with the country-wide entry at index 0 and id 0. shown
        // is a filtered copy that backs the adapter.
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();
        names.add("Türkiye geneli");
        ids.add(0);
        for (int i = 0; i < cities.length(); i++) {
            names.add(cities.optJSONObject(i).optString("name"));
            ids.add(cities.optJSONObject(i).optInt("id"));
        }
        ArrayList<String> shown = new ArrayList<>(names);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, shown);
        list.setAdapter(adapter);
        content.addView(list, lp(-1, 280));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Alışveriş yapacağın il").setView(content)
                .setNegativeButton("Vazgeç", null).create();
        filter.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                shown.clear();
                // Both sides are folded, so typing without Turkish letters still matches; an empty
                // filter matches every name.
                String folded = fold(value.toString());
                for (String item : names) {
                    if (fold(item).contains(folded)) shown.add(item);
                }
                adapter.notifyDataSetChanged();
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The tapped position refers to shown, so it is mapped back through names.indexOf to
            // find the id; with duplicate names the first match wins.
            String selected = shown.get(position);
            setCity(ids.get(names.indexOf(selected)), selected);
            dialog.dismiss();
        });
        // Kept so requestLocation can close this dialog before asking for permission.
        cityDialog = dialog;
        dialog.show();
    }

    /**
     * Turkish-aware folding: İ→i and I→ı before lowercasing in tr, then ı→i and the other letters
     * with diacritics to ASCII. "IĞDIR" becomes "ıĞDıR", then "ığdır", then "iğdir", and finally
     * "igdir".
     */
    static String fold(String value) {
        return value.replace('İ', 'i').replace('I', 'ı').toLowerCase(
                new Locale("tr", "TR")).replace('ı', 'i').replace('ş', 's')
                .replace('ğ', 'g').replace('ü', 'u').replace('ö', 'o')
                .replace('ç', 'c');
    }

    /**
     * Persists the choice, clears the market filter and list because markets depend on the city,
     * refetches metadata, and redraws the current tab, which also invalidates pending requests.
     */
    void setCity(int value, String name) {
        city = value;
        cityName = name;
        preferences.edit().putInt("city", city).putString("city_name", cityName).apply();
        market = 0;
        marketName = "Tüm marketler";
        markets = new JSONArray();
        updateCity();
        loadMeta();
        detailMode = false;
        showTab(tab);
        toast(cityName + " seçildi.");
    }

    void requestLocation() {
        if (cityDialog != null) {
            cityDialog.dismiss();
            cityDialog = null;
        }
        hideKeyboard();
        // When coarse location is missing, both location permissions are requested under code 31
        // and the flow continues in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, 31);
        } else {
            locate();
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                      int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Code 72 is passed to accounts. Code 31 re-checks the coarse permission instead of
        // reading the results array.
        if (requestCode == 72) {
            accounts.permissionResult();
            return;
        }
        if (requestCode == 31) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                locate();
            } else {
                toast("Konum izni verilmedi. İlinizi listeden seçebilirsiniz.");
            }
        }
    }

    void locate() {
        // Cancels any earlier pending lookup before starting a new one.
        stopLocation();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // Prefers the network provider and falls back to GPS; if the fallback is disabled too,
            // the lookup ends with a message.
            String provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
            if (!locationManager.isProviderEnabled(provider)) {
                toast("Konum kapalı. İlinizi listeden seçebilirsiniz.");
                return;
            }
            Location last = locationManager.getLastKnownLocation(provider);
            // A last known fix younger than 20 minutes (1,200,000 ms) is used directly, with no
            // wait.
            if (last != null && System.currentTimeMillis() - last.getTime() < 20 * 60_000L) {
                resolveLocation(last);
                return;
            }
            toast("Konumunuz belirleniyor…");
            locationListener = new LocationListener() {
                @Override public void onLocationChanged(Location value) {
                    stopLocation();
                    resolveLocation(value);
                }
                @Override public void onProviderEnabled(String provider) {}
                @Override public void onProviderDisabled(String provider) {}
                @Override public void onStatusChanged(String provider, int status, Bundle extra) {}
            };
            locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
            // 15-second timeout. It acts only if the listener is still set, because a delivered
            // fix calls stopLocation, which clears it.
            handler.postDelayed(() -> {
                if (locationListener != null) {
                    stopLocation();
                    toast("Konum alınamadı. İlinizi listeden seçebilirsiniz.");
                }
            }, 15_000);
        } catch (Exception failure) {
            toast("Konum alınamadı. İlinizi listeden seçebilirsiniz.");
        }
    }

    void stopLocation() {
        if (locationListener != null && locationManager != null) {
            try { locationManager.removeUpdates(locationListener); }
            catch (Exception ignored) {}
        }
        // Always cleared, since the timeout uses a null listener as its sign that the lookup has
        // ended.
        locationListener = null;
    }

    void resolveLocation(Location value) {
        // The coordinates are sent to the repository to find the city. The user must confirm in a
        // dialog before setCity runs.
        repository.location(value.getLatitude(), value.getLongitude(), (response, cached) -> {
            if (response.has("error")) {
                toast(response.optString("error"));
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle("İliniz " + response.optString("city_name") + " olarak bulundu")
                    .setMessage("Bu ili varsayılan alışveriş iliniz yapmak ister misiniz? Konumunuz kaydedilmez.")
                    .setPositiveButton("Bu ili seç", (dialog, which) ->
                            setCity(response.optInt("city_id"), response.optString("city_name")))
                    .setNegativeButton("Vazgeç", null).show();
        });
    }

    void openDetail(int id) {
        hideKeyboard();
        // The scroll offset is saved only when entering from a list, so a retry from inside the
        // detail keeps the original position.
        if (!detailMode) {
            backScroll = scroll == null ? 0 : scroll.getScrollY();
        }
        detailMode = true;
        if (promos != null) {
            promos.stop();
        }
        detailId = id;
        // The bump makes pending list callbacks drop their results. The detail callback checks
        // that it is still showing the same id in the same generation.
        generation++;
        loading = false;
        header.setVisibility(View.GONE);
        int requestGeneration = generation;
        newScroll();
        // The toolbar is drawn before data arrives, so back works while the spinner shows.
        detailToolbar();
        ProgressBar progress = new ProgressBar(this);
        content.addView(progress, lp(36, 36));
        repository.get("action=product&il=" + city + "&id=" + id, (detail, cached) -> {
            if (!detailMode || detailId != id || requestGeneration != generation) {
                return;
            }
            detailData = detail;
            renderDetail(detail, cached);
        });
    }

    void detailToolbar() {
        LinearLayout row = row();
        row.addView(iconButton("back", "Geri", this::closeDetail));
        row.addView(text("Fiyat karşılaştır", 17, INK, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(iconButton("share", "Ürünü paylaş", () -> {
            // Sharing does nothing until a response with a product object has been stored in
            // detailData.
            if (detailData != null && detailData.optJSONObject("product") != null) {
                share(detailData.optJSONObject("product").optString("name")
                        + "\nhttps://prices.example/urun.php?urun_id=" + detailId + "&il=" + city);
            }
        }));
        content.addView(row);
        space(content, 12);
    }

    void renderDetail(JSONObject detail, boolean cached) {
        newScroll();
        detailToolbar();
        // An error response shows its message and a retry button that reruns openDetail for the
        // same id.
        if (detail.has("error")) {
            notice(detail.optString("error"), true);
            content.addView(button("Tekrar dene", true, () -> openDetail(detailId)));
            return;
        }
        JSONObject product = detail.optJSONObject("product");
        if (product == null) {
            return;
        }
        JSONArray offers = detail.optJSONArray("offers");
        if (cached) {
            notice("Çevrimdışı kayıt. Fiyatlar değişmiş olabilir; markette kontrol edin.", true);
        }
        LinearLayout visual = column();
        padded(visual, 18);
        rounded(visual, Color.WHITE, 22, LINE);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(product.optString("name"));
        visual.addView(image, lp(-1, 220));
        repository.image(image, product.optString("image"));
        content.addView(visual);
        space(content, 18);
        content.addView(text(product.optString("name"), 24, INK, true));
        space(content, 8);
        content.addView(text(cityName + " · " + offers.length() + " kayıtlı teklif", 12, PINK, true));

        // The first offer flagged fresh, in response order, is shown as the lowest price; prices
        // are not compared here, so the order of offers decides.
        JSONObject best = null;
        for (int i = 0; i < offers.length(); i++) {
            if (offers.optJSONObject(i).optBoolean("fresh")) {
                best = offers.optJSONObject(i);
                break;
            }
        }
        if (best != null) {
            space(content, 14);
            content.addView(text(cached ? "Kaydedilmiş en düşük fiyat" : "En düşük güncel ürün fiyatı", 12, MUTED, false));
            content.addView(text(money(best.optDouble("price")), 34, INK, true));
            unit(content, best.optJSONObject("unit_price"));
        } else {
            space(content, 12);
            notice("Güncel fiyat doğrulanamadı. Aşağıdaki önceki kayıtları tarihleriyle inceleyin.", true);
        }
        // Snapshot in the shopping-list item format. Without a fresh offer, price is 0 and fresh
        // is false, and a cached response also sets fresh false, so the list leaves it out of the
        // total until a refresh.
        JSONObject listItem = new JSONObject();
        try {
            listItem.put("id", product.optInt("id"));
            listItem.put("name", product.optString("name"));
            listItem.put("image", product.optString("image"));
            listItem.put("price", best == null ? 0.0 : best.optDouble("price"));
            listItem.put("fresh", best != null && !cached);
            listItem.put("updated", best == null ? "" : best.optString("updated"));
            listItem.put("unit_price", best == null ? JSONObject.NULL : best.optJSONObject("unit_price"));
            listItem.put("_city", city);
        } catch (Exception ignored) {}
        content.addView(button(shopping.items.containsKey(product.optInt("id"))
                ? "✓ Alışveriş listemde" : "＋ Alışveriş listeme ekle", true,
                () -> addToList(listItem)));
        space(content, 8);
        // The alarm gets the snapshot price, which is 0 when no fresh offer exists.
        content.addView(button("Fiyat düşerse haber ver", false,
                () -> accounts.alarm(product.optInt("id"), product.optString("name"),
                        listItem.optDouble("price", 0))));
        space(content, 12);
        content.addView(text("Teslimat ücreti ve adrese özel fiyatlar markette değişebilir. Stok durumu doğrulanmadıysa marketin sitesini kontrol edin.", 12, MUTED, false));
        space(content, 22);
        content.addView(text("Market fiyatları", 23, INK, true));
        space(content, 12);
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.optJSONObject(i);
            LinearLayout card = column();
            padded(card, 17);
            rounded(card, Color.WHITE, 18, LINE);
            card.addView(text(offer.optString("market_name"), 18, INK, true));
            space(card, 6);
            boolean fresh = offer.optBoolean("fresh");
            // Cached data overrides the fresh or old label, and only a fresh, non-cached offer is
            // coloured pink.
            card.addView(text(cached ? "Kaydedilmiş fiyat"
                    : fresh ? "Güncel fiyat" : "Eski kayıt · güncel değildir", 11,
                    fresh && !cached ? PINK : 0xFF9A3412, true));
            space(card, 7);
            card.addView(text(money(offer.optDouble("price")), 28, INK, true));
            unit(card, offer.optJSONObject("unit_price"));
            card.addView(text("Son kontrol " + when(offer.optString("updated")), 11, MUTED, false));
            space(card, 4);
            // Stock value 2 and value 0 each get their own message; every other value gets the
            // in-stock message.
            card.addView(text(offer.optInt("stock") == 2
                    ? "Stok bilgisi doğrulanmamıştır."
                    : offer.optInt("stock") == 0
                    ? "Son kontrolde stokta değildi."
                    : "Son kontrolde stokta · markette doğrulayın.", 11, MUTED, false));
            String note = offer.optString("note");
            if (!note.isEmpty()) {
                space(card, 6);
                card.addView(text(note, 11, MUTED, false));
            }
            String url = offer.optString("url");
            // The link button appears only for URLs that Repository.publicHttps accepts; external
            // checks again before launching.
            if (Repository.publicHttps(url)) {
                space(card, 12);
                card.addView(button("Markette kontrol et ↗", false, () -> external(url)));
            }
            content.addView(card, lp(-1, -2));
            space(content, 12);
        }
    }

    void closeDetail() {
        // The bump drops any detail response still in flight.
        generation++;
        detailMode = false;
        detailId = 0;
        detailData = null;
        header.setVisibility(View.VISIBLE);
        if (promos != null && appResumed) promos.start();
        if (tab == 0) {
            // With no products (for example after a deep link) page 1 loads; otherwise the list is
            // redrawn and the saved offset restored once the new ScrollView has been laid out.
            if (products.isEmpty()) loadProducts(true);
            else {
                renderProducts();
                scroll.post(() -> scroll.scrollTo(0, backScroll));
            }
        } else if (tab == 1) showCategories();
        else if (tab == 2) showList(false);
        else showMarkets();
    }

    /**
     * Renders from the local ShoppingList. With refresh true it also fetches current prices for
     * all ids, then redraws with refresh false, so the refresh does not repeat.
     */
    void showList(boolean refresh) {
        newScroll();
        title("İYİ ALIŞVERİŞ PLANI", "Alışveriş listem",
                "Listen bu cihazda saklanır. " + cityName + " fiyatları kullanılır.");
        if (shopping.items.isEmpty()) {
            notice("Henüz listenizde ürün yok. Beğendiğiniz ürünün + düğmesine dokunarak başlayın.", false);
            content.addView(button("Ürünleri keşfet", true, () -> showTab(0)));
            return;
        }
        LinearLayout actions = row();
        actions.addView(button("Fiyatları yenile", false, () -> showList(true)),
                new LinearLayout.LayoutParams(0, -2, 1));
        actions.addView(iconButton("share", "Alışveriş listemi paylaş", this::shareList));
        content.addView(actions);
        space(content, 12);
        if (listOffline) {
            notice("Çevrimdışı listeniz. Tutarlar son kayıtlardır; alışveriş öncesi yenileyin.", true);
        }
        double total = 0;
        int freshCount = 0;
        int missing = 0;
        for (JSONObject item : shopping.items.values()) {
            // A price counts only if the item is tagged with the current city, flagged fresh and
            // above 0. For example, A at 12,50 × 2 unchecked plus B tagged for another city gives
            // a total of 25,00, freshCount 1 and missing 1.
            boolean available = item.optInt("_city", -1) == city
                    && item.optBoolean("fresh") && item.optDouble("price") > 0;
            int quantity = item.optInt("quantity", 1);
            // Checked items are left out of the total but not counted as missing; unavailable
            // items count as missing whether checked or not.
            if (available && !item.optBoolean("checked")) {
                total += item.optDouble("price") * quantity;
                freshCount++;
            } else if (!available) missing++;
            int productId = item.optInt("id");
            LinearLayout row = column();
            padded(row, 14);
            rounded(row, Color.WHITE, 16, LINE);
            LinearLayout top = row();
            CheckBox checkbox = new CheckBox(this);
            checkbox.setChecked(item.optBoolean("checked"));
            checkbox.setContentDescription("Alındı olarak işaretle: " + item.optString("name"));
            top.addView(checkbox, lp(48, 48));
            TextView name = text(item.optString("name"), 14, INK, true);
            top.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            name.setOnClickListener(ignored -> openDetail(productId));
            // Every change to a row (check, quantity, delete) saves through ShoppingList and
            // redraws the whole list from scratch.
            checkbox.setOnCheckedChangeListener((ignored, checked) -> {
                shopping.check(productId, checked);
                showList(false);
            });
            row.addView(top);
            space(row, 8);
            row.addView(text(available ? money(item.optDouble("price"))
                    : "Bu il için fiyatı yenileyin", 19, available ? INK : MUTED, true));
            if (available) unit(row, item.optJSONObject("unit_price"));
            else space(row, 9);
            LinearLayout stepper = row();
            stepper.addView(button("−", false, () -> {
                shopping.quantity(productId, -1);
                showList(false);
            }));
            TextView count = text("  " + quantity + " adet  ", 14, INK, true);
            count.setGravity(Gravity.CENTER);
            stepper.addView(count, new LinearLayout.LayoutParams(0, -2, 1));
            stepper.addView(button("＋", false, () -> {
                shopping.quantity(productId, 1);
                showList(false);
            }));
            TextView del = button("Sil", false, () -> new AlertDialog.Builder(this)
                    .setMessage("Bu ürün listeden çıkarılsın mı?")
                    .setPositiveButton("Çıkar", (dialog, which) -> {
                        shopping.remove(productId);
                        drawBottom();
                        showList(false);
                    }).setNegativeButton("Vazgeç", null).show());
            del.setTextColor(MUTED);
            stepper.addView(del);
            row.addView(stepper);
            content.addView(row, lp(-1, -2));
            space(content, 12);
        }
        LinearLayout totalCard = column();
        padded(totalCard, 18);
        rounded(totalCard, INK, 18, 0);
        totalCard.addView(text("TAHMİNİ TOPLAM", 11, 0xFFF7DCE9, true));
        space(totalCard, 4);
        totalCard.addView(text(money(total), 30, Color.WHITE, true));
        space(totalCard, 7);
        totalCard.addView(text(freshCount + " alınmamış ürünün farklı marketlerdeki en düşük fiyatları. "
                + "Tek bir marketin sepet toplamı değildir; teslimat dahil değildir.", 12,
                Color.WHITE, false));
        if (missing > 0) {
            space(totalCard, 7);
            totalCard.addView(text(missing + " ürünün seçili ilde güncel fiyatı bulunmadığından toplama dahil edilmedi.", 12, 0xFFFFD38A, false));
        }
        content.addView(totalCard);
        if (refresh) {
            // Claims a new generation. The callback drops its result if another screen change
            // happened, the tab changed or a detail opened.
            int requestGeneration = ++generation;
            String ids = shopping.ids();
            repository.get("action=products&il=" + city + "&ids=" + ids, (response, cached) -> {
                if (requestGeneration != generation || tab != 2 || detailMode) return;
                listOffline = cached;
                if (!response.has("error")) {
                    // Every item is first marked not fresh, so products missing from the response
                    // count as stale. Returned products are tagged with the city, merged in and
                    // saved.
                    for (JSONObject item : shopping.items.values()) {
                        try { item.put("fresh", false); } catch (Exception ignored) {}
                    }
                    JSONArray values = response.optJSONArray("products");
                    for (int i = 0; values != null && i < values.length(); i++) {
                        JSONObject item = values.optJSONObject(i);
                        try { item.put("_city", city); } catch (Exception ignored) {}
                        shopping.update(item);
                    }
                    shopping.save();
                } else {
                    // On failure the stored list is kept and marked offline so the banner appears
                    // on the redraw.
                    listOffline = true;
                    toast("Fiyatlar yenilenemedi. Son kaydedilmiş listeniz korunuyor.");
                }
                showList(false);
            });
        }
    }

    void shareList() {
        // One line per item with a check or bullet mark and its quantity (1 when absent), followed
        // by a closing link line.
        StringBuilder share = new StringBuilder("Alışveriş listem · ").append(cityName).append('\n');
        for (JSONObject item : shopping.items.values()) {
            share.append(item.optBoolean("checked") ? "✓ " : "• ")
                    .append(item.optString("name"))
                    .append(" × ").append(item.optInt("quantity", 1)).append('\n');
        }
        share.append("\nFiyatları karşılaştır: https://prices.example");
        share(share.toString());
    }

    void share(String value) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, value);
        try {
            // Wrapped in a chooser; if nothing can handle the send intent, a toast is shown
            // instead.
            startActivity(Intent.createChooser(intent, "Paylaş"));
        } catch (ActivityNotFoundException ignored) {
            toast("Paylaşım yapabilecek uygulama bulunamadı.");
        }
    }

    void external(String value) {
        // The URL is accepted only if Repository.publicHttps allows it, and the BROWSABLE category
        // limits the targets to apps that accept browsable links.
        if (Repository.publicHttps(value)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value))
                        .addCategory(Intent.CATEGORY_BROWSABLE));
                return;
            } catch (ActivityNotFoundException ignored) {
                toast("Bağlantıyı açacak tarayıcı bulunamadı.");
                return;
            }
        }
        toast("Bu bağlantı açılamıyor.");
    }

    void about() {
        // The neutral button opens the website through external, and the negative button asks the
        // updater for a check, passing true.
        new AlertDialog.Builder(this).setTitle("Zincir Marketler · 1.2.4")
                .setMessage("Sepetin için iyi fiyat.\n\nUlusal ve yerel marketlerin fiyatlarını karşılaştırır. Fiyatlar günlük taranır; son kontrol tarihini ve marketteki son fiyatı inceleyin.\n\nAlışveriş listeniz ve il tercihiniz yalnız bu cihazda saklanır. Konum izni isteğe bağlıdır; koordinatlar yalnız ili belirlemek için kullanılır, kaydedilmez. Üye olarak fiyat alarmı kurabilir ve bildirimlerinizi takip edebilirsiniz.\n\nAndroid 7.0 ve üzeri. Kendi sitelerimizin tanıtımları gösterilir; reklam takip sistemi kullanılmaz. Bildirim izni isteğe bağlıdır. Oturumunuz cihazda şifrelenerek saklanır. Güncelleme kurulumunu siz onaylarsınız.")
                .setPositiveButton("Tamam", null)
                .setNeutralButton("Web sitesi", (dialog, which) -> external("https://prices.example"))
                .setNegativeButton("Güncelleme kontrolü",
                        (dialog, which) -> updater.check(true)).show();
    }

    void handleLink(Intent intent) {
        Uri data = intent.getData();
        // Only https links to one specific host and path are handled. A missing urun_id makes
        // parseInt throw, which is ignored, and ids outside 1 to 9,999,999 are skipped.
        if (data != null && "https".equals(data.getScheme())
                && "prices.example".equals(data.getHost())
                && "/urun.php".equals(data.getPath())) {
            try {
                int id = Integer.parseInt(data.getQueryParameter("urun_id"));
                if (id > 0 && id < 10_000_000) openDetail(id);
            } catch (Exception ignored) {}
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent. The inbox extra takes precedence
        // over a link.
        setIntent(intent);
        if (intent.getBooleanExtra("open_inbox", false)) {
            accounts.inbox();
        } else {
            handleLink(intent);
        }
    }

    @Override public void onBackPressed() {
        navigateBack();
    }

    /**
     * Back steps out one level at a time: close the detail, then return to explore, then clear the
     * filters, and only then finish the activity.
     */
    void navigateBack() {
        if (detailMode) {
            closeDetail();
        } else if (tab != 0) {
            showTab(0);
        } else if (!query.isEmpty() || category > 0 || market > 0) {
            query = "";
            market = 0;
            category = 0;
            search.setText("");
            loadProducts(true);
        } else {
            finish();
        }
    }

    /**
     * The city is not stored here because preferences already hold it. detailId is 0 outside
     * detail mode, so onCreate does not reopen a detail.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("query", query);
        state.putInt("category", category);
        state.putString("category_name", categoryName);
        state.putInt("market", market);
        state.putString("market_name", marketName);
        state.putString("sort", sort);
        state.putInt("tab", tab);
        state.putInt("detail", detailId);
    }

    @Override protected void onResume() {
        super.onResume();
        // Promos stay stopped while a detail is open, matching openDetail.
        appResumed = true;
        if (accounts != null) accounts.resume();
        if (promos != null && !detailMode) promos.start();
        if (updater != null) updater.resume();
    }

    @Override protected void onPause() {
        // appResumed is cleared first, so no promo start is requested during or after pause.
        appResumed = false;
        if (accounts != null) accounts.pause();
        if (promos != null) promos.stop();
        if (updater != null) updater.pause();
        super.onPause();
    }

    @Override protected void onStop() {
        super.onStop();
        // Cancels any pending location lookup and writes the shopping list when the activity is no
        // longer visible.
        stopLocation();
        shopping.save();
    }

    @Override protected void onDestroy() {
        if (promos != null) promos.stop();
        if (updater != null) updater.close();
        repository.close();
        // Removing all handler callbacks keeps the delayed inbox open and the location timeout
        // from running after destruction.
        handler.removeCallbacksAndMessages(null);
        stopLocation();
        super.onDestroy();
    }
}
