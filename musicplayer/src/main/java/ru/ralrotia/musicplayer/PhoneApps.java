/*
 * Builds the phone's separate apps from one abstract base, and create turns an app id into a new
 * instance of the matching app, or null for an unknown id. The base supplies input handlers that
 * do nothing by default, a content box taken from the screen's bounds, and small text and card
 * drawing helpers. Each app draws a whole frame in render and registers its buttons and tap areas,
 * with their callbacks, during that same pass. Apps that show server data (feed, weather,
 * villages, scores) send a request at most once per interval from render and draw whatever
 * PhoneClient holds at the time, so a reply only appears on a later frame. Edit boxes are made
 * only in init, and apps call s.rebuild() after switching into or out of an editing mode.
 */
package ru.ralrotia.musicplayer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;

import org.lwjgl.glfw.GLFW;

/** Phone applications; {@link #create} maps an app id to its app. */
abstract class PhoneApps {

    PhoneScreen s;
    /**
     * Scroll position used by the base wheel handler and by the apps. Maps, Notes and Village
     * treat it as the first visible row index, and Feed treats it as a post offset in steps of
     * ten. Only the lower bound is kept here; each app clamps the upper end itself.
     */
    int scroll;

    /**
     * Key that create uses to pick this app and that forms its translation keys. For example
     * "calc" gives the title key phone.maksplayer.app.calc.
     */
    abstract String id();
    String title() { return PhoneClient.tr("phone.maksplayer.app." + id()); }

    /** Called on (re)build — recreate widgets here. */
    void init() {}
    /**
     * Draws one frame, where mx and my are the cursor position. Feed, Weather, Village, Shazam and
     * Timer compare time against stored millisecond values to throttle requests or run animations.
     */
    abstract void render(GuiGraphics g, int mx, int my, long time);
    /**
     * Simple key hook; returning true reports that the key was used.
     */
    boolean key(int keyCode) { return false; }
    /**
     * Default wheel handling moves one row per notch. At scroll 3, y = 1 gives 2 and y = -1 gives
     * 4, and Math.max stops it at 0. There is no upper limit here.
     */
    void scroll(double y) { scroll = Math.max(0, scroll - (int) Math.signum(y)); }
    boolean mouseClicked(double mx, double my, int button) { return false; }
    boolean mouseReleased(double mx, double my, int button) { return false; }
    boolean mouseDragged(double mx, double my, int button) { return false; }
    void mouseMoved(double mx, double my) {}
    boolean scrollAt(double mx, double my, double amount) { return false; }
    /**
     * Drops the scan code and modifiers and forwards only the key code. An app that needs those
     * values must override this method rather than key.
     */
    boolean keyFull(int keyCode, int scanCode, int modifiers) { return key(keyCode); }
    boolean keyReleased(int keyCode, int scanCode, int modifiers) { return false; }
    boolean charTyped(char c, int modifiers) { return false; }

    /** Software "back" from the phone's Back button. Returns true if consumed. */
    boolean back() { return false; }

    // ---- helpers ----

    Font font() { return Minecraft.m_91087_().f_91062_; }
    LocalPlayer me() { return Minecraft.m_91087_().f_91074_; }
    /**
     * x, y, w and h give the app's content box. y() starts 30 below the screen top and h() is 44
     * less than the screen height, so content ends 14 above the screen's bottom. Several apps use
     * y() + h() + 8 as a clip bottom, which is 6 above that bottom.
     */
    int x() { return s.sx(); }
    int y() { return s.sy() + 30; }
    int w() { return s.sw(); }
    int h() { return s.sh() - 44; }

    /**
     * Static shortcut so that static helpers such as Feed.ago and Weather.minutes can translate
     * without an app instance.
     */
    static String tr(String key, Object... args) {
        return PhoneClient.tr(key, args);
    }

    /**
     * Draws left-aligned text at x, y; the false argument turns off the drop shadow.
     */
    void text(GuiGraphics g, String s, int x, int y, int color) {
        g.m_280056_(font(), s, x, y, color, false);
    }

    /**
     * Always centres on the middle of the content box; use big with scale 1 to centre on another
     * point.
     */
    void center(GuiGraphics g, String s, int y, int color) {
        g.m_280137_(font(), s, x() + w() / 2, y, color);
    }

    /** Big scaled centered text. */
    void big(GuiGraphics g, String s, int cx, int y, float scale, int color) {
        // The pose is pushed before the translate and scale and popped afterwards, so the
        // transform affects only this string. Drawing at 0,0 after translating makes the scale
        // grow the text around (cx, y) rather than also scaling its position.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280137_(font(), s, 0, 0, color);
        g.m_280168_().m_85849_();
    }

    /** Word-wrapped text, returns the y after the last line. */
    int wrap(GuiGraphics g, String s, int x, int y, int width, int color) {
        for (FormattedCharSequence seq : font().m_92923_(FormattedText.m_130775_(s), width)) {
            g.m_280649_(font(), seq, x, y, color, false);
            y += 10;
        }
        return y;
    }

    /** Rounded card background. */
    void card(GuiGraphics g, int x, int y, int w, int h) {
        // Translucent white rounded rectangle with radius 8. Feed and Village draw it after a
        // post's contents, once the height is known, so it lies over them as a tint.
        PhoneScreen.round(g, x, y, w, h, 0x38FFFFFF, 8);
    }

    /**
     * Every call builds a new instance, so nothing is kept between two creates for the same id. An
     * unknown id returns null, which callers must handle. The browser id gives the full browser
     * only when a mod with id mcef is loaded.
     */
    static PhoneApps create(String id) {
        return switch (id) {
            case "browser" -> ModList.get().isLoaded("mcef") ? new PhoneBrowser() : new NoBrowser();
            case "feed" -> new Feed();
            case "maps" -> new Maps();
            case "compass" -> new Compass();
            case "weather" -> new Weather();
            case "calendar" -> new Calendar();
            case "timer" -> new Timer();
            case "notes" -> new Notes();
            case "calc" -> new Calc();
            case "flashlight" -> new Flashlight();
            case "shazam" -> new Shazam();
            case "tv" -> new Tv();
            case "tuner" -> new Tuner();
            case "village" -> new Village();
            case "games" -> new Games();
            default -> null;
        };
    }

    // =====================================================================

    /** Shown instead of the browser when MCEF is not installed. */
    static final class NoBrowser extends PhoneApps {
        @Override String id() { return "browser"; }
        /**
         * Fixed screen with the browser icon and a wrapped warning, and no input handling.
         */
        @Override void render(GuiGraphics g, int mx, int my, long t) {
            PhoneScreen.icon(g, "browser", x() + w() / 2 - 24, y() + 10, 48);
            wrap(g, tr("phone.maksplayer.browser_missing"), x() + 10, y() + 70, w() - 20, 0xFFFFC07A);
        }
    }

    // =================================================================
    // MaksFeed
    // =================================================================
    static final class Feed extends PhoneApps {
        int mode; // 0 feed, 1 composing, 2 photo picker
        /**
         * File name of the photo chosen in the picker, or null. It is passed to
         * PhoneClient.postFeed and cleared after a successful publish.
         */
        String photo;
        EditBox caption;
        EditBox comment;
        /**
         * Id of the post whose comment bar is open, or -1 when none is open. This is kept apart
         * from mode. While it is 0 or more, init builds the comment box and render draws the send
         * bar.
         */
        int commentOn = -1;
        /**
         * Time of the last feed request, in render's time units. Actions reset it to 0, so once
         * time is past 4000 the next frame requests again and the change shows without waiting.
         */
        long asked;

        @Override String id() { return "feed"; }

        @Override
        void init() {
            // Only one edit box exists at a time: the caption box in compose mode, or the comment
            // box when a post is being answered. Their limits are 200 and 150 characters.
            if (mode == 1) {
                // The caption box sits 40 above the content bottom, which leaves room below it for
                // the publish button that compose draws.
                caption = s.widget(new EditBox(font(), x() + 6, y() + h() - 40, w() - 12, 16, Component.m_237119_()));
                caption.m_94199_(200);
                s.focus(caption);
            } else if (commentOn >= 0) {
                comment = s.widget(new EditBox(font(), x() + 6, y() + h() - 20, w() - 34, 16, Component.m_237119_()));
                comment.m_94199_(150);
                s.focus(comment);
            }
        }

        @Override
        boolean back() {
            // Back unwinds one level, from compose, picker or an open comment bar to the plain
            // feed. Only on the plain feed does it return false and leave Back to the caller.
            if (mode != 0 || commentOn >= 0) {
                mode = 0;
                commentOn = -1;
                s.rebuild();
                return true;
            }
            return false;
        }

        @Override
        boolean key(int keyCode) {
            // Enter or keypad Enter publishes while composing, or sends while a comment bar is
            // open. comment is checked for null because only init creates it.
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                if (mode == 1) { publish(); return true; }
                if (commentOn >= 0 && comment != null) { sendComment(); return true; }
            }
            return false;
        }

        void publish() {
            // A post needs a photo or a non-blank caption. With neither, nothing is sent and the
            // composer stays open.
            String text = caption == null ? "" : caption.m_94155_().strip();
            if (photo != null || !text.isEmpty()) {
                PhoneClient.postFeed(text, photo);
                mode = 0;
                photo = null;
                s.toastKey("phone.maksplayer.feed_posted");
                s.rebuild();
                asked = 0;
            }
        }

        void sendComment() {
            // Blank comment text is not sent, but the bar still closes and the feed refreshes.
            String text = comment.m_94155_().strip();
            if (!text.isEmpty()) {
                // Action 1 carries the comment text for post commentOn. The like button sends
                // action 0 and the delete button sends action 2, each with an empty string.
                PhoneClient.request(new PlayerNetwork.FeedAct(1, commentOn, text));
            }
            commentOn = -1;
            s.rebuild();
            asked = 0;
        }

