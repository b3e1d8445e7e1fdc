/*
 * Generates the demo's binary resource files from code. Each lib call writes one container file
 * under DIR: a u16 entry count, u32 offsets, then the entries back to back. Entries are built in
 * memory with the chaining Bytes builder. They include indexed-colour sprites (palettes, frames,
 * animations), zero-terminated string tables, a bitmap font rendered with AWT, one-track MIDI
 * tunes and a tile level. main creates the directory first, since lib opens files there directly,
 * then writes d1, d2, s, s0, t0, l, ts and m.
 */
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the platform demo's data under src/main/resources/kk in the library and sprite formats
 * that game.GameCanvas and game.Sprite read. Art is flat placeholder shapes; the font is drawn
 * from the JDK's Dialog font. Run from 001_Asphalt2: java tools/KkData.java
 */
public class KkData {
    /**
     * The path is relative to the working directory, so the tool must run from the folder named in
     * the class comment.
     */
    static final String DIR = "src/main/resources/kk/";

    // ---- byte helpers and the library container: u16 count, count x u32 offsets, entries ----
    static class Bytes extends ByteArrayOutputStream {
        /**
         * Each value is written as its low byte only (ByteArrayOutputStream.write keeps 8 bits),
         * so b(c >> 16) yields the red byte of an RGB colour.
         */
        Bytes b(int... values) { for (int v : values) write(v); return this; }
        /**
         * Writes the low 16 bits little-endian: s(0x1234) writes 0x34 then 0x12, and s(-1) writes
         * 0xff 0xff.
         */
        Bytes s(int... values) { for (int v : values) { write(v); write(v >> 8); } return this; }
        Bytes a(byte[] data) { write(data, 0, data.length); return this; }
    }

    /**
     * Writes entries.length + 1 offsets, so entry i spans offset i to offset i + 1. For entries of
     * 3 and 5 bytes the file holds count 3, offsets 0, 3 and 8, then the 8 data bytes.
     */
    static void lib(String name, byte[]... entries) throws IOException {
        Bytes out = new Bytes().s(entries.length + 1);
        int offset = 0;
        for (int i = 0; i <= entries.length; i++) {
            // A u32 little-endian offset, written as its low half then its high half.
            out.s(offset, offset >> 16);
            // The final offset equals the total data size, so nothing is added after the last
            // entry.
            if (i < entries.length) offset += entries[i].length;
        }
        for (byte[] e : entries) out.a(e);
        try (FileOutputStream f = new FileOutputStream(DIR + name)) { out.writeTo(f); }
    }

    /**
     * An empty entry keeps later indexes in place; its two offsets are equal.
     */
    static final byte[] NONE = new byte[0];

    // ---- sprites: palettes of RGB colours (colour 0 transparent), frames, animations ----
    static class Frame {
        /**
         * Each of w, h, ox and oy is written as one byte, so ox and oy must fit -128..127. A
         * negative anchor such as -4 is stored as 0xfc.
         */
        int w, h, ox, oy; byte[] px;
        /**
         * One palette index per pixel, row by row; index 0 is transparent.
         */
        Frame(int w, int h, int ox, int oy) { this.w = w; this.h = h; this.ox = ox; this.oy = oy; px = new byte[w * h]; }
        Frame fill(int x, int y, int fw, int fh, int c) {
            // Rectangles must lie inside the frame; the flat index j * w + i does not check x
            // against w.
            for (int j = y; j < y + fh; j++) for (int i = x; i < x + fw; i++) px[j * w + i] = (byte) c;
            return this;
        }
    }

    /**
     * Header: palette count, then the colour count taken from the first palette, so every palette
     * needs the same length. Then come the RGB triples, a u16 frame count, the frames (w, h, ox,
     * oy and pixels) and the animations.
     */
    static byte[] sprite(int[][] palettes, List<Frame> frames, int[]... anims) {
        Bytes out = new Bytes().b(palettes.length, palettes[0].length);
        for (int[] p : palettes) for (int c : p) out.b(c >> 16, c >> 8, c);
        out.s(frames.size());
        for (Frame f : frames) out.b(f.w, f.h, f.ox, f.oy).a(f.px);
        // each animation: loop flag, then frame and ticks per step (no displacement)
        out.b(anims.length);
        for (int[] a : anims) {
            // Step count in the low 7 bits, loop flag in bit 7. For {1, 1, 3, 2, 3}: (5 - 1) / 2 =
            // 2 steps, and 1 << 7 gives 0x82. The shift binds tighter than the or.
            out.b((a.length - 1) / 2 | a[0] << 7);
            // Each step is four bytes: frame index, ticks, then two zero bytes.
            for (int i = 1; i < a.length; i += 2) out.b(a[i], a[i + 1], 0, 0);
        }
        return out.toByteArray();
    }

