/*
 * Client-side phone interface: the phone is drawn as a 164x280 frame, either as a full screen or,
 * through renderHud, as a scaled overlay at a screen edge. Every render clears the hits list,
 * draws the status bar and the current Page, and each drawing helper records Hit rectangles with
 * actions; a later left click runs the last recorded rectangle that contains the mouse. Page
 * changes go through go(), which resets per-page state, runs page side effects and rebuilds, so
 * that init recreates text boxes and lets an open app set itself up. Shared state lives outside
 * this class: PhoneClient holds chats, calls and settings data, PlayerClient holds playback, and
 * PhoneMedia holds voice recording. A PIN, stored only as a hash on the phone item, gates the
 * screen until it is entered once per session.
 */
package ru.ralrotia.musicplayer;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/** Phone screen: home, app pages and the docked HUD view. */
public class PhoneScreen extends Screen {
    /**
     * Outer frame size. The display area inside it is inset 8px at the sides and 10px at top and
     * bottom: sw() is 164 - 2*8 = 148 and sh() is 280 - 2*10 = 260.
     */
    private static final int W = 164, H = 280;

    /** All pages share one PNG atlas (8x4 cells of 64px). */
    static final String[] ICONS = {"player", "radio", "messages", "calls", "camera", "gallery", "feed",
            "friends", "maps", "compass", "weather", "calendar", "alarm", "timer", "notes", "calc",
            "flashlight", "shazam", "tv", "tuner", "village", "games", "share", "speaker", "discord",
            "settings", "browser"};
    /**
     * The atlas is 512x256 texels, eight 64px columns by four rows, so ICONS index i is read from
     * column i % 8 and row i / 8. For example "calc" is index 15: column 7, row 1, so its cell
     * starts at u=448, v=64. ICONS holds 27 ids and the atlas has room for 32, so the array order
     * has to match the cell order in the PNG.
     */
    static final ResourceLocation ICON_ATLAS =
            new ResourceLocation("maksplayer", "textures/gui/phone_apps.png");

    /** App pages that follow the widget page. */
    private static final String[][] HOME_PAGES = {
            {"player", "radio", "messages", "calls", "camera", "gallery", "feed", "friends",
                    "maps", "compass", "weather", "calendar", "alarm", "timer", "notes", "calc"},
            {"browser", "flashlight", "shazam", "tv", "tuner", "village", "games", "share", "speaker", "discord", "settings"}};
    /** Fixed dock — works on every page. */
    private static final String[] DOCK = {"calls", "messages", "camera", "player"};

    /**
     * The chat palette lays these out 12 per row, which gives two rows for the 24 symbols; a click
     * inserts the symbol into the chat input box.
     */
    static final String[] EMOJI = {"\u263A", "\u2639", "\u2665", "\u2605", "\u2600", "\u2601", "\u2602",
            "\u2744", "\u26A1", "\u266A", "\u266B", "\u2714", "\u2716", "\u27A4", "\u270C", "\u2615",
            "\u2694", "\u2620", "\u273F", "\u265B", "\u260E", "\u2709", "\u231B", "\u2618"};

    /**
     * back() maps most pages to their parent page; any page it does not list, such as CALL,
     * FRIENDS or an app that declines back, returns to HOME.
     */
    enum Page { HOME, PLAYER, SHARE, MESSAGES, CHAT, CALLS, CALL, GALLERY, PICK_PHOTO, PHOTO, SEND_PHOTO,
            FRIENDS, ALARM, SETTINGS, APP, NEW_GROUP, CAMERA, LOCK, SET_PIN }

    /**
     * Only consulted while page is APP; every input override checks both the page and null before
     * forwarding.
     */
    PhoneApps app;

    /**
     * Ranges from 0 to HOME_PAGES.length, so 0..2 here; the arrow keys, the mouse wheel and the
     * page dots keep it inside that range.
     */
    private int homePage;           // 0 = widgets, 1.. = app pages
    private boolean unlocked;
    /** Set once the PIN has been entered in this session. */
    static boolean unlockedSession;
    /** True while the screen is drawn as the docked HUD overlay. */
    boolean hud;
    /**
     * Up to four digits typed on the LOCK or SET_PIN keypad; digit() empties it as soon as it
     * reaches four, whether or not the PIN matched.
     */
    private String pinEntry = "";
    /**
     * Names toggled on the new-group page; cleared when that page is opened from the messages list
     * and again after a group is created.
     */
    private final List<String> groupPick = new ArrayList<>();
    /**
     * Recreated by init only while the page is NEW_GROUP, so it can be null or left over from an
     * earlier visit.
     */
    private EditBox groupName;
    /**
     * While true, the chat area shrinks by 58px to make room for the emoji and sticker palette.
     */
    private boolean emoji;
    private Page page = Page.HOME;
    /**
     * chatWith is the chat key, either a player name or a group key; photo is a gallery file name
     * that is resolved against PhoneClient.gallery().
     */
    private String chatWith = "", photo = "";
    /**
     * The unit depends on the page: list rows for contacts, messages and gallery, 12px text lines
     * counted up from the newest chat message, or 18px rows in settings. go() sets it back to 0.
     */
    private int scroll;
    /**
     * Arms the two-step photo delete; go() clears it, so leaving the photo page disarms it.
     */
    private boolean confirmDelete;
    /**
     * Top-left corner of the frame, set by init so that the frame is centred in the window.
     */
    private int left, top;
    private EditBox input;
    /**
     * Start time of the slide-up animation; each new screen object starts its own animation.
     */
    private final long openedAt = System.currentTimeMillis();
    /**
     * The translated text is shown for 2500ms after toastAt.
     */
    private String toast;
    private long toastAt;
    /**
     * Throttles friend-list requests: the calls page re-requests after 3000ms, the friends page
     * after 2000ms, and go() stamps it when either page opens.
     */
    private long lastFriendsReq;
    /**
     * Rebuilt on every render, so a click always acts on the rectangles drawn in the most recent
     * frame.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * Rectangle in screen coordinates, with the action it runs when left-clicked.
     */
    record Hit(int x, int y, int w, int h, Runnable action) {}

    /**
     * The lock check runs after the call check, so an unentered PIN wins over an ongoing call;
     * digit() later sends the user to the call page once the PIN is right.
     */
    public PhoneScreen() {
        super(Component.m_237115_("screen.maksplayer.phone"));
        if (PhoneClient.callState != 0) page = Page.CALL;
        if (pinOf() != 0 && !unlockedSession) page = Page.LOCK;
    }

    /**
     * A phone with no tag, or no "Pin" entry, reads as 0, which means that no PIN is set.
     */
    static int pinOf() {
        ItemStack phone = RadioSource.phoneStack(Minecraft.m_91087_().f_91074_);
        return phone.m_41782_() ? phone.m_41783_().m_128451_("Pin") : 0;
    }

    /**
     * The stored value is the String hash of a prefixed PIN. A hash of 0 is changed to 1 so that a
     * real PIN never stores the 0 that pinOf() treats as no PIN.
     */
    static int pinHash(String pin) {
        int h = ("maksphone:" + pin).hashCode();
        return h == 0 ? 1 : h;
    }