        @Override
        void render(GuiGraphics g, int mx, int my, long time) {
            // Compose and picker modes draw their own screens and skip the feed request and the
            // post list.
            if (mode == 1) { compose(g, mx, my); return; }
            if (mode == 2) { pick(g, mx, my); return; }

            // Refreshes the current page at most once every 4000 ms. scroll is the post offset, so
            // the third page requests offset 20.
            if (time - asked > 4000) {
                asked = time;
                PhoneClient.requestFeed(scroll);
            }
            // "new post" button in the top strip (next to the title)
            s.button(g, x() + w() - 24, s.sy() + 13, 20, 13, "+", 0xFFFF6E5A, mx, my, () -> {
                // Opening the composer clears any earlier photo, so a new post starts empty.
                mode = 1;
                photo = null;
                s.rebuild();
            });

            int y = y();
            // bottom is 8 past the end of the content box. Posts are laid out until one would
            // start below it, and the clip hides the overflow of the last one.
            int bottom = y() + h() + 8;
            // The empty message is drawn before the clip is set; with no posts the loop below
            // draws nothing.
            if (PhoneClient.feed.isEmpty()) {
                wrap(g, tr("phone.maksplayer.feed_empty"), x() + 10, y + 20, w() - 20, 0xFF9AA4B8);
            }
            PhoneScreen.clip(g, x(), y(), x() + w(), bottom);
            for (String json : PhoneClient.feed) {
                // Stops at the first post that would start below the clip; later posts on the page
                // are not parsed or drawn.
                if (y > bottom) break;
                JsonObject post;
                // A post that is not valid JSON is skipped. Fields are then read without checks,
                // so each post must carry id, author, time, photo, caption, liked, likes and
                // comments.
                try {
                    post = JsonParser.parseString(json).getAsJsonObject();
                } catch (RuntimeException e) {
                    continue;
                }
                int id = post.get("id").getAsInt();
                String author = post.get("author").getAsString();
                int px = x() + 4;
                int pw = w() - 8;
                // start keeps the post's top so that the card behind it can be sized after
                // everything inside has been laid out.
                int start = y;
                y += 4;
                s.avatar(g, author, px + 4, y, 12);
                text(g, author, px + 20, y + 2, 0xFFFFFFFF);
                String when = ago(post.get("time").getAsLong());
                // Right-aligned by subtracting the string's pixel width from the card's inner
                // right edge.
                text(g, when, px + pw - 4 - font().m_92895_(when), y + 2, 0xFF7F8898);
                y += 16;

                if (post.get("photo").getAsBoolean()) {
                    PhoneClient.Tex tex = PhoneClient.feedTexture(id);
                    // Without a texture the placeholder keeps a 16:9 box, so width 120 gives
                    // height 67. With a texture the height follows the image's aspect ratio,
                    // capped at 110: a 640×480 image at width 120 gives 90.
                    int ph = (pw - 8) * 9 / 16;
                    if (tex != null) {
                        ph = Math.min(110, (int) ((float) (pw - 8) / tex.w() * tex.h()));
                        g.m_280411_(tex.rl(), px + 4, y, pw - 8, ph, 0, 0, tex.w(), tex.h(), tex.w(), tex.h());
                    } else {
                        g.m_280509_(px + 4, y, px + pw - 4, y + ph, 0xFF20242C);
                        center(g, "…", y + ph / 2 - 4, 0xFF9AA4B8);
                    }
                    y += ph + 3;
                }
                String text = post.get("caption").getAsString();
                if (!text.isEmpty()) {
                    // wrap returns the y below the caption, so the buttons follow it directly.
                    y = wrap(g, text, px + 4, y + 1, pw - 8, 0xFFE6E9F0);
                }

                // like / comment / delete
                boolean liked = post.get("liked").getAsBoolean();
                // The button shows a filled or hollow heart with the count, red only when liked.
                // Pressing it sends action 0 and clears asked, so the new count is fetched.
                int likes = post.get("likes").getAsInt();
                s.button(g, px + 4, y + 2, 34, 12, (liked ? "♥ " : "♡ ") + likes,
                        liked ? 0xFFE5484D : 0x30FFFFFF, mx, my, () -> {
                    PhoneClient.request(new PlayerNetwork.FeedAct(0, id, ""));
                    asked = 0;
                });
                // Opening a comment bar needs a rebuild so that init can create the comment box
                // for this post.
                s.button(g, px + 42, y + 2, 20, 12, "✎", 0x30FFFFFF, mx, my, () -> {
                    commentOn = id;
                    s.rebuild();
                });
                // The delete button appears only on posts whose author string equals the local
                // player's profile name.
                if (author.equals(me().m_36316_().getName())) {
                    s.button(g, px + pw - 20, y + 2, 16, 12, "✖", 0x30FFFFFF, mx, my, () -> {
                        PhoneClient.request(new PlayerNetwork.FeedAct(2, id, ""));
                        asked = 0;
                    });
                }
                y += 16;
                JsonArray comments = post.getAsJsonArray("comments");
                // Each comment wraps as one block. The name sits between §b and §r formatting
                // codes, which colour it and then reset for the text.
                for (JsonElement comment : comments) {
                    JsonObject c = comment.getAsJsonObject();
                    y = wrap(g, "§b" + c.get("who").getAsString() + "§r " + c.get("text").getAsString(),
                            px + 4, y, pw - 8, 0xFFC8CED8);
                }
                y += 3;
                // The card is drawn after the contents, with its height measured from start, so it
                // lies over the post as a translucent layer.
                card(g, px, start, pw, y - start);
                y += 4;
            }
            g.m_280618_();

            // The page indicator shows only when there is more than one page. A feedTotal of 25
            // gives (25+9)/10 = 3 pages, and feedOffset 10 shows 2/3. It reads
            // PhoneClient.feedOffset, not scroll.
            if (PhoneClient.feedTotal > 10) {
                center(g, PhoneClient.feedOffset / 10 + 1 + "/" + ((PhoneClient.feedTotal + 9) / 10) + "  ▲▼",
                        s.sy() + s.sh() - 12, 0xFF7F8898);
            }
            // The comment bar is a dark strip from 24 above the content end to 8 past it, lying
            // under the comment box that init built; its send button runs sendComment.
            if (commentOn >= 0) {
                g.m_280509_(x(), y() + h() - 24, x() + w(), y() + h() + 8, 0xF0101418);
                s.button(g, x() + w() - 24, y() + h() - 20, 18, 16, "➤", 0xFFFF6E5A, mx, my,
                        this::sendComment);
            }
        }

        @Override
        void scroll(double y) {
            // The wheel moves whole pages of ten posts, and pages is the last page index (25 posts
            // give 2). Scrolling down (y = -1) from offset 10 moves to offset 20. Past either end,
            // the clamp leaves next unchanged.
            int pages = Math.max(0, (PhoneClient.feedTotal + 9) / 10 - 1);
            int next = Math.max(0, Math.min(pages, scroll / 10 - (int) Math.signum(y)));
            // Only a real page change resets asked, so turning the wheel at either end sends no
            // extra request.
            if (next * 10 != scroll) {
                scroll = next * 10;
                asked = 0;
            }
        }

        void compose(GuiGraphics g, int mx, int my) {
            int px = x() + 6;
            int pw = w() - 12;
            int y = y();
            text(g, tr("phone.maksplayer.feed_new_post"), px, y, 0xFFFFFFFF);
            y += 12;
            // The photo slot is 16:9 of the inner width, and a tap anywhere on it opens the picker
            // (mode 2).
            int ph = pw * 9 / 16;
            // The texture is looked up by the photo's file name on every frame. A null result
            // shows the pick prompt in its place.
            PhoneClient.Tex tex = photo == null ? null : PhoneClient.texture(photo);
            if (tex != null) {
                g.m_280411_(tex.rl(), px, y, pw, ph, 0, 0, tex.w(), tex.h(), tex.w(), tex.h());
            } else {
                PhoneScreen.round(g, px, y, pw, ph, 0x30FFFFFF, 6);
                center(g, tr("phone.maksplayer.feed_pick_photo"), y + ph / 2 - 4, 0xFF9AA4B8);
            }
            s.hit(px, y, pw, ph, () -> {
                mode = 2;
                s.rebuild();
            });
            // The caption label sits 12 above the caption box made in init, and the publish button
            // sits 4 below that box.
            text(g, tr("phone.maksplayer.feed_caption"), px, y() + h() - 52, 0xFF9AA4B8);
            s.button(g, px, y() + h() - 20, pw, 16, tr("phone.maksplayer.feed_publish"), 0xFFFF6E5A,
                    mx, my, this::publish);
        }

        void pick(GuiGraphics g, int mx, int my) {
            List<Path> photos = PhoneClient.photos();
            // Three columns of 4:3 cells show at most 3 × 6 = 18 photos, with no scrolling. With
            // w() = 152 each cell is 48 wide (45 drawn plus a 3 pixel gap) and 36 high.
            int cols = 3;
            int cw = (w() - 8) / cols;
            int ch = cw * 3 / 4;
            for (int i = 0; i < Math.min(photos.size(), 3 * 6); i++) {
                int cx = x() + 4 + (i % cols) * cw;
                int cy = y() + (i / cols) * (ch + 3);
                // Only the file name is kept. It is the texture key and also the value that
                // publish later passes to postFeed.
                String name = photos.get(i).getFileName().toString();
                PhoneClient.Tex tex = PhoneClient.texture(name);
                g.m_280509_(cx, cy, cx + cw - 3, cy + ch, 0xFF20242C);
                if (tex != null) {
                    g.m_280411_(tex.rl(), cx, cy, cw - 3, ch, 0, 0, tex.w(), tex.h(), tex.w(), tex.h());
                }
                // Choosing a photo returns to the composer with that photo set, and rebuilds so
                // that the caption box is created again.
                s.hit(cx, cy, cw - 3, ch, () -> {
                    photo = name;
                    mode = 1;
                    s.rebuild();
                });
            }
            if (photos.isEmpty()) {
                wrap(g, tr("phone.maksplayer.no_photos"), x() + 10, y() + 20, w() - 20, 0xFF9AA4B8);
            }
        }

