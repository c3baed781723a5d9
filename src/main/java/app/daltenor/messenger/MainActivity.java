/*
 * Runs the whole client UI in one activity. It builds a fixed shell once: a header, a scrolling
 * content column, a message composer and a call bar. Each screen then clears the content column
 * and fills it from JSON fetched through NativeCore.httpRequest. Short requests go through async
 * on a single worker thread and report back on the UI thread. Long polls for messages and voice
 * presence run on a cached pool and re-arm themselves after every answer. viewGeneration, bumped
 * by clear(), is captured by each request so that answers for a screen the user has left are
 * dropped, and SharedPreferences hold the identity, settings and cached JSON that let screens draw
 * at once before refreshing.
 */
package app.daltenor.messenger;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Palette shared by every view the activity builds; PANEL backs buttons, inputs and message
     * cards, and ACCENT colours section headings, sender lines and links.
     */
    private static final int TEXT = Color.WHITE;
    private static final int BG = Color.rgb(9, 13, 24);
    private static final int PANEL = Color.rgb(19, 25, 42);
    private static final int MUTED = Color.rgb(174, 183, 210);
    private static final int ACCENT = Color.rgb(124, 140, 255);
    /**
     * Upper bound for an image read from the picker, 32 × 1024 × 1024 = 33,554,432 bytes;
     * readLimited throws once the running total passes it.
     */
    private static final int MAX_MEDIA_BYTES = 32 * 1024 * 1024;
    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult; they only need to
     * differ from each other.
     */
    private static final int PICK_MEDIA = 42;
    private static final int AUDIO_PERMISSION = 41;
    /**
     * How many recently opened text channels rememberRecentChannel keeps and warmRecentChannels
     * keeps current in the background.
     */
    private static final int WARM_CHANNEL_COUNT = 2;

    /**
     * worker is single-threaded, so every async task, send and update check runs one after another
     * in submission order. watcher is a cached pool for long polls and image loads, which may
     * block for a long time and would otherwise stall the worker queue.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService watcher = Executors.newCachedThreadPool();
    private TextView title, subtitle;
    private ScrollView scroll;
    private LinearLayout content;
    private LinearLayout composer;
    private Button dmButton, settingsButton, callBar;
    /**
     * Server root with trailing slashes removed; it is passed with every request path to
     * NativeCore.httpRequest.
     */
    private String baseUrl;
    /**
     * Persisted seed loaded in onCreate before any request; it goes into every NativeCore call and
     * into voice sessions.
     */
    private byte[] identitySeed;
    /**
     * Navigation state read by goBack and installHeaderAction. The selectedServer fields describe
     * the open server, selectedChannel the open text channel or DM, and viewingDm which of the two
     * branches the user is in.
     */
    private String selectedServer, selectedServerName, selectedServerRole, selectedChannel;
    private boolean viewingDm;
    /**
     * Incremented by clear() for every new screen. Callbacks capture it and return early when it
     * no longer matches, which is what stops stale responses and long-poll chains from touching
     * views that are gone.
     */
    private int viewGeneration;
    /**
     * Guard that refuses a second update check while one is still running on the worker.
     */
    private boolean updateCheckInProgress;
    private boolean titleWatched;
    /**
     * DownloadManager id of the update APK; -1 means nothing was enqueued, and the receiver below
     * only reacts to a completion event carrying this id.
     */
    private long updateDownloadId = -1L;
    /**
     * Set when the user taps Install. onResume retries beginUpdate while it stays set, which
     * covers the round trip to the install-permission settings screen.
     */
    private boolean awaitingUpdatePermission;
    private String pendingUpdateUrl, pendingUpdateVersion;
    /**
     * Target of an image pick, kept in fields because the picked file comes back later through
     * onActivityResult. pendingMediaGeneration lets the upload result be dropped if the screen
     * changed meanwhile.
     */
    private String pendingMediaMessagePath, pendingMediaUploadPath;
    private LinearLayout pendingMediaMessages;
    private int pendingMediaGeneration;
    /**
     * Volatile because warming loops on watcher threads read it to know when to stop, while
     * onDestroy writes it on the UI thread.
     */
    private volatile boolean destroyed;
    /**
     * Last session obtained from CallService or created by startVoice; stopVoice clears it.
     */
    private VoiceSession voice;
    /**
     * Voice channel the sheet was last opened for, so the sheet can be reopened after the
     * microphone permission prompt returns.
     */
    private String pendingVoiceId, pendingVoiceName;
    /**
     * IDs of message cards already in the current view, reset whenever viewGeneration changes. It
     * lets the initial load, the long poll and a just-sent message all add cards without showing
     * any message twice.
     */
    private final Set<String> renderedMessageIds = new HashSet<>();
    private int renderedMessageGeneration = -1;
    /**
     * Keys of conversations with a running warming loop. It is a concurrent set because loops
     * remove their own key from watcher threads while the UI thread adds keys.
     */
    private final Set<String> warmConversations = ConcurrentHashMap.newKeySet();
    private final BroadcastReceiver downloads = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Completion broadcasts for other downloads carry other ids and are ignored.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == updateDownloadId) openUpdate();
        }
    };

    /**
     * Startup order matters: baseUrl and the identity seed must exist before any request, and
     * buildShell must run before a screen is shown.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Trailing slashes are stripped so paths that start with a slash join cleanly; the
        // fallback address applies only until showWelcome saves one.
        baseUrl = prefs().getString("server_url", "https://messenger.example").replaceAll("/+$", "");
        identitySeed = loadIdentity();
        buildShell();
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From Android 13 the receiver is registered with RECEIVER_NOT_EXPORTED; older releases
        // have no such flag and use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(downloads, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(downloads, filter);
        // A missing display name marks a first run, which goes to the welcome form without
        // warming. Otherwise the last opened server is restored when all three of its keys are
        // saved, falling back to the server list.
        if (prefs().getString("display_name", "").isEmpty()) showWelcome();
        else { if (!showLastServer()) showServers(); warmMessaging(); }
        // Silent check: false means only an available update is offered, with no toasts for
        // up-to-date or failed checks.
        checkForUpdate(false);
    }

    /**
     * Starts background caching. Recent channels are warmed at once from the saved list; then the
     * DM list is fetched on the worker, saved as dm_list for showDms to draw from, and every DM
     * gets its own warming loop. Failures are dropped because nothing on screen depends on this.
     */
    private void warmMessaging() {
        warmRecentChannels();
        worker.execute(() -> {
            try {
                String dms = request("GET", "/api/v1/dms", null);
                prefs().edit().putString("dm_list", dms).apply();
                warmAllDms(new JSONArray(dms));
            } catch (Exception ignored) {}
        });
    }

    /**
     * Returns false unless id, name and role were all saved by showChannels, so a partly written
     * entry never opens a server with a null role.
     */
    private boolean showLastServer() {
        String id = prefs().getString("last_server_id", null);
        String name = prefs().getString("last_server_name", null);
        String role = prefs().getString("last_server_role", null);
        if (id == null || name == null || role == null) return false;
        showChannels(id, name, role);
        return true;
    }

    /**
     * Builds the fixed layout once. It holds a header row with back, title, subtitle, DM and
     * settings buttons; a weighted ScrollView around the content column every screen fills; the
     * composer row; and the call bar beneath.
     */
    private void buildShell() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(18), dp(14), dp(18), dp(10));
        Button back = button("‹"); back.setContentDescription("Back"); back.setGravity(Gravity.CENTER); back.setOnClickListener(v -> goBack()); top.addView(back, new LinearLayout.LayoutParams(dp(52), dp(48)));
        LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL); titles.setPadding(dp(10), 0, 0, 0);
        // title doubles as the server-settings button; installHeaderAction decides when it is
        // clickable.
        title = label("Daltenor", 23, TEXT); subtitle = label("Private messenger", 13, MUTED);
        titles.addView(title); titles.addView(subtitle); top.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Its label later carries the unread DM total computed in showServers.
        dmButton = button("✉"); dmButton.setContentDescription("Direct messages"); dmButton.setGravity(Gravity.CENTER); dmButton.setOnClickListener(v -> showDms()); top.addView(dmButton, new LinearLayout.LayoutParams(dp(52), dp(48)));
        settingsButton = button("⚙"); settingsButton.setContentDescription("Settings"); settingsButton.setGravity(Gravity.CENTER); settingsButton.setOnClickListener(v -> showSettings()); top.addView(settingsButton, new LinearLayout.LayoutParams(dp(52), dp(48)));
        root.addView(top);
        scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(18), dp(8), dp(18), dp(18)); scroll.addView(content);
        // Height 0 with weight 1 lets the scroll area take whatever space the header, composer and
        // call bar leave free.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // The composer stays GONE until messageComposer shows it, and clear() hides it again.
        composer = new LinearLayout(this); composer.setGravity(Gravity.CENTER_VERTICAL); composer.setPadding(dp(18), dp(8), dp(18), dp(14)); composer.setVisibility(View.GONE);
        root.addView(composer, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Hidden until refreshCallBar finds a session; tapping it reopens the active call's sheet.
        callBar = button("In call"); callBar.setTextColor(Color.rgb(230, 255, 238)); callBar.setBackgroundColor(Color.rgb(20, 112, 57)); callBar.setMinHeight(dp(36)); callBar.setOnClickListener(v -> showActiveCall()); callBar.setVisibility(View.GONE);
        root.addView(callBar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(36)));
        setContentView(root);
        refreshCallBar();
    }

    /**
     * Clearing selectedChannel makes goBack treat this screen as outside any conversation, so Back
     * leads to the server list.
     */
    private void showSettings() {
        selectedChannel = null;
        header("Settings", "Daltenor " + BuildConfig.VERSION_NAME);
        clear();
        addText("Notifications", ACCENT);
        Switch directMessages = new Switch(this);
        directMessages.setText("Direct messages");
        directMessages.setTextColor(TEXT);
        directMessages.setChecked(prefs().getBoolean("notify_dms", true));
        // Each switch writes its preference as soon as it flips; both default to on when never
        // set.
        directMessages.setOnCheckedChangeListener((button, checked) -> prefs().edit().putBoolean("notify_dms", checked).apply());
        add(directMessages);
        Switch channels = new Switch(this);
        channels.setText("Text channels");
        channels.setTextColor(TEXT);
        channels.setChecked(prefs().getBoolean("notify_channels", true));
        channels.setOnCheckedChangeListener((button, checked) -> prefs().edit().putBoolean("notify_channels", checked).apply());
        add(channels);

        addText("Account & connection", ACCENT);
        addAction("Display name and server address", this::showWelcome);
        // Uses publicRequest, which passes false instead of true as NativeCore's last argument.
        // The response body is ignored, and any failure reaches showError through async.
        addAction("Test connection", () -> async(() -> publicRequest("/health"), ignored -> toast("Server is reachable")));
        addAction("Check for updates", () -> checkForUpdate(true));
        addText("Version " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ") · Notification choices stay on this device.", MUTED);
    }

    /**
     * Also reached from settings; it clears the server selection so Back afterwards goes to the
     * server list.
     */
    private void showWelcome() {
        selectedChannel = null; selectedServer = null;
        header("Welcome", "Identity stays on this device");
        clear();
        addText("Choose the name friends will see.", MUTED);
        EditText name = input("Display name"); add(name);
        EditText server = input("https://your-server.example"); server.setText(baseUrl); add(server);
        addAction("Continue", () -> {
            String chosen = name.getText().toString().trim();
            String address = server.getText().toString().trim().replaceAll("/+$", "");
            if (chosen.isEmpty() || chosen.length() > 48) { toast("Enter a display name (up to 48 characters)"); return; }
            if (!address.startsWith("https://")) { toast("Enter an HTTPS server address"); return; }
            // baseUrl changes immediately, so the server list fetched next goes to the new
            // address; the identity seed stays the same.
            baseUrl = address;
            prefs().edit().putString("display_name", chosen).putString("server_url", address).apply();
            showServers();
        });
    }

    /**
     * Resets selection and viewingDm; with these cleared, Back on this screen simply reloads the
     * list.
     */
    private void showServers() {
        selectedChannel = null; selectedServer = null; selectedServerRole = null; viewingDm = false;
        header("Daltenor", prefs().getString("display_name", ""));
        clear();
        addText("Servers", ACCENT);
        LinearLayout actions = new LinearLayout(this);
        Button join = button("Join server"); Button create = button("Create server");
        join.setOnClickListener(v -> joinDialog()); create.setOnClickListener(v -> createDialog());
        actions.addView(join, new LinearLayout.LayoutParams(0, dp(52), 1)); LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, dp(52), 1); right.setMargins(dp(8), 0, 0, 0); actions.addView(create, right);
        add(actions);
        ProgressBar progress = addSpinner();
        // Captured after clear() so it identifies this screen.
        int generation = viewGeneration;
        // The unread badge updates the header button, which lives outside the content column, so
        // this callback skips the generation check. Example: unread counts 2, 0 and 3 give the
        // label '✉  5'.
        async(() -> request("GET", "/api/v1/dms", null), response -> {
            try {
                JSONArray dms = new JSONArray(response); long unread = 0;
                for (int i = 0; i < dms.length(); i++) unread += dms.getJSONObject(i).optLong("unread_count");
                dmButton.setText(unread > 0 ? "✉  " + unread : "✉");
                dmButton.setContentDescription("Direct messages" + (unread > 0 ? ", " + unread + " unread" : ""));
            } catch (Exception ignored) {}
        });
        async(() -> request("GET", "/api/v1/servers", null), response -> {
            if (generation != viewGeneration) return;
            // Only the servers request removes the spinner; an empty array shows a hint instead of
            // rows.
            content.removeView(progress);
            try {
                JSONArray servers = new JSONArray(response);
                if (servers.length() == 0) addText("No servers yet. Join a friend's server or create one.", MUTED);
                for (int i = 0; i < servers.length(); i++) {
                    JSONObject server = servers.getJSONObject(i);
                    // Each row shows the name over the role; the values are copied into locals for
                    // the click lambda.
                    Button row = button(server.getString("name") + "\n" + server.getString("role"));
                    String serverId = server.getString("id");
                    String serverName = server.getString("name");
                    String serverRole = server.getString("role");
                    row.setOnClickListener(v -> showChannels(serverId, serverName, serverRole));
                    add(row);
                }
            } catch (Exception e) { showError(e); }
        });
    }

    /**
     * Draws the saved dm_list first so the list appears without waiting, and shows a spinner only
     * when no copy exists. The fresh response then replaces it, is saved, and starts warming every
     * conversation.
     */
    private void showDms() {
        viewingDm = true;
        selectedChannel = null;
        header("Direct messages", "Private conversations");
        clear();
        // Added first because renderDmList keeps child 0 of the content column, this Refresh
        // button, and replaces everything after it.
        addAction("Refresh", this::showDms);
        String cachedDms = prefs().getString("dm_list", null);
        if (cachedDms != null) try { renderDmList(new JSONArray(cachedDms)); } catch (Exception ignored) {}
        ProgressBar progress = cachedDms == null ? addSpinner() : null;
        int generation = viewGeneration;
        async(() -> request("GET", "/api/v1/dms", null), response -> {
            if (generation != viewGeneration) return;
            if (progress != null) content.removeView(progress);
            try { prefs().edit().putString("dm_list", response).apply(); renderDmList(new JSONArray(response)); warmAllDms(new JSONArray(response)); } catch (Exception e) { showError(e); }
        });
    }

    private void renderDmList(JSONArray conversations) throws JSONException {
        // Removes all children after the first. With 5 children it removes 4 starting at index 1;
        // with none, Math.max keeps the count at 0 instead of -1.
        content.removeViews(1, Math.max(0, content.getChildCount() - 1));
        if (conversations.length() == 0) addText("No direct messages yet. Open a shared server, choose Members, then tap Message.", MUTED);
        for (int i = 0; i < conversations.length(); i++) {
            JSONObject conversation = conversations.getJSONObject(i);
            String channelId = conversation.getString("id"); String peer = conversation.getString("peer_name");
            // optLong returns 0 when unread_count is absent, so only positive counts add the
            // bullet.
            Button row = button(peer + (conversation.optLong("unread_count") > 0 ? "  • " + conversation.optLong("unread_count") : ""));
            row.setOnClickListener(v -> showDmMessages(channelId, peer)); add(row);
        }
    }

    /**
     * Opens a DM. It draws the cached history and wires the composer to send optimistically, then
     * loads the latest 100 messages to replace the cached cards. Finally it marks the conversation
     * read and starts the long poll after the last loaded id.
     */
    private void showDmMessages(String channelId, String peer) {
        viewingDm = true;
        selectedChannel = channelId;
        header(peer, "Direct message");
        clear();
        int generation = viewGeneration;
        addAction("Refresh messages", () -> showDmMessages(channelId, peer));
        LinearLayout messages = new LinearLayout(this); messages.setOrientation(LinearLayout.VERTICAL); add(messages);
        // The dm_messages_ prefix keeps DM history apart from channel_messages_, so a DM and a
        // channel never share a cache entry.
        String messagePath = "/api/v1/dms/" + channelId + "/messages"; String cacheKey = messageCacheKey(channelId, true);
        String cachedMessages = prefs().getString(cacheKey, null);
        if (cachedMessages != null) try { renderCachedMessages(messages, new JSONArray(cachedMessages)); } catch (Exception ignored) {}
        ProgressBar progress = cachedMessages == null ? addSpinner() : null;
        messageComposer("Message " + peer, messages, messagePath, "/api/v1/dms/" + channelId + "/media", body -> sendOptimistic(messages, messagePath, body, generation));
        async(() -> request("GET", messagePath + "?limit=100", null), response -> {
            if (generation != viewGeneration) return;
            if (progress != null) content.removeView(progress);
            try {
                prefs().edit().putString(cacheKey, response).apply();
                // The view and the seen-ID set are both cleared before the fresh list is drawn;
                // otherwise IDs from the cached render would make addMessageCard skip every
                // message.
                messages.removeAllViews(); renderedMessageIds.clear();
                JSONArray loaded = new JSONArray(response); renderCachedMessages(messages, loaded);
                // Posted so the scroll happens after the new cards are laid out.
                scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
                // The read marker is fire-and-forget; its result is ignored and errors only toast.
                async(() -> request("POST", "/api/v1/dms/" + channelId + "/read", null), ignored -> {});
                // lastMessageId is null for an empty conversation, in which case the poll starts
                // without an after parameter.
                watchMessages(channelId, true, messages, lastMessageId(loaded), generation);
            } catch (Exception e) {
                showError(e);
            }
        });
    }

    private void joinDialog() {
        promptTwo("Join server", "Invite code or daltenor:// link", "Display name", prefs().getString("display_name", ""), (invite, name) -> {
            if (invite.startsWith("daltenor://join/")) invite = invite.substring("daltenor://join/".length()).replaceAll("/+$", "");
            JSONObject body = new JSONObject();
            // Values are trimmed here because promptTwo hands over the raw field text.
            try { body.put("invite", invite.trim()).put("display_name", name.trim()); } catch (Exception ignored) {}
            // On success the server list is rebuilt so the joined server appears.
            async(() -> request("POST", "/api/v1/servers/join", body.toString()), response -> { toast("Server joined"); showServers(); });
        });
    }

    private void createDialog() {
        promptTwo("Create server", "Server name", "Display name", prefs().getString("display_name", ""), (name, display) -> {
            JSONObject body = new JSONObject(); try { body.put("name", name.trim()).put("display_name", display.trim()); } catch (Exception ignored) {}
            async(() -> request("POST", "/api/v1/servers", body.toString()), response -> {
                // The invite dialog opens over the refreshed server list. A response without
                // invite_url goes to showError, and the list is not reloaded.
                try { showInvite(new JSONObject(response).getString("invite_url")); showServers(); } catch (Exception e) { showError(e); }
            });
        });
    }

    /**
     * Saves the server as last_server_* so the next launch reopens it. It then draws channels into
     * a nested column that renderServerChannels can clear without touching other content.
     */
    private void showChannels(String serverId, String serverName, String role) {
        selectedServer = serverId; selectedServerName = serverName; selectedServerRole = role; selectedChannel = null;
        prefs().edit().putString("last_server_id", serverId).putString("last_server_name", serverName)
                .putString("last_server_role", role).apply();
        header(serverName, "Channels · " + role);
        clear();
        int generation = viewGeneration;
        LinearLayout channelsView = new LinearLayout(this);
        channelsView.setOrientation(LinearLayout.VERTICAL);
        add(channelsView);
        loadServerChannels(serverId, serverName, role, channelsView, generation);
    }

    /**
     * Two-phase load. A cached render comes first (cached=true, no presence polling or warming);
     * the fresh list then replaces it and starts presence watchers for voice channels. The check
     * on entry and the one in the callback both drop work if the screen changed.
     */
    private void loadServerChannels(String serverId, String serverName, String role, LinearLayout channels, int generation) {
        if (generation != viewGeneration) return;
        String cacheKey = "channels_" + serverId;
        String cached = prefs().getString(cacheKey, null);
        if (cached != null) try { renderServerChannels(new JSONArray(cached), serverId, serverName, role, channels, generation, true); } catch (Exception ignored) {}
        async(() -> request("GET", "/api/v1/servers/" + serverId + "/channels", null), response -> {
            if (generation != viewGeneration) return;
            try { prefs().edit().putString(cacheKey, response).apply(); renderServerChannels(new JSONArray(response), serverId, serverName, role, channels, generation, false); }
            catch (Exception e) { showError(e); }
        });
    }

    /**
     * Draws '# name' rows for text channels and '◉ name' rows for voice, each with an unread
     * bullet when positive. Voice rows get a presence column filled from the voice_<id> cache.
     * Only the fresh render (cached=false) starts live presence chains and warming, so each screen
     * gets one chain per voice channel.
     */
    private void renderServerChannels(JSONArray list, String serverId, String serverName, String role, LinearLayout channelsView, int generation, boolean cached) throws JSONException {
        channelsView.removeAllViews();
        if (list.length() == 0) channelsView.addView(label("No channels yet. Tap the server name to open settings.", 16, MUTED));
        for (int i = 0; i < list.length(); i++) {
            JSONObject channel = list.getJSONObject(i);
            String kind = channel.getString("kind"); String id = channel.getString("id"); String name = channel.getString("name");
            Button row = button((kind.equals("voice") ? "◉ " : "# ") + name + (channel.optLong("unread_count") > 0 ? "  • " + channel.optLong("unread_count") : ""));
            row.setOnClickListener(v -> { if (kind.equals("text")) showMessages(id, name); else showVoiceSheet(id, name); });
            // Any role other than 'member' gets the long-press rename/delete menu; the matching
            // tip is added after the list.
            if (!"member".equals(role)) row.setOnLongClickListener(v -> { deleteChannelDialog(serverId, serverName, role, id, name); return true; });
            channelsView.addView(row);
            if (kind.equals("voice")) {
                LinearLayout presence = new LinearLayout(this);
                presence.setOrientation(LinearLayout.VERTICAL); presence.setPadding(dp(24), 0, 0, dp(4));
                channelsView.addView(presence);
                String cachedVoice = prefs().getString("voice_" + id, null);
                if (cachedVoice != null) try { renderVoicePresence(presence, new JSONArray(cachedVoice)); } catch (Exception ignored) {}
                // Shown only when no cached presence exists; the wording differs because a cached
                // pass is always followed by a fresh one.
                if (presence.getChildCount() == 0) presence.addView(label(cached ? "Updating…" : "Checking who is here…", 14, MUTED));
                if (!cached) watchVoicePresence(id, presence, generation, null);
            }
        }
        if (!"member".equals(role)) channelsView.addView(label("Tip: long-press a channel to delete it.", 14, MUTED));
        if (!cached) warmRecentChannels();
    }

    /**
     * Deafened wins over muted in both the suffix and the colour, so a participant with both flags
     * shows ' · deafened' in MUTED.
     */
    private void renderVoicePresence(LinearLayout presence, JSONArray participants) throws JSONException {
        presence.removeAllViews();
        if (participants.length() == 0) presence.addView(label("No one in voice", 14, MUTED));
        for (int j = 0; j < participants.length(); j++) {
            JSONObject p = participants.getJSONObject(j);
            String state = p.optBoolean("deafened") ? " · deafened" : p.optBoolean("muted") ? " · muted" : "";
            presence.addView(label("●  " + p.getString("display_name") + state, 14, p.optBoolean("deafened") ? MUTED : TEXT));
        }
    }

    // Compact summary of the participant list, sent back so the server can hold the request until it changes.
    private String voiceFingerprint(JSONArray participants) throws JSONException {
        // Example: participants with keys A (muted) and B (sharing screen) give 'Am--;B--s;'.
        // Order follows the server's array, so a reordered list also counts as a change.
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < participants.length(); i++) {
            JSONObject participant = participants.getJSONObject(i);
            value.append(participant.getString("public_key"))
                    .append(participant.optBoolean("muted") ? 'm' : '-')
                    .append(participant.optBoolean("deafened") ? 'd' : '-')
                    .append(participant.optBoolean("screen_sharing") ? 's' : '-')
                    .append(';');
        }
        return value.toString();
    }

    /**
     * Long-polls voice presence for a channel row. The first call has no knownHash and asks for
     * the list at once. Each answer is cached, drawn and turned into a fingerprint that re-arms
     * the call with wait=25 and known. A failed request retries after 3 s with the same hash, and
     * the chain ends when viewGeneration moves on.
     */
    private void watchVoicePresence(String channelId, LinearLayout presence, int generation, String knownHash) {
        if (generation != viewGeneration) return;
        String suffix = knownHash == null ? "" : "?wait=25&known=" + Uri.encode(knownHash);
        watcher.execute(() -> {
            try {
                String response = request("GET", "/api/v1/channels/" + channelId + "/voice" + suffix, null);
                // Views may only be touched on the UI thread, and the generation check there keeps
                // answers from updating a presence column of an earlier screen.
                runOnUiThread(() -> {
                    if (generation != viewGeneration) return;
                    try {
                        JSONArray participants = new JSONArray(response);
                        prefs().edit().putString("voice_" + channelId, response).apply();
                        renderVoicePresence(presence, participants);
                        watchVoicePresence(channelId, presence, generation, voiceFingerprint(participants));
                    } catch (Exception e) { showError(e); }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (generation != viewGeneration) return;
                    // A delayed post on the main looper waits without holding a pool thread;
                    // errors here are silent, unlike message polling.
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () -> watchVoicePresence(channelId, presence, generation, knownHash), 3000);
                });
            }
        });
    }

    /**
     * Same flow as showDmMessages with channel paths. It first records the channel as recent,
     * which also starts its warming loop.
     */
    private void showMessages(String channelId, String channelName) {
        rememberRecentChannel(channelId);
        selectedChannel = channelId; viewingDm = false;
        header("# " + channelName, selectedServerName);
        clear();
        int generation = viewGeneration;
        addAction("Refresh messages", () -> showMessages(channelId, channelName));
        LinearLayout messages = new LinearLayout(this); messages.setOrientation(LinearLayout.VERTICAL); add(messages);
        String messagePath = "/api/v1/channels/" + channelId + "/messages"; String cacheKey = messageCacheKey(channelId, false);
        String cachedMessages = prefs().getString(cacheKey, null);
        if (cachedMessages != null) try { renderCachedMessages(messages, new JSONArray(cachedMessages)); } catch (Exception ignored) {}
        ProgressBar progress = cachedMessages == null ? addSpinner() : null;
        messageComposer("Message #" + channelName, messages, messagePath, "/api/v1/channels/" + channelId + "/media", body -> sendOptimistic(messages, messagePath, body, generation));
        async(() -> request("GET", messagePath + "?limit=100", null), response -> {
            if (generation != viewGeneration) return;
            if (progress != null) content.removeView(progress);
            try {
                prefs().edit().putString(cacheKey, response).apply();
                messages.removeAllViews(); renderedMessageIds.clear();
                JSONArray loaded = new JSONArray(response); renderCachedMessages(messages, loaded);
                scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
                async(() -> request("POST", "/api/v1/channels/" + channelId + "/read", null), ignored -> {});
                watchMessages(channelId, false, messages, lastMessageId(loaded), generation);
            } catch (Exception e) {
                showError(e);
            }
        });
    }

    /**
     * Shows a greyed 'Sending…' card at once, posts the message on the worker, then swaps the
     * placeholder for the server's message at the same index. If the view changed or the
     * placeholder is gone, the result is dropped. On failure the card turns red and becomes
     * tappable to resend.
     */
    private void sendOptimistic(LinearLayout messages, String messagePath, String text, int generation) {
        JSONObject pending = new JSONObject();
        // The placeholder has no id, so it never enters renderedMessageIds and cannot block the
        // real message.
        try { pending.put("sender_name", prefs().getString("display_name", "You")).put("content", text); } catch (Exception ignored) {}
        LinearLayout card = messageCard(pending, "Sending…", true);
        messages.addView(card, cardParams());
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        // attachment_id is sent as an explicit JSON null for text-only messages.
        JSONObject body = new JSONObject(); try { body.put("content", text).put("attachment_id", JSONObject.NULL); } catch (Exception ignored) {}
        worker.execute(() -> {
            try {
                JSONObject sent = new JSONObject(request("POST", messagePath, body.toString()));
                runOnUiThread(() -> {
                    if (generation != viewGeneration) return;
                    int index = messages.indexOfChild(card);
                    if (index < 0) return;
                    messages.removeViewAt(index);
                    // If the long poll already rendered this message, addMessageCard skips it by
                    // id, so removing the placeholder first still leaves exactly one card.
                    try { addMessageCard(messages, sent, index); } catch (Exception e) { showError(e); }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (generation != viewGeneration) return;
                    // Child 0 is the sender/status label because messageCard always adds it first.
                    TextView label = (TextView) card.getChildAt(0);
                    label.setText(prefs().getString("display_name", "You") + "  ·  Not sent — tap to retry");
                    label.setTextColor(Color.rgb(255, 125, 125));
                    // Retry removes the failed card and starts over with a fresh placeholder at
                    // the end of the list.
                    card.setOnClickListener(retry -> { messages.removeView(card); sendOptimistic(messages, messagePath, text, generation); });
                });
            }
        });
    }

    /**
     * Long-polls messages newer than afterId. Arriving messages are appended (duplicates skipped
     * by id), and afterId advances to the last id received. The conversation is marked read when
     * anything arrived, and the call re-arms itself. Errors toast and retry after 3 s from the
     * same afterId; the chain stops when the generation changes.
     */
    private void watchMessages(String channelId, boolean dm, LinearLayout messages, String afterId, int generation) {
        if (generation != viewGeneration) return;
        String root = dm ? "/api/v1/dms/" : "/api/v1/channels/";
        // Example: channel 'c1' after id 'm9' gives
        // '/api/v1/channels/c1/messages?limit=100&wait=25&after=m9', with the id URL-encoded.
        String path = root + channelId + "/messages?limit=100&wait=25" + (afterId == null ? "" : "&after=" + Uri.encode(afterId));
        watcher.execute(() -> {
            try {
                String response = request("GET", path, null);
                runOnUiThread(() -> {
                    if (generation != viewGeneration) return;
                    try {
                        JSONArray arrived = new JSONArray(response); String nextAfter = afterId;
                        for (int i = 0; i < arrived.length(); i++) { JSONObject message = arrived.getJSONObject(i); addMessageCard(messages, message); nextAfter = message.getString("id"); }
                        if (arrived.length() > 0) {
                            scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
                            String readPath = root + channelId + "/read"; async(() -> request("POST", readPath, null), ignored -> {});
                        }
                        watchMessages(channelId, dm, messages, nextAfter, generation);
                    } catch (Exception e) { showError(e); }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (generation != viewGeneration) return;
                    showError(e); new Handler(Looper.getMainLooper()).postDelayed(() -> watchMessages(channelId, dm, messages, afterId, generation), 3000);
                });
            }
        });
    }

    /**
     * DM and channel caches use separate prefixes so equal ids cannot collide.
     */
    private String messageCacheKey(String channelId, boolean dm) { return (dm ? "dm_messages_" : "channel_messages_") + channelId; }
    /**
     * Returns the id of the array's last element, which callers treat as the newest message, or
     * null for an empty array.
     */
    private String lastMessageId(JSONArray messages) throws JSONException {
        return messages.length() == 0 ? null : messages.getJSONObject(messages.length() - 1).getString("id");
    }
    /**
     * An empty history shows a hint instead of cards; the same method draws both cached and fresh
     * server data.
     */
    private void renderCachedMessages(LinearLayout destination, JSONArray messages) throws JSONException {
        if (messages.length() == 0) { destination.addView(label("No messages yet. Say hello.", 16, MUTED)); return; }
        for (int i = 0; i < messages.length(); i++) addMessageCard(destination, messages.getJSONObject(i));
    }
    /**
     * Keeps a most-recent-first list of at most WARM_CHANNEL_COUNT ids. With a limit of 2, old
     * ['a','b'] plus opening 'c' gives ['c','a']. Opening 'a' with ['c','a'] gives ['a','c'],
     * because the opened id is skipped when copying the old list.
     */
    private void rememberRecentChannel(String channelId) {
        try {
            JSONArray old = new JSONArray(prefs().getString("recent_text_channels", "[]"));
            JSONArray recent = new JSONArray(); recent.put(channelId);
            for (int i = 0; i < old.length() && recent.length() < WARM_CHANNEL_COUNT; i++) {
                String value = old.getString(i); if (!value.equals(channelId)) recent.put(value);
            }
            prefs().edit().putString("recent_text_channels", recent.toString()).apply();
            // Warming is requested even for channels already in the list; warmConversation itself
            // ignores repeats.
            warmConversation(channelId, false);
        } catch (JSONException ignored) {}
    }
    private void warmRecentChannels() {
        try {
            JSONArray recent = new JSONArray(prefs().getString("recent_text_channels", "[]"));
            // The bound on i repeats the size limit in case the stored list is longer.
            for (int i = 0; i < recent.length() && i < WARM_CHANNEL_COUNT; i++) warmConversation(recent.getString(i), false);
        } catch (JSONException ignored) {}
    }
    /**
     * Starts a warming loop for every DM in the list; an entry without an id is skipped on its
     * own.
     */
    private void warmAllDms(JSONArray conversations) {
        for (int i = 0; i < conversations.length(); i++) {
            try { warmConversation(conversations.getJSONObject(i).getString("id"), true); } catch (JSONException ignored) {}
        }
    }
    // Keeps the cached history of a conversation current in the background until the activity is destroyed.
    private void warmConversation(String channelId, boolean dm) {
        // The d:/c: prefix keeps a DM and a channel with the same id as separate entries. add
        // returns false when a loop already exists, so each conversation has at most one.
        String key = (dm ? "d:" : "c:") + channelId;
        if (!warmConversations.add(key)) return;
        watcher.execute(() -> {
            String root = dm ? "/api/v1/dms/" : "/api/v1/channels/";
            // afterId lives across iterations: it starts from the newest cached id, then follows
            // the last message the server returned.
            String afterId = null;
            while (!destroyed) {
                try {
                    String cached = prefs().getString(messageCacheKey(channelId, dm), null);
                    // The cache is reread every round, so messages the visible screen saved
                    // meanwhile are merged rather than overwritten.
                    if (afterId == null && cached != null) afterId = lastMessageId(new JSONArray(cached));
                    // Without a known id the request asks for the latest 100 without waiting; with
                    // one it adds wait=25 and after, the same long-poll form watchMessages uses.
                    String path = root + channelId + "/messages?limit=100" + (afterId == null ? "" : "&wait=25&after=" + Uri.encode(afterId));
                    JSONArray arrived = new JSONArray(request("GET", path, null));
                    JSONArray merged = cached == null ? new JSONArray() : new JSONArray(cached);
                    for (int i = 0; i < arrived.length(); i++) {
                        JSONObject message = arrived.getJSONObject(i); boolean duplicate = false;
                        // Linear scan for each new message: an id already in the cache is not
                        // appended again, but afterId still advances past it.
                        for (int j = 0; j < merged.length(); j++) if (message.getString("id").equals(merged.getJSONObject(j).optString("id"))) duplicate = true;
                        if (!duplicate) merged.put(message);
                        afterId = message.getString("id");
                    }
                    while (merged.length() > 100) merged.remove(0);
                    prefs().edit().putString(messageCacheKey(channelId, dm), merged.toString()).apply();
                    // An empty conversation gives no id to wait on, so the plain request would
                    // return at once; the 3 s sleep keeps that from spinning.
                    if (afterId == null && arrived.length() == 0) Thread.sleep(3000);
                } catch (Exception e) {
                    // Failures back off for 3 s. An interrupt from shutdownNow ends the loop, and
                    // otherwise the destroyed flag stops it at the next check.
                    if (!destroyed) try { Thread.sleep(3000); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); break; }
                }
            }
            // Frees the key so a later call can start a new loop for this conversation.
            warmConversations.remove(key);
        });
    }

    // Skips messages that are already shown in the current view.
    private void addMessageCard(LinearLayout messages, JSONObject message) throws JSONException { addMessageCard(messages, message, -1); }
    /**
     * An index of -1 appends; sendOptimistic passes the placeholder's old index to put the real
     * message in its place. The seen-ID set is reset lazily on the first card of a new generation,
     * and messages without an id are never deduplicated.
     */
    private void addMessageCard(LinearLayout messages, JSONObject message, int index) throws JSONException {
        if (renderedMessageGeneration != viewGeneration) { renderedMessageIds.clear(); renderedMessageGeneration = viewGeneration; }
        String id = message.optString("id", "");
        if (!id.isEmpty() && !renderedMessageIds.add(id)) return;
        messages.addView(messageCard(message, null, false), index, cardParams());
    }

    /**
     * Builds a card with a sender line carrying either statusOverride or the formatted created_at,
     * then the text if any. After that comes an image placeholder, an 'Image expired' note, or
     * '(empty message)' when there is neither text nor attachment. Placeholder cards use dimmer
     * colours.
     */
    private LinearLayout messageCard(JSONObject message, String statusOverride, boolean sending) {
        // For cards reached through addMessageCard the id is already in the set, so this add
        // changes nothing there.
        if (!sending && !message.optString("id", "").isEmpty()) renderedMessageIds.add(message.optString("id"));
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(14), dp(10), dp(14), dp(10));
        card.setBackgroundColor(sending ? Color.rgb(13, 18, 31) : PANEL);
        String time = statusOverride != null ? "  ·  " + statusOverride : message.optString("created_at", "").isEmpty() ? "" : "  ·  " + formatTimestamp(message.optString("created_at", ""));
        // sender_name falls back to this device's display name, and to 'Unknown' when no name is
        // saved.
        card.addView(label(message.optString("sender_name", prefs().getString("display_name", "Unknown")) + time, 14, sending ? Color.rgb(104, 115, 151) : ACCENT));
        String text = message.optString("content", "");
        JSONObject attachment = message.optJSONObject("attachment");
        if (!text.isEmpty()) card.addView(label(text, 17, sending ? Color.rgb(130, 137, 158) : TEXT));
        // An attachment flagged expired gets a note instead of a download.
        if (attachment != null && !attachment.optBoolean("expired")) {
            ProgressBar loading = new ProgressBar(this);
            loading.setIndeterminate(true);
            loading.setContentDescription("Loading image");
            card.addView(loading);
            loadAttachment(card, loading, attachment.optString("id"));
        } else if (attachment != null) {
            card.addView(label("Image expired", 15, MUTED));
        } else if (text.isEmpty()) card.addView(label("(empty message)", 17, MUTED));
        return card;
    }

    /**
     * Downloads and decodes the attachment on the watcher pool and swaps it in at the
     * placeholder's position. The DM or server media path is chosen from viewingDm at the moment
     * the card is built. Large images are subsampled so the longest side ends up near or below
     * 2048 px.
     */
    private void loadAttachment(LinearLayout card, View placeholder, String attachmentId) {
        boolean directMessage = viewingDm;
        String path = directMessage ? "/api/v1/dm-media/" + attachmentId : "/api/v1/media/" + attachmentId;
        int generation = viewGeneration;
        watcher.execute(() -> {
            try {
                byte[] bytes = requestBytes("GET", path, null, null);
                final Drawable image;
                // From Android 9, ImageDecoder also yields AnimatedImageDrawable for animated GIF
                // and WebP; older releases decode a single frame with BitmapFactory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ImageDecoder.Source source = ImageDecoder.createSource(ByteBuffer.wrap(bytes));
                    image = ImageDecoder.decodeDrawable(source, (decoder, info, ignored) -> {
                        int largest = Math.max(info.getSize().getWidth(), info.getSize().getHeight());
                        // Rounded-up divisor: a largest side of 5000 gives (5000 + 2047) / 2048 =
                        // 3, so the image decodes at about 1667 px.
                        if (largest > 2048) decoder.setTargetSampleSize((largest + 2047) / 2048);
                    });
                } else {
                    // The first pass reads only the dimensions, without allocating pixels.
                    BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    int width = bounds.outWidth, height = bounds.outHeight;
                    while (Math.max(width, height) / options.inSampleSize > 2048) options.inSampleSize *= 2;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    if (bitmap == null) throw new IOException("Unsupported image");
                    image = new BitmapDrawable(getResources(), bitmap);
                }
                runOnUiThread(() -> {
                    // Dropped when the user left the screen or the placeholder is no longer in the
                    // card.
                    if (generation != viewGeneration) return;
                    int index = card.indexOfChild(placeholder);
                    if (index < 0) return;
                    ImageView view = new ImageView(this);
                    view.setAdjustViewBounds(true);
                    view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    view.setMaxHeight(dp(360));
                    view.setContentDescription("Image attachment");
                    view.setImageDrawable(image);
                    card.removeView(placeholder);
                    card.addView(view, index, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                    // Animated drawables do not play until started.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && image instanceof AnimatedImageDrawable) ((AnimatedImageDrawable) image).start();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (generation != viewGeneration) return;
                    int index = card.indexOfChild(placeholder);
                    if (index < 0) return;
                    card.removeView(placeholder);
                    // An error whose message contains 'expired' in any letter case is shown as
                    // expired; anything else as unavailable.
                    card.addView(label(e.getMessage() != null && e.getMessage().toLowerCase(Locale.ROOT).contains("expired") ? "Image expired" : "Image unavailable", 15, MUTED), index);
                });
            }
        });
    }

    /**
     * Shared layout for message cards: full width with an 8 dp gap below.
     */
    private LinearLayout.LayoutParams cardParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(8));
        return params;
    }

    /**
     * Parses an ISO-8601 instant and formats it as a short date and time in the device's locale
     * and time zone; text that fails to parse is shown unchanged.
     */
    private String formatTimestamp(String iso) {
        try {
            long millis = Instant.parse(iso).toEpochMilli();
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            return format.format(new Date(millis));
        } catch (Exception ignored) { return iso; }
    }

    private void showVoice(String channelId, String channelName) { showVoiceSheet(channelId, channelName); }

    /**
     * Opens a bottom sheet for a voice channel. When CallService already holds a session for this
     * channel it shows mute, deafen, sensitivity and Leave; otherwise it shows Join or Switch.
     * Participants come from the voice_<id> cache and are long-polled while the sheet is open.
     */
    private void showVoiceSheet(String channelId, String name) {
        // Remembered so onRequestPermissionsResult can reopen this sheet once the microphone is
        // granted.
        pendingVoiceId = channelId; pendingVoiceName = name;
        voice = CallService.voice();
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(22), dp(12), dp(22), dp(18));
        String status = voice != null && channelId.equals(CallService.channelId())
                ? voice.isRunning() ? "Connected · end-to-end encrypted" : "Connecting…"
                : "Ready to join";
        TextView state = label(status, 16, MUTED); box.addView(state);
        Button primary;
        if (voice != null && channelId.equals(CallService.channelId())) {
            Button mute = button(voice.isMuted() ? "Unmute microphone" : "Mute microphone");
            // Each toggle flips the session state and relabels its button from the session's new
            // value.
            mute.setOnClickListener(view -> { voice.setMuted(!voice.isMuted()); mute.setText(voice.isMuted() ? "Unmute microphone" : "Mute microphone"); playSfx(ToneGenerator.TONE_PROP_BEEP); }); box.addView(mute);
            Button deafen = button(voice.isDeafened() ? "Undeafen" : "Deafen"); deafen.setOnClickListener(view -> { voice.setDeafened(!voice.isDeafened()); deafen.setText(voice.isDeafened() ? "Undeafen" : "Deafen"); playSfx(ToneGenerator.TONE_PROP_BEEP2); }); box.addView(deafen);
            TextView sensitivityLabel = label("Microphone sensitivity: " + voice.sensitivityDb() + " dB", 15, TEXT); box.addView(sensitivityLabel);
            // The bar maps 0–70 to -80..-10 dB by subtracting 80, so the default of -50 dB sits at
            // 30.
            SeekBar sensitivity = new SeekBar(this); sensitivity.setMax(70); sensitivity.setProgress(voice.sensitivityDb() + 80);
            sensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                    int db = value - 80; sensitivityLabel.setText("Microphone sensitivity: " + db + " dB"); voice.setSensitivityDb(db);
                    // Stored so startVoice applies the same sensitivity to the next session.
                    prefs().edit().putInt("voice_sensitivity_db", db).apply();
                }
                @Override public void onStartTrackingTouch(SeekBar bar) {}
                @Override public void onStopTrackingTouch(SeekBar bar) {}
            });
            box.addView(sensitivity);
            // The dialog is read from the button's tag because it is created after this button
            // exists.
            primary = button("Leave call"); primary.setOnClickListener(view -> { playSfx(ToneGenerator.TONE_PROP_NACK); stopVoice(); ((AlertDialog) primary.getTag()).dismiss(); }); box.addView(primary);
        } else {
            primary = button(voice == null ? "Join call" : "Switch to this call");
            primary.setOnClickListener(view -> {
                AlertDialog current = (AlertDialog) primary.getTag();
                // Voice is refused below Android 10, before any permission prompt.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { toast("Voice requires Android 10 or newer"); return; }
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // The sheet closes while the system prompt is up; a grant reopens it through
                    // onRequestPermissionsResult, and the user taps Join again.
                    requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, AUDIO_PERMISSION);
                    current.dismiss(); return;
                }
                // startVoice stops any current session first, so the same path also switches
                // calls.
                startVoice(channelId, name, state);
                playSfx(ToneGenerator.TONE_PROP_ACK);
                current.dismiss();
            }); box.addView(primary);
        }
        box.addView(label("Participants", 15, ACCENT));
        LinearLayout presence = new LinearLayout(this); presence.setOrientation(LinearLayout.VERTICAL); box.addView(presence);
        String cachedVoice = prefs().getString("voice_" + channelId, null);
        try {
            if (cachedVoice != null) renderVoicePresence(presence, new JSONArray(cachedVoice));
            else presence.addView(label("Checking who is here…", 14, MUTED));
        } catch (Exception ignored) {}
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("◉  " + name).setView(box).setNegativeButton("Close", null).create();
        // Cleared on dismiss so watchVoicePopup stops re-arming once the sheet is gone.
        AtomicBoolean open = new AtomicBoolean(true);
        dialog.setOnDismissListener(ignored -> open.set(false));
        dialog.setOnShowListener(ignored -> {
            Window window = dialog.getWindow();
            if (window != null) { window.setGravity(Gravity.BOTTOM); window.setLayout(MATCH_PARENT, WRAP_CONTENT); }
            // Buttons find the dialog they belong to through their tag.
            for (int i = 1; i < box.getChildCount(); i++) box.getChildAt(i).setTag(dialog);
            // Polling begins only once the sheet is on screen.
            watchVoicePopup(channelId, presence, open, null);
        });
        dialog.show();
    }

    /**
     * Same long-poll scheme as watchVoicePresence, but bounded by the open flag and destroyed
     * instead of viewGeneration, since a dialog does not clear the content column.
     */
    private void watchVoicePopup(String channelId, LinearLayout presence, AtomicBoolean open, String knownHash) {
        if (!open.get() || destroyed) return;
        String suffix = knownHash == null ? "" : "?wait=25&known=" + Uri.encode(knownHash);
        watcher.execute(() -> {
            try {
                String response = request("GET", "/api/v1/channels/" + channelId + "/voice" + suffix, null);
                runOnUiThread(() -> {
                    if (!open.get() || destroyed) return;
                    try {
                        JSONArray participants = new JSONArray(response);
                        prefs().edit().putString("voice_" + channelId, response).apply();
                        renderVoicePresence(presence, participants);
                        watchVoicePopup(channelId, presence, open, voiceFingerprint(participants));
                    } catch (Exception e) { showError(e); }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!open.get() || destroyed) return;
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () -> watchVoicePopup(channelId, presence, open, knownHash), 3000);
                });
            }
        });
    }

    /**
     * Opens the sheet for the call CallService reports; if no call is held any longer, only the
     * bar is refreshed, which hides it.
     */
    private void showActiveCall() {
        String channelId = CallService.channelId();
        String name = CallService.channelName();
        if (channelId != null) showVoiceSheet(channelId, name == null ? "Voice channel" : name);
        else refreshCallBar();
    }

    /**
     * Shows the bar whenever CallService holds a session, labelled 'In call' while it runs and
     * 'Reconnecting' otherwise; callBar is null until buildShell has run.
     */
    private void refreshCallBar() {
        if (callBar == null) return;
        VoiceSession active = CallService.voice();
        if (active == null) { callBar.setVisibility(View.GONE); return; }
        String name = CallService.channelName();
        callBar.setText((active.isRunning() ? "In call · " : "Reconnecting · ") + (name == null ? "Voice channel" : name));
        callBar.setVisibility(View.VISIBLE);
    }

    /**
     * Creates a session that sends its HTTP through this activity's request method and reports
     * status text on the UI thread to the sheet label and the call bar. It is attached to
     * CallService before start, so the bar finds it immediately.
     */
    private void startVoice(String channelId, String channelName, TextView state) {
        stopVoice();
        voice = VoiceSession.create(baseUrl, channelId, identitySeed, this::request, status -> runOnUiThread(() -> { state.setText(status); refreshCallBar(); }));
        // -50 dB is used until the user moves the sensitivity bar.
        voice.setSensitivityDb(prefs().getInt("voice_sensitivity_db", -50));
        CallService.attach(this, voice, channelId, channelName);
        refreshCallBar();
        voice.start();
    }

    /**
     * Skipped when the event_sounds preference is off; it defaults to on. The 100 ms tone plays at
     * volume 55 of 100 on the notification stream, and the generator is released after 180 ms,
     * once the tone has ended.
     */
    private void playSfx(int tone) {
        if (!prefs().getBoolean("event_sounds", true)) return;
        ToneGenerator player = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 55);
        player.startTone(tone, 100);
        new Handler(Looper.getMainLooper()).postDelayed(player::release, 180);
    }

    /**
     * Leaves through CallService, then drops the local reference so the sheet offers Join next
     * time.
     */
    private void stopVoice() { CallService.leave(this); voice = null; refreshCallBar(); }

    /**
     * Sets its own click listener on the positive button once the dialog is shown, so an invalid
     * name sets an error and keeps the dialog open. The spinner position indexes kinds, so both
     * must stay in the same order.
     */
    private void createChannelDialog(String serverId, String serverName, String role) {
        String[] kinds = { "text", "voice" };
        LinearLayout box = new LinearLayout(this); box.setPadding(dp(22), 0, dp(22), 0); box.setOrientation(LinearLayout.VERTICAL);
        EditText name = input("Channel name"); Spinner kind = new Spinner(this);
        kind.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, kinds));
        box.addView(name); box.addView(kind);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Create channel").setView(box).setPositiveButton("Create", null).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String channelName = name.getText().toString().trim();
            // Names must be 1 to 64 characters after trimming.
            if (channelName.isEmpty() || channelName.length() > 64) { name.setError("Enter a name up to 64 characters"); return; }
            JSONObject body = new JSONObject(); try { body.put("name", channelName).put("kind", kinds[kind.getSelectedItemPosition()]); } catch (Exception ignored2) {}
            // On success the channel screen is redrawn to include the new channel.
            dialog.dismiss(); async(() -> request("POST", "/api/v1/servers/" + serverId + "/channels", body.toString()), response -> showChannels(serverId, serverName, role));
        }));
        dialog.show();
    }

    /**
     * Lists members, skipping banned ones. A first pass counts shown and online members for the
     * header line, and a second pass builds the rows. Message is offered for everyone but
     * yourself; role and Moderate buttons appear only when your role is not member and the target
     * is neither you nor the owner.
     */
    private void showMembers(String serverId, String serverName, String role) {
        selectedChannel = null;
        header("Members", serverName);
        clear();
        // Your own public key, derived from the identity seed, identifies your row.
        String myKey = NativeCore.publicKey(identitySeed);
        int generation = viewGeneration;
        async(() -> request("GET", "/api/v1/servers/" + serverId + "/members", null), response -> {
            if (generation != viewGeneration) return;
            try {
                JSONArray members = new JSONArray(response);
                int shown = 0, online = 0;
                for (int i = 0; i < members.length(); i++) {
                    if (members.getJSONObject(i).optBoolean("banned")) continue;
                    shown++; if (members.getJSONObject(i).optBoolean("online")) online++;
                }
                addText(shown + " members · " + online + " online", MUTED);
                for (int i = 0; i < members.length(); i++) {
                    JSONObject member = members.getJSONObject(i);
                    if (member.optBoolean("banned")) continue;
                    String peerKey = member.getString("public_key");
                    String memberRole = member.getString("role");
                    String memberName = member.getString("display_name");
                    LinearLayout row = new LinearLayout(this);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    TextView info = label(memberName + " · " + memberRole + (member.optBoolean("online") ? " · online" : ""), 16, TEXT);
                    row.addView(info, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                    if (!peerKey.equals(myKey)) {
                        Button message = button("Message");
                        message.setOnClickListener(ignored -> startDm(peerKey, memberName));
                        row.addView(message, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(52)));
                    }
                    if (!"member".equals(role) && !peerKey.equals(myKey) && !"owner".equals(memberRole)) {
                        Button roleButton = button("admin".equals(memberRole) ? "Remove admin" : "Make admin");
                        roleButton.setOnClickListener(ignored -> {
                            // Toggles the role: an admin goes back to member and anyone else
                            // becomes admin; the screen reloads afterwards to show the change.
                            JSONObject body = new JSONObject(); try { body.put("role", "admin".equals(memberRole) ? "member" : "admin"); } catch (Exception ignoredError) {}
                            async(() -> request("PATCH", "/api/v1/servers/" + serverId + "/members/" + Uri.encode(peerKey), body.toString()), changed -> showMembers(serverId, serverName, role));
                        }); row.addView(roleButton, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(52)));

                        Button moderate = button("Moderate");
                        moderate.setOnClickListener(ignored -> moderateMemberDialog(serverId, serverName, role, peerKey, memberName));
                        row.addView(moderate, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(52)));
                    }
                    add(row);
                }
            } catch (Exception e) { showError(e); }
        });
    }

    /**
     * Lists invites with their state; active ones can be tapped to revoke. Creating an invite
     * shows its link and then reloads this screen.
     */
    private void showInvites(String serverId, String serverName, String role) {
        selectedChannel = null;
        header("Invites", serverName);
        clear();
        addAction("Create new invite", () -> async(() -> request("POST", "/api/v1/servers/" + serverId + "/invites", "{}"), response -> {
            try { showInvite(new JSONObject(response).getString("invite_url")); showInvites(serverId, serverName, role); } catch (Exception e) { showError(e); }
        }));
        int generation = viewGeneration;
        async(() -> request("GET", "/api/v1/servers/" + serverId + "/invites", null), response -> {
            if (generation != viewGeneration) return;
            try {
                JSONArray invites = new JSONArray(response);
                if (invites.length() == 0) addText("No invites have been created.", MUTED);
                // expires_at is compared in seconds since the epoch and multiplied by 1000 below
                // for Date.
                long now = System.currentTimeMillis() / 1000;
                for (int i = 0; i < invites.length(); i++) {
                    JSONObject invite = invites.getJSONObject(i);
                    String inviteId = invite.getString("id");
                    long expires = invite.getLong("expires_at");
                    boolean revoked = invite.optBoolean("revoked");
                    boolean expired = expires <= now;
                    // Revoked takes precedence over expired, and an invite expiring exactly now
                    // already counts as expired.
                    String state = revoked ? "Revoked" : expired ? "Expired" : "Active";
                    Button row = button(state + " · expires " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(expires * 1000)));
                    // Revoked and expired rows are disabled, so only active invites open the
                    // revoke prompt.
                    row.setEnabled(!revoked && !expired);
                    row.setOnClickListener(ignored -> new AlertDialog.Builder(this)
                        .setTitle("Revoke invite?")
                        .setMessage("Anyone who has not joined yet will no longer be able to use it.")
                        .setPositiveButton("Revoke", (dialog, choice) -> async(() -> request("DELETE", "/api/v1/servers/" + serverId + "/invites/" + Uri.encode(inviteId), null), done -> {
                            toast("Invite revoked");
                            showInvites(serverId, serverName, role);
                        }))
                        .setNegativeButton("Cancel", null).show());
                    add(row);
                }
            } catch (Exception e) { showError(e); }
        });
    }

    /**
     * Uses the members endpoint and keeps only entries flagged banned; tapping one asks before
     * lifting the ban, then reloads.
     */
    private void showBans(String serverId, String serverName, String role) {
        selectedChannel = null;
        header("Banned members", serverName);
        clear();
        int generation = viewGeneration;
        async(() -> request("GET", "/api/v1/servers/" + serverId + "/members", null), response -> {
            if (generation != viewGeneration) return;
            try {
                JSONArray members = new JSONArray(response);
                int found = 0;
                for (int i = 0; i < members.length(); i++) {
                    JSONObject member = members.getJSONObject(i);
                    if (!member.optBoolean("banned")) continue;
                    found++;
                    String key = member.getString("public_key");
                    String name = member.getString("display_name");
                    Button row = button(name + " · Unban");
                    row.setOnClickListener(ignored -> new AlertDialog.Builder(this)
                        .setTitle("Unban " + name + "?")
                        .setMessage("They may join again with a valid invite.")
                        .setPositiveButton("Unban", (dialog, choice) -> async(() -> request("DELETE", "/api/v1/servers/" + serverId + "/bans/" + Uri.encode(key), null), json -> {
                            toast(name + " unbanned");
                            showBans(serverId, serverName, role);
                        }))
                        .setNegativeButton("Cancel", null).show());
                    add(row);
                }
                // Checked after the loop because banned members can appear anywhere in the list.
                if (found == 0) addText("No one is banned from this server.", MUTED);
            } catch (Exception e) { showError(e); }
        });
    }

    /**
     * Sends the new name for this server, then also saves it as the local display name that other
     * screens and forms use as their default.
     */
    private void changeServerProfileDialog(String serverId, String serverName, String role) {
        EditText input = input("Display name");
        input.setText(prefs().getString("display_name", ""));
        new AlertDialog.Builder(this)
            .setTitle("Your name in " + serverName).setView(input)
            .setPositiveButton("Save", (dialog, choice) -> {
                String name = input.getText().toString().trim();
                // The check runs after the dialog has closed, since it sits in the builder's
                // listener, so a bad name only produces a toast.
                if (name.isEmpty() || name.length() > 48) { toast("Enter a name up to 48 characters"); return; }
                JSONObject body = new JSONObject(); try { body.put("display_name", name); } catch (Exception ignored) {}
                async(() -> request("PATCH", "/api/v1/servers/" + serverId + "/profile", body.toString()), ignored -> {
                    prefs().edit().putString("display_name", name).apply();
                    toast("Display name updated");
                    showChannels(serverId, serverName, role);
                });
            }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Renames the server and redraws the channel screen with the new name, which keeps the title
     * equal to selectedServerName so the header stays clickable.
     */
    private void renameServerDialog(String serverId, String currentName, String role) {
        EditText input = input("Server name");
        input.setText(currentName);
        new AlertDialog.Builder(this).setTitle("Rename server").setView(input)
            .setPositiveButton("Rename", (dialog, choice) -> {
                String nextName = input.getText().toString().trim();
                if (nextName.isEmpty()) { toast("Enter a server name"); return; }
                JSONObject body = new JSONObject(); try { body.put("name", nextName); } catch (Exception ignored) {}
                async(() -> request("PATCH", "/api/v1/servers/" + serverId, body.toString()), ignored -> {
                    toast("Server renamed");
                    showChannels(serverId, nextName, role);
                });
            }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Owners delete and everyone else leaves; both send the same DELETE on the server path, and
     * only the wording differs.
     */
    private void removeServerDialog(String serverId, String serverName, boolean owner) {
        String action = owner ? "Delete" : "Leave";
        String warning = owner ? "This permanently deletes the server for everyone, including stored attachments." : "You will need a new invite to return.";
        new AlertDialog.Builder(this).setTitle(action + " " + serverName + "?").setMessage(warning)
                .setPositiveButton(action, (dialog, choice) -> async(() -> request("DELETE", "/api/v1/servers/" + serverId, null), ignored -> {
                    toast(owner ? "Server deleted" : "Server left"); showServers();
                })).setNegativeButton("Cancel", null).show();
    }

    /**
     * Long-press menu for a channel: item 0 renames it, and item 1 asks for confirmation, deletes
     * it, then redraws the channel list.
     */
    private void deleteChannelDialog(String serverId, String serverName, String role, String channelId, String channelName) {
        new AlertDialog.Builder(this).setTitle(channelName)
            .setItems(new String[] { "Rename channel", "Delete channel" }, (dialog, action) -> {
                if (action == 0) {
                    renameChannelDialog(serverId, serverName, role, channelId, channelName);
                } else {
                    new AlertDialog.Builder(this).setTitle("Delete #" + channelName + "?")
                        .setMessage("Message history in this channel will be permanently deleted.")
                        .setPositiveButton("Delete", (confirm, choice) -> async(() -> request("DELETE", "/api/v1/channels/" + channelId, null), ignored -> {
                            toast("Channel deleted"); showChannels(serverId, serverName, role);
                        })).setNegativeButton("Cancel", null).show();
                }
            }).setNegativeButton("Close", null).show();
    }

    /**
     * Same 1–64 character rule as channel creation; on success the channel list is redrawn.
     */
    private void renameChannelDialog(String serverId, String serverName, String role, String channelId, String currentName) {
        EditText input = input("Channel name");
        input.setText(currentName);
        new AlertDialog.Builder(this).setTitle("Rename channel").setView(input)
            .setPositiveButton("Rename", (dialog, choice) -> {
                String nextName = input.getText().toString().trim();
                if (nextName.isEmpty() || nextName.length() > 64) { toast("Enter a channel name up to 64 characters"); return; }
                try {
                    JSONObject body = new JSONObject().put("name", nextName);
                    async(() -> request("PATCH", "/api/v1/channels/" + channelId, body.toString()), ignored -> {
                        toast("Channel renamed"); showChannels(serverId, serverName, role);
                    });
                } catch (Exception e) { showError(e); }
            }).setNegativeButton("Cancel", null).show();
    }

    // Target of ModerateClickListener, the Moderate button's listener.
    void onModerateClick(String serverId, String serverName, String role, String peerKey, String peerName, View view) {
        moderateMemberDialog(serverId, serverName, role, peerKey, peerName);
    }

    /**
     * Kick sends DELETE on members/<key> and ban sends POST on bans/<key>, with the key
     * URL-encoded. Either action is confirmed in a second dialog, and the members screen reloads
     * afterwards.
     */
    private void moderateMemberDialog(String serverId, String serverName, String role, String peerKey, String peerName) {
        new AlertDialog.Builder(this).setTitle("Moderate " + peerName)
            .setItems(new String[] { "Kick from server", "Ban from server" }, (dialog, action) -> {
                boolean isKick = action == 0;
                String method = isKick ? "DELETE" : "POST";
                String endpoint = "/api/v1/servers/" + serverId + (isKick ? "/members/" : "/bans/") + Uri.encode(peerKey);
                String title = isKick ? "Kick" : "Ban";
                new AlertDialog.Builder(this).setTitle(title + " " + peerName + "?")
                    .setMessage(isKick ? "They may rejoin with a valid invite." : "They cannot rejoin until an administrator unbans them.")
                    .setPositiveButton(title, (confirm, choice) -> async(() -> request(method, endpoint, null), ignored -> {
                        toast(peerName + (isKick ? " kicked" : " banned"));
                        showMembers(serverId, serverName, role);
                    })).setNegativeButton("Cancel", null).show();
            }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Posts the peer's key, and the id in the response opens the DM conversation.
     */
    private void startDm(String peerKey, String peerName) {
        JSONObject body = new JSONObject(); try { body.put("recipient_key", peerKey); } catch (Exception ignored) {}
        async(() -> request("POST", "/api/v1/dms", body.toString()), response -> {
            try { showDmMessages(new JSONObject(response).getString("id"), peerName); } catch (Exception e) { showError(e); }
        });
    }

    /**
     * Sends a JSON request: a null body becomes zero bytes, and text is UTF-8 in both directions.
     * The final true is what sets it apart from publicRequest.
     */
    private String request(String method, String path, String body) throws Exception {
        byte[] requestBody = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        byte[] response = NativeCore.httpRequest(baseUrl, identitySeed, method, path,
                requestBody, "application/json", true);
        return new String(response, StandardCharsets.UTF_8);
    }

    /**
     * Binary variant for media: a null body or content type becomes an empty value, and the raw
     * response bytes are returned.
     */
    private byte[] requestBytes(String method, String path, byte[] body, String contentType) throws Exception {
        return NativeCore.httpRequest(baseUrl, identitySeed, method, path,
                body == null ? new byte[0] : body, contentType == null ? "" : contentType, true);
    }

    /**
     * Copies a stream in 16 KiB chunks and fails as soon as the running total passes maximum, so
     * oversized files are rejected without being read to the end. A file of exactly maximum bytes
     * is accepted, and the stream is closed in every case.
     */
    private byte[] readLimited(InputStream input, int maximum) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024]; int total = 0, read;
            while ((read = source.read(buffer)) != -1) {
                total += read;
                if (total > maximum) throw new IOException("Image exceeds 32 MiB limit");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * A GET with an empty body and false as the last argument; used for the health check and the
     * update metadata.
     */
    private String publicRequest(String path) throws Exception {
        byte[] response = NativeCore.httpRequest(baseUrl, identitySeed, "GET", path,
                new byte[0], "", false);
        return new String(response, StandardCharsets.UTF_8);
    }

    /**
     * Small callback types for async, messageComposer and promptTwo; an exception thrown by a Task
     * is routed to showError.
     */
    private interface Task { String run() throws Exception; }
    private interface Result { void accept(String response); }
    private interface MessageResult { void accept(String text); }
    private interface PairResult { void accept(String first, String second); }

    /**
     * Runs task on the single worker and hands back its result, or any exception, on the UI
     * thread. Tasks queue behind each other, including sends and update checks. Callers whose
     * screen may change check viewGeneration inside result themselves.
     */
    private void async(Task task, Result result) {
        worker.execute(() -> {
            try { String response = task.run(); runOnUiThread(() -> result.accept(response)); }
            catch (Exception e) { runOnUiThread(() -> showError(e)); }
        });
    }

    /**
     * The 48-hour wording is fixed text in the dialog; Share hands the bare link to the system
     * chooser.
     */
    private void showInvite(String link) {
        new AlertDialog.Builder(this)
            .setTitle("Invite ready").setMessage(link + "\n\nExpires in 48 hours.")
            .setPositiveButton("Share", (dialog, which) -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                    .setType("text/plain").putExtra(Intent.EXTRA_TEXT, link), "Share invite")))
            .setNegativeButton("Close", null).show();
    }

    /**
     * Passes both fields untrimmed, so callers trim; Cancel does nothing.
     */
    private void promptTwo(String heading, String first, String second, String secondDefault, PairResult result) {
        LinearLayout box = new LinearLayout(this); box.setPadding(dp(22), 0, dp(22), 0); box.setOrientation(LinearLayout.VERTICAL);
        EditText firstInput = input(first); EditText secondInput = input(second); secondInput.setText(secondDefault); box.addView(firstInput); box.addView(secondInput);
        new AlertDialog.Builder(this).setTitle(heading).setView(box).setPositiveButton("Continue", (dialog, which) -> result.accept(firstInput.getText().toString(), secondInput.getText().toString())).setNegativeButton("Cancel", null).show();
    }

    /**
     * An open DM goes back to the DM list and an open channel to its server's channels. Any other
     * screen goes to the server list, except on a first run with no display name, where Back does
     * nothing.
     */
    private void goBack() {
        if (viewingDm && selectedChannel != null) showDms();
        else if (selectedChannel != null && !viewingDm) showChannels(selectedServer, selectedServerName, selectedServerRole);
        else if (viewingDm || selectedServer != null || !prefs().getString("display_name", "").isEmpty()) showServers();
    }

    /**
     * Builds the settings menu by role: members get Members, the name change and Leave; admins and
     * owners also get the management items; owners get Delete instead of Leave. Choices are
     * dispatched by label, so the strings here and below must match.
     */
    private void showServerSettings(String serverId, String serverName, String role) {
        boolean member = "member".equals(role), owner = "owner".equals(role);
        ArrayList<String> actions = new ArrayList<>(); actions.add("Members");
        actions.add("Change my display name"); if (!member) { actions.add("Rename server"); actions.add("Create channel"); actions.add("Create invite"); actions.add("Manage invites"); actions.add("Manage bans"); }
        actions.add(owner ? "Delete server" : "Leave server");
        new AlertDialog.Builder(this).setTitle(serverName + " settings")
                .setItems(actions.toArray(new String[0]), (dialog, which) -> {
                    String choice = actions.get(which);
                    if (choice.equals("Members")) showMembers(serverId, serverName, role);
                    else if (choice.equals("Change my display name")) changeServerProfileDialog(serverId, serverName, role);
                    else if (choice.equals("Rename server")) renameServerDialog(serverId, serverName, role);
                    else if (choice.equals("Create channel")) createChannelDialog(serverId, serverName, role);
                    else if (choice.equals("Create invite")) async(() -> request("POST", "/api/v1/servers/" + serverId + "/invites", "{}"), response -> { try { showInvite(new JSONObject(response).getString("invite_url")); } catch (Exception e) { showError(e); } });
                    else if (choice.equals("Manage invites")) showInvites(serverId, serverName, role);
                    else if (choice.equals("Manage bans")) showBans(serverId, serverName, role);
                    else removeServerDialog(serverId, serverName, owner);
                }).setNegativeButton("Close", null).show();
    }

    /**
     * Adds a view to the content column at full width with a 10 dp gap below.
     */
    private void add(View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(10));
        content.addView(view, params);
    }
    private void addAction(String text, Runnable action) { Button button = button(text); button.setOnClickListener(v -> action.run()); add(button); }
    /**
     * Returned so the caller can remove it when its request finishes.
     */
    private ProgressBar addSpinner() { ProgressBar spinner = new ProgressBar(this); spinner.setIndeterminate(true); spinner.setContentDescription("Loading"); add(spinner); return spinner; }
    private TextView addText(String text, int color) { TextView view = label(text, 16, color); view.setPadding(0, dp(8), 0, dp(10)); add(view); return view; }
    /**
     * Shared button style: flat PANEL background, no forced capitals, 52 dp minimum height.
     */
    private Button button(String text) { Button button = new Button(this); button.setText(text); button.setTextColor(TEXT); button.setTextSize(16); button.setAllCaps(false); button.setGravity(Gravity.CENTER_VERTICAL); button.setBackgroundColor(PANEL); button.setPadding(dp(16), 0, dp(16), 0); button.setMinHeight(dp(52)); return button; }
    /**
     * Every screen calls this before building. Bumping viewGeneration here is what invalidates
     * callbacks from the screen being left; it also empties and hides the composer.
     */
    private void clear() { viewGeneration++; content.removeAllViews(); composer.removeAllViews(); composer.setVisibility(View.GONE); }
    /**
     * Reinstalls the title's click behaviour, because whether the title shows a server name
     * depends on the new heading.
     */
    private void header(String heading, String detail) { title.setText(heading); subtitle.setText(detail); installHeaderAction(); }
    /**
     * Single-line styled field; callers that need several lines switch it back.
     */
    private EditText input(String hint) { EditText edit = new EditText(this); edit.setHint(hint); edit.setTextColor(TEXT); edit.setHintTextColor(Color.rgb(110, 121, 151)); edit.setSingleLine(true); edit.setPadding(dp(12), 0, dp(12), 0); edit.setBackgroundColor(PANEL); edit.setMinHeight(dp(54)); return edit; }
    private TextView label(String text, int sp, int color) {
        TextView v = new TextView(this);
        v.setText(text);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setLinkTextColor(ACCENT);
        // Web URLs in any label, message text included, become links; the movement method is what
        // makes taps on them work.
        Linkify.addLinks(v, Linkify.WEB_URLS);
        v.setMovementMethod(LinkMovementMethod.getInstance());
        return v;
    }

    /**
     * Rebuilds the composer row for a conversation. + opens the image picker bound to this
     * conversation's paths. Send trims the text, ignores empty input, and clears the field before
     * handing the text to result.
     */
    private void messageComposer(String hint, LinearLayout messages, String messagePath, String uploadPath, MessageResult result) {
        composer.removeAllViews();
        composer.setVisibility(View.VISIBLE);
        Button attach = button("+");
        attach.setContentDescription("Add image or GIF");
        attach.setGravity(Gravity.CENTER);
        attach.setOnClickListener(view -> pickMedia(messages, messagePath, uploadPath));
        composer.addView(attach, new LinearLayout.LayoutParams(dp(54), dp(54)));

        EditText input = input(hint);
        input.setSingleLine(false);
        input.setMaxLines(4);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        inputParams.setMargins(dp(8), 0, 0, 0);
        composer.addView(input, inputParams);

        Button send = button("Send");
        send.setOnClickListener(view -> {
            String text = input.getText().toString().trim();
            if (text.isEmpty()) return;
            input.setText("");
            result.accept(text);
        });
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(54));
        sendParams.setMargins(dp(8), 0, 0, 0);
        composer.addView(send, sendParams);
    }

    /**
     * URL-safe Base64 without padding or line breaks, used to store the identity seed.
     */
    private String b64(byte[] value) { return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); }
    /**
     * Converts dp to pixels with rounding; 18 dp at density 2.75 is 49.5, rounded to 50.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * NativeCore generates the seed once and it is saved; later launches decode the stored value,
     * so the identity stays the same across launches.
     */
    private byte[] loadIdentity() { String saved = prefs().getString("identity_seed", null); if (saved != null) return Base64.decode(saved, Base64.URL_SAFE | Base64.NO_WRAP); byte[] seed = NativeCore.generateIdentity(); prefs().edit().putString("identity_seed", b64(seed)).apply(); return seed; }
    /**
     * All preferences and caches share one private preferences file.
     */
    private SharedPreferences prefs() { return getSharedPreferences("daltenor", MODE_PRIVATE); }
    private String read(InputStream stream) throws IOException { try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) { StringBuilder out = new StringBuilder(); for (String line = reader.readLine(); line != null; line = reader.readLine()) out.append(line); return out.toString(); } }
    /**
     * Maps failures to three fixed messages: JSON parse errors point at the server response,
     * IOExceptions at connectivity, and everything else gets a generic retry.
     */
    private void showError(Exception e) {
        String message;
        if (e instanceof JSONException) message = "The server returned an unexpected response. Try again.";
        else if (e instanceof IOException) message = "Could not reach Daltenor. Check your connection and try again.";
        else message = "Something went wrong. Try again.";
        toast(message);
    }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    /**
     * Downloads the pending APK with DownloadManager into the app's external Downloads folder
     * under a fixed name. On Android 8+ without install permission it opens the settings screen
     * and returns; awaitingUpdatePermission stays set, so onResume calls this again when the user
     * comes back.
     */
    private void beginUpdate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
            return;
        }
        awaitingUpdatePermission = false;
        File old = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "daltenor-update.apk");
        // A previous copy under the same name is deleted before the new download is enqueued.
        if (old.exists()) old.delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pendingUpdateUrl))
                .setTitle("Daltenor " + pendingUpdateVersion)
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "daltenor-update.apk");
        // The id lets the broadcast receiver recognise this download's completion.
        updateDownloadId = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
    }
    /**
     * Fetches update metadata on the worker and offers an update when version_code is higher than
     * this build; explicit controls the feedback toasts. The in-progress flag is cleared in
     * finally, so a failed check never blocks the next one.
     */
    private void checkForUpdate(boolean explicit) {
        if (updateCheckInProgress) {
            if (explicit) toast("Already checking for updates");
            return;
        }
        updateCheckInProgress = true;
        if (explicit) toast("Checking for updates…");
        worker.execute(() -> {
            try {
                JSONObject update = new JSONObject(publicRequest("/download/android/update.json"));
                Runnable present = null;
                if (update.getInt("version_code") > BuildConfig.VERSION_CODE) {
                    String download = update.getString("download_url");
                    URL server = new URL(baseUrl);
                    // Relative download paths are resolved against the configured server.
                    if (!download.startsWith("https://")) download = server.getProtocol() + "://" + server.getAuthority() + download;
                    pendingUpdateUrl = download;
                    pendingUpdateVersion = update.optString("version_name", "new");
                    present = this::offerUpdate;
                } else if (explicit) present = () -> toast("Daltenor is up to date");
                // present stays null for a silent check that finds no update.
                if (present != null) runOnUiThread(present);
            } catch (Exception ignored) {
                if (explicit) runOnUiThread(() -> toast("Could not check for updates"));
            } finally {
                updateCheckInProgress = false;
            }
        });
    }

    /**
     * Install sets the permission wait before starting, so a trip to settings resumes the download
     * on return.
     */
    private void offerUpdate() {
        new AlertDialog.Builder(this).setTitle("Update available")
                .setMessage("Daltenor " + pendingUpdateVersion + " is ready.")
                .setPositiveButton("Install", (dialog, which) -> { awaitingUpdatePermission = true; beginUpdate(); })
                .setNegativeButton("Later", null).show();
    }

    /**
     * Called from the download receiver; a null URI does nothing. The read grant lets the package
     * installer open the file.
     */
    private void openUpdate() {
        Uri file = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).getUriForDownloadedFile(updateDownloadId);
        if (file == null) return;
        Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(install);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Only a granted microphone request with a remembered channel reopens the voice sheet; a
        // denial leaves it closed.
        if (request == AUDIO_PERMISSION && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && pendingVoiceId != null) showVoiceSheet(pendingVoiceId, pendingVoiceName);
    }

    /**
     * titleWatched keeps onStart from adding another watcher each time the activity returns; the
     * watcher re-checks the header action after every title change.
     */
    @Override protected void onStart() {
        super.onStart();
        if (!titleWatched) title.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Posted so the check runs after the new text is in place.
                title.post(MainActivity.this::installHeaderAction);
            }
            @Override public void afterTextChanged(android.text.Editable value) {}
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
        });
        titleWatched = true;
        installHeaderAction();
    }

    // The title opens server settings only while it shows the selected server's name.
    private void installHeaderAction() {
        // contentEquals compares characters, so the title matches the server name whatever
        // CharSequence type holds its text.
        boolean serverHeader = selectedServer != null && selectedServerName != null && selectedServerName.contentEquals(title.getText());
        title.setClickable(serverHeader);
        title.setContentDescription(serverHeader ? selectedServerName + " server settings" : title.getText());
        title.setOnClickListener(serverHeader ? view -> showServerSettings(selectedServer, selectedServerName, selectedServerRole) : null);
    }

    @Override protected void onResume() {
        super.onResume();
        // Resumes a pending update once install permission is available (always the case before
        // Android 8.0), and refreshes the call bar in case the call changed while away.
        if (awaitingUpdatePermission && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls())) beginUpdate();
        refreshCallBar();
        settingsButton.setOnClickListener(view -> showSettings());
    }

    /**
     * Saves where the picked image should go, then opens the system document picker for images.
     */
    private void pickMedia(LinearLayout messages, String messagePath, String uploadPath) {
        pendingMediaGeneration = viewGeneration;
        pendingMediaMessages = messages;
        pendingMediaMessagePath = messagePath; pendingMediaUploadPath = uploadPath;
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PICK_MEDIA);
    }

    /**
     * Accepts only JPEG, PNG, GIF or WebP as reported by the content resolver. The file is read on
     * the worker up to MAX_MEDIA_BYTES and decoded once as a preview; data BitmapFactory cannot
     * decode is rejected before the preview opens.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != PICK_MEDIA || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        String mime = getContentResolver().getType(uri);
        if (mime == null || (!mime.equals("image/jpeg") && !mime.equals("image/png") && !mime.equals("image/gif") && !mime.equals("image/webp"))) {
            toast("Choose a JPEG, PNG, GIF, or WebP image");
            return;
        }
        worker.execute(() -> {
            try {
                byte[] bytes = readLimited(getContentResolver().openInputStream(uri), MAX_MEDIA_BYTES);
                Bitmap preview = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (preview == null) throw new IOException("Unsupported image");
                runOnUiThread(() -> showMediaPreview(bytes, mime, preview));
            } catch (Exception e) { runOnUiThread(() -> showError(e)); }
        });
    }

    /**
     * Preview dialog with an optional caption. Send disables itself and uploads in two steps: the
     * raw bytes go to the media path, whose response names the attachment id, then a message
     * carries the caption and that id. On success the dialog closes and the card is added only if
     * the same conversation is still shown; on failure Send is re-enabled.
     */
    private void showMediaPreview(byte[] bytes, String mime, Bitmap bitmap) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(22), dp(8), dp(22), 0);
        ImageView image = new ImageView(this); image.setImageBitmap(bitmap); image.setAdjustViewBounds(true);
        image.setMaxHeight(dp(360)); image.setContentDescription("Selected image preview");
        box.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        EditText caption = input("Add a caption (optional)");
        caption.setSingleLine(false); caption.setMaxLines(4); box.addView(caption);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Send image").setView(box)
                .setPositiveButton("Send", null).setNegativeButton("Cancel", null).create();
        // A click listener set after showing replaces the default, so the dialog stays open while
        // the upload runs.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            String text = caption.getText().toString().trim();
            worker.execute(() -> {
                try {
                    JSONObject upload = new JSONObject(new String(
                            requestBytes("POST", pendingMediaUploadPath, bytes, mime), StandardCharsets.UTF_8));
                    String id = upload.getJSONObject("attachment").getString("id");
                    JSONObject body = new JSONObject().put("content", text).put("attachment_id", id);
                    JSONObject message = new JSONObject(request("POST", pendingMediaMessagePath, body.toString()));
                    runOnUiThread(() -> {
                        // Dismissed before the generation check, so the dialog closes even if the
                        // user has moved to another screen.
                        dialog.dismiss();
                        if (pendingMediaGeneration != viewGeneration) return;
                        try {
                            // addMessageCard skips the card if the long poll delivered the same
                            // message first.
                            addMessageCard(pendingMediaMessages, message);
                            scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN)); playSfx(ToneGenerator.TONE_PROP_ACK);
                        } catch (Exception e) { showError(e); }
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); showError(e); });
                }
            });
        }));
        dialog.show();
    }

    /**
     * destroyed stops the warming loops and popup polls, shutdownNow interrupts threads blocked in
     * sleep, and the receiver registered in onCreate is removed.
     */
    @Override protected void onDestroy() { destroyed = true; unregisterReceiver(downloads); worker.shutdownNow(); watcher.shutdownNow(); super.onDestroy(); }
}