    /**
     * Both corners pass through the current pose matrix, so the clip rectangle follows any
     * translation or scaling in effect, such as the HUD scale or the slide-up offset. For example,
     * with scale 0.5 and a translation of (6, 10), the local box (20,30)-(40,50) becomes
     * (16,25)-(26,35). Using min/max with floor/ceil keeps the box in order and rounds it outward.
     */
    static void clip(GuiGraphics g, int x1, int y1, int x2, int y2) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        Vector3f a = m.transformPosition(new Vector3f(x1, y1, 0));
        Vector3f b = m.transformPosition(new Vector3f(x2, y2, 0));
        g.m_280588_((int) Math.floor(Math.min(a.x, b.x)), (int) Math.floor(Math.min(a.y, b.y)),
                (int) Math.ceil(Math.max(a.x, b.x)), (int) Math.ceil(Math.max(a.y, b.y)));
    }

    /** Draws an app icon from the atlas at the given size. */
    static void icon(GuiGraphics g, String id, int x, int y, int size) {
        // An id that is not in ICONS draws nothing; blending is switched on only around this one
        // draw so that the transparent corners of the icon show what lies behind them.
        int i = Arrays.asList(ICONS).indexOf(id);
        if (i < 0) return;
        RenderSystem.enableBlend();
        g.m_280411_(ICON_ATLAS, x, y, size, size, (i % 8) * 64, (i / 8) * 64, 64, 64, 512, 256);
        RenderSystem.disableBlend();
    }

    /** Registers a widget on this screen. */
    <T extends GuiEventListener & Renderable & NarratableEntry> T widget(T w) {
        return m_142416_(w);
    }

    /**
     * Passing null clears the focus instead of focusing a widget.
     */
    void focus(GuiEventListener listener) {
        if (listener == null) m_7522_(null); else m_264313_(listener);
    }

    void rebuild() { m_232761_(); }

    /** Shows a toast for the given translation key. */
    void toastKey(String key) { toast(key); }

    /**
     * An id that PhoneApps.create does not know leaves the current page as it is. app has to be
     * set before go(Page.APP), because go() rebuilds and init then calls app.init().
     */
    void openApp(String id) {
        PhoneApps application = PhoneApps.create(id);
        if (application == null) return;
        application.s = this;
        app = application;
        go(Page.APP);
    }

    /**
     * If a docked instance exists it is reopened, so its page, chat and scroll stay as they were;
     * a new screen is made only when nothing is docked.
     */
    public static void open() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            PlayerClient.attach(RadioSource.phoneKey(mc.f_91074_));
            mc.m_91152_(PhoneClient.dock != null ? PhoneClient.dock : new PhoneScreen());
        }
    }

    /** Draws the phone as a docked overlay at the left or right screen edge. */
    void renderHud(GuiGraphics g, float partial) {
        // Runs init whenever the screen has not been set up yet or the window size has changed, so
        // left and top match the current window before drawing.
        Minecraft mc = Minecraft.m_91087_();
        int screenWidth = g.m_280182_(), screenHeight = g.m_280206_();
        if (f_96541_ == null || f_96543_ != screenWidth || f_96544_ != screenHeight) {
            m_6575_(mc, screenWidth, screenHeight);
        }
        PhoneClient.Data settings = PhoneClient.data();
        // The scale is capped so that the frame plus its 2px case fits in the window height minus
        // an 8px margin. With a 240px-high window the cap is 232/284 ≈ 0.82, so a dockScale of 1.0
        // is reduced to that.
        float scale = Math.min(settings.dockScale, (screenHeight - 8f) / (H + 4f));
        hud = true;
        g.m_280168_().m_85836_();
        float x = settings.dockRight ? screenWidth - 6 - W * scale : 6;
        g.m_280168_().m_252880_(x, (screenHeight - H * scale) / 2f, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        // render draws the frame at left/top; shifting by -left,-top moves that corner to the
        // origin, so the scaled frame lands at x and is centred vertically.
        g.m_280168_().m_252880_(-left, -top, 0);
        // The mouse position is placed far outside the frame so no hover highlight appears. The
        // finally block restores the pose and clears hud even if a page throws while drawing.
        try { m_88315_(g, -10_000, -10_000, partial); }
        finally { g.m_280168_().m_85849_(); hud = false; }
    }

    /** Opens the phone on the gallery photo {@code name}. */
    static PhoneScreen photo(String name) {
        PlayerClient.attach(RadioSource.phoneKey(Minecraft.m_91087_().f_91074_));
        PhoneScreen s = new PhoneScreen();
        // A phone whose PIN is not entered yet stays on its lock page.
        if (s.page != Page.LOCK) s.page = Page.PHOTO;
        s.photo = name;
        return s;
    }

    /**
     * True only while the chat page is open on exactly this key.
     */
    boolean showsChat(String key) { return page == Page.CHAT && chatWith.equals(key); }

    /** Chat list/messages are rebuilt from PhoneClient data on every frame. */
    void refresh() {}

    /**
     * Every page change goes through here so that scroll, delete confirmation and voice recording
     * are reset in one place. Callers that open a chat set chatWith before calling, because the
     * CHAT branch below clears the unread count of whatever chatWith holds at that moment.
     */
    private void go(Page next) {
        // Leaving a chat stops any voice recording in progress.
        if (page == Page.CHAT && PhoneMedia.recording()) PhoneMedia.stopRecording();
        page = next;
        scroll = 0;
        confirmDelete = false;
        if (next == Page.CHAT) {
            PhoneClient.data().unread.remove(chatWith);
            PhoneClient.save();
        }
        // Both pages draw from PhoneClient.friendList, so a request is sent on entry; stamping
        // lastFriendsReq stops their own periodic refresh from sending a second request right
        // away.
        if (next == Page.FRIENDS || next == Page.CALLS) {
            PhoneClient.requestFriends();
            lastFriendsReq = System.currentTimeMillis();
        }
        // Refreshes PlayerClient.tracks, which the alarm page uses for the sound button that
        // cycles through them.
        if (next == Page.ALARM) PlayerClient.scan();
        // Runs last so that init already sees the new page when it decides which text boxes to
        // create.
        rebuild();
    }

    private void back() {
        // An open app can consume back first, for example to leave an inner view. Leaving a chat
        // goes through go(), which stops any voice recording in progress.
        if (page == Page.APP && app != null && app.back()) return;
        // HOME and LOCK close the screen, so on the lock page back never reveals the home screen.
        switch (page) {
            case HOME, LOCK -> m_7379_();
            case SHARE -> go(Page.PLAYER);
            case CHAT, NEW_GROUP -> go(Page.MESSAGES);
            case PICK_PHOTO -> go(Page.CHAT);
            case PHOTO -> go(Page.GALLERY);
            case SEND_PHOTO -> go(Page.PHOTO);
            case SET_PIN -> go(Page.SETTINGS);
            default -> go(Page.HOME);
        }
    }

    @Override
    protected void m_7856_() {
        // Centres the frame horizontally; the display-area helpers sx() and sy() are derived from
        // left and top.
        left = (f_96543_ - W) / 2;
        // The frame top is kept at least 2px from the window top. In a 240px-high window (240 -
        // 280) / 2 is -20, which becomes 2, and the bottom of the frame is cut off instead.
        top = Math.max(2, (f_96544_ - H) / 2);
        input = null;
        // input is reset first and only set on the chat page, so elsewhere the Enter branch in the
        // key handler and sendInput() do nothing.
        if (page == Page.CHAT) {
            input = new EditBox(f_96547_, sx() + 6, sy() + sh() - 30, sw() - 48, 16, Component.m_237119_());
            input.m_94199_(200);
            widget(input);
            focus(input);
        }
        if (page == Page.NEW_GROUP) {
            groupName = new EditBox(f_96547_, sx() + 8, sy() + 34, sw() - 16, 16, Component.m_237119_());
            groupName.m_94199_(32);
            widget(groupName);
            focus(groupName);
        }
        if (page == Page.APP && app != null) app.init();
    }

    private void sendInput() {
        // Blank or whitespace-only text is not sent, and the box keeps it.
        if (input == null || input.m_94155_().isBlank()) return;
        PhoneClient.sendText(chatWith, input.m_94155_());
        input.m_94144_("");
        // A zero scroll brings the chat view back to the newest message, which is the one just
        // sent.
        scroll = 0;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // An open app sees each key first; the phone's own handling runs only when the app returns
        // false.
        if (page == Page.APP && app != null && app.keyFull(key, scan, mods)) return true;
        if ((page == Page.LOCK || page == Page.SET_PIN)
                && ((key >= GLFW.GLFW_KEY_0 && key <= GLFW.GLFW_KEY_9)
                    || (key >= GLFW.GLFW_KEY_KP_0 && key <= GLFW.GLFW_KEY_KP_9))) {
            // Both the number row and the keypad are accepted; the digit is the key's offset from
            // its row's zero key, so KP_7 minus KP_0 gives "7".
            digit(String.valueOf(key >= GLFW.GLFW_KEY_KP_0 ? key - GLFW.GLFW_KEY_KP_0 : key - GLFW.GLFW_KEY_0));
            return true;
        }
        if (page == Page.HOME && (key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_LEFT)) {
            // Right moves one page forward and left one page back, clamped to
            // 0..HOME_PAGES.length: from page 2, Right stays on 2.
            homePage = Math.max(0, Math.min(HOME_PAGES.length, homePage + (key == GLFW.GLFW_KEY_RIGHT ? 1 : -1)));
            return true;
        }
        // Enter sends only while the chat input has focus; otherwise the key falls through to the
        // checks below.
        if (input != null && input.m_93696_() && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)) {
            sendInput();
            return true;
        }
        // On the PIN pages Backspace takes back the last digit typed, as the keypad's ⌫ does.
        if ((page == Page.LOCK || page == Page.SET_PIN) && key == GLFW.GLFW_KEY_BACKSPACE && !pinEntry.isEmpty()) {
            pinEntry = pinEntry.substring(0, pinEntry.length() - 1);
            return true;
        }
        // Runs only when no focused widget could use the key. On the PIN pages this means
        // Backspace with no digits left, which goes back: LOCK then closes the phone and SET_PIN
        // returns to settings.
        if (key == GLFW.GLFW_KEY_BACKSPACE && (m_7222_() == null || !m_7222_().m_93696_())
                // Backspace goes back, except on the home screen
                && page != Page.HOME) {
            back();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    // --- layout ---

    int sx() { return left + 8; }
    /**
     * sx/sy/sw/sh give the display rectangle inside the frame that every page lays itself out in;
     * the page code offsets all its positions from these values.
     */
    int sy() { return top + 10; }
    int sw() { return 148; }
    int sh() { return 260; }

    static boolean in(double mx, double my, int x, int y, int w, int h) {
        // Half-open bounds: a rectangle at x with width w covers x..x+w-1, so two rectangles that
        // touch never both match the same pixel.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Coordinates are in the frame's local space; render shifts every hit by the slide-up offset
     * once all pages have been drawn.
     */
    void hit(int x, int y, int w, int h, Runnable action) {
        hits.add(new Hit(x, y, w, h, action));
    }

    private static void click() {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing plays when there is no local player.
        if (mc.f_91074_ != null) mc.f_91074_.m_5496_(SoundEvents.f_12444_, 0.25f, 1.9f);
    }

    private void toast(String key) {
        // The text is translated when the toast is shown; any earlier toast is replaced and the
        // 2500ms display starts again.
        toast = I18n.m_118938_(key);
        toastAt = System.currentTimeMillis();
    }

    private static String tr(String key, Object... args) { return I18n.m_118938_(key, args); }

    private RadioTheme theme() { return RadioTheme.get(PlayerClient.theme()); }

    private boolean speaker() {
        return f_96541_ != null && RadioSource.speaker(RadioSource.phoneStack(f_96541_.f_91074_));
    }

    /**
     * Names come from the connection's player list; with no connection or no local player the
     * result is empty.
     */
    private List<String> others() {
        List<String> names = new ArrayList<>();
        if (f_96541_ != null && f_96541_.m_91403_() != null && f_96541_.f_91074_ != null) {
            String own = f_96541_.f_91074_.m_36316_().getName();
            for (PlayerInfo p : f_96541_.m_91403_().m_105142_()) {
                String n = p.m_105312_().getName();
                // Compared without case so that the player's own name is left out even if the
                // server list uses a different case.
                if (n != null && !n.equalsIgnoreCase(own)) names.add(n);
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // The same pattern is used for release, drag, key release and typed characters: the open
        // app handles the event first, and the base screen handles it only when the app returns
        // false.
        if (page == Page.APP && app != null && app.mouseReleased(mx, my, button)) return true;
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (page == Page.APP && app != null && app.mouseDragged(mx, my, button)) return true;
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_7920_(int key, int scan, int mods) {
        if (page == Page.APP && app != null && app.keyReleased(key, scan, mods)) return true;
        return super.m_7920_(key, scan, mods);
    }

    @Override
    public boolean m_5534_(char c, int mods) {
        if (page == Page.APP && app != null && app.charTyped(c, mods)) return true;
        return super.m_5534_(c, mods);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Only the left button uses the recorded hits; other buttons go straight to the app or the
        // base handler.
        if (button == 0) {
            // Searching from the end means the rectangle recorded last wins, so controls drawn on
            // top of a row, such as a button inside a widget or the dock toggle, take the click
            // before whatever lies beneath them.
            for (int i = hits.size() - 1; i >= 0; i--) {
                Hit h = hits.get(i);
                if (in(mx, my, h.x(), h.y(), h.w(), h.h())) {
                    click();
                    h.action().run();
                    return true;
                }
            }
        }
        // The app sees the click only when no recorded hit matched, since a hit returns first.
        if (page == Page.APP && app != null && app.mouseClicked(mx, my, button)) return true;
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (page == Page.APP && app != null) {
            // The app can consume the scroll at the mouse position, for example over an inner
            // list; otherwise it gets the plain scroll.
            if (!app.scrollAt(mx, my, delta)) app.scroll(delta);
            return true;
        }
        if (page == Page.HOME) {
            // Wheel up (delta > 0) moves to the previous home page and wheel down to the next,
            // clamped to 0..HOME_PAGES.length.
            homePage = Math.max(0, Math.min(HOME_PAGES.length, homePage - (int) Math.signum(delta)));
            return true;
        }
        // Outside chat, wheel down raises scroll, which moves the list down. In chat the sign is
        // flipped, so wheel up raises scroll and shows older lines. Each notch changes scroll by
        // one unit and the value stays at 0 or above; the upper limit is applied by the page while
        // it draws.
        scroll = Math.max(0, scroll - (int) Math.signum(delta) * (page == Page.CHAT ? -1 : 1));
        if (page == Page.CHAT) scroll = Math.max(0, scroll);
        return true;
    }

    @Override
    public boolean m_7043_() { return false; }

    /** A closed phone stops a voice recording; a docked one keeps drawing its chat, which ends it. */
    @Override
    public void m_7861_() {
        if (PhoneClient.dock != this && PhoneMedia.recording()) PhoneMedia.stopRecording();
    }

    // --- render ---

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // Hits are rebuilt from scratch on each frame, so only controls drawn in this frame can be
        // clicked.
        hits.clear();
        if (!hud) m_280273_(g);  // never behind the HUD overlay
        RadioTheme th = theme();
        long now = System.currentTimeMillis();
        // an incoming call takes over every page except the lock screen
        if (page != Page.CALL && page != Page.LOCK && PhoneClient.callState == 2) {
            // go() runs in the middle of rendering, so the rebuild happens before this frame's
            // page is drawn; the lock page is excluded so that an incoming call never bypasses the
            // PIN.
            go(Page.CALL);
        }

        // open animation: slide up
        float t = hud ? 1f : Math.min(1f, (now - openedAt) / 220f);
        // Cubic ease-out over 220ms: t = (now - openedAt) / 220 and e = 1 - (1 - t)^3. At 110ms, t
        // = 0.5 and e = 0.875, so the frame is drawn (1 - 0.875) * 40 = 5px below its final place.
        // The HUD skips the animation because t is fixed at 1.
        float e = 1f - (1f - t) * (1f - t) * (1f - t);
        int translateY = (int) ((1f - e) * 40);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, translateY, 0);
        // Everything drawn below is moved down by translateY, so the mouse is moved up by the same
        // amount for hover tests.
        int ty = my - translateY;  // transform mouse into local space

        int x = left, y = top;
        // case
        round(g, x - 2, y - 2, W + 4, H + 4, 0xFF000000 | Phone.caseColor(RadioSource.phoneStack(f_96541_.f_91074_)), 14);
        // The case is drawn 2px larger on every side, with its colour forced fully opaque, and the
        // dark screen body is drawn on top of it.
        round(g, x, y, W, H, 0xFF0B0C10, 12);

        int s0x = sx(), s0y = sy(), sw = sw(), sh = sh();
        wallpaper(g, th, now);
        // All page content is clipped to the display rectangle.
        clip(g, s0x, s0y, s0x + sw, s0y + sh);
        statusBar(g, th);

        switch (page) {
            case HOME -> home(g, th, mx, ty, now);
            case PLAYER -> player(g, th, mx, ty, now);
            case SHARE -> contacts(g, th, mx, ty, "phone.maksplayer.share_title", name -> {
                PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.PhoneShare(name));
                toast("phone.maksplayer.shared");
                go(Page.PLAYER);
            });
            case MESSAGES -> messages(g, th, mx, ty);
            case CHAT -> chat(g, th, mx, ty);
            case CALLS -> calls(g, th, mx, ty, now);
            case CALL -> callPage(g, th, mx, ty, now);
            case GALLERY -> gallery(g, th, mx, ty, false);
            case PICK_PHOTO -> gallery(g, th, mx, ty, true);
            case PHOTO -> photoPage(g, th, mx, ty);
            case SEND_PHOTO -> contacts(g, th, mx, ty, "phone.maksplayer.send_photo_title", name -> {
                PhoneClient.sendPhoto(name, PhoneClient.gallery().resolve(photo));
                toast("phone.maksplayer.shared");
                go(Page.PHOTO);
            });
            case FRIENDS -> friendsPage(g, th, mx, ty, now);
            case ALARM -> alarm(g, th, mx, ty);
            case SETTINGS -> settings(g, th, mx, ty);
            case APP -> { if (app != null) { header(g, app.title(), mx, ty); app.render(g, mx, ty, now); } }
            case NEW_GROUP -> newGroup(g, th, mx, ty);
            case CAMERA -> camera(g, th, mx, ty);
            case LOCK, SET_PIN -> lock(g, th, mx, ty);
        }

        // toast near the bottom of the screen
        if (toast != null && now - toastAt < 2500) {
            int textWidth = f_96547_.m_92895_(toast);
            int toastX = s0x + sw / 2 - textWidth / 2, toastY = s0y + sh - 52;
            round(g, toastX - 6, toastY - 4, textWidth + 12, 15, 0xE0202430, 6);
            g.m_280056_(f_96547_, toast, toastX, toastY, 0xFFFFFFFF, false);
        }

        g.m_280618_();

        // notch and home bar
        round(g, x + W / 2 - 22, y + 3, 44, 6, 0xFF000000, 3);
        // The notch at y+3..y+9 and the home bar at y+H-8 lie on the bezel, outside the display
        // rectangle that starts at y+10 and ends at y+270, so they are drawn after the page.
        g.m_280509_(x + W / 2 - 20, y + H - 8, x + W / 2 + 20, y + H - 6,
                in(mx, ty, x + W / 2 - 24, y + H - 12, 48, 10) ? 0xFFFFFFFF : 0xFF9AA0AE);
        // On HOME and LOCK the home bar closes the phone; on any other page it returns home.
        hit(x + W / 2 - 24, y + H - 12, 48, 10, () -> {
            if (page != Page.HOME && page != Page.LOCK) go(Page.HOME); else m_7379_();
        });

        g.m_280168_().m_85849_();

        // shift recorded hits so clicks match the animation
        if (translateY != 0) {
            // The hits were recorded in local coordinates but drawn translateY pixels lower, so
            // each one is moved down to match where it appears on screen during the slide-up.
            List<Hit> shifted = new ArrayList<>();
            for (Hit h : hits) shifted.add(new Hit(h.x(), h.y() + translateY, h.w(), h.h(), h.action()));
            hits.clear();
            hits.addAll(shifted);
        }

        if (!hud) {
            // dock toggle beside the frame
            boolean shortcutActive = PhoneClient.dock == this;
            // The dock toggle is drawn after the animation transform has ended and its hit is
            // added after the shift, so it stays at the same place while the frame slides in.
            int shortcutX = x - 30, shortcutY = y + 14;
            boolean hover = in(mx, my, shortcutX, shortcutY, 24, 24);
            round(g, shortcutX, shortcutY, 24, 24, hover ? 0xFF3A4150 : 0xE0181C24, 8);
            g.m_280137_(f_96547_, shortcutActive ? "◨" : "◧", shortcutX + 12, shortcutY + 8,
                    shortcutActive ? 0xFF4CE08A : 0xFFFFFFFF);
            // Docking stores this screen and closes it; undocking clears the dock and keeps the
            // screen open with a toast.
            hits.add(new Hit(shortcutX, shortcutY, 24, 24, () -> {
                if (PhoneClient.dock == this) {
                    PhoneClient.dock = null;
                    toast("phone.maksplayer.undocked");
                } else { PhoneClient.dock = this; m_7379_(); }
            }));
            if (hover) g.m_280557_(f_96547_, Component.m_237115_(
                    shortcutActive ? "phone.maksplayer.undock_tip" : "phone.maksplayer.dock_tip"), mx, my);
            // The base screen rendering runs only for the full screen; the HUD overlay draws only
            // what this method draws itself.
            super.m_88315_(g, mx, my, partial);
        }
    }

    // --- wallpaper + home ---

    private void wallpaper(GuiGraphics g, RadioTheme th, long now) {
        // Chooses one background in order of priority: the user's wallpaper photo, then the
        // current track's cover, then animated blobs in the theme colour.
        int x = sx(), y = sy(), w = sw(), h = sh();
        g.m_280024_(x, y, x + w, y + h, 0xFF000000 | RadioTheme.mix(th.accent, 0x101828, 0.55f) & 0xFFFFFF, 0xFF06070B);
        clip(g, x, y, x + w, y + h);
        PhoneClient.Tex wp = PhoneClient.texture(PhoneClient.data().wallpaper);
        var cover = Covers.get(PlayerClient.current);
        if (wp != null) {
            // user photo as wallpaper, cover-fit
            float scale = Math.max(w / (float) wp.w(), h / (float) wp.h());
            // Cover-fit uses the larger of the two scale factors, so the photo fills the display
            // and is cropped. A 320x180 photo in 148x260 gets scale max(0.46, 1.44) = 1.44 and
            // becomes 462x260, centred with an x offset of -157.
            int dw = (int) (wp.w() * scale), dh = (int) (wp.h() * scale);
            g.m_280411_(wp.rl(), x + (w - dw) / 2, y + (h - dh) / 2, dw, dh, 0, 0, wp.w(), wp.h(), wp.w(), wp.h());
            g.m_280509_(x, y, x + w, y + h, 0x70000000);  // dim so icons stay readable
        } else if (cover != null) {
            // slowly swaying cover wallpaper
            int size = h + 20;
            // Sways up to ±10px sideways; one full swing takes 2π*4800ms, about 30 seconds.
            int ox = (int) (Math.sin(now / 4800.0) * 10);
            g.m_280411_(cover.texture(), x + w / 2 - size / 2 + ox, y - 10, size, size, 0, 0, Covers.SIZE, Covers.SIZE, Covers.SIZE, Covers.SIZE);
            g.m_280509_(x, y, x + w, y + h, 0xC8080A10);
        } else {
            // themed blobs
            for (int i = 0; i < 3; i++) {
                // Each of the three blobs has its own speed and phase, so they drift independently
                // around a vertical line of centres at 60, 110 and 160px.
                double phase = now / (2600.0 + i * 900) + i * 2.1;
                int cx = x + w / 2 + (int) (Math.cos(phase) * w * 0.32);
                int cy = y + 60 + i * 50 + (int) (Math.sin(phase * 1.3) * 18);
                // Stacked ellipses from radius 18 down to 3, each with alpha 6 + (18 - r) * 0.6:
                // from 6 at the outer edge to 15 at the smallest. The overlapping layers make the
                // centre the densest.
                for (int r = 18; r > 0; r -= 3) {
                    g.m_280509_(cx - r, cy - r / 2, cx + r, cy + r / 2,
                            (int) (6 + (18 - r) * 0.6f) << 24 | th.accent & 0xFFFFFF);
                }
            }
        }
        g.m_280618_();
    }

    private void statusBar(GuiGraphics g, RadioTheme th) {
        // Draws the clock at the left and packs status icons from right to left: battery, four
        // bars 2, 4, 6 and 8px high, then the optional indicators.
        String time = LocalTime.now().format(
                java.time.format.DateTimeFormatter.ofPattern("H:mm"));
        g.m_280056_(f_96547_, time, sx() + 6, sy() + 3, 0xFFFFFFFF, false);
        // battery
        int rx = sx() + sw() - 6;
        g.m_280509_(rx - 14, sy() + 4, rx - 1, sy() + 10, 0xFFFFFFFF);
        g.m_280509_(rx - 13, sy() + 5, rx - 2, sy() + 9, 0xFF000000);
        g.m_280509_(rx - 12, sy() + 6, rx - 4, sy() + 8, th.guiAccent());
        g.m_280509_(rx - 1, sy() + 6, rx, sy() + 8, 0xFFFFFFFF);
        // decorative signal bars
        for (int i = 0; i < 4; i++) {
            g.m_280509_(rx - 30 + i * 3, sy() + 10 - (i + 1) * 2, rx - 28 + i * 3, sy() + 10, 0xFFFFFFFF);
        }
        // ix moves left only for indicators that are shown, so the DiscordStatus dot, the alarm
        // glyph and the call glyph sit next to each other without gaps.
        int ix = rx - 38;
        if (DiscordStatus.status == DiscordStatus.CONNECTED) {
            g.m_280509_(ix, sy() + 5, ix + 4, sy() + 9, 0xFF5865F2);
            ix -= 7;
        }
        if (PhoneClient.data().alarmOn) {
            g.m_280056_(f_96547_, "◷", ix - 2, sy() + 3, 0xFFFFFFFF, false);
            ix -= 9;
        }
        if (PhoneClient.callState == 3) {
            g.m_280056_(f_96547_, "☎", ix - 2, sy() + 3, 0xFF4CE08A, false);
        }
    }

    // --- shared widgets ---

    private void header(GuiGraphics g, String title, int mx, int my) {
        // Draws the back arrow and records a 16x13 hit for it that runs back().
        int hy = sy() + 16;
        boolean hover = in(mx, my, sx() + 2, hy - 2, 16, 13);
        g.m_280056_(f_96547_, "‹", sx() + 6, hy, hover ? 0xFFFFFFFF : 0xFFB0B8C8, false);
        hit(sx() + 2, hy - 2, 16, 13, this::back);
        // The title is trimmed to sw()-40 = 108px so it leaves room for the back arrow and for any
        // small button a page places at the right of the header.
        g.m_280137_(f_96547_, f_96547_.m_92834_(title, sw() - 40), sx() + sw() / 2, hy, 0xFFFFFFFF);
    }

    boolean button(GuiGraphics g, int x, int y, int w, int h, String label, int color, int mx, int my,
                            Runnable click) {
        // Returns the hover state so that callers can react to it; the rectangle is recorded as a
        // hit either way.
        boolean hover = in(mx, my, x, y, w, h);
        int col = color;
        // On hover, an opaque colour is mixed 25% toward white, while a translucent colour is
        // replaced by a fixed 0x60FFFFFF highlight.
        if (hover) col = (col >>> 24) == 0xFF ? RadioTheme.mix(col, 0xFFFFFF, 0.25f) : 0x60FFFFFF;
        // Capping the radius at half the height turns short buttons into pills, while taller ones
        // stop at 8px corners.
        round(g, x, y, w, h, col, Math.min(8, h / 2));
        g.m_280137_(f_96547_, f_96547_.m_92834_(label, w - 4), x + w / 2, y + (h - 8) / 2, 0xFFFFFFFF);
        hit(x, y, w, h, click);
        return hover;
    }

    /** Stable-color circle with the contact's initial. */
    void avatar(GuiGraphics g, String name, int x, int y, int size) {
        // The hue comes from the low 8 bits of the name's hash, so a name always gets the same of
        // 256 hues, across sessions as well.
        int c = Color.HSBtoRGB((name.hashCode() & 0xFF) / 255f, 0.55f, 0.95f);
        round(g, x, y, size, size, c, size / 2);
        String ch = name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
        // From 24px up, the initial is drawn 1.6 times larger, centred on the circle; the -6
        // offset makes up for the scaled text height. An empty name shows "?".
        if (size >= 24) {
            // scaled initial for large avatars
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + size / 2f, y + size / 2f - 6f, 0);
            g.m_280168_().m_85841_(1.6f, 1.6f, 1);
            g.m_280137_(f_96547_, ch, 0, 0, 0xFF000000);
            g.m_280168_().m_85849_();
        } else {
            g.m_280137_(f_96547_, ch, x + size / 2, y + (size - 8) / 2, 0xFF000000);
        }
    }

    // --- pages ---

    private void home(GuiGraphics g, RadioTheme th, int mx, int my, long now) {
        int x = sx(), w = sw(), y = sy();
        // Page 0 is the widget page, so HOME_PAGES is indexed with homePage - 1.
        if (homePage == 0) {
            widgets(g, th, mx, my, now);
        } else {
            String[] row = HOME_PAGES[homePage - 1];
            // Four 37px columns (148 / 4); a 30px icon is centred with (37 - 30) / 2 = 3px on each
            // side, and rows are 46px apart to leave room for the label.
            int cols = 4, cellW = w / cols;
            for (int i = 0; i < row.length; i++) {
                int cx = x + (i % cols) * cellW + (cellW - 30) / 2;
                int cy = y + 22 + (i / cols) * 46;
                appIcon(g, th, row[i], cx, cy, 30, mx, my, now, true);
            }
        }

        // page dots + nav
        int pages = HOME_PAGES.length + 1;
        // The page dots sit above the dock; with 3 pages the first dot starts at x + 74 - 15, and
        // dots are 10px apart.
        int dotsY = y + sh() - 58;
        for (int i = 0; i < pages; i++) {
            int dotX = x + w / 2 - pages * 5 + i * 10;
            round(g, dotX, dotsY, 6, 6, i == homePage ? 0xFFFFFFFF : 0x60FFFFFF, 3);
            final int target = i;
            // The hit is larger than the 6px dot so that it is easier to click.
            hit(dotX - 2, dotsY - 3, 10, 12, () -> homePage = target);
        }
        if (homePage < pages - 1) {
            button(g, x + w - 16, dotsY - 4, 12, 14, "›", 0x30FFFFFF, mx, my, () -> homePage++);
        }
        if (homePage > 0) {
            button(g, x + 4, dotsY - 4, 12, 14, "‹", 0x30FFFFFF, mx, my, () -> homePage--);
        }

        // dock — same on every page
        int dockY = y + sh() - 46;
        // The dock is drawn on every home page. Each slot is (148 - 12) / 4 = 34px wide and icons
        // are centred 2px inside; the dock has no labels.
        round(g, x + 6, dockY, w - 12, 40, 0x40FFFFFF, 12);
        int dw = (w - 12) / DOCK.length;
        for (int i = 0; i < DOCK.length; i++) {
            appIcon(g, th, DOCK[i], x + 6 + i * dw + (dw - 30) / 2, dockY + 5, 30, mx, my, now, false);
        }
    }

    /** Widget page: clock, date, weather, messages, now playing and route. */
    private void widgets(GuiGraphics g, RadioTheme th, int mx, int my, long now) {
        // Draws the widget page top to bottom: a large clock, the date, weather and messages tiles
        // side by side, now playing, and the route.
        int x = sx(), w = sw(), y = sy();
        LocalTime time = LocalTime.now();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + w / 2f, y + 18f, 0);
        g.m_280168_().m_85841_(2.6f, 2.6f, 1);
        g.m_280137_(f_96547_, String.format("%02d:%02d", time.getHour(), time.getMinute()), 0, 0, 0xFFFFFFFF);
        g.m_280168_().m_85849_();

        LocalDate date = LocalDate.now();
        // The weekday number (1 for Monday to 7) and the month number choose translation keys, so
        // the date follows the game language.
        String day = tr("phone.maksplayer.day." + date.getDayOfWeek().getValue())
                + ", " + date.getDayOfMonth() + " "
                + tr("phone.maksplayer.month." + date.getMonthValue());
        g.m_280137_(f_96547_, day, x + w / 2, y + 42, 0xFFD8DEEA);

        // half is (148 - 16) / 2 = 66px; each of the two tiles gets that width, with a 4px gap
        // between them.
        int cy = y + 56, half = (w - 16) / 2;

        // weather widget
        round(g, x + 6, cy, half, 30, 0x38FFFFFF, 8);
        // These lines read the client level and the local player without a null check, so the
        // widget page expects to be drawn in a world.
        ClientLevel lvl = f_96541_.f_91073_;
        String weather = FormRenderer.weather(lvl);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 18f, cy + 9f, 0);
        g.m_280168_().m_85841_(1.6f, 1.6f, 1);
        g.m_280137_(f_96547_, weather, 0, 0, 0xFFFFD24A);
        g.m_280168_().m_85849_();
        g.m_280056_(f_96547_, FormRenderer.gameClock(lvl), x + 30, cy + 5, 0xFFFFFFFF, false);
        // The level time value is divided by 24000 and 1 is added, so the values 0..23999 show as
        // day 1.
        g.m_280056_(f_96547_, tr("phone.maksplayer.day_n", lvl.m_46468_() / 24000 + 1),
                x + 30, cy + 17, 0xFF9AA4B8, false);
        hit(x + 6, cy, half, 30, () -> openApp("weather"));

        // messages widget
        int unreadTotal = PhoneClient.unreadTotal();
        // A nonzero count tints the tile blue.
        int msgX = x + 10 + half;
        round(g, msgX, cy, half, 30, unreadTotal > 0 ? 0x603DB2FF : 0x38FFFFFF, 8);
        PhoneScreen.icon(g, "messages", msgX + 4, cy + 7, 16);
        g.m_280056_(f_96547_, unreadTotal > 0 ? String.valueOf(unreadTotal) : "0", msgX + 24, cy + 5, 0xFFFFFFFF, false);
        g.m_280056_(f_96547_, f_96547_.m_92834_(tr("phone.maksplayer.new_msgs"), half - 26),
                msgX + 24, cy + 17, 0xFF9AA4B8, false);
        hit(msgX, cy, half, 30, () -> go(Page.MESSAGES));

        // now playing widget
        cy += 34;
        boolean nowPlaying = PlayerClient.sound != null && PlayerClient.current != null;
        round(g, x + 6, cy, w - 12, 30, in(mx, my, x + 6, cy, w - 12, 30) ? 0x50FFFFFF : 0x38FFFFFF, 8);
        var cover = Covers.get(PlayerClient.current);
        if (cover != null) {
            g.m_280411_(cover.texture(), x + 10, cy + 4, 22, 22, 0, 0, Covers.SIZE, Covers.SIZE, Covers.SIZE, Covers.SIZE);
        } else {
            PhoneScreen.icon(g, "player", x + 10, cy + 4, 22);
        }
        String nowTitle = nowPlaying ? PlayerClient.current.title() : tr("phone.maksplayer.idle");
        // the title scrolls when it's wider than the widget
        clip(g, x + 36, cy, x + w - 30, cy + 30);
        // room is the width of the text area, w - 66 = 82px, which is also the width of the
        // progress bar below.
        int titleWidth = f_96547_.m_92895_(nowTitle), room = w - 66;
        if (titleWidth <= room) {
            g.m_280056_(f_96547_, nowTitle, x + 36, cy + 6, 0xFFFFFFFF, false);
        } else {
            // A wide title moves left one pixel every 40ms (25px per second). A second copy
            // follows at titleWidth + 30px, so the loop runs with no gap: a 150px title repeats
            // every 180px, that is every 7.2 seconds.
            int span = titleWidth + 30, scroll = (int) ((now / 40) % span);
            g.m_280056_(f_96547_, nowTitle, x + 36 - scroll, cy + 6, 0xFFFFFFFF, false);
            g.m_280056_(f_96547_, nowTitle, x + 36 - scroll + span, cy + 6, 0xFFFFFFFF, false);
        }
        if (nowPlaying && PlayerClient.canSeek()) {
            long dur = PlayerClient.current.durationMs(), pos = PlayerClient.position();
            // The fill is the fraction played times room; an unknown or zero duration draws no
            // fill.
            int fill = dur > 0 ? (int) (room * (pos / (double) dur)) : 0;
            g.m_280509_(x + 36, cy + 20, x + 36 + room, cy + 22, 0x50FFFFFF);
            g.m_280509_(x + 36, cy + 20, x + 36 + fill, cy + 22, th.guiAccent());
        }
        g.m_280618_();
        // This hit stops 34px short of the right edge, so the play button drawn next keeps its own
        // area.
        hit(x + 6, cy, w - 40, 30, () -> go(Page.PLAYER));
        button(g, x + w - 30, cy + 6, 20, 18, nowPlaying ? "■" : "▶", 0xFF000000 | th.accent, mx, my, this::playPause);

        // route
        cy += 34;
        // Shows an arrow and a distance when the waypoint is in the player's dimension, the
        // dimension name when it is elsewhere, and a hint when no route is set.
        PhoneClient.Waypoint wp = PhoneClient.activeWaypoint();
        round(g, x + 6, cy, w - 12, 24, wp != null ? 0x502FB36A : 0x38FFFFFF, 8);
        PhoneScreen.icon(g, "maps", x + 10, cy + 4, 16);
        LocalPlayer pl = f_96541_.f_91074_;
        String routeText;
        if (wp == null) {
            routeText = tr("phone.maksplayer.no_route");
        } else if (wp.dim.equals(pl.m_9236_().m_46472_().m_135782_().toString())) {
            double dx = wp.x + 0.5 - pl.m_20185_(), dz = wp.z + 0.5 - pl.m_20189_();
            // The bearing atan2(-dx, dz) uses the same degree convention as the player's yaw.
            // Subtracting the yaw and wrapping with (d % 360 + 540) % 360 - 180 gives a turn in
            // the range -180..180: a difference of 200° becomes -160°, a short turn the other way.
            PhoneClient.arrow(g, x + w - 18, cy + 12,
                    Math.toRadians(((Math.toDegrees(Math.atan2(-dx, dz)) - pl.m_146908_()) % 360 + 540) % 360 - 180),
                    0xFF4CE08A);
            // The distance is horizontal only, from the block centre (+0.5) to the player, shown
            // in whole metres.
            routeText = wp.name + " · " + (int) Math.sqrt(dx * dx + dz * dz) + "m";
        } else {
            routeText = wp.name + " · " + PhoneClient.dimName(wp.dim);
        }
        g.m_280056_(f_96547_, f_96547_.m_92834_(routeText, w - 56), x + 30, cy + 8, 0xFFFFFFFF, false);
        hit(x + 6, cy, w - 12, 24, () -> openApp("maps"));
    }

    private void playPause() {
        // The button toggles: a playing sound is stopped; otherwise the library is scanned and its
        // first track is played. If the library is empty, the full player screen opens instead.
        if (PlayerClient.sound != null) { PlayerClient.stop(); return; }
        PlayerClient.scan();
        if (!PlayerClient.tracks.isEmpty()) PlayerClient.play(PlayerClient.tracks.get(0));
        else f_96541_.m_91152_(new PlayerScreen());
    }

    private void appIcon(GuiGraphics g, RadioTheme th, String id, int x, int y, int size,
                         int mx, int my, long now, boolean label) {
        // A hovered icon is drawn 1px higher; the overlays and badges below use the same lift.
        boolean hover = in(mx, my, x, y, size, size);
        int lift = hover ? -1 : 0;
        icon(g, id, x, y + lift, size);
        // dimmed when the feature is off
        if (id.equals("speaker") && !speaker() || id.equals("discord") && !DiscordStatus.enabled()
                || id.equals("flashlight") && !PhoneClient.flashlight) {
            // Darkens the speaker, DiscordStatus and flashlight icons while their feature is off.
            // In the condition above, && binds tighter than ||, so each id is paired only with its
            // own flag.
            round(g, x, y + lift, size, size, 0x70000000, 8);
        }
        if (hover) round(g, x, y + lift, size, size, 0x28FFFFFF, 8);
        // unread badge (messages only)
        int unread = id.equals("messages") ? PhoneClient.unreadTotal() : 0;
        // Counts above nine show as "9+", so the badge fits its 11px circle.
        if (unread > 0) {
            String txt = unread > 9 ? "9+" : String.valueOf(unread);
            round(g, x + size - 9, y - 3 + lift, 11, 11, 0xFFFF3B30, 5);
            g.m_280137_(f_96547_, txt, x + size - 3, y - 1 + lift, 0xFFFFFFFF);
        }
        // live dot: active call, route or timer
        if (id.equals("calls") && PhoneClient.callState == 3
                || id.equals("maps") && PhoneClient.activeWaypoint() != null
                || id.equals("timer") && PhoneClient.timerEnd > 0) {
            // A green dot marks an ongoing call, an active route or a running timer.
            round(g, x + size - 7, y - 2 + lift, 8, 8, 0xFF4CE08A, 4);
        }
        if (label) {
            g.m_280168_().m_85836_();
            // Labels are drawn at 72% size, centred 2px under the icon.
            g.m_280168_().m_252880_(x + size / 2f, y + size + 2, 0);
            g.m_280168_().m_85841_(0.72f, 0.72f, 1);
            g.m_280137_(f_96547_, tr("phone.maksplayer.app." + id), 0, 0, 0xFFE6E9F0);
            g.m_280168_().m_85849_();
        }
        // The hit covers only the icon square and not its label.
        hit(x, y, size, size, () -> launch(id));
        // While DiscordStatus is enabled but not connected, hovering shows which of its three
        // states it is in.
        if (hover && id.equals("discord") && DiscordStatus.enabled() && DiscordStatus.status != DiscordStatus.CONNECTED) {
            String hint = DiscordStatus.status == DiscordStatus.NO_APP ? "phone.maksplayer.discord_no_app"
                    : DiscordStatus.status == DiscordStatus.BAD_APP ? "phone.maksplayer.discord_bad_app"
                    : "phone.maksplayer.discord_wait";
            g.m_280557_(f_96547_, Component.m_237115_(hint), mx, my);
        }
    }

    /** Opens the app with the given id. */
    private void launch(String id) {
        // Ids with a fixed page or action are handled here; every other id goes to openApp, which
        // ignores ids it does not know.
        switch (id) {
            case "player" -> go(Page.PLAYER);
            case "radio" -> f_96541_.m_91152_(new RadioScreen());
            case "messages" -> go(Page.MESSAGES);
            // Any call state other than 0 opens the call page rather than the contact list.
            case "calls" -> go(PhoneClient.callState != 0 ? Page.CALL : Page.CALLS);
            case "camera" -> go(Page.CAMERA);
            case "gallery" -> go(Page.GALLERY);
            case "friends" -> go(Page.FRIENDS);
            case "alarm" -> go(Page.ALARM);
            case "speaker" -> toggleSpeaker();
            // share the playing track with another player
            case "share" -> {
                if (PlayerClient.sound == null) toast("phone.maksplayer.share_nothing");
                else if (others().isEmpty()) toast("phone.maksplayer.share_alone");
                else go(Page.SHARE);
            }
            case "discord" -> { DiscordStatus.toggle(); toast(DiscordStatus.enabled() ? "phone.maksplayer.discord_on" : "phone.maksplayer.discord_off"); }
            case "settings" -> go(Page.SETTINGS);
            default -> openApp(id);
        }
    }

    // --- camera ---

    private void camera(GuiGraphics g, RadioTheme th, int mx, int my) {
        header(g, tr("phone.maksplayer.app.camera"), mx, my);
        int x = sx(), w = sw(), y = sy() + 40;
        PhoneScreen.icon(g, "camera", x + w / 2 - 24, y, 48);
        y += 60;
        // The three capture buttons each pass a different PhoneClient mode; the last button goes
        // to the gallery, where the results appear.
        button(g, x + 12, y, w - 24, 22, "◉  " + tr("phone.maksplayer.cam_photo"), 0xFF6B7385, mx, my, () -> PhoneClient.capture(PhoneClient.PHOTO));
        button(g, x + 12, y + 28, w - 24, 22, "☺  " + tr("phone.maksplayer.cam_selfie"), 0xFFE05AD0, mx, my, () -> PhoneClient.capture(PhoneClient.SELFIE));
        button(g, x + 12, y + 56, w - 24, 22, "▶  " + tr("phone.maksplayer.cam_gif"), 0xFF4C8DFF, mx, my, () -> PhoneClient.capture(PhoneClient.GIF));
        button(g, x + 12, y + 90, w - 24, 16, tr("phone.maksplayer.app.gallery"), 0x30FFFFFF, mx, my, () -> go(Page.GALLERY));
    }

    // --- lock screen / pin ---

    private void digit(String value) {
        // Digits beyond four are not stored; the check that follows acts only when exactly four
        // are present.
        if (pinEntry.length() < 4) pinEntry += value;
        if (pinEntry.length() != 4) return;
        if (page == Page.LOCK) {
            // Only hashes are compared, so the entered PIN is hashed the same way as the stored
            // one. On a match the session is unlocked and the user goes to the call page if a call
            // is active.
            if (pinHash(pinEntry) == pinOf()) {
                unlockedSession = true;
                pinEntry = "";
                go(PhoneClient.callState != 0 ? Page.CALL : Page.HOME);
            } else {
                pinEntry = "";
                toast("phone.maksplayer.pin_wrong");
            }
            return;
        }
        // Setting a PIN sends the new hash to the server with control code 11 and also writes it
        // into the local item tag, so pinOf() returns it at once.
        PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.Control(RadioSource.phoneKey(f_96541_.f_91074_),
                11, List.of(), pinHash(pinEntry), false));
        RadioSource.phoneStack(f_96541_.f_91074_).m_41784_().m_128405_("Pin", pinHash(pinEntry));
        unlockedSession = true;
        pinEntry = "";
        toast("phone.maksplayer.pin_set");
        go(Page.SETTINGS);
    }

    private void lock(GuiGraphics g, RadioTheme th, int mx, int my) {
        int cx = sx() + sw() / 2, y = sy() + 22;
        if (page == Page.LOCK) {
            LocalTime time = LocalTime.now();
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, y, 0);
            g.m_280168_().m_85841_(2.2f, 2.2f, 1);
            g.m_280137_(f_96547_, String.format("%02d:%02d", time.getHour(), time.getMinute()), 0, 0, 0xFFFFFFFF);
            g.m_280168_().m_85849_();
        }
        g.m_280137_(f_96547_, tr(page == Page.LOCK ? "phone.maksplayer.pin_enter" : "phone.maksplayer.pin_new"),
                cx, y + 26, 0xFFD8DEEA);

        // 4-dot indicator
        for (int i = 0; i < 4; i++) {
            round(g, cx - 26 + i * 14, y + 40, 8, 8, i < pinEntry.length() ? 0xFFFFFFFF : 0x50FFFFFF, 4);
        }

        // keypad
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "⌫"};
        // Three 30px keys with 8px gaps make a 106px grid centred on cx, with rows 36px apart.
        // Slot 9 is empty, which puts "0" in the middle of the fourth row and ⌫ on its right.
        int kw = 30, gap = 8, gridX = cx - (kw * 3 + gap * 2) / 2, gridY = y + 58;
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            if (key.isEmpty()) continue;
            // i % 3 gives the column and i / 3 the row: "0", at index 10, lands in column 1, row
            // 3.
            int kx = gridX + (i % 3) * (kw + gap), ky = gridY + (i / 3) * (kw + 6);
            boolean hover = in(mx, my, kx, ky, kw, kw);
            round(g, kx, ky, kw, kw, hover ? 0x60FFFFFF : 0x30FFFFFF, kw / 2);
            g.m_280137_(f_96547_, key, kx + kw / 2, ky + kw / 2 - 4, 0xFFFFFFFF);
            hit(kx, ky, kw, kw, () -> {
                // ⌫ removes one digit and does nothing when the entry is empty; every other key
                // goes through digit().
                if (key.equals("⌫")) pinEntry = pinEntry.isEmpty() ? "" : pinEntry.substring(0, pinEntry.length() - 1);
                else digit(key);
            });
        }
    }

    // --- new group ---

    private void newGroup(GuiGraphics g, RadioTheme th, int mx, int my) {
        header(g, tr("phone.maksplayer.group_new"), mx, my);
        int x = sx(), w = sw();
        g.m_280056_(f_96547_, tr("phone.maksplayer.group_name"), x + 8, sy() + 24, 0xFF9AA4B8, false);
        // Up to seven online players are listed, in the order others() sorts them; any beyond
        // seven cannot be picked on this page.
        List<String> who = others();
        int y = sy() + 56;
        g.m_280056_(f_96547_, tr("phone.maksplayer.group_members"), x + 8, y, 0xFF9AA4B8, false);
        y += 11;
        for (int i = 0; i < Math.min(7, who.size()); i++) {
            String name = who.get(i);
            boolean picked = groupPick.contains(name);
            boolean hover = in(mx, my, x + 6, y, w - 12, 18);
            round(g, x + 6, y, w - 12, 18, picked ? 0x603DB2FF : hover ? 0x50FFFFFF : 0x28FFFFFF, 6);
            avatar(g, name, x + 9, y + 2, 14);
            g.m_280056_(f_96547_, name, x + 28, y + 5, 0xFFFFFFFF, false);
            g.m_280056_(f_96547_, picked ? "✔" : "○", x + w - 18, y + 5, picked ? 0xFF4CE08A : 0xFF9AA4B8, false);
            hit(x + 6, y, w - 12, 18, () -> {
                // List.remove returns false when the name was not picked, so one click toggles it
                // on or off.
                if (!groupPick.remove(name)) groupPick.add(name);
            });
            y += 20;
        }
        if (who.isEmpty()) g.m_280137_(f_96547_, tr("phone.maksplayer.share_alone"), x + w / 2, y + 6, 0xFF9AA4B8);
        button(g, x + 8, sy() + sh() - 32, w - 16, 18, tr("phone.maksplayer.group_create"),
                groupPick.isEmpty() ? 0x30FFFFFF : 0xFF3DB2FF, mx, my, () -> {
            if (!groupPick.isEmpty()) {
                // The chat key returned by createGroup becomes chatWith before go(Page.CHAT), so
                // the new group opens at once. A missing name box sends an empty name.
                chatWith = PhoneClient.createGroup(groupName == null ? "" : groupName.m_94155_(), new ArrayList<>(groupPick));
                groupPick.clear();
                go(Page.CHAT);
            }
        });
    }

    // --- speaker ---

    private void toggleSpeaker() {
        // The new state is the inverse of what the phone item's tag says now.
        boolean next = !speaker();
        // tell the server, then mirror the flag locally
        PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.Control(RadioSource.phoneKey(f_96541_.f_91074_),
                8, List.of(), next ? 1 : 0, PlayerClient.repeat));
        // Writing the tag locally makes speaker() return the new value on the next frame, without
        // waiting for anything back from the server.
        RadioSource.phoneStack(f_96541_.f_91074_).m_41784_().m_128379_("Speaker", next);
    }

    /** Speaker glyph: a cabinet with two arcs when on, crossed arcs when off. */
    private void speakerIcon(GuiGraphics g, int x, int y, boolean on, long now) {
        g.m_280509_(x - 7, y - 3, x - 3, y + 3, 0xFFFFFFFF);   // box
        for (int i = 0; i < 5; i++) {
            g.m_280509_(x - 3 + i, y - 3 - i, x - 2 + i, y + 3 + i, 0xFFFFFFFF);  // cone
        }
        if (on) {
            // pulsing arcs
            int pulse = (int) (140f + 115f * (float) (0.5 + 0.5 * Math.sin(now / 160.0)));
            int c = pulse << 24 | 0xFFFFFF;
            g.m_280509_(x + 4, y - 2, x + 5, y + 3, c);
            g.m_280509_(x + 6, y - 5, x + 7, y + 6, c);
        } else {
            for (int i = 0; i < 5; i++) {   // crossed arcs — muted
                g.m_280509_(x + 3 + i, y - 2 + i, x + 4 + i, y - 1 + i, 0xFFFFFFFF);
                g.m_280509_(x + 7 - i, y - 2 + i, x + 8 - i, y - 1 + i, 0xFFFFFFFF);
            }
        }
    }

    // --- player ---

    private void player(GuiGraphics g, RadioTheme th, int mx, int my, long now) {
        header(g, tr("phone.maksplayer.app.player"), mx, my);
        // Lays out from the top: an 80px cover, the title, a sublabel, the progress bar, the
        // transport buttons and three shortcuts.
        int x = sx(), w = sw(), y = sy() + 32;

        boolean nowPlaying = PlayerClient.sound != null && PlayerClient.current != null;
        // cover, or a spinning record when there is none
        int cs = 80, cx = x + w / 2 - cs / 2;
        // When there is no cover, a record is drawn on a dark tile; it turns at now / 6 degrees,
        // one turn every 2160ms, and stays still while nothing plays.
        var cover = Covers.get(PlayerClient.current);
        round(g, cx - 1, y - 1, cs + 2, cs + 2, 0x60000000, 6);
        if (cover != null) {
            g.m_280411_(cover.texture(), cx, y, cs, cs, 0, 0, Covers.SIZE, Covers.SIZE, Covers.SIZE, Covers.SIZE);
        } else {
            round(g, cx, y, cs, cs, 0xFF000000 | RadioTheme.mix(th.body, 0x0B0E14, 0.4f) & 0xFFFFFF, 6);
            spinningRecord(g, cx + cs / 2, y + cs / 2, 34, th, nowPlaying ? now / 6.0 : 0);
        }

        int ty = y + cs + 8;
        String title = nowPlaying ? PlayerClient.current.title() : tr("phone.maksplayer.idle");
        int titleW = f_96547_.m_92895_(title);
        clip(g, x + 8, ty, x + w - 8, ty + 10);
        // A title that fits is centred; a longer one scrolls inside a clip 16px narrower than the
        // screen, using the same 40ms-per-pixel loop as the now-playing widget.
        if (titleW <= w - 16) {
            g.m_280137_(f_96547_, title, x + w / 2, ty, 0xFFFFFFFF);
        } else {
            int span = titleW + 30, scroll = (int) ((now / 40) % span);
            g.m_280056_(f_96547_, title, x + 8 - scroll, ty, 0xFFFFFFFF, false);
            g.m_280056_(f_96547_, title, x + 8 - scroll + span, ty, 0xFFFFFFFF, false);
        }
        g.m_280618_();
        // sublabel: now-playing text or the output mode
        String sub = PlayerClient.nowPlaying();
        // With no now-playing text, the sublabel names the output: speaker or private.
        if (sub == null || sub.isBlank()) {
            sub = tr(speaker() ? "phone.maksplayer.via_speaker" : "phone.maksplayer.via_private");
        }
        g.m_280137_(f_96547_, f_96547_.m_92834_(sub, w - 16), x + w / 2, ty + 11, 0xFF9AA4B8);

        // progress
        int barY = ty + 28, bx = x + 10, bw = w - 20;
        // The track bar is drawn even when idle; the fill or sweep appears only while something
        // plays.
        g.m_280509_(bx, barY, bx + bw, barY + 3, 0x50FFFFFF);
        if (nowPlaying) {
            if (PlayerClient.canSeek()) {
                long duration = PlayerClient.current.durationMs(), position = PlayerClient.position();
                // The knob sits at the played fraction of bw; a duration of zero or less puts it
                // at the start.
                int knob = bx + (int) (bw * (duration <= 0 ? 0 : position / (double) duration));
                g.m_280509_(bx, barY, knob, barY + 3, th.guiAccent());
                g.m_280509_(knob - 2, barY - 1, knob + 2, barY + 4, 0xFFFFFFFF);
                g.m_280056_(f_96547_, PlayerScreen.time(position), bx, barY + 6, 0xFF9AA4B8, false);
                String end = PlayerScreen.time(duration);
                g.m_280056_(f_96547_, end, bx + bw - f_96547_.m_92895_(end), barY + 6, 0xFF9AA4B8, false);
                // The hit action gets no mouse coordinates, so it reads lastMouseX. With bw = 128,
                // a click at bx + 32 is fraction 0.25 and seeks to a quarter of the duration; the
                // fraction is clamped to 0..1.
                hit(bx, barY - 3, bw, 9, () -> PlayerClient.seek(
                        (long) (Math.max(0, Math.min(1, (lastMouseX - bx) / bw)) * duration)));
            } else {
                // When seeking is not possible, a 30px band moves across the bar, one pixel every
                // 14ms, starting 15px before it and clamped to the bar.
                int sweep = (int) ((now / 14) % (bw + 30)) - 15;
                g.m_280509_(Math.max(bx, bx + sweep), barY, Math.min(bx + bw, bx + sweep + 30), barY + 3, th.guiAccent());
            }
        }

        // transport row
        int bty = barY + 20;
        int bcx = x + w / 2;
        // The three transport buttons are 30px wide, 7px apart, centred on the screen.
        button(g, bcx - 52, bty, 30, 18, "◀◀", 0x30FFFFFF, mx, my, () -> PlayerClient.next(-1));
        button(g, bcx - 15, bty, 30, 18, nowPlaying ? "■" : "▶", 0xFF000000 | th.accent, mx, my, this::playPause);
        button(g, bcx + 22, bty, 30, 18, "▶▶", 0x30FFFFFF, mx, my, () -> PlayerClient.next(1));

        // shortcuts
        int sy2 = bty + 26, bw2 = (w - 20) / 3;
        // The three shortcut buttons each take a third of w - 20 with 4px gaps.
        button(g, x + 6, sy2, bw2, 16, tr("phone.maksplayer.playlist"), 0x40FFFFFF, mx, my,
                () -> f_96541_.m_91152_(new PlayerScreen()));
        button(g, x + 10 + bw2, sy2, bw2, 16, tr("phone.maksplayer.app.radio"), 0x40FFFFFF, mx, my,
                () -> f_96541_.m_91152_(new RadioScreen()));
        button(g, x + 14 + bw2 * 2, sy2, bw2, 16, tr("phone.maksplayer.app.share"), 0x40FFFFFF, mx, my,
                () -> launch("share"));
    }

    /**
     * Set by mouse movement and read by the seek bar's hit action; only x is kept.
     */
    private double lastMouseX;

    @Override
    public void m_94757_(double mx, double my) {
        // The app also gets movement events, and the base screen still handles them after.
        lastMouseX = mx;
        if (page == Page.APP && app != null) app.mouseMoved(mx, my);
        super.m_94757_(mx, my);
    }

    // --- share / contacts ---

    private void contacts(GuiGraphics g, RadioTheme th, int mx, int my, String title,
                                   Consumer<String> action) {
        header(g, tr(title), mx, my);
        List<String> who = others();
        int x = sx(), w = sw(), y = sy() + 32;
        int rows = 9;
        // At most nine 22px rows show; scroll is clamped so that the last page is full: 12 names
        // give a maximum scroll of 3.
        scroll = Math.min(scroll, Math.max(0, who.size() - rows));
        if (who.isEmpty()) g.m_280137_(f_96547_, tr("phone.maksplayer.share_alone"), x + w / 2, y + 20, 0xFF9AA4B8);
        for (int i = 0; i < rows && i + scroll < who.size(); i++) {
            String name = who.get(i + scroll);
            int ry = y + i * 22;
            boolean hover = in(mx, my, x + 6, ry, w - 12, 20);
            round(g, x + 6, ry, w - 12, 20, hover ? 0x60FFFFFF : 0x30FFFFFF, 6);
            avatar(g, name, x + 9, ry + 3, 14);
            g.m_280056_(f_96547_, f_96547_.m_92834_(name, w - 50), x + 28, ry + 6, 0xFFFFFFFF, false);
            g.m_280056_(f_96547_, "➦", x + w - 18, ry + 6, hover ? th.guiAccent() : 0xFF9AA4B8, false);
            // The page itself does not know what choosing a name means; the consumer passed in
            // render decides, sharing the track or sending the photo.
            hit(x + 6, ry, w - 12, 20, () -> action.accept(name));
        }
    }

    // --- messages ---

    private void messages(GuiGraphics g, RadioTheme th, int mx, int my) {
        header(g, tr("phone.maksplayer.app.messages"), mx, my);
        button(g, sx() + sw() - 24, sy() + 13, 20, 13, "+", 0xFF3DB2FF, mx, my, () -> {
            groupPick.clear();
            go(Page.NEW_GROUP);
        });
        // Saved chats come first in their stored order, then online players without a chat; the
        // set drops exact duplicates, so a player who already has a chat is listed once.
        LinkedHashSet<String> keys = new LinkedHashSet<>(PhoneClient.data().chats.keySet());
        keys.addAll(others());  // offer new chats with online players: one-click messaging
        List<String> list = new ArrayList<>(keys);
        int x = sx(), w = sw(), y = sy() + 32;
        int rows = 8;
        // Eight 26px rows are visible; scroll is clamped to list.size() - 8, or 0 for shorter
        // lists.
        scroll = Math.min(scroll, Math.max(0, list.size() - rows));
        if (list.isEmpty()) g.m_280137_(f_96547_, tr("phone.maksplayer.no_chats"), x + w / 2, y + 20, 0xFF9AA4B8);
        for (int i = 0; i < rows && i + scroll < list.size(); i++) {
            String who = list.get(i + scroll);
            int ry = y + i * 26;
            boolean hover = in(mx, my, x + 4, ry, w - 8, 24);
            round(g, x + 4, ry, w - 8, 24, hover ? 0x50FFFFFF : 0x28FFFFFF, 7);
            boolean group = PhoneClient.isGroup(who);
            if (group) PhoneScreen.icon(g, "friends", x + 7, ry + 4, 16);
            else avatar(g, who, x + 7, ry + 4, 16);
            g.m_280056_(f_96547_, f_96547_.m_92834_(PhoneClient.title(who), w - 54), x + 27, ry + 3, 0xFFFFFFFF, false);
            List<PhoneClient.Msg> chat = PhoneClient.data().chats.get(who);
            // The preview is based on the last message: "say hi" when there is none, a "you"
            // prefix for one's own messages, the sender's name in groups, and no prefix otherwise.
            String preview = chat == null || chat.isEmpty() ? tr("phone.maksplayer.say_hi")
                    : (chat.get(chat.size() - 1).mine ? tr("phone.maksplayer.you") + " "
                    : group && chat.get(chat.size() - 1).from != null ? chat.get(chat.size() - 1).from + ": " : "")
                    + PhoneClient.preview(chat.get(chat.size() - 1));
            g.m_280056_(f_96547_, f_96547_.m_92834_(preview, w - 50), x + 27, ry + 13, 0xFF9AA4B8, false);
            // unread badge
            int unread = PhoneClient.data().unread.getOrDefault(who, 0);
            if (unread > 0) {
                round(g, x + w - 20, ry + 7, 11, 11, 0xFFFF3B30, 5);
                g.m_280137_(f_96547_, unread > 9 ? "9+" : String.valueOf(unread), x + w - 14, ry + 9, 0xFFFFFFFF);
            }
            // chatWith is set before go(Page.CHAT) so that go() clears the unread count of this
            // chat.
            hit(x + 4, ry, w - 8, 24, () -> { chatWith = who; go(Page.CHAT); });
        }
    }

    private void chat(GuiGraphics g, RadioTheme th, int mx, int my) {
        boolean group = PhoneClient.isGroup(chatWith);
        header(g, PhoneClient.title(chatWith), mx, my);
        int x = sx(), w = sw();
        if (!group) {
            button(g, x + w - 20, sy() + 13, 16, 13, "☎", 0xFF2FB36A, mx, my, () -> {
                PhoneClient.startCall(chatWith);
                go(Page.CALL);
            });
        } else {
            PhoneClient.Group grp = PhoneClient.data().groups.get(chatWith);
            if (grp != null) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x + w / 2f, sy() + 25f, 0);
                g.m_280168_().m_85841_(0.6f, 0.6f, 1);
                g.m_280137_(f_96547_, f_96547_.m_92834_(String.join(", ", grp.members), 220), 0, 0, 0xFF9AA4B8);
                g.m_280168_().m_85849_();
            }
        }

        // These local top and bottom values hide the frame fields of the same name; they bound the
        // scrolling message area.
        int top = sy() + 30;
        int emojiH = emoji ? 58 : 0;
        // The input row takes the lowest 34px, and the open palette another 58px.
        int bottom = sy() + sh() - 34 - emojiH;
        List<PhoneClient.Msg> chat = PhoneClient.chat(chatWith);
        int textW = w - 40;
        // scrolled-up offset: scroll counts lines hidden at bottom
        int y = bottom + scroll * 12;
        // Messages are drawn from the newest upward, starting scroll * 12 px below the bottom; a
        // scroll of 3 hides the lowest 36px. The loop stops once a bubble reaches the top edge.
        clip(g, x, top, x + w, bottom);
        for (int i = chat.size() - 1; i >= 0 && y > top; i--) {
            PhoneClient.Msg m = chat.get(i);
            List<FormattedCharSequence> lines = List.of();
            String lmsg = m.text == null ? "" : m.text;
            boolean loc = lmsg.startsWith("[loc:") && lmsg.endsWith("]");
            boolean sticker = lmsg.matches("\\[st:\\d{1,9}\\]");
            int lw, lh;
            // Photos, voice notes, locations and stickers have fixed bubble sizes; plain text
            // wraps to textW = 108px and grows 10px per line plus 6px padding, so three lines give
            // 36px.
            if (m.photo != null) { lw = 84; lh = 51; }
            else if (m.voice != null) { lw = 80; lh = 18; }
            else if (loc) { lw = 96; lh = 30; }
            else if (sticker) { lw = 34; lh = 34; }
            else {
                lines = f_96547_.m_92923_(FormattedText.m_130775_(lmsg), textW);
                int tw = 0;
                for (FormattedCharSequence ln : lines) tw = Math.max(tw, f_96547_.m_92724_(ln));
                lw = tw + 10; lh = lines.size() * 10 + 6;
            }
            // Moves up by the bubble height plus a 4px gap; group sender names take another 9px
            // below.
            y -= lh + 4;
            boolean named = group && !m.mine && m.from != null;
            // One's own bubbles are aligned right and tinted from the theme accent; others' are
            // aligned left and grey.
            int bx = m.mine ? x + w - 6 - lw : x + 6;
            int bubble = m.mine ? 0xFF000000 | RadioTheme.mix(th.accent, 0x1A2030, 0.25f) & 0xFFFFFF : 0xE0303644;
            // Sticker text has the form "[st:N]", so substring(4, length - 1) keeps only N:
            // "[st:12]" gives "12". The regex above allows at most nine digits there, so parseInt gets
            // an int, and stickerAt skips ids outside the atlas.
            if (sticker) PhoneScreen.stickerAt(g, Integer.parseInt(lmsg.substring(4, lmsg.length() - 1)), bx, y, 34);
            else round(g, bx, y, lw, lh, bubble, 6);
            int lc = m.mine ? 0xFF0B0E14 : 0xFFFFFFFF;
            if (m.photo != null) {
                PhoneClient.Tex t = PhoneClient.texture(m.photo);
                if (t != null) {
                    g.m_280411_(t.rl(), bx + 2, y + 2, lw - 4, lh - 4, 0, 0, t.w(), t.h(), t.w(), t.h());
                } else g.m_280137_(f_96547_, "▣", bx + lw / 2, y + lh / 2 - 4, 0xFFFFFFFF);
                if (m.photo.toLowerCase().endsWith(".gif")) {
                    round(g, bx + 4, y + lh - 13, 20, 10, 0xA0000000, 4);
                    g.m_280056_(f_96547_, "GIF", bx + 6, y + lh - 12, 0xFFFFFFFF, false);
                }
                String src = m.photo;
                // Only bubbles whose top edge is inside the visible area get a hit, so a bubble
                // cut off at the top cannot be clicked.
                if (y >= top) hit(bx, y, lw, lh, () -> { photo = src; go(Page.PHOTO); });
            } else if (m.voice != null) {
                Path file = PhoneClient.voiceDir().resolve(m.voice);
                boolean playing = m.voice.equals(PhoneMedia.playing);
                g.m_280056_(f_96547_, playing ? "■" : "▶", bx + 5, y + 5, lc, false);
                long bytes = 0;
                try { bytes = Files.size(file); } catch (IOException ignored) {}
                for (int b = 0; b < 12; b++) {
                    // The waveform is made from the voice file name's hash, so a message shows the
                    // same 12 bars, 2 to 10px high, on every frame.
                    int amp = 2 + (int) (Math.abs(Math.sin(m.voice.hashCode() * 0.37 + b * 1.3)) * 8);
                    g.m_280509_(bx + 16 + b * 3, y + 9 - amp / 2, bx + 18 + b * 3, y + 9 + amp / 2, lc & 0xC0FFFFFF);
                }
                // Shows bytes / 12000 as whole seconds: 36000 bytes give "3s". A file whose size
                // cannot be read counts as 0 bytes.
                g.m_280056_(f_96547_, (bytes * 1000 / 12000) / 1000 + "s", bx + 56, y + 5, lc, false);
                if (y >= top) hit(bx, y, lw, lh, () -> PhoneMedia.play(file));
            } else if (loc) {
                // Location text has the form "[loc:dim|x|y|z]"; the part between "[loc:" and "]"
                // is split on "|". For example "[loc:minecraft:overworld|10|64|-5]" gives the
                // dimension, then 10, 64 and -5.
                String[] parts = lmsg.substring(5, lmsg.length() - 1).split("\\|");
                g.m_280056_(f_96547_, "⌖ " + tr("phone.maksplayer.location"), bx + 5, y + 4, lc, false);
                if (parts.length >= 4) {
                    g.m_280056_(f_96547_, parts[1] + " " + parts[2] + " " + parts[3], bx + 5, y + 16, lc & 0xD0FFFFFF, false);
                    if (y >= top) {
                        String dim = parts[0];
                        String label = m.mine ? tr("phone.maksplayer.my_place")
                                : m.from != null ? m.from : PhoneClient.title(chatWith);
                        // Clicking adds a waypoint labelled with "my place", the sender or the
                        // chat title, then starts navigation; coordinates that cannot be parsed
                        // make the click do nothing.
                        hit(bx, y, lw, lh, () -> {
                            try {
                                PhoneClient.navigate(PhoneClient.addWaypoint(label, dim,
                                        Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
                                toast("phone.maksplayer.route_set");
                            } catch (NumberFormatException ignored) {}
                        });
                    }
                }
            } else if (!sticker) {
                int ly = y + 4;
                for (FormattedCharSequence ln : lines) {
                    g.m_280649_(f_96547_, ln, bx + 5, ly, lc, false);
                    ly += 10;
                }
            }
            // The name is drawn at 75% size above the bubble, in the same hash-based colour that
            // avatar() uses for that name.
            if (named) {
                y -= 9;
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(bx + 2, y + 2, 0);
                g.m_280168_().m_85841_(0.75f, 0.75f, 1);
                g.m_280056_(f_96547_, m.from, 0, 0, Color.HSBtoRGB((m.from.hashCode() & 0xFF) / 255f, 0.55f, 0.95f), false);
                g.m_280168_().m_85849_();
            }
        }
        // Scrolled past the oldest message: the scroll comes back to where it is at the top.
        if (y > top) scroll = Math.max(0, scroll - (y - top) / 12);
        if (chat.isEmpty()) g.m_280137_(f_96547_, tr("phone.maksplayer.say_hi"), x + w / 2, bottom - 30, 0xFF9AA4B8);
        g.m_280618_();

        // emoji palette
        if (emoji) {
            int ey = bottom + 2;
            round(g, x + 4, ey, w - 8, emojiH - 4, 0xE0181C24, 6);
            // Twelve 11px columns ((148 - 12) / 12); the 24 symbols make two rows, and stickers
            // follow at ey + 28, 17px apart.
            int cols = 12, cw = (w - 12) / cols;
            for (int i = 0; i < EMOJI.length; i++) {
                int ex = x + 6 + (i % cols) * cw, eyy = ey + 3 + (i / cols) * 12;
                String sym = EMOJI[i];
                if (in(mx, my, ex, eyy, cw, 11)) g.m_280509_(ex, eyy, ex + cw, eyy + 11, 0x40FFFFFF);
                g.m_280137_(f_96547_, sym, ex + cw / 2, eyy + 2, 0xFFFFFFFF);
                hit(ex, eyy, cw, 11, () -> {
                    // Symbols go into the input box and are sent with the text; with no input box
                    // the click does nothing.
                    if (input != null) input.m_94164_(sym);
                });
            }
            // static stickers (raster atlas cells)
            for (int i = 0; i < Items.STICKERS.length; i++) {
                int ex = x + 8 + i * 17, eyy = ey + 28;
                PhoneScreen.stickerAt(g, i, ex, eyy, 16);
                final int id = i;
                hit(ex, eyy, 16, 16, () -> {
                    // A sticker is sent at once as "[st:N]" and the palette closes.
                    PhoneClient.sendText(chatWith, "[st:" + id + "]");
                    emoji = false;
                });
            }
        }

        // input row: send, voice, photo, location, emoji
        int by = sy() + sh() - 30;
        // Buttons are placed from right to left, 17px apart: send, voice, photo, location, emoji.
        // rx ends at the leftmost button.
        int rx = x + w - 6;
        rx -= 16;
        button(g, rx, by, 16, 16, "➤", 0xFF000000 | th.accent, mx, my, this::sendInput);
        rx -= 17;
        boolean rec = PhoneMedia.recording();
        // The same button starts and stops recording; a null clip from stopRecording means nothing
        // was sent and the user gets the "too short" toast.
        button(g, rx, by, 16, 16, rec ? "■" : "♪", rec ? 0xFFE5484D : 0xFF6B7385, mx, my, () -> {
            if (PhoneMedia.recording()) {
                byte[] clip = PhoneMedia.stopRecording();
                if (clip != null) PhoneClient.sendVoice(chatWith, clip);
                else toast("phone.maksplayer.voice_short");
            } else if (!PhoneMedia.startRecording()) {
                toast("phone.maksplayer.no_mic");
            }
        });
        rx -= 17;
        button(g, rx, by, 16, 16, "▣", 0xFF6B7385, mx, my, () -> go(Page.PICK_PHOTO));
        rx -= 17;
        button(g, rx, by, 16, 16, "⌖", 0xFF6B7385, mx, my, () -> {
            LocalPlayer pl = f_96541_.f_91074_;
            PhoneClient.sendText(chatWith, "[loc:" + pl.m_9236_().m_46472_().m_135782_() + "|"
                    + pl.m_146903_() + "|" + pl.m_146904_() + "|" + pl.m_146907_() + "]");
        });
        rx -= 17;
        button(g, rx, by, 16, 16, "☺", emoji ? 0xFFF0B429 : 0xFF6B7385, mx, my, () -> emoji = !emoji);
        // The width runs from the box's left edge (x + 6) to 2px before the leftmost button.
        if (input != null) input.m_93674_(rx - 2 - (x + 6));

        // recording indicator above the row
        if (rec) {
            // Elapsed time shows as seconds with one decimal, for example 4270ms as "4.2s".
            long ms = System.currentTimeMillis() - PhoneMedia.recordStart;
            String rt = "● " + (ms / 1000) + "." + (ms / 100) % 10 + "s / 15s";
            round(g, x + 6, by - 16, f_96547_.m_92895_(rt) + 10, 13, 0xE0E5484D, 6);
            g.m_280056_(f_96547_, rt, x + 11, by - 13, 0xFFFFFFFF, false);
            // Checked only while the chat page draws; past the limit, recording stops and the clip
            // is sent automatically.
            if (ms > PhoneMedia.VOICE_MAX_MS) {
                byte[] clip = PhoneMedia.stopRecording();
                if (clip != null) PhoneClient.sendVoice(chatWith, clip);
            }
        }
    }

    /** Draw one sticker cell from the shared atlas. */
    static void stickerAt(GuiGraphics g, int id, int x, int y, int size) {
        // Ids outside the sticker list draw nothing, which also covers ids received from other
        // players.
        if (id < 0 || id >= Items.STICKERS.length) return;
        RenderSystem.enableBlend();
        int count = Items.STICKERS.length;
        // The sticker atlas is one row of 16px cells, count * 16 texels wide, so sticker id starts
        // at u = id * 16.
        g.m_280411_(RadioEffects.STICKERS, x, y, size, size, id * 16, 0, 16, 16, count * 16, 16);
        RenderSystem.disableBlend();
    }

    // --- calls ---

    /** Whether the calls app can be offered at all — RaccoonVoice is optional. */
    static boolean voiceInstalled() {
        // Probes for the voice call API by name; LinkageError is caught too, so a class that is
        // present but cannot be loaded also counts as not installed.
        try {
            Class.forName("ru.ralrotia.raccoonvoice.api.VoiceCalls");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    private void calls(GuiGraphics g, RadioTheme th, int mx, int my, long now) {
        header(g, tr("phone.maksplayer.app.calls"), mx, my);
        // Requests the friend list every three seconds while the page is open.
        if (now - lastFriendsReq > 3000) {
            lastFriendsReq = now;
            PhoneClient.requestFriends();
        }
        int x = sx(), w = sw(), y = sy() + 32;
        if (!voiceInstalled()) {
            // calls need RaccoonVoice
            var lines = f_96547_.m_92923_(FormattedText.m_130775_(tr("phone.maksplayer.need_voice")), w - 16);
            for (var ln : lines) {
                g.m_280364_(f_96547_, ln, x + w / 2, y + 10, 0xFFFFC07A);
                y += 10;
            }
            return;
        }
        List<PlayerNetwork.Friend> able = new ArrayList<>();
        // Only friends with a phone are callable; up to nine are listed, with no scrolling.
        for (PlayerNetwork.Friend f : PhoneClient.friendList) if (f.phone()) able.add(f);
        if (able.isEmpty()) g.m_280137_(f_96547_, tr("phone.maksplayer.nobody_phone"), x + w / 2, y + 20, 0xFF9AA4B8);
        for (int i = 0; i < Math.min(9, able.size()); i++) {
            String name = able.get(i).name();
            int ry = y + i * 22;
            boolean hover = in(mx, my, x + 6, ry, w - 12, 20);
            round(g, x + 6, ry, w - 12, 20, hover ? 0x60FFFFFF : 0x30FFFFFF, 6);
            avatar(g, name, x + 9, ry + 3, 14);
            g.m_280056_(f_96547_, f_96547_.m_92834_(name, w - 50), x + 28, ry + 6, 0xFFFFFFFF, false);
            g.m_280056_(f_96547_, "☎", x + w - 18, ry + 6, 0xFF4CE08A, false);
            hit(x + 6, ry, w - 12, 20, () -> { PhoneClient.startCall(name); go(Page.CALL); });
        }
    }

    private void callPage(GuiGraphics g, RadioTheme th, int mx, int my, long now) {
        int cx = sx() + sw() / 2, y = sy() + 56;
        // The states as this page reads them: 1 calling, 2 incoming, 3 connected (with a
        // duration), and anything else finished.
        int state = PhoneClient.callState;
        String who = PhoneClient.callName.isEmpty() ? "?" : PhoneClient.callName;

        // pulsing ring while ringing or calling
        if (state == 2 || state == 1) {
            for (int i = 0; i < 2; i++) {
                // Two rings half a cycle apart grow from radius 24 to 42 every 1.2 seconds, fading
                // from alpha 60 to 0.
                float p = (now / 1200f + i * 0.5f) % 1f;
                int r = 24 + (int) (p * 18);
                int alpha = (int) ((1 - p) * 60);
                round(g, cx - r, y - r, r * 2, r * 2, alpha << 24 | 0xFFFFFF, r);
            }
        }
        avatar(g, who, cx - 24, y - 24, 48);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y + 34, 0);
        g.m_280168_().m_85841_(1.4f, 1.4f, 1);
        g.m_280137_(f_96547_, who, 0, 0, 0xFFFFFFFF);
        g.m_280168_().m_85849_();

        // The connected state shows the running duration instead of a label.
        String status = switch (state) {
            case 1 -> tr("phone.maksplayer.call_calling");
            case 2 -> tr("phone.maksplayer.call_incoming");
            case 3 -> PhoneClient.duration();
            default -> tr("phone.maksplayer.call_over");
        };
        g.m_280137_(f_96547_, status, cx, y + 50, 0xFFB8C0D0);
        if (state == 3) {
            g.m_280137_(f_96547_, tr("phone.maksplayer.call_hint"), cx, y + 64, 0xFF7F8898);
        }

        int by = sy() + sh() - 70;
        // An incoming call offers accept and decline, other live states only hang up, and a
        // finished call shows a back button.
        if (state == 2) {
            roundButton(g, cx - 38, by, 0xFF2FB36A, "☎", mx, my, PhoneClient::acceptCall);
            roundButton(g, cx + 38, by, 0xFFE5484D, "✖", mx, my, PhoneClient::endCall);
        } else if (state != 0) {
            roundButton(g, cx, by, 0xFFE5484D, "✖", mx, my, PhoneClient::endCall);
        } else {
            button(g, cx - 30, by - 8, 60, 16, tr("phone.maksplayer.back"), 0x40FFFFFF, mx, my, () -> go(Page.HOME));
        }
    }

    private void roundButton(GuiGraphics g, int cx, int cy, int color, String glyph, int mx, int my, Runnable click) {
        // A 28px circle centred on (cx, cy), with the glyph at 1.5 times size; the hit is its
        // bounding square.
        int r = 14;
        boolean hover = in(mx, my, cx - r, cy - r, r * 2, r * 2);
        round(g, cx - r, cy - r, r * 2, r * 2, hover ? RadioTheme.mix(color, 0xFFFFFF, 0.25f) : color, r);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy - 6, 0);
        g.m_280168_().m_85841_(1.5f, 1.5f, 1);
        g.m_280137_(f_96547_, glyph, 0, 0, 0xFFFFFFFF);
        g.m_280168_().m_85849_();
        hit(cx - r, cy - r, r * 2, r * 2, click);
    }

    // --- gallery ---

    private void gallery(GuiGraphics g, RadioTheme th, int mx, int my, boolean pick) {
        header(g, tr(pick ? "phone.maksplayer.pick_photo" : "phone.maksplayer.app.gallery"), mx, my);
        int x = sx(), w = sw();
        if (!pick) button(g, x + w - 24, sy() + 13, 20, 13, "◉", 0xFF7A7F8C, mx, my, () -> go(Page.CAMERA));
        List<Path> files = PhoneClient.photos();
        // Three columns of (148 - 8) / 3 = 46px tiles with 3px gaps; the thumbnails are 4:3, 34px
        // high.
        int cols = 3, tile = (w - 8) / cols, ph = tile * 3 / 4, top = sy() + 32;
        // Rows that fit: (260 - 44) / 37 = 5.
        int perPage = (sh() - 44) / (ph + 3);
        // The maximum scroll is the number of rows, rounded up, minus the visible rows: 20 photos
        // make 7 rows, so the maximum is 2.
        int maxScroll = Math.max(0, (files.size() + cols - 1) / cols - perPage);
        scroll = Math.min(scroll, maxScroll);
        if (files.isEmpty()) {
            var lines = f_96547_.m_92923_(FormattedText.m_130775_(tr("phone.maksplayer.no_photos")), w - 16);
            int ly = top + 20;
            for (var ln : lines) {
                g.m_280364_(f_96547_, ln, x + w / 2, ly, 0xFF9AA4B8);
                ly += 10;
            }
        }
        // Draws only the photos of the visible rows; cell is the position inside the visible grid.
        for (int n = scroll * cols; n < files.size() && n < (scroll + perPage) * cols; n++) {
            int cell = (n - scroll * cols);
            int tx = x + 4 + (cell % cols) * tile, ty = top + (cell / cols) * (ph + 3);
            String name = files.get(n).getFileName().toString();
            PhoneClient.Tex t = PhoneClient.texture(name);
            g.m_280509_(tx, ty, tx + tile - 3, ty + ph, 0xFF20242C);
            if (t != null) {
                float scale = Math.max((tile - 3) / (float) t.w(), ph / (float) t.h());
                // Centre crop: the larger scale fills the 43x34 tile, and sw2 and sh2 are the
                // texel size of the visible part. A 320x180 photo gets scale max(0.134, 0.189) =
                // 0.189, so a 227x180 region starting 46 texels in is shown.
                int sw2 = (int) ((tile - 3) / scale), sh2 = (int) (ph / scale);
                g.m_280411_(t.rl(), tx, ty, tile - 3, ph, (t.w() - sw2) / 2f, (t.h() - sh2) / 2f, sw2, sh2, t.w(), t.h());
            }
            if (in(mx, my, tx, ty, tile - 3, ph)) g.m_280509_(tx, ty, tx + tile - 3, ty + ph, 0x40FFFFFF);
            hit(tx, ty, tile - 3, ph, () -> {
                if (pick) {
                    // In pick mode the photo is sent to the current chat and the user returns to
                    // it; otherwise it opens in the viewer.
                    PhoneClient.sendPhoto(chatWith, PhoneClient.gallery().resolve(name));
                    go(Page.CHAT);
                } else {
                    photo = name;
                    go(Page.PHOTO);
                }
            });
        }
    }

    private void photoPage(GuiGraphics g, RadioTheme th, int mx, int my) {
        header(g, tr("phone.maksplayer.photo"), mx, my);
        int x = sx(), w = sw(), y = sy() + 30;
        boolean gif = photo.toLowerCase().endsWith(".gif");
        PhoneClient.Tex t = PhoneClient.texture(photo);
        if (gif) {
            PhoneClient.Anim a = PhoneClient.anim(photo);
            if (a != null && !a.frames().isEmpty()) {
                // Animated photos show the frame that the wall clock selects, (time / delay)
                // modulo the frame count; if there are no frames, the still texture is kept.
                t = a.frames().get((int) ((System.currentTimeMillis() / a.delayMs()) % a.frames().size()));
            }
        }
        int maxW = w - 8, maxH = sh() - 132;
        if (t != null) {
            // Fit-inside scaling with the smaller factor, so the whole image fits in 140 by 128px
            // with its aspect ratio kept.
            float s = Math.min(maxW / (float) t.w(), maxH / (float) t.h());
            int dw = (int) (t.w() * s), dh = (int) (t.h() * s);
            g.m_280411_(t.rl(), x + (w - dw) / 2, y, dw, dh, 0, 0, t.w(), t.h(), t.w(), t.h());
            y += dh + 6;
        } else {
            y += 40;
        }
        // If the file has left the gallery, only a notice is drawn and none of the action buttons
        // are recorded.
        if (!Files.exists(PhoneClient.gallery().resolve(photo))) {
            g.m_280137_(f_96547_, tr("phone.maksplayer.photo_gone"), x + w / 2, y, 0xFF9AA4B8);
            return;
        }
        int half = (w - 16 - 4) / 2;
        button(g, x + 8, y, half, 16, tr("phone.maksplayer.set_wallpaper"), 0x40FFFFFF, mx, my, () -> {
            PhoneClient.data().wallpaper = photo;
            PhoneClient.save();
            toast("phone.maksplayer.wallpaper_set");
        });
        button(g, x + 12 + half, y, half, 16, tr("phone.maksplayer.send_photo"), 0x40FFFFFF, mx, my, () -> go(Page.SEND_PHOTO));
        y += 20;
        // filters, not offered for gifs
        if (!gif) {
            // Four filter buttons share the width with 3px gaps: (148 - 16 - 9) / 4 = 30px each.
            int fw = (w - 16 - 9) / 4;
            for (int i = 0; i < PhoneMedia.FILTERS.length; i++) {
                String f = PhoneMedia.FILTERS[i];
                button(g, x + 8 + i * (fw + 3), y, fw, 14, tr("phone.maksplayer.filter." + f),
                        0x30FFFFFF, mx, my, () -> {
                    toast("phone.maksplayer.filter_wait");
                    // The filter result arrives through the callback, which switches the viewer to
                    // the new file name.
                    PhoneClient.applyFilter(photo, f, name -> {
                        photo = name;
                        toast("phone.maksplayer.filter_done");
                    });
                });
            }
            y += 18;
        }
        button(g, x + 8, y, w - 16, 16, "♥ " + tr("phone.maksplayer.to_feed"), 0xFFFF6E5A, mx, my, () -> {
            // Opens the feed app directly on this photo, bypassing openApp and PhoneApps.create.
            PhoneApps.Feed feed = new PhoneApps.Feed();
            feed.s = this;
            feed.mode = 1;
            feed.photo = photo;
            app = feed;
            go(Page.APP);
        });
        y += 20;
        // delete with inline confirmation
        button(g, x + 8, y, w - 16, 16, tr(confirmDelete ? "phone.maksplayer.delete_sure" : "phone.maksplayer.delete"),
                confirmDelete ? 0xFFE5484D : 0x40FFFFFF, mx, my, () -> {
            // The first click only arms the button and changes its label; the second click
            // deletes.
            if (!confirmDelete) { confirmDelete = true; return; }
            try { Files.deleteIfExists(PhoneClient.gallery().resolve(photo)); }
            catch (IOException ignored) {}
            PhoneClient.forget(photo);
            // If the deleted photo was the wallpaper, the wallpaper is cleared so the home screen
            // falls back to the cover or blobs.
            if (photo.equals(PhoneClient.data().wallpaper)) {
                PhoneClient.data().wallpaper = "";
                PhoneClient.save();
            }
            go(Page.GALLERY);
        });
    }

    // --- friends radar ---

    private void friendsPage(GuiGraphics g, RadioTheme th, int mx, int my, long now) {
        header(g, tr("phone.maksplayer.app.friends"), mx, my);
        // While the radar is open, the friend list is refreshed every two seconds.
        if (now - lastFriendsReq > 2000) {
            lastFriendsReq = now;
            PhoneClient.requestFriends();
        }
        int x = sx(), w = sw();
        LocalPlayer pl = f_96541_.f_91074_;
        String dim = pl.m_9236_().m_46472_().m_135782_().toString();

        // radar disc: north up, player at center
        int s = w - 12, rx = x + 6, ry = sy() + 30, scx = rx + s / 2, scy = ry + 52;
        // The disc is 136px wide and 104px high with the player at its centre; guide rings every
        // 16px give radii 16, 32, 48 and 64.
        round(g, rx, ry, s, 104, 0x50000000, 8);
        for (int r = 16; r < s / 2; r += 16) ring(g, scx, scy, r, 0x30FFFFFF);
        // scale: farthest same-dimension friend sets the edge
        double max = 32;
        // The radar range is at least 32m and grows to reach the farthest friend in the same
        // dimension.
        for (PlayerNetwork.Friend f : PhoneClient.friendList) {
            if (f.dim().equals(dim)) max = Math.max(max, Math.hypot(f.x() - pl.m_20185_(), f.z() - pl.m_20189_()));
        }
        // A 15% margin keeps that friend inside the edge, and the range is capped at 4000m.
        max = Math.min(max * 1.15, 4000);
        // Pixels per block: half the disc's shorter side minus 8px, divided by the range. A
        // farthest friend at 200m gives range 230 and 44 / 230 ≈ 0.19, so that friend is drawn
        // 38px from the centre.
        double scale = (Math.min(s, 104) / 2.0 - 8) / max;

        g.m_280056_(f_96547_, "N", scx - 2, ry + 2, 0xFFB0B8C8, false);  // north marker up top
        g.m_280056_(f_96547_, (int) max + "m", rx + 4, ry + 94, 0xFF7F8898, false);
        // self: a little wedge showing facing
        double a = Math.toRadians(pl.m_146908_());
        // The facing dot sits 5px from the centre: yaw 0 puts it straight below, which is +z on
        // this north-up map, the same direction friends' z offsets are drawn.
        int fx = scx + (int) Math.round(-Math.sin(a) * 5), fy = scy + (int) Math.round(Math.cos(a) * 5);
        g.m_280509_(scx - 2, scy - 2, scx + 2, scy + 2, 0xFFFFFFFF);
        g.m_280509_(fx - 1, fy - 1, fx + 1, fy + 1, th.guiAccent());

        clip(g, rx, ry, rx + s, ry + 104);
        for (PlayerNetwork.Friend f : PhoneClient.friendList) {
            if (!f.dim().equals(dim)) continue;
            // The offsets in x and z map straight to screen x and y, with +z downward; dots beyond
            // the disc are cut off by the clip.
            int px = scx + (int) Math.round((f.x() - pl.m_20185_()) * scale);
            int py = scy + (int) Math.round((f.z() - pl.m_20189_()) * scale);
            round(g, px - 3, py - 3, 7, 7, Color.HSBtoRGB((f.name().hashCode() & 0xFF) / 255f, 0.55f, 0.95f), 3);
            if (!f.track().isEmpty()) g.m_280056_(f_96547_, "♪", px + 3, py - 9, th.guiAccent(), false);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(px, py + 5, 0);
            g.m_280168_().m_85841_(0.6f, 0.6f, 1);
            g.m_280137_(f_96547_, f.name(), 0, 0, 0xFFFFFFFF);
            g.m_280168_().m_85849_();
        }
        g.m_280618_();

        // closest friends list below the disc
        int y = ry + 110;
        List<PlayerNetwork.Friend> near = new ArrayList<>(PhoneClient.friendList);
        // Friends in other dimensions sort after every friend in this one, because dist gives them
        // 1e9; the five nearest are listed.
        near.sort((a1, b) -> Double.compare(dist(a1, pl, dim), dist(b, pl, dim)));
        if (near.isEmpty()) g.m_280137_(f_96547_, tr("phone.maksplayer.share_alone"), x + w / 2, y + 10, 0xFF9AA4B8);
        for (int i = 0; i < Math.min(5, near.size()); i++) {
            PlayerNetwork.Friend f = near.get(i);
            avatar(g, f.name(), x + 8, y + 2, 14);
            g.m_280056_(f_96547_, f_96547_.m_92834_(f.name(), 70), x + 26, y, 0xFFFFFFFF, false);
            String info;
            if (f.dim().equals(dim)) {
                double fdx = f.x() - pl.m_20185_(), fdz = f.z() - pl.m_20189_();
                info = (int) Math.hypot(fdx, fdz) + "m " + arrow(fdx, fdz, pl.m_146908_());
            } else {
                // The dimension name is translated if a key exists; otherwise the part after ':'
                // is shown, so "minecraft:the_nether" becomes "the_nether".
                String dk = "phone.maksplayer.dim." + f.dim().replace(':', '.');
                info = I18n.m_118936_(dk) ? tr(dk) : f.dim().substring(f.dim().indexOf(':') + 1);
            }
            g.m_280056_(f_96547_, info, x + w - 6 - f_96547_.m_92895_(info), y, 0xFFB8C0D0, false);
            // The sublabel shows the friend's track if there is one, otherwise a no-phone note for
            // friends without a phone, and nothing else.
            String sub = f.track().isEmpty() ? (f.phone() ? "" : tr("phone.maksplayer.no_phone"))
                    : "♫ " + f.track();
            g.m_280056_(f_96547_, f_96547_.m_92834_(sub, w - 34), x + 26, y + 9,
                    f.track().isEmpty() ? 0xFF7F8898 : th.guiAccent(), false);
            y += 21;
        }
    }

    private static double dist(PlayerNetwork.Friend f, Player pl, String dim) {
        return f.dim().equals(dim) ? Math.hypot(f.x() - pl.m_20185_(), f.z() - pl.m_20189_()) : 1e9;
    }

    private static String arrow(double dx, double dz, float yaw) {
        // Turns the bearing into the player's frame, wrapped to -180..180, as the route widget
        // does.
        double rel = ((Math.toDegrees(Math.atan2(-dx, dz)) - yaw) % 360 + 540) % 360 - 180;
        String[] arrows = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};
        // The angle is rounded to the nearest 45°, and floorMod maps negative steps onto the list:
        // -90° is step -2, which becomes index 6, "←".
        return arrows[Math.floorMod(Math.round(rel / 45), 8)];
    }

    // --- alarm ---

    private void alarm(GuiGraphics g, RadioTheme th, int mx, int my) {
        header(g, tr("phone.maksplayer.app.alarm"), mx, my);
        PhoneClient.Data d = PhoneClient.data();
        int x = sx(), w = sw(), cx = x + w / 2, y = sy() + 44;

        // up buttons
        button(g, cx - 40, y, 30, 12, "▲", 0x30FFFFFF, mx, my, () -> { d.alarmHour = (d.alarmHour + 1) % 24; PhoneClient.save(); });
        button(g, cx + 10, y, 30, 12, "▲", 0x30FFFFFF, mx, my, () -> { d.alarmMinute = (d.alarmMinute + 5) % 60; PhoneClient.save(); });
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y + 18, 0);
        g.m_280168_().m_85841_(3f, 3f, 1);
        g.m_280137_(f_96547_, String.format("%02d:%02d", d.alarmHour, d.alarmMinute), 0, 0, d.alarmOn ? 0xFFFFFFFF : 0xFF8890A0);
        g.m_280168_().m_85849_();
        // Lowering adds 23 hours or 55 minutes before the modulo, so the value wraps without going
        // negative: minute 0 goes to 55 and hour 0 to 23.
        button(g, cx - 40, y + 48, 30, 12, "▼", 0x30FFFFFF, mx, my, () -> { d.alarmHour = (d.alarmHour + 23) % 24; PhoneClient.save(); });
        button(g, cx + 10, y + 48, 30, 12, "▼", 0x30FFFFFF, mx, my, () -> { d.alarmMinute = (d.alarmMinute + 55) % 60; PhoneClient.save(); });

        g.m_280137_(f_96547_, tr("phone.maksplayer.alarm_game"), cx, y + 66, 0xFF9AA4B8);

        int ay = y + 82;
        button(g, x + 10, ay, w - 20, 16, tr(d.alarmOn ? "phone.maksplayer.alarm_on" : "phone.maksplayer.alarm_off"),
                d.alarmOn ? 0xFF2FB36A : 0x40FFFFFF, mx, my, () -> { d.alarmOn = !d.alarmOn; PhoneClient.save(); });

        // alarm sound: cycles through the tracks, then back to the first one
        String name = tr("phone.maksplayer.alarm_first");
        // An empty or unmatched alarm track shows as the "first track" label.
        for (PlayerClient.Track t : PlayerClient.tracks) if (t.info().id().equals(d.alarmTrack)) name = t.title();
        button(g, x + 10, ay + 20, w - 20, 16, "♫ " + name, 0x40FFFFFF, mx, my, () -> {
            List<PlayerClient.Track> list = PlayerClient.tracks;
            if (list.isEmpty()) {
                d.alarmTrack = "";
            } else {
                int idx = -1;
                for (int i = 0; i < list.size(); i++) if (list.get(i).info().id().equals(d.alarmTrack)) idx = i;
                // Each click moves to the next track; after the last track the value returns to
                // empty. With three tracks the order is empty, track 0, track 1, track 2, empty.
                // An id that is no longer in the list gives idx -1 and so moves to track 0.
                d.alarmTrack = idx + 1 >= list.size() ? "" : list.get(idx + 1).info().id();
            }
            PhoneClient.save();
        });

        button(g, x + 10, ay + 40, w - 20, 16, tr("phone.maksplayer.alarm_test"), 0x40FFFFFF, mx, my, PhoneClient::ring);
    }

    // --- settings ---

    private void settings(GuiGraphics g, RadioTheme th, int mx, int my) {
        header(g, tr("phone.maksplayer.app.settings"), mx, my);
        // Each settings row takes 18px, and scroll moves the whole list up one row per step.
        int x = sx(), w = sw(), y = sy() + 32 - scroll * 18;
        int sw2 = w - 20;
        PhoneClient.Data d = PhoneClient.data();
        clip(g, x, sy() + 30, x + w, sy() + sh() - 4);

        button(g, x + 10, y, sw2, 15, tr("phone.maksplayer.set_color",
                Component.m_237115_(th.langKey()).getString()),
                0xFF000000 | th.accent, mx, my, () -> PlayerClient.setTheme(PlayerClient.theme() + 1));
        y += 18;
        button(g, x + 10, y, sw2, 15, tr(speaker() ? "phone.maksplayer.set_speaker_on"
                : "phone.maksplayer.set_speaker_off"), 0x40FFFFFF, mx, my, this::toggleSpeaker);
        y += 18;
        button(g, x + 10, y, sw2, 15, tr(d.dnd ? "phone.maksplayer.set_dnd_on" : "phone.maksplayer.set_dnd_off"),
                d.dnd ? 0xFF7A5AF8 : 0x40FFFFFF, mx, my, () -> { d.dnd = !d.dnd; PhoneClient.save(); });
        y += 18;
        // The modulo keeps stored tone indices inside TONES when they are read; a click moves to
        // the next tone, saves it and plays a preview.
        button(g, x + 10, y, sw2, 15, tr("phone.maksplayer.set_ringtone",
                tr("phone.maksplayer.tone." + PhoneMedia.TONES[d.ringtone % PhoneMedia.TONES.length])),
                0x40FFFFFF, mx, my, () -> { d.ringtone = (d.ringtone + 1) % PhoneMedia.TONES.length; PhoneClient.save(); PhoneClient.tone(d.ringtone, 1); });
        y += 18;
        button(g, x + 10, y, sw2, 15, tr("phone.maksplayer.set_msgtone",
                tr("phone.maksplayer.tone." + PhoneMedia.TONES[d.msgTone % PhoneMedia.TONES.length])),
                0x40FFFFFF, mx, my, () -> { d.msgTone = (d.msgTone + 1) % PhoneMedia.TONES.length; PhoneClient.save(); PhoneClient.tone(d.msgTone, 1); });
        y += 18;
        button(g, x + 10, y, sw2, 15, tr(DiscordStatus.enabled() ? "phone.maksplayer.set_discord_on"
                : "phone.maksplayer.set_discord_off"), 0x40FFFFFF, mx, my, DiscordStatus::toggle);
        y += 18;
        int pin = pinOf();
        button(g, x + 10, y, sw2, 15, tr(pin != 0 ? "phone.maksplayer.pin_remove" : "phone.maksplayer.pin_add"),
                pin != 0 ? 0xFF2FB36A : 0x40FFFFFF, mx, my, () -> {
            // Removing the PIN sends control code 11 with a value of 0 and deletes the tag
            // locally; adding one goes to the keypad with an empty entry.
            if (pinOf() != 0) {
                PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.Control(RadioSource.phoneKey(f_96541_.f_91074_),
                        11, List.of(), 0, false));
                RadioSource.phoneStack(f_96541_.f_91074_).m_41784_().m_128473_("Pin");
                toast("phone.maksplayer.pin_removed");
            } else {
                pinEntry = "";
                go(Page.SET_PIN);
            }
        });
        y += 18;
        // dock size, saved in the client data
        int sizePercent = Math.round(d.dockScale * 100);
        g.m_280056_(f_96547_, tr("phone.maksplayer.dock_size", sizePercent), x + 12, y + 4, 0xFFFFFFFF, false);
        // Each step is 0.1, rounded to one decimal and kept within 0.4..1.5. From 0.95, minus
        // gives 0.85, then 8.5 rounds to 9, so the result is 0.9.
        button(g, x + sw2 - 26, y, 16, 15, "−", 0x40FFFFFF, mx, my,
                () -> { d.dockScale = Math.max(0.40f, Math.round((d.dockScale - 0.10f) * 10) / 10f); PhoneClient.save(); });
        button(g, x + sw2 - 7, y, 16, 15, "+", 0x40FFFFFF, mx, my,
                () -> { d.dockScale = Math.min(1.50f, Math.round((d.dockScale + 0.10f) * 10) / 10f); PhoneClient.save(); });
        y += 18;
        button(g, x + 10, y, sw2, 15, tr(d.dockRight ? "phone.maksplayer.dock_right"
                        : "phone.maksplayer.dock_left"), 0x40FFFFFF, mx, my,
                () -> { d.dockRight = !d.dockRight; PhoneClient.save(); });
        y += 18;
        button(g, x + 10, y, sw2, 15, tr("phone.maksplayer.reset_wallpaper"), 0x40FFFFFF, mx, my, () -> {
            d.wallpaper = "";
            PhoneClient.save();
        });
        y += 22;
        var note = f_96547_.m_92923_(FormattedText.m_130775_(tr("phone.maksplayer.case_hint")
                + " " + tr("phone.maksplayer.lost_hint")), w - 16);
        for (var ln : note) {
            g.m_280364_(f_96547_, ln, x + w / 2, y, 0xFF9AA4B8);
            y += 10;
        }
        // Scrolled past the last row: the scroll comes back to where it ends at the bottom.
        if (y < sy() + sh() - 4) scroll = Math.max(0, scroll - (sy() + sh() - 4 - y) / 18);
        g.m_280618_();
    }

    // --- vinyl ---

    private void spinningRecord(GuiGraphics g, int cx, int cy, int r, RadioTheme th, double angle) {
        // disc body
        for (int dy = -r; dy <= r; dy++) {
            // Fills the disc one 1px row at a time, each row half as wide as sqrt(r² - dy²).
            int dx = (int) Math.sqrt(r * r - dy * dy);
            g.m_280509_(cx - dx, cy + dy, cx + dx, cy + dy + 1, 0xFF15161A);
        }
        // grooves
        for (int gr = r - 3; gr > 10; gr -= 4) ring(g, cx, cy, gr, 0xFF24262C);
        // label
        int lr = 9;
        // The label is a solid disc of radius 9 in the theme colour; grooves are drawn only at
        // radii above 10, so they stay outside it. With r = 34 they fall at 31, 27, 23, 19, 15 and
        // 11.
        for (int dy = -lr; dy <= lr; dy++) {
            int dx = (int) Math.sqrt(lr * lr - dy * dy);
            g.m_280509_(cx - dx, cy + dy, cx + dx, cy + dy + 1, 0xFF000000 | th.accent);
        }
        // spin mark
        double rad = Math.toRadians(angle);
        // The rotating mark is a line of pixels from radius 11 to r - 2 at the given angle.
        for (int i = 11; i < r - 1; i++) {
            int px = cx + (int) Math.round(Math.cos(rad) * i), py = cy + (int) Math.round(Math.sin(rad) * i);
            g.m_280509_(px, py, px + 1, py + 1, 0x70FFFFFF);
        }
        g.m_280509_(cx - 1, cy - 1, cx + 1, cy + 1, 0xFF000000);
    }

    private static void ring(GuiGraphics g, int cx, int cy, int r, int color) {
        // Uses 6r points, close to the 2πr ≈ 6.28r pixels of the circumference, so the ring is
        // drawn with few gaps.
        int steps = r * 6;
        for (int i = 0; i < steps; i++) {
            double a = Math.PI * 2 * i / steps;
            int px = cx + (int) Math.round(Math.cos(a) * r), py = cy + (int) Math.round(Math.sin(a) * r);
            g.m_280509_(px, py, px + 1, py + 1, color);
        }
    }

    /** Rounded rectangle built from horizontal spans, without anti-aliasing. */
    static void round(GuiGraphics g, int x, int y, int w, int h, int color, int radius) {
        // The radius is limited to half the shorter side, so a 20x10 box can round its corners by
        // at most 5px.
        int r = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        g.m_280509_(x + r, y, x + w - r, y + h, color);
        for (int i = 0; i < r; i++) {
            double dy = r - i - 0.5;
            // For each corner row i, inset is how far the curve pulls in at that row's centre (dy
            // = r - i - 0.5). With r = 4 the insets are 2, 1, 0 and 0.
            int inset = r - (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
            g.m_280509_(x + inset, y + i, x + r, y + i + 1, color);
            g.m_280509_(x + w - r, y + i, x + w - inset, y + i + 1, color);
            g.m_280509_(x + inset, y + h - 1 - i, x + r, y + h - i, color);
            g.m_280509_(x + w - r, y + h - 1 - i, x + w - inset, y + h - i, color);
        }
        // The side strips fill between the corner rows; together with the central column they
        // complete the shape.
        g.m_280509_(x, y + r, x + r, y + h - r, color);
        g.m_280509_(x + w - r, y + r, x + w, y + h - r, color);
    }
}