        static String ago(long millis) {
            // Seconds since the timestamp, floored at 0, so a time slightly in the future reads as
            // now. 7200 s is at least an hour and under a day, so it gives the hour key with 2;
            // anything from 86400 s up is counted in days.
            long s = Math.max(0, (System.currentTimeMillis() - millis) / 1000);
            if (s < 60) return tr("phone.maksplayer.ago_now");
            if (s < 3600) return tr("phone.maksplayer.ago_min", s / 60);
            if (s < 86400) return tr("phone.maksplayer.ago_hour", s / 3600);
            return tr("phone.maksplayer.ago_day", s / 86400);
        }
    }

    // =================================================================
    // MaksMaps — manual waypoints
    // =================================================================
    static final class Maps extends PhoneApps {
        /**
         * Waypoint open in the rename view, or null for the list. While it is set, init builds the
         * name box and render shows save and delete in place of the list.
         */
        PhoneClient.Waypoint editing;
        EditBox name;

        @Override String id() { return "maps"; }

        @Override
        void init() {
            if (editing != null) {
                name = s.widget(new EditBox(font(), x() + 8, y() + 20, w() - 16, 16, Component.m_237119_()));
                // Names are limited to 24 characters, and the box starts with the current name.
                name.m_94199_(24);
                name.m_94144_(editing.name);
                s.focus(name);
            }
        }

        @Override
        boolean back() {
            // Back goes through rename, so leaving the editor with a valid new name keeps that
            // name.
            if (editing != null) { rename(); return true; }
            return false;
        }

        @Override
        boolean key(int keyCode) {
            if (editing != null && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
                rename();
                return true;
            }
            return false;
        }

        void rename() {
            // The new name is kept only if it is not blank and no other waypoint already has it;
            // otherwise the old name stays. Either way the editor closes.
            String value = name == null ? "" : name.m_94155_().strip();
            if (!value.isEmpty() && PhoneClient.waypoints().stream()
                    .noneMatch(w -> w != editing && w.name.equals(value))) {
                // If the renamed waypoint is the navigation target, navigate is called again with
                // it after the name changes, so the target is set afresh under the new name.
                boolean wasActive = PhoneClient.activeWaypoint() == editing;
                editing.name = value;
                if (wasActive) PhoneClient.navigate(editing);
                PhoneClient.save();
            }
            editing = null;
            s.rebuild();
        }

        @Override
        void render(GuiGraphics g, int mx, int my, long time) {
            if (editing != null) {
                text(g, tr("phone.maksplayer.wp_rename"), x() + 8, y() + 6, 0xFF9AA4B8);
                s.button(g, x() + 8, y() + 42, w() - 16, 16, tr("phone.maksplayer.save"), 0xFF2FB36A,
                        mx, my, this::rename);
                s.button(g, x() + 8, y() + 62, w() - 16, 16, tr("phone.maksplayer.delete"), 0xFFE5484D,
                        mx, my, () -> {
                    // Navigation is stopped before the waypoint is removed, so the active target
                    // never refers to a deleted waypoint.
                    if (PhoneClient.activeWaypoint() == editing) PhoneClient.navigate(null);
                    PhoneClient.waypoints().remove(editing);
                    PhoneClient.save();
                    editing = null;
                    s.rebuild();
                });
                return;
            }

            LocalPlayer player = me();
            // Dimension id of the player's level. It is compared with each waypoint's dim to
            // choose between an arrow with a distance and a dimension name.
            String dim = player.m_9236_().m_46472_().m_135782_().toString();
            // A new waypoint takes the default name and the player's block coordinates at the
            // moment of the tap, then opens straight in the rename view.
            s.button(g, x() + 6, y(), w() - 12, 16, "+ " + tr("phone.maksplayer.wp_add"), 0xFF2FB36A,
                    mx, my, () -> {
                editing = PhoneClient.addWaypoint(tr("phone.maksplayer.wp_default"), dim,
                        player.m_146903_(), player.m_146904_(), player.m_146907_());
                s.rebuild();
            });

            List<PhoneClient.Waypoint> list = PhoneClient.waypoints();
            PhoneClient.Waypoint active = PhoneClient.activeWaypoint();
            // Eight rows fit, and scroll is clamped so the last page is full: with 10 waypoints it
            // can reach 2, which shows items 2 to 9.
            int rows = 8;
            scroll = Math.min(scroll, Math.max(0, list.size() - rows));
            int y = y() + 22;
            if (list.isEmpty()) {
                wrap(g, tr("phone.maksplayer.wp_empty"), x() + 10, y + 10, w() - 20, 0xFF9AA4B8);
            }
            for (int i = scroll; i < Math.min(list.size(), scroll + rows); i++) {
                PhoneClient.Waypoint waypoint = list.get(i);
                boolean activeRow = waypoint == active;
                int px = x() + 4;
                int pw = w() - 8;
                PhoneScreen.round(g, px, y, pw, 24, activeRow ? 0x602FB36A : 0x30FFFFFF, 7);

                String distance;
                if (waypoint.dim.equals(dim)) {
                    // Offsets are measured to the centre of the block (+0.5). atan2(-dx, dz) gives
                    // the bearing in the same degrees as the player's yaw, where 0 faces +z.
                    double dx = waypoint.x + 0.5 - player.m_20185_();
                    double dz = waypoint.z + 0.5 - player.m_20189_();
                    double angle = Math.toDegrees(Math.atan2(-dx, dz));
                    // Wraps the bearing minus the yaw into -180 to 180. A bearing of 170 and a yaw
                    // of -170 give 340, and then (340 + 540) % 360 - 180 = -20.
                    double diff = Math.toRadians(((angle - player.m_146908_()) % 360 + 540) % 360 - 180);
                    PhoneClient.arrow(g, px + 10, y + 12, diff, activeRow ? 0xFF4CE08A : 0xFFFFFFFF);
                    // Distance is horizontal only and truncated to whole metres; Y is ignored.
                    distance = (int) Math.sqrt(dx * dx + dz * dz) + "m";
                } else {
                    distance = PhoneClient.dimName(waypoint.dim);
                }
                // The name is trimmed to leave 70 pixels for the two buttons on the right.
                text(g, font().m_92834_(waypoint.name, pw - 70), px + 20, y + 3, 0xFFFFFFFF);
                text(g, waypoint.x + " " + waypoint.y + " " + waypoint.z + " · " + distance,
                        px + 20, y + 13, 0xFF9AA4B8);
                // The play button makes this waypoint the target. On the active row it shows a
                // stop sign and clears navigation instead.
                s.button(g, px + pw - 38, y + 5, 16, 14, activeRow ? "■" : "▶",
                        activeRow ? 0xFFE5484D : 0xFF2FB36A, mx, my,
                        () -> PhoneClient.navigate(activeRow ? null : waypoint));
                s.button(g, px + pw - 20, y + 5, 16, 14, "✎", 0x40FFFFFF, mx, my, () -> {
                    editing = waypoint;
                    s.rebuild();
                });
                y += 27;
            }
        }
    }

    // =================================================================
    // Compass
    // =================================================================
    static final class Compass extends PhoneApps {
        @Override String id() { return "compass"; }

        @Override
        void render(GuiGraphics g, int mx, int my, long time) {
            LocalPlayer player = me();
            int cx = x() + w() / 2;
            int cy = y() + 56;
            // The dial is a disc of radius 48 inside a dark ring of radius 52, centred 56 below
            // the top of the content.
            int radius = 48;
            PhoneScreen.round(g, cx - radius - 4, cy - radius - 4, (radius + 4) * 2, (radius + 4) * 2,
                    0x40000000, radius + 4);
            PhoneScreen.round(g, cx - radius, cy - radius, radius * 2, radius * 2, 0xFF1A1F28, radius);

            // Letters and ticks are placed at their own angle minus the yaw, measured clockwise
            // from straight up. At yaw 0 the S label (index 0) is on top, and at yaw 90 W (index
            // 1) is, so the top label names the way the player faces.
            double yaw = Math.toRadians(player.m_146908_());
            // cardinal directions rotate opposite to the yaw
            String[] dirs = {"S", "W", "N", "E"};
            for (int i = 0; i < 4; i++) {
                double a = Math.toRadians(i * 90.0) - yaw;
                int lx = cx + (int) Math.round(Math.sin(a) * (radius - 9));
                int ly = cy - (int) Math.round(Math.cos(a) * (radius - 9));
                g.m_280137_(font(), dirs[i], lx, ly - 4, dirs[i].equals("N") ? 0xFFFF5A5A : 0xFFFFFFFF);
            }
            for (int i = 0; i < 36; i++) {
                double a = Math.toRadians(i * 10.0) - yaw;
                // A tick every 10 degrees: none at multiples of 90 where the letters stand, 5
                // pixels long at the other multiples of 30, and 3 elsewhere. Each tick is drawn as
                // single pixels stepping inward from the rim.
                int ticklen = i % 9 == 0 ? 0 : (i % 3 == 0 ? 5 : 3);
                if (ticklen == 0) continue;
                for (int t = 0; t < ticklen; t++) {
                    int px = cx + (int) Math.round(Math.sin(a) * (radius - 2 - t));
                    int py = cy - (int) Math.round(Math.cos(a) * (radius - 2 - t));
                    g.m_280509_(px, py, px + 1, py + 1, 0xFF7F8898);
                }
            }
            // The red arrow at the top stays fixed and marks the facing direction; only the dial
            // turns.
            PhoneClient.arrow(g, cx, cy - 20, 0, 0xFFFF5A5A);

            String direction = tr("phone.maksplayer.dir." + player.m_6350_().m_7912_());
            // Heading in degrees is yaw + 180, rounded and wrapped into 0 to 359, so yaw 0 reads
            // 180 and yaw -90 reads 90.
            int degree = Math.floorMod(Math.round(player.m_146908_() + 180), 360);
            big(g, degree + "° " + direction, cx, cy - 4, 1.0f, 0xFFFFFFFF);

            // details
            int dy = cy + radius + 10;
            BlockPos pos = player.m_20183_();
            card(g, x() + 6, dy, w() - 12, 70);
            text(g, "X " + pos.m_123341_() + "  Y " + pos.m_123342_() + "  Z " + pos.m_123343_(), x() + 12, dy + 5,
                    0xFFFFFFFF);
            // The biome name comes from the translation key biome.<namespace>.<path>. A biome
            // without a registry key shows ?.
            String biome = player.m_9236_().m_204166_(pos).m_203543_()
                    .map(key -> I18n.m_118938_("biome." + key.m_135782_().m_135827_() + "."
                            + key.m_135782_().m_135815_()))
                    .orElse("?");
            text(g, tr("phone.maksplayer.biome") + ": " + font().m_92834_(biome, w() - 60),
                    x() + 12, dy + 17, 0xFFB8C0D0);
            // Height is shown relative to sea = 63. At y 50 it reads depth 13 and at y 80 height
            // 17, while y 63 itself reads height 0.
            int sea = 63;
            text(g, pos.m_123342_() < sea ? tr("phone.maksplayer.depth", sea - pos.m_123342_())
                            : tr("phone.maksplayer.height", pos.m_123342_() - sea),
                    x() + 12, dy + 29, 0xFFB8C0D0);
            // Light below 8 turns the line amber and adds a warning sign.
            int light = player.m_9236_().m_46803_(pos);
            text(g, tr("phone.maksplayer.light", light) + (light < 8 ? " ⚠" : ""), x() + 12, dy + 41,
                    light < 8 ? 0xFFFFB14A : 0xFFB8C0D0);
            text(g, PhoneClient.dimName(player.m_9236_().m_46472_().m_135782_().toString()),
                    x() + 12, dy + 53, 0xFF7F8898);
        }
    }

    // =================================================================
    // Weather
    // =================================================================
    static final class Weather extends PhoneApps {
        /**
         * Time of the last weather request, compared with render's time so that at most one
         * request is sent every 3000 ms.
         */
        long asked;

        @Override String id() { return "weather"; }

        @Override
        void render(GuiGraphics g, int mx, int my, long time) {
            if (time - asked > 3000) {
                asked = time;
                PhoneClient.request(new PlayerNetwork.WeatherReq());
            }
            Level level = me().m_9236_();
            boolean thunder = level.m_46470_();
            boolean rain = level.m_46471_();
            // Time of day in 0 to 23999, with floorMod keeping it non-negative. Night is 12501 to
            // 23499 inclusive.
            long day = Math.floorMod(level.m_46468_(), 24000L);
            boolean night = day > 12500 && day < 23500;

            int cx = x() + w() / 2;
            int y = y() + 6;
            // The icon and label follow the client's own level in the order thunder, rain, night,
            // clear, while the card below uses the server snapshot.
            big(g, thunder ? "⚡" : rain ? "☂" : night ? "☾" : "☀", cx, y, 4.0f,
                    thunder ? 0xFFFFE066 : rain ? 0xFF8EC9FF : night ? 0xFFE0E6FF : 0xFFFFD24A);
            y += 40;
            big(g, tr(thunder ? "phone.maksplayer.w_thunder" : rain ? "phone.maksplayer.w_rain"
                            : night ? "phone.maksplayer.w_night" : "phone.maksplayer.w_clear"),
                    cx, y, 1.3f, 0xFFFFFFFF);
            y += 18;
            center(g, FormRenderer.gameClock(level), y, 0xFFB8C0D0);
            y += 16;

            card(g, x() + 6, y, w() - 12, 74);
            PlayerNetwork.Weather snapshot = PhoneClient.weather;
            int ty = y + 6;
            // Card text shows … until the first reply, and a frozen note when the snapshot reports
            // no weather cycle. Otherwise it shows how long the current state lasts, plus a
            // thunder countdown when it is not already thundering.
            if (snapshot == null) {
                text(g, "…", x() + 12, ty, 0xFF9AA4B8);
            } else if (!snapshot.cycle()) {
                wrap(g, tr("phone.maksplayer.w_frozen"), x() + 12, ty, w() - 24, 0xFFB8C0D0);
            } else {
                String line1;
                if (snapshot.thunder()) {
                    line1 = tr("phone.maksplayer.w_thunder_ends", minutes(snapshot.thunderTime()));
                } else if (snapshot.rain()) {
                    line1 = tr("phone.maksplayer.w_rain_ends", minutes(snapshot.rainTime()));
                } else if (snapshot.clearTime() > 0) {
                    // In clear weather with clearTime above 0 the clear duration is shown; at 0
                    // the code falls back to the rain countdown from rainTime.
                    line1 = tr("phone.maksplayer.w_clear_for", minutes(snapshot.clearTime()));
                } else {
                    line1 = tr("phone.maksplayer.w_rain_in", minutes(snapshot.rainTime()));
                }
                int yy = wrap(g, line1, x() + 12, ty, w() - 24, 0xFFFFFFFF);
                if (!snapshot.thunder()) {
                    wrap(g, tr("phone.maksplayer.w_thunder_in", minutes(snapshot.thunderTime())),
                            x() + 12, yy + 2, w() - 24, 0xFFB8C0D0);
                }
            }
            // sunset / sunrise
            long toSunset = Math.floorMod(12542 - day, 24000L);
            // Both counts wrap with floorMod, so a point already passed today counts to
            // tomorrow's. At day 13000 the sunset count is 23542 ticks. Only one of the two is
            // shown, chosen by night.
            long toSunrise = Math.floorMod(23460 - day, 24000L);
            wrap(g, night ? tr("phone.maksplayer.w_sunrise_in", minutes((int) toSunrise))
                    : tr("phone.maksplayer.w_sunset_in", minutes((int) toSunset)),
                    x() + 12, y + 52, w() - 24, 0xFF9AA4B8);
        }

        /**
         * Converts ticks to text at 20 ticks per second, dropping leftover ticks. 2500 ticks are
         * 125 s and show as 2 min 5 sec, and 1100 ticks show as 55 sec.
         */
        static String minutes(int ticks) {
            int seconds = ticks / 20;
            return seconds >= 60 ? (seconds / 60) + tr("phone.maksplayer.min") + " "
                    + (seconds % 60) + tr("phone.maksplayer.sec") : seconds + tr("phone.maksplayer.sec");
        }
    }

    // =================================================================
    // Calendar
    // =================================================================
    static final class Calendar extends PhoneApps {
        /**
         * Eight moon symbols indexed by the level's moon phase; the week row wraps phase + i with
         * % 8.
         */
        static final String[] MOONS = {"●", "◕", "◑", "◔", "○", "◔", "◑", "◕"};

        @Override String id() { return "calendar"; }

        @Override
        void render(GuiGraphics g, int mx, int my, long time) {
            Level level = me().m_9236_();
            long totalTicks = level.m_46468_();
            // The day counter starts at 1: ticks 0 to 23999 are day 1, and 48000 is day 3. It
            // divides the full tick count, not a wrapped time of day.
            long day = totalTicks / 24000 + 1;
            int phase = level.m_46941_();

            int cx = x() + w() / 2;
            int y = y() + 4;
            // an old calendar sheet
            PhoneScreen.round(g, cx - 34, y, 68, 60, -1, 8);
            PhoneScreen.round(g, cx - 34, y, 68, 16, 0xFFE5484D, 8);
            g.m_280509_(cx - 34, y + 10, cx + 34, y + 16, 0xFFE5484D);
            g.m_280137_(font(), tr("phone.maksplayer.day_word"), cx, y + 4, 0xFFFFFFFF);
            big(g, String.valueOf(day), cx, y + 26, 2.4f, 0xFF20242C);

            y += 70;
            // moon
            card(g, x() + 6, y, w() - 12, 36);
            big(g, MOONS[phase], x() + 22, y + 10, 2.0f, 0xFFF4F0D0);
            text(g, tr("phone.maksplayer.moon." + phase), x() + 38, y + 8, 0xFFFFFFFF);
            // Phases left until phase 0, which the code treats as full. floorMod(-3, 8) = 5, and
            // phase 0 gives 0, which shows the full-tonight message.
            int untilFull = Math.floorMod(-phase, 8);
            text(g, untilFull == 0 ? tr("phone.maksplayer.full_tonight")
                            : tr("phone.maksplayer.full_in", untilFull),
                    x() + 38, y + 20, 0xFF9AA4B8);
            y += 42;

            // the next seven days
            int cell = (w() - 12) / 7;
            // Seven equal cells across the inner width, the first (today) tinted red. Each cell
            // shows the day number and the moon for that day.
            for (int i = 0; i < 7; i++) {
                int cx2 = x() + 6 + i * cell;
                PhoneScreen.round(g, cx2 + 1, y, cell - 2, 30, i == 0 ? 0x70E5484D : 0x30FFFFFF, 5);
                g.m_280137_(font(), String.valueOf(day + i), cx2 + cell / 2, y + 4, 0xFFFFFFFF);
                g.m_280137_(font(), MOONS[(phase + i) % 8], cx2 + cell / 2, y + 17, 0xFFF4F0D0);
            }
            y += 38;

            // part of the day
            long dayPart = Math.floorMod(totalTicks, 24000L);
            // Day parts by time of day: under 6000 is morning, under 12000 day, under 13000
            // evening and the rest night, so 12500 is evening.
            String part = dayPart < 6000 ? "morning" : dayPart < 12000 ? "day"
                    : dayPart < 13000 ? "evening" : "night";
            center(g, tr("phone.maksplayer.part." + part) + " · " + FormRenderer.gameClock(level),
                    y, 0xFFB8C0D0);
        }
    }

    // =================================================================
    // Timer / stopwatch
    // =================================================================
    static final class Timer extends PhoneApps {
        /**
         * Only picks which tab is shown. Timer and stopwatch state live in PhoneClient, so this
         * flag changes just the view.
         */
        boolean stopwatch;
        /**
         * Timer setting before start, 0 to 99 minutes and 0 to 59 seconds. It is used only while
         * no timer is running.
         */
        int minutes = 5;
        int seconds;

        @Override String id() { return "timer"; }

        @Override
        void render(GuiGraphics g, int mx, int my, long time) {
            int px = x() + 6;
            int pw = w() - 12;
            s.button(g, px, y(), (pw - 4) / 2, 14, tr("phone.maksplayer.timer"),
                    stopwatch ? 0x30FFFFFF : 0xFFFF8A3D, mx, my, () -> stopwatch = false);
            s.button(g, px + (pw - 4) / 2 + 4, y(), (pw - 4) / 2, 14, tr("phone.maksplayer.stopwatch"),
                    stopwatch ? 0xFFFF8A3D : 0x30FFFFFF, mx, my, () -> stopwatch = true);

            int cx = x() + w() / 2;
            int y = y() + 26;
            if (!stopwatch) {
                // A timer runs while PhoneClient.timerEnd is above 0. While running, the time left
                // is the end minus now, floored at 0; otherwise it is the set time.
                boolean running = PhoneClient.timerEnd > 0;
                long left = running ? Math.max(0, PhoneClient.timerEnd - time)
                        : (minutes * 60L + seconds) * 1000L;
                // Fraction of the total still left, or 1 when not running: 30 s left of 120 s
                // gives 0.25.
                float progress = running && PhoneClient.timerTotal > 0
                        ? (float) left / PhoneClient.timerTotal : 1f;
                // ring
                int ring = 44;
                // 90 dots form a circle starting at the top (-π/2) and going clockwise on screen.
                // Dot i is lit while i/90 ≤ progress, so at 0.25 the dots from 0 to 22 stay lit.
                for (int i = 0; i < 90; i++) {
                    double a = Math.PI * 2 * i / 90 - Math.PI / 2;
                    int color = i / 90f <= progress ? 0xFFFF8A3D : 0x40FFFFFF;
                    int rx = cx + (int) Math.round(Math.cos(a) * ring);
                    int ry = y + ring + (int) Math.round(Math.sin(a) * ring);
                    g.m_280509_(rx - 1, ry - 1, rx + 2, ry + 2, color);
                }
                // Rounds up to whole seconds, so the display reaches 0:00 only when no time is
                // left. 1 ms shows 0:01, and 61000 ms shows 1:01.
                long secondsLeft = (left + 999) / 1000;
                big(g, String.format("%d:%02d", secondsLeft / 60, secondsLeft % 60),
                        cx, y + ring - 8, 2.2f, 0xFFFFFFFF);
                y += ring * 2 + 10;
                if (!running) {
                    // Minute buttons clamp to 0 to 99. The ±10 s buttons go through step, which
                    // can carry into the minutes.
                    s.button(g, cx - 60, y, 26, 14, "-1", 0x30FFFFFF, mx, my, () -> minutes = Math.max(0, minutes - 1));
                    s.button(g, cx - 30, y, 26, 14, "+1", 0x30FFFFFF, mx, my, () -> minutes = Math.min(99, minutes + 1));
                    s.button(g, cx + 4, y, 26, 14, "-10s", 0x30FFFFFF, mx, my, () -> step(-10));
                    s.button(g, cx + 34, y, 26, 14, "+10s", 0x30FFFFFF, mx, my, () -> step(10));
                    y += 18;
                    for (int i = 0; i < 4; i++) {
                        // Preset buttons set whole minutes and clear the seconds. value is a fresh
                        // local in each iteration, so each lambda keeps its own number.
                        int value = new int[]{1, 3, 5, 10}[i];
                        s.button(g, px + i * (pw / 4), y, pw / 4 - 3, 14, value + tr("phone.maksplayer.min"),
                                0x30FFFFFF, mx, my, () -> {
                            minutes = value;
                            seconds = 0;
                        });
                    }
                    y += 20;
                    s.button(g, px, y, pw, 16, tr("phone.maksplayer.start"), 0xFF2FB36A, mx, my, () -> {
                        // A total of zero is ignored. Otherwise the length and the wall-clock end
                        // are stored in PhoneClient, and from the next frame the running view is
                        // drawn.
                        long total = (minutes * 60L + seconds) * 1000L;
                        if (total > 0) {
                            PhoneClient.timerTotal = total;
                            PhoneClient.timerEnd = System.currentTimeMillis() + total;
                        }
                    });
                } else {
                    // Cancel sets timerEnd to 0, which is the not-running value.
                    s.button(g, px, y + 38, pw, 16, tr("phone.maksplayer.cancel"), 0xFFE5484D, mx, my,
                            () -> PhoneClient.timerEnd = 0);
                }
            } else {
                // Elapsed milliseconds are formatted as m:ss.t, so 83450 ms shows 1:23.4.
                long ms = PhoneClient.stopwatch();
                big(g, String.format("%d:%02d.%d", ms / 60000, ms / 1000 % 60, ms / 100 % 10),
                        cx, y + 10, 2.4f, 0xFFFFFFFF);
                y += 44;
                boolean running = PhoneClient.stopwatchStart > 0;
                // The left button is Lap while running and puts the current reading at the front
                // of laps. When stopped it becomes Reset, zeroing the stored total and clearing
                // laps.
                s.button(g, px, y, (pw - 4) / 2, 16,
                        tr(running ? "phone.maksplayer.lap" : "phone.maksplayer.reset"), 0x40FFFFFF, mx, my, () -> {
                    if (PhoneClient.stopwatchStart > 0) {
                        PhoneClient.laps.add(0, PhoneClient.stopwatch());
                    } else {
                        PhoneClient.stopwatchAcc = 0;
                        PhoneClient.laps.clear();
                    }
                });
                // Stop stores the current reading in stopwatchAcc and zeroes stopwatchStart, which
                // is the value the running checks test. Start records the current wall-clock time.
                s.button(g, px + (pw - 4) / 2 + 4, y, (pw - 4) / 2, 16,
                        tr(running ? "phone.maksplayer.stop" : "phone.maksplayer.start"),
                        running ? 0xFFE5484D : 0xFF2FB36A, mx, my, () -> {
                    if (PhoneClient.stopwatchStart > 0) {
                        PhoneClient.stopwatchAcc = PhoneClient.stopwatch();
                        PhoneClient.stopwatchStart = 0;
                    } else {
                        PhoneClient.stopwatchStart = System.currentTimeMillis();
                    }
                });
                y += 22;
                // The newest lap is first in the list, so the labels count down from laps.size().
                // Only the latest 7 laps are shown.
                for (int i = 0; i < Math.min(7, PhoneClient.laps.size()); i++) {
                    long lap = PhoneClient.laps.get(i);
                    text(g, tr("phone.maksplayer.lap") + " " + (PhoneClient.laps.size() - i), px + 4, y, 0xFF9AA4B8);
                    String value = String.format("%d:%02d.%d", lap / 60000, lap / 1000 % 60, lap / 100 % 10);
                    text(g, value, px + pw - 4 - font().m_92895_(value), y, 0xFFFFFFFF);
                    y += 11;
                }
            }
        }

        /**
         * Adds delta seconds to the set time, clamped to 0 through 99:59. 4:55 plus 10 becomes
         * 5:05, and 0:05 minus 10 becomes 0:00.
         */
        void step(int delta) {
            int total = Math.max(0, Math.min(99 * 60 + 59, minutes * 60 + seconds + delta));
            minutes = total / 60;
            seconds = total % 60;
        }
    }

    // =================================================================
    // Notes
    // =================================================================
    static final class Notes extends PhoneApps {
        /**
         * Note being edited, or null for the list. While it is set, init builds the multi-line box
         * with the note's text and a 2000 character limit.
         */
        PhoneClient.Note open;
        MultiLineEditBox box;

        @Override String id() { return "notes"; }

        @Override
        void init() {
            if (open != null) {
                box = s.widget(new MultiLineEditBox(font(), x() + 4, y() + 2, w() - 8, h() - 20,
                        Component.m_237115_("phone.maksplayer.note_hint"), Component.m_237119_()));
                box.m_239313_(2000);
                box.m_240159_(open.text);
                s.focus(box);
            }
        }

        /**
         * Writes the box text and a fresh timestamp into the open note, then saves. A blank note
         * is removed from the list rather than kept empty.
         */
        void store() {
            if (open != null && box != null) {
                open.text = box.m_239249_();
                open.time = System.currentTimeMillis();
                if (open.text.isBlank()) {
                    PhoneClient.data().notes.remove(open);
                }
                PhoneClient.save();
            }
        }

        @Override
        boolean back() {
            // Back from the editor stores first, then clears both fields so that the list shows
            // after the rebuild.
            if (open != null) {
                store();
                open = null;
                box = null;
                s.rebuild();
                return true;
            }
            return false;
        }

        @Override
        void render(GuiGraphics g, int mx, int my, long time) {
            if (open != null) {
                // The save button just runs back, so it stores and closes the note the same way
                // the Back button does.
                s.button(g, x() + 4, y() + h() - 14, w() - 8, 14, tr("phone.maksplayer.save"),
                        0xFFF0B429, mx, my, () -> back());
                // Autosaves whenever a frame lands in the first 50 ms of each 2 s window. At a
                // high frame rate this can save several times in one window. A blank box is left
                // to back(), because store() drops a blank note from the list.
                if (time % 2000 < 50 && !box.m_239249_().isBlank()) store();
                return;
            }

            s.button(g, x() + 6, y(), w() - 12, 16, "+ " + tr("phone.maksplayer.note_new"), 0xFFF0B429,
                    mx, my, () -> {
                // A new note goes to the front of the list and opens at once. If it is left blank,
                // store removes it again.
                PhoneClient.Note note = new PhoneClient.Note();
                PhoneClient.data().notes.add(0, note);
                open = note;
                s.rebuild();
            });
            List<PhoneClient.Note> notes = PhoneClient.data().notes;
            // Seven rows fit, and scroll is clamped the same way as in Maps: 9 notes allow scroll
            // up to 2.
            int rows = 7;
            scroll = Math.min(scroll, Math.max(0, notes.size() - rows));
            int y = y() + 22;
            if (notes.isEmpty()) {
                center(g, tr("phone.maksplayer.notes_empty"), y + 20, 0xFF9AA4B8);
            }
            for (int i = scroll; i < Math.min(notes.size(), scroll + rows); i++) {
                PhoneClient.Note note = notes.get(i);
                // The first line is the title, and the rest, with newlines turned into spaces, is
                // a one-line preview. Both are cut to the card width.
                String[] lines = note.text.split("\n", 2);
                int px = x() + 4;
                int pw = w() - 8;
                PhoneScreen.round(g, px, y, pw, 26, PhoneScreen.in(mx, my, px, y, pw, 26)
                        ? 0x50FFF3B0 : 0x30FFF3B0, 7);
                text(g, font().m_92834_(lines[0], pw - 10), px + 5, y + 4, 0xFFFFFFFF);
                String preview = lines.length > 1 ? lines[1].replace('\n', ' ') : "";
                text(g, font().m_92834_(preview, pw - 10), px + 5, y + 15, 0xFF9AA4B8);
                s.hit(px, y, pw, 26, () -> {
                    open = note;
                    s.rebuild();
                });
                y += 29;
            }
        }
    }

    // =================================================================
    // Calculator
    // =================================================================
    static final class Calc extends PhoneApps {
        /**
         * Expression as typed, with the ×, ÷ and − symbols that the buttons insert. result holds
         * the last value that evaluated.
         */
        String expr = "";
        String result = "0";
        /**
         * True right after =, so the next digit starts a new expression while an operator
         * continues from the result.
         */
        boolean fresh = true;

        @Override String id() { return "calc"; }

        void press(String key) {
            // C clears both fields and ⌫ drops one character. Both then fall through to the
            // re-evaluation below, like the other keys.
            switch (key) {
                case "C" -> { expr = ""; result = "0"; }
                case "⌫" -> { if (!expr.isEmpty()) expr = expr.substring(0, expr.length() - 1); }
                // = replaces the expression with its value, or keeps the expression when it cannot
                // be evaluated. It returns early so that fresh stays true.
                case "=" -> {
                    result = eval();
                    expr = result.equals("?") ? expr : result;
                    fresh = true;
                    return;
                }
                default -> {
                    // After 2+3 and =, expr is 5. Typing 7 starts over with 7, while typing ×
                    // gives 5×. Input stops growing at 24 characters.
                    if (fresh && Character.isDigit(key.charAt(0))) expr = "";
                    if (expr.length() < 24) expr += key;
                }
            }
            fresh = false;
            // Live preview: result follows each edit, but an incomplete expression such as 5×
            // leaves the previous result shown.
            String value = eval();
            if (!value.equals("?")) result = value;
        }

        @Override
        boolean key(int keyCode) {
            // Main-row and keypad codes map to the same labels. Enter and = both map to =,
            // Backspace maps to ⌫, and any other key is not consumed.
            String key = switch (keyCode) {
                case 48, 320 -> "0"; case 49, 321 -> "1"; case 50, 322 -> "2";
                case 51, 323 -> "3"; case 52, 324 -> "4"; case 53, 325 -> "5";
                case 54, 326 -> "6"; case 55, 327 -> "7"; case 56, 328 -> "8";
                case 57, 329 -> "9"; case 46, 330 -> ".";
                case 332 -> "×"; case 333, 45 -> "−"; case 331, 47 -> "÷";
                case 334 -> "+"; case 257, 335, 61 -> "=";
                case 259 -> "⌫"; default -> null;
            };
            if (key != null) {
                press(key);
                return true;
            }
            return false;
        }

        /** Evaluates + − × ÷ left to right, × and ÷ first. */
        String eval() {
            try {
                // tokenise
                List<Double> nums = new ArrayList<>();
                List<Character> ops = new ArrayList<>();
                StringBuilder number = new StringBuilder();
                // An operator ends the current number only when digits come before it; otherwise
                // the symbol is appended to the number text.
                for (char ch : expr.toCharArray()) {
                    if ("+−×÷".indexOf(ch) >= 0 && number.length() > 0) {
                        nums.add(Double.parseDouble(number.toString()));
                        number.setLength(0);
                        ops.add(ch);
                    } else {
                        number.append(ch);
                    }
                }
                // A trailing operator leaves the number empty, and the result is ?.
                if (number.length() == 0) return "?";
                nums.add(Double.parseDouble(number.toString()));
                // × ÷ first
                for (int i = 0; i < ops.size(); i++) {
                    // Multiplication and division fold in place from left to right, and i-- checks
                    // the same index again after a merge. For 2+3×4−6÷2, 3×4 gives [2,12,6,2] with
                    // ops [+,−,÷], then 6÷2 gives [2,12,3] with [+,−].
                    char op = ops.get(i);
                    if (op == '×' || op == '÷') {
                        nums.set(i, op == '×' ? nums.get(i) * nums.get(i + 1) : nums.get(i) / nums.get(i + 1));
                        nums.remove(i + 1);
                        ops.remove(i);
                        i--;
                    }
                }
                // The remaining + and − run left to right, so 2 + 12 − 3 = 11. Only + and − are
                // left by now, so any op other than + subtracts.
                double total = nums.get(0);
                for (int i = 0; i < ops.size(); i++) {
                    total = ops.get(i) == '+' ? total + nums.get(i + 1) : total - nums.get(i + 1);
                }
                // Division by zero makes the total infinite or NaN, and ? is shown.
                if (Double.isNaN(total) || Double.isInfinite(total)) return "?";
                // Whole numbers below 1e15 print without a decimal point. Other values get four
                // decimals with trailing zeros stripped, so 0.1+0.2 shows 0.3 and 1÷3 shows
                // 0.3333.
                return total == Math.rint(total) && Math.abs(total) < 1e15
                        ? String.valueOf((long) total)
                        : String.format(Locale.ROOT, "%.4f", total).replaceAll("0+$", "");
            } catch (RuntimeException e) {
                return "?";
            }
        }

        @Override
        void render(GuiGraphics g, int mx, int my, long time) {
            int px = x() + 6;
            int pw = w() - 12;
            int y = y();
            PhoneScreen.round(g, px, y, pw, 38, 0x50000000, 6);
            // expression on top, result big at the bottom
            String shown = font().m_92834_(expr, pw - 8);
            text(g, shown, px + pw - 4 - font().m_92895_(shown), y + 4, 0xFF9AA4B8);
            g.m_280168_().m_85836_();
            // The result is drawn at up to twice normal size, shrunk to fit the inner width. It is
            // right-aligned by offsetting its scaled width from the right edge.
            float scale = Math.min(2f, (pw - 8f) / Math.max(1, font().m_92895_(result)));
            g.m_280168_().m_252880_(px + pw - 4 - font().m_92895_(result) * scale, y + 16, 0);
            g.m_280168_().m_85841_(scale, scale, 1);
            g.m_280056_(font(), result, 0, 0, 0xFFFFFFFF, false);
            g.m_280168_().m_85849_();
            y += 42;

            // stacks readout
            try {
                // A positive result is also shown as stacks of 64 plus a remainder, and as
                // count/1728: 2000 gives 31 and 16, and 1.2. Decimals are truncated first, and a ?
                // result fails to parse and shows nothing.
                long count = (long) Double.parseDouble(result);
                if (count > 0) {
                    String stacks = tr("phone.maksplayer.stacks", count / 64, count % 64)
                            + "  ·  " + tr("phone.maksplayer.shulkers",
                            String.format(Locale.ROOT, "%.1f", count / 1728.0));
                    text(g, font().m_92834_(stacks, pw), px, y, 0xFFFFD27A);
                }
            } catch (RuntimeException ignored) {}
            y += 12;

            // Labels are passed to press unchanged, so 00 and 64 each append two characters.
            String[][] grid = {
                {"C", "⌫", "÷", "×"}, {"7", "8", "9", "−"}, {"4", "5", "6", "+"},
                {"1", "2", "3", "="}, {"0", "00", ".", "64"},
            };
            int cw = (pw - 9) / 4;
            int ch = 20;
            for (int row = 0; row < grid.length; row++) {
                for (int col = 0; col < 4; col++) {
                    String label = grid[row][col];
                    // Operators are orange, C and ⌫ are grey, and everything else is a faint
                    // white.
                    int color = "÷×−+=".contains(label) ? 0xFFFF9F2E
                            : "C⌫".contains(label) ? 0xFF6B7385 : 0x40FFFFFF;
                    s.button(g, px + col * (cw + 3), y + row * (ch + 3), cw, ch, label, color, mx, my,
                            () -> press(label));
                }
            }
        }
    }

    // =================================================================
    // Flashlight
    // =================================================================
    static final class Flashlight extends PhoneApps {
        @Override String id() { return "flashlight"; }

        @Override
        void render(GuiGraphics g, int mx, int my, long time) {
            // The on/off state lives in PhoneClient.flashlight; this app only shows it and toggles
            // it through setFlashlight.
            boolean on = PhoneClient.flashlight;
            int cx = x() + w() / 2;
            int cy = y() + 70;
            // The glow is ten rounded layers from radius 60 down to 6, each with alpha 12 + (60 -
            // r)/2 (12 at the rim, 39 in the middle) over the same warm colour. The overlaps get
            // brighter toward the centre.
            if (on) {
                // a soft glow
                for (int r = 60; r > 0; r -= 6) {
                    PhoneScreen.round(g, cx - r, cy - r, r * 2, r * 2,
                            (12 + (60 - r) / 2) << 24 | 0xFFF3B0, r);
                }
            }
            PhoneScreen.round(g, cx - 30, cy - 30, 60, 60, on ? 0xFFFFF3B0 : 0xFF2A2F3A, 30);
            big(g, "⏻", cx, cy - 12, 3.0f, on ? 0xFF6B5A10 : 0xFF9AA4B8);
            // The whole 60 pixel button is the tap area.
            s.hit(cx - 30, cy - 30, 60, 60, () -> PhoneClient.setFlashlight(!PhoneClient.flashlight));
            wrap(g, tr("phone.maksplayer.flash_hint"), x() + 10, cy + 46, w() - 20, 0xFF9AA4B8);
        }
    }

    // =================================================================
    // MaksShazam — names what is playing right now
    // =================================================================
    static final class Shazam extends PhoneApps {
        /**
         * Wall-clock time of the last tap, 0 before the first one. found is null until finish
         * runs, empty when nothing was heard, and otherwise a title; where describes the source.
         */
        long started;
        String found;
        String where;

        @Override String id() { return "shazam"; }

        void listen() {
            started = System.currentTimeMillis();
            found = null;
        }

        void finish() {
            Minecraft client = Minecraft.m_91087_();
            BlockPos best = null;
            // Only sounds louder than 0.01 count, and sounds marked failed are skipped; the
            // loudest remaining one wins.
            float bestVolume = 0.01f;
            for (Map.Entry<BlockPos, PlayerClient.Playback> entry : PlayerClient.active.entrySet()) {
                if (entry.getValue().sound().failed) continue;
                float volume = entry.getValue().sound().m_7769_();
                if (volume > bestVolume) {
                    bestVolume = volume;
                    best = entry.getKey();
                }
            }
            if (best == null) {
                found = "";
                return;
            }
            PlayerClient.Playback playback = PlayerClient.active.get(best);
            String title = playback.track().title();
            // For stream tracks, the current title from streamTitles is used when present and not
            // blank; otherwise the track's own title is used.
            String stream = playback.track().info().stream()
                    ? PlayerClient.streamTitles.get(best) : null;
            found = stream != null && !stream.isBlank() ? stream : title;
            // The source label is chosen in this order: phone, portable (with the carrier's name
            // when one is found), gramophone, then radio.
            if (RadioSource.phone(best)) {
                where = tr("discord.maksplayer.phone");
            } else if (RadioSource.portable(best)) {
                Player carrier = RadioSource.carrier(client.f_91073_, best);
                where = carrier == null ? tr("discord.maksplayer.backpack")
                        : tr("phone.maksplayer.shazam_at", carrier.m_36316_().getName());
            } else if (RadioSource.gramophone(client.f_91073_, best)) {
                where = tr("discord.maksplayer.gramophone");
            } else {
                where = tr("discord.maksplayer.radio");
            }
        }

        @Override
        void render(GuiGraphics g, int mx, int my, long time) {
            int cx = x() + w() / 2;
            int y = y() + 44;
            // Listening lasts 2500 ms after the tap. finish runs on the first frame after that,
            // and only once, because it sets found.
            boolean listening = started > 0 && time - started < 2500;
            if (started > 0 && !listening && found == null) finish();

            // a rippling button
            if (listening) {
                for (int ring = 0; ring < 3; ring++) {
                    // Three ripple rings a third of a cycle apart, each growing from radius 26 to
                    // 48 over 900 ms and fading as it grows: t = 0.5 gives radius 37 and alpha 35.
                    float t = ((time - started) / 900f + ring / 3f) % 1f;
                    int r = 26 + (int) (t * 22);
                    PhoneScreen.round(g, cx - r, y - r, r * 2, r * 2,
                            (int) ((1 - t) * 70) << 24 | 0x40a0ff, r);
                }
            }
            PhoneScreen.round(g, cx - 26, y - 26, 52, 52, 0xFF2D7BFF, 26);
            PhoneScreen.icon(g, "shazam", cx - 18, y - 18, 36);
            // Tapping again restarts listening and clears the previous result.
            s.hit(cx - 26, y - 26, 52, 52, this::listen);
            y += 34;

            if (listening) {
                center(g, tr("phone.maksplayer.shazam_listening"), y, 0xFFFFFFFF);
            } else if (found == null) {
                center(g, tr("phone.maksplayer.shazam_tap"), y, 0xFF9AA4B8);
            } else if (found.isEmpty()) {
                center(g, tr("phone.maksplayer.shazam_nothing"), y, 0xFFFFB14A);
            } else {
                y = wrap(g, "♫ " + found, x() + 10, y, w() - 20, 0xFFFFFFFF);
                center(g, where, y + 1, 0xFF9AA4B8);
                // Favourites are matched by title string. The button removes the title if it is
                // there, otherwise adds it to the front, and then saves.
                boolean liked = PhoneClient.data().favorites.contains(found);
                String track = found;
                s.button(g, cx - 40, y + 14, 80, 14,
                        liked ? "♥ " + tr("phone.maksplayer.in_favorites")
                                : "♡ " + tr("phone.maksplayer.to_favorites"),
                        liked ? 0xFFE5484D : 0x40FFFFFF, mx, my, () -> {
                    if (!PhoneClient.data().favorites.remove(track)) {
                        PhoneClient.data().favorites.add(0, track);
                    }
                    PhoneClient.save();
                });
                y += 18;
            }

            // favourites list
            y = Math.max(y + 20, y() + 44 + 70);
            // The heading starts at least 114 below the content top, or 20 below the result when
            // that is lower, so its position does not jump up when no result is shown.
            text(g, "♥ " + tr("phone.maksplayer.favorites"), x() + 8, y, 0xFFFFFFFF);
            y += 12;
            List<String> favorites = PhoneClient.data().favorites;
            // Shows up to six favourites, each with its own remove button.
            for (int i = 0; i < Math.min(6, favorites.size()); i++) {
                String track = favorites.get(i);
                text(g, font().m_92834_("♪ " + track, w() - 30), x() + 10, y, 0xFFC8CED8);
                s.button(g, x() + w() - 18, y - 2, 12, 11, "✖", 0x20FFFFFF, mx, my, () -> {
                    PhoneClient.data().favorites.remove(track);
                    PhoneClient.save();
                });
                y += 12;
            }
        }
    }

    // =================================================================
    // MaksTV remote. The TV mod is reached by reflection, so this mod
    // works without it.
    // =================================================================
    static final class Tv extends PhoneApps {
        @Override String id() { return "tv"; }

        /**
         * Looks up the static TvClient.remote(boolean) by reflection and calls it with pause. Any
         * failure to look up, access or call it returns false instead of throwing, and the buttons
         * ignore the result.
         */
        static boolean call(boolean pause) {
            try {
                Class<?> tv = Class.forName("ru.ralrotia.tv.TvClient");
                Method m = tv.getDeclaredMethod("remote", boolean.class);
                m.setAccessible(true);
                m.invoke(null, pause);
                return true;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                return false;
            }
        }

        @Override
        void render(GuiGraphics g, int mx, int my, long time) {
            // The class is looked up by name on every frame. When it cannot be loaded, only the
            // missing message is shown.
            boolean present;
            try {
                Class.forName("ru.ralrotia.tv.TvClient");
                present = true;
            } catch (ClassNotFoundException | LinkageError e) {
                present = false;
            }
            int cx = x() + w() / 2;
            int y = y() + 6;
            PhoneScreen.icon(g, "tv", cx - 24, y, 48);
            y += 56;
            if (!present) {
                wrap(g, tr("phone.maksplayer.tv_missing"), x() + 10, y, w() - 20, 0xFFFFC07A);
                return;
            }
            wrap(g, tr("phone.maksplayer.tv_hint"), x() + 10, y, w() - 20, 0xFF9AA4B8);
            y += 34;
            // The menu button calls remote(false), and the pause button calls remote(true).
            s.button(g, x() + 10, y, w() - 20, 18, tr("phone.maksplayer.tv_menu"), 0xFF8A64FF,
                    mx, my, () -> call(false));
            s.button(g, x() + 10, y + 24, w() - 20, 18, "▶ / ❚❚  " + tr("phone.maksplayer.tv_pause"),
                    0x40FFFFFF, mx, my, () -> call(true));
        }
    }

    // =================================================================
    // Music tuner + metronome. The last played note is read from the
    // instruments mod by reflection.
    // =================================================================
    static final class Tuner extends PhoneApps {
        /**
         * Twelve note names starting from C; the index is the note number mod 12.
         */
        static final String[] NOTES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

        @Override String id() { return "tuner"; }

        @Override
        void render(GuiGraphics g, int mx, int my, long time) {
            // note stays -1 when nothing was read. lastNote and lastNoteAt are read as public
            // static fields on every frame, and any failure keeps the defaults and shows the idle
            // state.
            int note = -1;
            long at = 0;
            try {
                Class<?> inst = Class.forName("ru.ralrotia.instruments.client.InstClient");
                note = inst.getField("lastNote").getInt(null);
                at = inst.getField("lastNoteAt").getLong(null);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {}

            int cx = x() + w() / 2;
            int y = y() + 4;
            card(g, x() + 6, y, w() - 12, 74);
            // A note counts as playing for 4000 ms after lastNoteAt, measured against render's
            // time.
            boolean playing = note >= 0 && time - at < 4000;
            if (playing) {
                // Note numbers follow the MIDI scheme. 60 shows C4 (60 mod 12 = 0, 60/12 - 1 = 4)
                // at 261.6 Hz, and 69 is A4 at 440 Hz.
                big(g, NOTES[Math.floorMod(note, 12)] + (note / 12 - 1), cx, y + 10, 3.0f, 0xFF7CFF9E);
                double freq = 440.0 * Math.pow(2, (note - 69) / 12.0);
                center(g, String.format(Locale.ROOT, "%.1f Hz", freq), y + 40, 0xFFB8C0D0);
            } else {
                big(g, "—", cx, y + 12, 3.0f, 0xFF5A6070);
                center(g, tr("phone.maksplayer.tuner_play"), y + 40, 0xFF9AA4B8);
            }
            // a needle under it
            int deflection = playing ? (int) (Math.sin(time / 180.0) * 3) : 0;
            // While playing, the needle only wobbles by up to 3 pixels on a sine of time; it does
            // not measure tuning.
            g.m_280509_(x() + 20, y + 58, x() + w() - 20, y + 59, 0x60FFFFFF);
            g.m_280509_(cx, y + 54, cx + 1, y + 63, 0xFFFFFFFF);
            g.m_280509_(cx - 1 + deflection, y + 52, cx + 2 + deflection, y + 65,
                    playing ? 0xFF7CFF9E : 0xFF5A6070);
            y += 84;

            // metronome
            text(g, tr("phone.maksplayer.metronome"), x() + 8, y, 0xFFFFFFFF);
            y += 14;
            card(g, x() + 6, y, w() - 12, 64);
            // Metronome state (bpm, on/off and beat) lives in PhoneClient; this app shows it and
            // edits it.
            big(g, PhoneClient.bpm + " BPM", cx, y + 8, 1.6f, 0xFFFFFFFF);
            // beats of a bar
            for (int i = 0; i < 4; i++) {
                int dot = cx - 30 + i * 16;
                // Dot i lights when (beat - 1) mod 4 equals i, so beat 1 lights the first (red)
                // dot and beat 4 the last. Beat 0, set when toggling, maps to the last dot.
                boolean lit = PhoneClient.metronome && Math.floorMod(PhoneClient.beat - 1, 4) == i;
                PhoneScreen.round(g, dot, y + 26, 10, 10, lit ? (i == 0 ? 0xFFFF5A5A : 0xFF7CFF9E)
                        : 0x40FFFFFF, 5);
            }
            int row = y + 42;
            // Tempo buttons step by 1 or 5 and clamp to 30 to 240 BPM.
            s.button(g, x() + 10, row, 22, 16, "-5", 0x30FFFFFF, mx, my,
                    () -> PhoneClient.bpm = Math.max(30, PhoneClient.bpm - 5));
            s.button(g, x() + 34, row, 18, 16, "-", 0x30FFFFFF, mx, my,
                    () -> PhoneClient.bpm = Math.max(30, PhoneClient.bpm - 1));
            // The middle button fills the gap between the minus and plus buttons. It toggles the
            // metronome and restarts the beat count at 0.
            s.button(g, x() + 54, row, w() - 108, 16, PhoneClient.metronome ? "■" : "▶",
                    PhoneClient.metronome ? 0xFFE5484D : 0xFF2FB36A, mx, my, () -> {
                PhoneClient.metronome = !PhoneClient.metronome;
                PhoneClient.beat = 0;
            });
            s.button(g, x() + w() - 52, row, 18, 16, "+", 0x30FFFFFF, mx, my,
                    () -> PhoneClient.bpm = Math.min(240, PhoneClient.bpm + 1));
            s.button(g, x() + w() - 32, row, 22, 16, "+5", 0x30FFFFFF, mx, my,
                    () -> PhoneClient.bpm = Math.min(240, PhoneClient.bpm + 5));
        }
    }

    // =================================================================
    // MaksVillage
    // =================================================================
    static final class Village extends PhoneApps {
        long asked;

        @Override String id() { return "village"; }

        @Override
        void render(GuiGraphics g, int mx, int my, long time) {
            // The village list is requested again every 5000 ms. null in PhoneClient.villages
            // means no reply has arrived yet.
            if (time - asked > 5000) {
                asked = time;
                PhoneClient.request(new PlayerNetwork.VillageReq());
            }
            List<String> villages = PhoneClient.villages;
            int y = y();
            if (villages == null) {
                center(g, "…", y + 20, 0xFF9AA4B8);
                return;
            }
            // A single entry that contains the quoted word "missing" is read as a marker that
            // village data is unavailable, not as a village.
            if (villages.size() == 1 && villages.get(0).contains("\"missing\"")) {
                wrap(g, tr("phone.maksplayer.village_missing"), x() + 10, y + 10, w() - 20, 0xFFFFC07A);
                return;
            }
            if (villages.isEmpty()) {
                wrap(g, tr("phone.maksplayer.village_none"), x() + 10, y + 10, w() - 20, 0xFF9AA4B8);
                return;
            }
            // scroll is a village index, clamped to the last village so that at least one card
            // shows.
            scroll = Math.min(scroll, villages.size() - 1);
            int bottom = y() + h() + 8;
            PhoneScreen.clip(g, x(), y(), x() + w(), bottom);
            for (int i = scroll; i < villages.size() && y < bottom; i++) {
                JsonObject village;
                try {
                    // Entries that are not JSON objects are skipped. title and each event text are
                    // JSON text components, and dist and built must be integers.
                    village = JsonParser.parseString(villages.get(i)).getAsJsonObject();
                } catch (RuntimeException e) {
                    continue;
                }
                int py = y;
                Component title = Component.Serializer.m_130691_(village.get("title"));
                y += 4;
                PhoneScreen.icon(g, "village", x() + 8, y, 16);
                text(g, font().m_92834_(title.getString(), w() - 40), x() + 28, y, 0xFFFFFFFF);
                text(g, tr("phone.maksplayer.village_info", village.get("dist").getAsInt(),
                        village.get("built").getAsInt()), x() + 28, y + 9, 0xFF9AA4B8);
                y += 22;
                // Each event becomes a bullet block below the header. The card is sized afterwards
                // from py, the entry's top.
                for (JsonElement event : village.getAsJsonArray("events")) {
                    Component say = Component.Serializer.m_130691_(event.getAsJsonObject().get("text"));
                    y = wrap(g, "• " + say.getString(), x() + 10, y, w() - 20, 0xFFC8CED8);
                }
                y += 4;
                card(g, x() + 4, py, w() - 8, y - py);
                y += 5;
            }
            g.m_280618_();
        }
    }

    // =================================================================
    // Games
    // =================================================================
    static final class Games extends PhoneApps {
        /**
         * Running game, or null for the game list. gameId keeps the id for restarts, last is the
         * System.nanoTime of the previous frame, and sent records that this round's score has been
         * handled.
         */
        PhoneGames game;
        String gameId;
        long last;
        boolean sent;

        @Override String id() { return "games"; }

        @Override
        boolean back() {
            // Back from a game returns to the list; on the list it is not consumed.
            if (game != null) {
                game = null;
                return true;
            }
            return false;
        }

        @Override
        boolean key(int keyCode) {
            if (game != null) {
                // keyDir gives -1 for keys that are not used. 0 to 3 are directions and 4 is the
                // action, which restarts a finished game instead of being passed to it.
                int dir = PhoneGames.keyDir(keyCode);
                if (dir >= 0) {
                    if (game.over && dir == 4) start(gameId);
                    else game.input(dir);
                    return true;
                }
            }
            return false;
        }

        /**
         * Starting replaces the game object, clears sent and resets the frame clock so the first
         * dt is near zero. It also fetches that game's high scores.
         */
        void start(String id) {
            gameId = id;
            game = PhoneGames.create(id);
            sent = false;
            last = System.nanoTime();
            PhoneClient.request(new PlayerNetwork.ScoresReq(id));
        }

        @Override
        void render(GuiGraphics g, int mx, int my, long time) {
            RadioTheme theme = RadioTheme.get(PlayerClient.theme());
            if (game == null) {
                int y = y();
                // Game list with one 36 pixel card per id in PhoneGames.IDS, showing the top score
                // if it is known and a description if not.
                for (String id : PhoneGames.IDS) {
                    boolean hover = PhoneScreen.in(mx, my, x() + 4, y, w() - 8, 36);
                    PhoneScreen.round(g, x() + 4, y, w() - 8, 36, hover ? 0x60FFFFFF : 0x30FFFFFF, 8);
                    PhoneScreen.icon(g, "games", x() + 9, y + 6, 24);
                    text(g, tr("phone.maksplayer.game." + id), x() + 38, y + 8, 0xFFFFFFFF);
                    List<String> top = PhoneClient.scores.get(id);
                    // Score entries are name:score strings, and the colon becomes a dash for
                    // display.
                    String best = top == null || top.isEmpty() ? ""
                            : "★ " + top.get(0).replace(":", " — ");
                    text(g, font().m_92834_(best.isEmpty()
                            ? tr("phone.maksplayer.game_desc." + id) : best, w() - 50),
                            x() + 38, y + 20, 0xFF9AA4B8);
                    s.hit(x() + 4, y, w() - 8, 36, () -> start(id));
                    // Scores not yet received are requested again on frames whose time falls in
                    // the first 20 ms of each second.
                    if (!PhoneClient.scores.containsKey(id) && time % 1000 < 20) {
                        PhoneClient.request(new PlayerNetwork.ScoresReq(id));
                    }
                    y += 40;
                }
                return;
            }

            long now = System.nanoTime();
            // Frame time in seconds, capped at 0.1 so a slow frame does not make the game jump:
            // 250 ms between frames still counts as 0.1.
            float dt = Math.min(0.1f, (now - last) / 1e9f);
            last = now;
            game.update(dt);

            int gx = x() + 4;
            int gy = y() + 12;
            int gw = w() - 8;
            int gh = h() - 40;
            text(g, tr("phone.maksplayer.score", game.score), x() + 6, y(), 0xFFFFFFFF);
            List<String> top = PhoneClient.scores.get(gameId);
            if (top != null && !top.isEmpty()) {
                // Only the score part after the colon is shown at the top right.
                String best = "★ " + top.get(0).split(":")[1];
                text(g, best, x() + w() - 6 - font().m_92895_(best), y(), 0xFFFFD27A);
            }
            game.render(g, font(), gx, gy, gw, gh, 0xFF000000 | theme.accent);
            // Tapping the play field restarts after game over, and otherwise sends action input 4.
            s.hit(gx, gy, gw, gh, () -> {
                if (game.over) start(gameId);
                else game.input(4);
            });

            if (game.over) {
                // sent makes the submission happen once per round, and a score of 0 is never
                // submitted. start clears sent for the next round.
                if (!sent) {
                    sent = true;
                    if (game.score > 0) {
                        PhoneClient.request(new PlayerNetwork.ScoreSubmit(gameId, game.score));
                    }
                }
                g.m_280509_(gx, gy + gh / 2 - 30, gx + gw, gy + gh / 2 + 34, 0xD0101418);
                big(g, tr("phone.maksplayer.game_over"), x() + w() / 2, gy + gh / 2 - 26, 1.4f, 0xFFFF5A5A);
                int yy = gy + gh / 2 - 10;
                // Up to three entries of the top list are shown in the overlay, with the first in
                // gold.
                if (top != null) {
                    for (int i = 0; i < Math.min(3, top.size()); i++) {
                        center(g, (i + 1) + ". " + top.get(i).replace(":", " — "), yy,
                                i == 0 ? 0xFFFFD27A : 0xFFC8CED8);
                        yy += 10;
                    }
                }
                center(g, tr("phone.maksplayer.game_again"), gy + gh / 2 + 22, 0xFF9AA4B8);
            } else if (!game.started) {
                center(g, tr("phone.maksplayer.game_start." + gameId), gy + gh / 2 - 4, 0xFFFFFFFF);
            }

            // a dpad on the screen
            int by = y() + h() - 24;
            int cx = x() + w() / 2;
            String[] arrows = {"▲", "▶", "▼", "◀"};
            // D-pad buttons labelled up, right, down and left send inputs 0 to 3 and are placed in
            // a cross. dir is a per-iteration copy for the lambda.
            int[][] places = {{cx - 9, by - 2}, {cx + 12, by + 8}, {cx - 9, by + 18}, {cx - 30, by + 8}};
            for (int i = 0; i < 4; i++) {
                int dir = i;
                s.button(g, places[i][0], places[i][1], 18, 12, arrows[i], 0x40FFFFFF, mx, my,
                        () -> game.input(dir));
            }
            // The action button sends input 4. Its colour is the theme accent, made opaque by
            // OR-ing in a full alpha byte.
            s.button(g, x() + w() - 40, by + 8, 34, 12, "●", 0xFF000000 | theme.accent, mx, my,
                    () -> game.input(4));
        }
    }
}