    /**
     * Bare RGB triples with no header, stored as a library entry of their own, as s0 does for the
     * crawler.
     */
    static byte[] palette(int... colors) {
        Bytes out = new Bytes();
        for (int c : colors) out.b(c >> 16, c >> 8, c);
        return out.toByteArray();
    }

    /**
     * A mutable copy, so callers could add frames.
     */
    static List<Frame> frames(Frame... f) { return new ArrayList<>(List.of(f)); }

    /**
     * One rectangle in palette colour 1, anchored at its centre: 48 x 48 gives offsets -24, -24.
     * No animations are passed, so the count byte is 0.
     */
    static byte[] shape(int w, int h, int color) {
        return sprite(new int[][] {{0, color}}, frames(new Frame(w, h, -w / 2, -h / 2).fill(0, 0, w, h, 1)));
    }

    // ---- strings: each string ends with a 0 byte (the offsets entry stays empty) ----
    static byte[] strings(String... texts) {
        Bytes out = new Bytes();
        // getBytes uses the platform charset; all texts here are ASCII.
        for (String t : texts) out.a(t.getBytes()).b(0);
        return out.toByteArray();
    }

    // ---- the font: glyph frames from Dialog 9, arrows for 'a' (right) and 'b' (left) ----
    static byte[] font(byte[] table) {
        // Only upper-case letters are rendered; lower-case codes reuse their glyphs.
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:;!?'\"-+/()%*&=_#@<>[]";
        List<Frame> glyphs = new ArrayList<>();
        // A 16 x 16 scratch image; drawString at y 10 puts the baseline on row 10.
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.DIALOG, Font.PLAIN, 9));
        // 0xff marks character codes with no glyph.
        java.util.Arrays.fill(table, (byte) 0xff);
        for (char c : chars.toCharArray()) {
            g.clearRect(0, 0, 16, 16);
            g.drawString(String.valueOf(c), 2, 10);
            // Scans every column for lit pixels to find the glyph's left and right edges, so each
            // glyph is only as wide as its ink.
            int left = 16, right = -1;
            for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++)
                if ((img.getRGB(x, y) & 0xffffff) != 0) { left = Math.min(left, x); right = Math.max(right, x); }
            // rows 3 to 11: cap height 7 and two rows below the baseline
            Frame f = new Frame(right - left + 1, 9, 0, 0);
            // Only rows 3 to 11 are copied, so every glyph frame is 9 rows tall.
            for (int x = left; x <= right; x++) for (int y = 3; y < 12; y++)
                if ((img.getRGB(x, y) & 0xffffff) != 0) f.fill(x - left, y - 3, 1, 1, 1);
            // The table maps a character code to its glyph index; the indexes stay under 256
            // because chars is short.
            table[c] = (byte) glyphs.size();
            // Lower case shares the upper-case glyph index.
            if (Character.isLetter(c)) table[Character.toLowerCase(c)] = (byte) glyphs.size();
            glyphs.add(f);
        }
        // Column i is 7 - 2i pixels tall from row 1 + i: heights 7, 5, 3 and 1. The right arrow is
        // tallest at column 0 and so points right; the left arrow mirrors it.
        Frame right = new Frame(4, 9, 0, 0), left = new Frame(4, 9, 0, 0);
        for (int i = 0; i < 4; i++) {
            right.fill(i, 1 + i, 1, 7 - 2 * i, 1);
            left.fill(3 - i, 1 + i, 1, 7 - 2 * i, 1);
        }
        // Overrides the mappings for 'a' and 'b' that the letter loop set from A and B.
        table['a'] = (byte) glyphs.size();
        glyphs.add(right);
        table['b'] = (byte) glyphs.size();
        glyphs.add(left);
        // Two palettes give the same glyphs a light grey or an amber colour.
        return sprite(new int[][] {{0, 0xe8e8e8}, {0, 0xffc020}}, glyphs);
    }

    // ---- sounds: one-track MIDI files ----
    static byte[] midi(int program, int ticks, int... notes) {
        // Delta time 0, then a program change on channel 0.
        Bytes track = new Bytes().b(0, 0xc0, program);
        // Note-on with velocity 100, then after ticks a note-off with velocity 64. ticks is
        // written as one byte, so under MIDI's variable-length deltas it must stay below 128.
        for (int n : notes) track.b(0, 0x90, n, 100, ticks, 0x80, n, 64);
        // The end-of-track meta event.
        track.b(0, 0xff, 0x2f, 0);
        byte[] t = track.toByteArray();
        // MThd of length 6, format 0, one track, 96 ticks per quarter note, so 48 ticks is an
        // eighth. The track length takes four big-endian bytes with the top two zero.
        return new Bytes().a("MThd".getBytes()).b(0, 0, 0, 6, 0, 0, 0, 1, 0, 96).a("MTrk".getBytes())
                .b(0, 0, t.length >> 8, t.length).a(t).toByteArray();
    }

    public static void main(String[] args) throws IOException {
        new java.io.File(DIR).mkdirs();
        writeD1();
        writeD2();
        writeSprites();
        writeLevel();
        Frame sky = new Frame(11, 11, 0, 0).fill(0, 0, 11, 11, 1);
        lib("ts", sprite(new int[][] {{0, 0x78b8f0}}, frames(sky)));
        // Twenty-eight slots, most empty. Slots 0, 1, 3, 4 and 6 get tunes, the same ones writeD2
        // flags with 1.
        byte[][] sounds = new byte[28][];
        java.util.Arrays.fill(sounds, NONE);
        sounds[0] = midi(0, 48, 60, 64, 67, 72, 67, 64, 60);
        sounds[1] = midi(0, 48, 60, 62, 64, 65, 67, 65, 64, 62, 60, 55, 60);
        sounds[3] = midi(0, 32, 67, 72, 76, 79);
        sounds[4] = midi(0, 32, 60, 64, 67, 72, 76, 79, 84);
        sounds[6] = midi(116, 24, 40);
        lib("m", sounds);
    }

    static void writeD1() throws IOException {
        // font() fills this table as a side effect, so it must run before the table is stored as
        // an entry.
        byte[] table = new byte[256];
        byte[] font = font(table);
        // levelTable: level 0 is type 0 and loads sprite slot 1 (the enemy) from /kk/s0
        byte[] levels = {0, 1, 1};
        // spriteTable: id, type bytes 1 and 2, sprite slot
        Bytes types = new Bytes().b(1, 0, 0x82, 0, 2, 0, 0x08, 1, 3, 0, 0x20, 2, 4, 0, 0, 2, 5, 0, 0, 2, 6, 0, 0, 0, 7, 0, 0, 1);
        while (types.size() < 148) types.b(0xff);
        // spriteDefs: library (-1 shared /s, 0 /s0, 4 none), entry, palettes, cache flag
        Bytes defs = new Bytes();
        // Thirty definitions of four bytes each default to library 4, meaning none.
        for (int i = 0; i < 30; i++) defs.b(4, 0, 0, 0);
        byte[] d = defs.toByteArray();
        // Each row is a definition index followed by its four bytes. {1, 0, 0, 2, 1} sets
        // definition 1, at bytes 4 to 7, to library 0, entry 0, 2 palettes, cache flag 1; -1 is
        // stored as 0xff.
        int[][] used = {{0, -1, 0, 1, 0}, {1, 0, 0, 2, 1}, {2, -1, 1, 1, 0}, {27, -1, 2, 1, 1}, {28, -1, 3, 1, 0}, {29, -1, 4, 1, 1}};
        for (int[] u : used) for (int i = 0; i < 4; i++) d[u[0] * 4 + i] = (byte) u[i + 1];
        // Entries in order: two shapes, font, glyph table, levels, types, definitions, strings,
        // then an empty entry.
        lib("d1", shape(48, 48, 0xe07020), shape(40, 14, 0x4080c0), font, table, levels, types.toByteArray(), d,
                strings("A DEMO PACK\nPRESENTS", "A SIDE-SCROLLING\nPLATFORM DEMO", "MADE FOR MIDP 2.0 PHONES", "DEMO VERSION"),
                NONE);
    }

    static void writeD2() throws IOException {
        Bytes cos = new Bytes();
        // 181 values, cos(i degrees) * 256 for i = 0..180, as 16-bit two's complement: cos 180
        // gives -256, stored as 0x00 0xff.
        for (int i = 0; i <= 180; i++) cos.s((int) Math.round(Math.cos(Math.toRadians(i)) * 256));
        String[] menu = {"SELECT LEVEL", "CONTINUE", "PLAY", "OPTIONS", "", "HELP", "ABOUT", "EXIT",
            "THE MEADOW", "LEVEL 2", "LEVEL 3", "LEVEL 4", "LEVEL 5", "LEVEL 6", "LEVEL 7", "LEVEL 8", "LEVEL 9",
            "LEVEL 10", "LEVEL 11", "SOUND: ON", "SOUND: OFF", "HINTS: ON", "HINTS: OFF", "RESUME", "RESTART",
            "MAIN MENU", "QUIT THE DEMO?", "YES", "NO", "BACK TO THE MENU?", "YES", "NO", "SOUND ON?", "YES", "NO",
            "BACK", "OK", "NEXT", "BACK"};
        List<String> texts = new ArrayList<>(List.of("YOU WERE BEATEN.\nTRY AGAIN?", "TIME IS UP.\nTRY AGAIN?",
            "", "", "", "", "", "STAGE 1"));
        for (int i = 2; i <= 11; i++) texts.add("STAGE " + i);
        texts.addAll(List.of("ALL STAGES DONE!", "", "NOT IN THE DEMO", "LOADING", "HOLD 5 TO SKIP",
            "PRESS A KEY", "ALL LEVELS OPEN.\nKEYS 7 AND 9 ARE ON.", "",
            "MOVE WITH 4 AND 6 OR LEFT AND RIGHT. TAP TWICE AND HOLD TO RUN.",
            "JUMP WITH 2 OR UP, LEFT WITH 1, RIGHT WITH 3. STRIKE WITH 5 OR FIRE: IT USES BLUE ENERGY.",
            "CRAWLERS HURT ON CONTACT. TWO STRIKES BEAT ONE. RED IS YOUR HEALTH.",
            "A FLAG SAVES YOUR PLACE: A RETRY STARTS THERE.",
            "REACH THE DOOR AT THE EAST END. THE DEMO GIVES ONE MINUTE OF PLAY.",
            "PLATFORM DEMO\nVERSION *", "ONE LEVEL OF A SIDE-SCROLLING PLATFORM GAME.",
            "ART: FLAT PLACEHOLDER SHAPES.", "SOUND: SHORT MIDI TUNES.", "TEXT: THE DEMO PACK TEAM.",
            "FOR MIDP 2.0 PHONES.", "4 AND 6 TURN THE PAGES.", "THANKS FOR PLAYING!", "THE MEADOW"));
        for (int i = 2; i <= 11; i++) texts.add("LEVEL " + i);
        Bytes sounds = new Bytes();
        // Two bytes per sound slot, the first set to 1 exactly where main writes a MIDI tune.
        for (int i = 0; i < 28; i++) sounds.b(i == 0 || i == 1 || i == 3 || i == 4 || i == 6 ? 1 : 0, 0);
        lib("d2", cos.toByteArray(), strings(menu), NONE, strings(texts.toArray(new String[0])), NONE, NONE,
                sounds.toByteArray());
    }

    static void writeSprites() throws IOException {
        // the player, 9 x 16 standing; palette 1 dresses the menu's walker
        int[][] people = {{0, 0xf0c090, 0x3060d0, 0x303850, 0x101010, 0xd0d0d0},
                          {0, 0xf0c090, 0x20a040, 0x604020, 0x101010, 0xd0d0d0}};
        List<Frame> player = frames(
            body(new Frame(9, 16, -4, -16)).fill(1, 11, 3, 5, 3).fill(5, 11, 3, 5, 3),
            body(new Frame(9, 16, -4, -16)).fill(0, 11, 3, 4, 3).fill(6, 11, 3, 5, 3),
            body(new Frame(9, 16, -4, -16)).fill(2, 11, 5, 5, 3),
            body(new Frame(9, 16, -4, -16)).fill(1, 11, 3, 3, 3).fill(5, 11, 3, 3, 3),
            body(new Frame(16, 16, -4, -16)).fill(8, 7, 8, 2, 5).fill(1, 11, 3, 5, 3).fill(5, 11, 3, 5, 3),
            body(new Frame(9, 16, -4, -16)).fill(0, 6, 9, 1, 4).fill(1, 11, 3, 5, 3).fill(5, 11, 3, 5, 3),
            new Frame(16, 6, -8, -6).fill(0, 1, 4, 4, 1).fill(4, 0, 7, 6, 2).fill(11, 1, 5, 4, 3));
        // Each array holds a loop flag then frame and tick pairs: {1, 1, 3, 2, 3} loops frames 1
        // and 2 for 3 ticks each.
        byte[] hero = sprite(people, player, new int[] {1, 0, 1}, new int[] {1, 1, 3, 2, 3}, new int[] {1, 3, 1},
                new int[] {0, 4, 5}, new int[] {1, 5, 4}, new int[] {0, 6, 20});
        // checkpoint flag off and on, and the exit door
        Frame pole = new Frame(9, 18, -1, -18).fill(0, 0, 2, 18, 1);
        Frame poleOn = new Frame(9, 18, -1, -18).fill(0, 0, 2, 18, 1).fill(2, 1, 7, 5, 3);
        // Colour 2 goes on pole only after poleOn was built as a separate frame with colour 3, so
        // the two flags differ.
        pole.fill(2, 1, 7, 5, 2);
        Frame door = new Frame(12, 18, -6, -18).fill(0, 0, 12, 18, 4).fill(2, 2, 8, 16, 5).fill(7, 9, 2, 2, 2);
        byte[] items = sprite(new int[][] {{0, 0x808080, 0xc0c0c0, 0xe03030, 0x604020, 0x202020}},
                frames(pole, poleOn, door), new int[] {1, 0, 1}, new int[] {1, 1, 1}, new int[] {1, 2, 1});
        byte[] face = sprite(new int[][] {{0, 0xf0c090, 0x704020, 0x101010}},
                frames(new Frame(16, 21, 0, 0).fill(0, 0, 16, 21, 1).fill(0, 0, 16, 6, 2).fill(4, 9, 2, 2, 3).fill(10, 9, 2, 2, 3)));
        byte[] title = sprite(new int[][] {{0, 0xe07020, 0x803010}},
                frames(new Frame(100, 28, -50, -30).fill(0, 0, 100, 28, 2).fill(2, 2, 96, 24, 1),
                       new Frame(100, 3, -50, -41).fill(0, 0, 100, 3, 2)));
        // HUD: the health (red) and energy (blue) marks beside the bars
        byte[] hud = sprite(new int[][] {{0, 0xe03030, 0x3070f0}},
                frames(new Frame(4, 7, -45, 11).fill(0, 0, 4, 3, 1).fill(0, 4, 4, 3, 2)));
        // Entry order 0 to 4 here is what the entry bytes in writeD1's definitions refer to.
        lib("s", hero, items, face, title, hud);
        // the enemy, a 14 x 9 crawler, with its hurt palette as the next entry
        Frame crawl = new Frame(14, 9, -7, -9).fill(1, 2, 12, 7, 1).fill(3, 0, 8, 2, 1).fill(9, 3, 2, 2, 2);
        Frame crawl2 = new Frame(14, 9, -7, -9).fill(0, 3, 14, 6, 1).fill(3, 1, 8, 2, 1).fill(10, 4, 2, 2, 2);
        Frame flat = new Frame(14, 9, -7, -9).fill(0, 6, 14, 3, 1).fill(9, 6, 2, 1, 2);
        // Entry 0 is the crawler sprite and entry 1 its extra palette. writeD1's definition 1
        // points at library 0, entry 0, with 2 palettes.
        lib("s0", sprite(new int[][] {{0, 0x9040c0, 0xffffff}}, frames(crawl, crawl2, flat),
                new int[] {1, 0, 3, 1, 3}, new int[] {0, 2, 12}), palette(0, 0xf04040, 0xffff80));
    }

    static Frame body(Frame f) {
        // Head, one eye pixel in colour 4, and torso; callers add the legs.
        return f.fill(2, 0, 5, 5, 1).fill(5, 2, 1, 1, 4).fill(1, 5, 7, 6, 2);
    }

    /**
     * The level is 40 columns by 14 rows of tiles.
     */
    static final int W = 40, H = 14;

    static void writeLevel() throws IOException {
        // tiles: 0 sky, 1 grass, 2 earth, 3 brick; collision 1 (flag 0x02) is solid
        List<Frame> tiles = frames(new Frame(11, 11, 0, 0).fill(0, 0, 11, 11, 1),
            new Frame(11, 11, 0, 0).fill(0, 0, 11, 11, 3).fill(0, 0, 11, 3, 2),
            new Frame(11, 11, 0, 0).fill(0, 0, 11, 11, 3).fill(2, 3, 2, 2, 4).fill(7, 7, 2, 2, 4),
            new Frame(11, 11, 0, 0).fill(0, 0, 11, 11, 6).fill(0, 0, 11, 5, 5).fill(0, 6, 11, 5, 5).fill(5, 0, 1, 5, 6));
        lib("t0", sprite(new int[][] {{0, 0x78b8f0, 0x40b040, 0x906030, 0x704820, 0xb04830, 0x603020}}, tiles));
        byte[] map = new byte[W * H];
        // Columns 17 and 18 stay sky to leave a gap; rows 10 to 13 are ground, grass on row 10 and
        // earth below.
        for (int c = 0; c < W; c++) if (c != 17 && c != 18) for (int r = 10; r < H; r++) map[r * W + c] = (byte) (r == 10 ? 1 : 2);
        for (int c = 8; c <= 10; c++) map[7 * W + c] = 3;
        for (int c = 23; c <= 25; c++) map[6 * W + c] = 3;
        map[9 * W + 13] = 3;
        map[9 * W + 30] = 3;
        map[8 * W + 31] = 3;
        map[9 * W + 31] = 3;
        byte[] flags = new byte[W * H];
        // Every non-sky tile gets flag 2.
        for (int i = 0; i < map.length; i++) flags[i] = (byte) (map[i] != 0 ? 2 : 0);
        // objects: value count, then id, x and y in pixels (feet), parameters
        Bytes objects = new Bytes();
        // Each record's first value is its length, so b(r.length) leads. All values, including
        // that length, are then written again as u16s, so {2, 126, 110, 20} becomes count 4 plus
        // four u16 values.
        int[][] records = {{1, 27, 110, 0}, {5, 71, 110, 0, 44, 3, 0}, {2, 126, 110, 20}, {5, 170, 110, 0, 22, 4, 0},
            {3, 236, 110, 0}, {5, 258, 110, 1, 11, 251, 2}, {2, 291, 110, 22}, {2, 368, 110, 30}, {4, 423, 110, 1}};
        for (int[] r : records) objects.b(r.length).s(r);
        lib("l", new Bytes().b(0, 0, 1).s(0).toByteArray(), new Bytes().b(W, H, 4).s(0, 1, 2, 3).toByteArray(), NONE,
                map, flags, objects.toByteArray(), scripts(),
                strings("THE GATE LIES AT\nTHE EAST END\nOF THE MEADOW.", "BEAT THE CRAWLERS\nON THE WAY.", "GO!",
                    "5 STRIKES.\n2 JUMPS UP,\n1 AND 3 ASIDE.", "JUMP OVER\nTHE GAP!", "TWO CRAWLERS\nGUARD THE GATE."),
                NONE);
    }

    // scripts: byte 0 unused, then per script its length, final-sequence offset and body
    static byte[] scripts() {
        Bytes menu = new Bytes().b(21, 0, 0, 6).s(40, 160).b(0, 33, 0, 1, 26, 0, 1, 31, 0).s(3, 0)
            .b(21, 1, 0, 7).s(200, 160).b(0, 26, 1, 0)
            .b(11).s(0, 48).b(0, 11).s(300, 48).b(100, 42, 100, 11).s(0, 48).b(100, 42, 100);
        Bytes start = new Bytes().b(43, 1, 0, 43, 3, 0, 11).s(0, 48).b(0, 42, 15, 11).s(464, 48).b(40, 42, 45, 43, 3, 1)
            .b(11).s(0, 48).b(30, 42, 35);
        // Taken after the first part, so the final sequence starts at this byte of start's body.
        int finalOffset = start.size();
        start.b(43, 3, 2, 42, 10);
        Bytes gate = new Bytes().b(43, 1, 255, 43, 3, 5, 11).s(464, 48).b(20, 42, 30);
        Bytes out = new Bytes().b(0);
        // Each script is a u16 length and a u16 final offset, with -1 stored as 0xffff, followed
        // by its body.
        out.s(menu.size(), -1).a(menu.toByteArray());
        out.s(start.size(), finalOffset).a(start.toByteArray());
        out.s(gate.size(), -1).a(gate.toByteArray());
        return out.toByteArray();
    }
}
