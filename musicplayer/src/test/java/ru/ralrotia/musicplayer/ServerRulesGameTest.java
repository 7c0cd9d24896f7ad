/*
 * Tests server rules inside one running game shared by the whole class: the harness is built once
 * in a class-wide temporary directory, is given a player item and uses it on the up face of 0 63
 * 2, and the tests then address the block at 0 64 2. plays clears the session map, sends a PLAY
 * control with one radio track and reports whether a session appeared under the key for that
 * position, so each check sees only its own result. The upload test hashes tone.mp3 with SHA-256
 * and feeds chunks straight to ServerTransfers. The menu test shift-clicks items and reads the
 * slots back as a string. Because the game is shared, two tests put back what they changed: the
 * game mode, the worn radio slot and the inventory slots.
 */
package ru.ralrotia.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;

/** Rules inside the running game: control access and range, upload refusal, the compartment's shift-click. */
class ServerRulesGameTest {
    /**
     * Static because the one game built in start lives in this directory for every test in the
     * class.
     */
    @TempDir
    static Path dir;
    static GameHarness game;
    /**
     * The block that start places: using the up face of 0 63 2 puts it one block higher, and
     * plays(BLOCK) succeeding confirms it is there.
     */
    static final BlockPos BLOCK = new BlockPos(0, 64, 2);

    @BeforeAll
    static void start() throws IOException {
        game = new GameHarness(dir);
        // One tick runs both commands, so the block exists before any test runs.
        game.run(1, "give maksplayer:player", "use 0 63 2 up");
    }

    private static ServerPlayer player() {
        // The first element of the server-side list reached from game.game.server; every test acts
        // through this player.
        return game.game.server.m_6846_().m_11314_().get(0);
    }

    /** Sends a radio play control for pos and says whether a session started there. */
    private static boolean plays(BlockPos pos) {
        // Cleared first so that a session left by an earlier call cannot make containsKey pass.
        PlayerServer.sessions.clear();
        PlayerServer.control(player(), new PlayerNetwork.Control(pos, PlayerNetwork.PLAY,
                List.of(TrackInfo.radio("Radio", "http://127.0.0.1:9/radio")), 0, false));
        // The Key combines a value read from the player's level with pos, so a false result means
        // control started no session at that position.
        return PlayerServer.sessions.containsKey(new PlayerServer.Key(player().m_284548_().m_46472_().m_135782_(), pos));
    }

    @Test
    void controlsNeedReachABlockAndOwnership() throws IOException {
        assertTrue(plays(BLOCK));
        // At z 11 the player is about 9 blocks from the block at z 2, past the 8 blocks the
        // message names.
        game.run(1, "tp 0.5 64 11");
        assertFalse(plays(BLOCK), "more than 8 blocks away");
        game.run(1, "tp 0.5 64 0.5");
        // Within reach again, but 1 64 2 holds no player block.
        assertFalse(plays(new BlockPos(1, 64, 2)), "no player block there");
        game.run(1, "/gamemode spectator");
        assertFalse(plays(BLOCK), "a spectator");
        // Survival restored so later tests in the shared game can still play.
        game.run(1, "/gamemode survival");

        // A player item in slot 0 of the radio inventory gives the player a radio, whose control
        // position RadioSource.key returns.
        RadioInventory.get(player()).setStackInSlot(0, new ItemStack(MaksPlayer.PLAYER_ITEM.get()));
        BlockPos own = RadioSource.key(player());
        assertTrue(plays(own));
        // x one higher and z 0: a position that is not this player's own radio is refused.
        assertFalse(plays(new BlockPos(own.m_123341_() + 1, own.m_123342_(), 0)), "another player's radio");
        // Slot emptied again because the game is shared with the other tests.
        RadioInventory.get(player()).setStackInSlot(0, ItemStack.f_41583_);
    }

    @Test
    void uploadsOnlyWhatWasAskedAndValid() throws Exception {
        byte[] tone = ServerRulesGameTest.class.getResourceAsStream("/tone.mp3").readAllBytes();
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(tone));
        TrackInfo track = new TrackInfo("file:tone.mp3", "tone", 2000, hash, tone.length);
        // This chunk comes before any PLAY asked for the hash, so it must not end up in the cache.
        ServerTransfers.chunk(player(), new PlayerNetwork.Chunk(hash, 0, tone.length, tone));
        assertFalse(MusicFiles.cached(track), "no upload was asked for");

        // After prepare accepts a PLAY for this file track, a chunk with this hash is expected.
        assertTrue(ServerTransfers.prepare(player(), new PlayerNetwork.Control(BLOCK, PlayerNetwork.PLAY, List.of(track), 0, false)));
        byte[] wrong = tone.clone();
        // One bit flipped in the middle keeps the length the same but changes the SHA-256.
        wrong[tone.length / 2] ^= 1;
        assertThrows(IOException.class, () -> ServerTransfers.chunk(player(), new PlayerNetwork.Chunk(hash, 0, tone.length, wrong)));
        // The rejected chunk also removes this player's pending upload.
        assertFalse(ServerTransfers.uploads.containsKey(player().m_20148_()));
        try (var files = Files.list(MusicFiles.folder())) {
            assertEquals(0, files.count(), "nothing cached, no part file left");
        }
    }

    @Test
    void compartmentShiftClicks() {
        // As the expected strings show, slot 0 is the one-slot compartment and slots 1 to 36 are
        // the player's inventory.
        RadioMenu menu = new RadioMenu(1, player().m_150109_(), new ItemStackHandler(1));
        menu.m_38853_(0).m_269060_(new ItemStack(MaksPlayer.PLAYER_ITEM.get()));
        // Shift-clicking the compartment moves the radio to slot 36.
        menu.m_7648_(player(), 0);
        assertEquals("36 radio", contents(menu));
        menu.m_38853_(5).m_269060_(new ItemStack(MaksPlayer.PHONE.get()));
        // A phone shift-clicked from slot 5 lands in 28, and the radio stays in 36.
        menu.m_7648_(player(), 5);
        assertEquals("28 phone, 36 radio", contents(menu));
        // From the inventory, the radio goes back into the empty compartment.
        menu.m_7648_(player(), 36);
        assertEquals("0 radio, 28 phone", contents(menu));
        // With the compartment taken, the phone only moves within the inventory, to slot 1.
        menu.m_7648_(player(), 28);
        assertEquals("0 radio, 1 phone", contents(menu));
        menu.m_38853_(10).m_269060_(new ItemStack(MaksPlayer.PLAYER_ITEM.get()));
        // A second radio cannot enter the occupied compartment and goes to 28 instead.
        menu.m_7648_(player(), 10);
        assertEquals("0 radio, 1 phone, 28 radio", contents(menu));
        // Slots 1 to 36 are reset so that the shared player's inventory does not carry items into
        // other tests.
        IntStream.range(1, 37).forEach(i -> menu.m_38853_(i).m_269060_(ItemStack.f_41583_));
    }

    private static String contents(RadioMenu menu) {
        // Each index from 0 to 36 whose slot passes the check, tagged phone when its item is a
        // PHONE and radio otherwise, for example "0 radio, 1 phone".
        return IntStream.range(0, 37).filter(i -> menu.m_38853_(i).m_6657_())
                .mapToObj(i -> i + (menu.m_38853_(i).m_7993_().m_150930_(MaksPlayer.PHONE.get()) ? " phone" : " radio"))
                .collect(Collectors.joining(", "));
    }
}
