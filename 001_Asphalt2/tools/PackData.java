import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the launcher's data into src/main/resources: the packs /d1 and /d2 in the format
 * GameCanvas.loadData reads, sprites in SellaNia.Sprite's format, and /menu.png. Placeholder art:
 * flat shapes, a font sheet drawn with the JDK's monospaced font, and a short MIDI jingle.
 * Run from 001_Asphalt2: java tools/PackData.java
 */
public class PackData {

    static final String[] TEXTS = new String[50];

    static {
        java.util.Arrays.fill(TEXTS, "");
        TEXTS[0] = "Demo Pack";
        TEXTS[1] = "Sound on?";
        TEXTS[2] = "Press 5 to play";
        TEXTS[4] = "Get more games";
        TEXTS[5] = "Main menu";
        TEXTS[6] = "Select";
        TEXTS[18] = "Loading demo";
        TEXTS[19] = "Get the full game\nwith 5";
        TEXTS[22] = "Jump Demo";
        TEXTS[23] = "Hero Demo";
        TEXTS[24] = "Race Demo";
        TEXTS[27] = "More games";
        TEXTS[28] = "Run and jump\nthrough the caves.";
        TEXTS[29] = "Fight your way\nto the tower.";
        TEXTS[30] = "Street races with\nrivals and police.";
        TEXTS[33] = "Loading...";
        TEXTS[34] = "Please wait";
        TEXTS[36] = "Exit";
        TEXTS[37] = "Yes";
        TEXTS[39] = "No";
        TEXTS[41] = "Back";
        TEXTS[44] = "Continue";
        TEXTS[45] = "About";
        TEXTS[46] = "More";
        TEXTS[47] = "Demo Pack\nversion ";
        TEXTS[48] = "\nThree demos,\nthree plays each.";
        TEXTS[49] = "This demo is used up.\nPress 5 to buy\nthe full game.";
    }

    public static void main(String[] args) throws IOException {
        BufferedImage font = new BufferedImage(95 * 6, 30, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = font.createGraphics();
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 9));
        int[] ink = {0xffffff, 0xffff66, 0x000000};
        for (int p = 0; p < 3; p++) {
            g.setColor(new Color(ink[p]));
            for (int c = 0; c < 95; c++) {
                g.drawString(String.valueOf((char) (32 + c)), c * 6, p * 10 + 7);
            }
        }
        ByteArrayOutputStream texts = new ByteArrayOutputStream();
        for (String t : TEXTS) {
            texts.write(t.getBytes("US-ASCII"));
            texts.write(0);
        }
        byte[] splash = sprite(box(96, 64, 0x2266cc), -48, -32, 0, 0, 96, 64);
        // the title plate sits above the picture, the used-up text and the info text
        byte[] title = sprite(strip(76, 12, 0xcc6600, 0x669900, 0xaa2244, 0x777777), -38, -65,
                0, 0, 76, 12, 76, 0, 76, 12, 152, 0, 76, 12, 228, 0, 76, 12);
        write("d1", pack(splash, new byte[] {32, 95, 6, 10}, sprite(font, 0, 0, 0, 0, 570, 10, 0, 10, 570, 10,
                0, 20, 570, 10), texts.toByteArray(), new byte[0], title, sprite(box(8, 8, 0x4499), 0, 0, 0, 0, 8, 8)));

        BufferedImage loading = new BufferedImage(128, 160, BufferedImage.TYPE_INT_RGB);
        g = loading.createGraphics();
        g.setColor(new Color(0x223355));
        g.fillRect(0, 0, 128, 102);
        g.setColor(new Color(0x112233));
        g.fillRect(0, 102, 128, 58);
        // samples: three pictures, two arrows, the help picture
        BufferedImage samples = new BufferedImage(384, 72, BufferedImage.TYPE_INT_ARGB);
        g = samples.createGraphics();
        g.drawImage(strip(96, 52, 0x3388cc, 0x55aa33, 0xcc4433, 0x223344), 0, 0, null);
        g.setColor(Color.WHITE);
        g.fillPolygon(new int[] {0, 13, 13}, new int[] {62, 52, 72}, 3);
        g.fillPolygon(new int[] {14, 27, 14}, new int[] {52, 62, 72}, 3);
        write("d2", pack(sprite(loading, 0, 0, 0, 0, 128, 102, 0, 102, 128, 58),
                sprite(samples, -48, -26, 0, 0, 96, 52, 0, 7, 96, 41, 96, 0, 96, 52, 96, 7, 96, 41, 192, 0, 96, 52,
                        192, 7, 96, 41, 0, 52, 14, 20, 14, 52, 14, 20, 288, 0, 96, 52), jingle()));

        BufferedImage menu = box(28, 10, 0x112233);
        g = menu.createGraphics();
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
        g.setColor(Color.WHITE);
        g.drawString("Menu", 2, 8);
        ImageIO.write(menu, "png", new java.io.File("src/main/resources/menu.png"));
    }

    static BufferedImage box(int w, int h, int rgb) {
        return strip(w, h, rgb);
    }

    // flat boxes side by side
    static BufferedImage strip(int w, int h, int... rgb) {
        BufferedImage img = new BufferedImage(w * rgb.length, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < rgb.length; i++) {
            g.setColor(new Color(rgb[i]));
            g.fillRect(i * w, 0, w, h);
        }
        return img;
    }

    /**
     * One Sprite entry: frame count, then per frame source x, y, w, h and the draw offset dx, dy
     * (little-endian shorts), then the PNG. rects holds x, y, w, h per frame. An arrow (14
     * wide) is drawn from the point, 10 above it; the carousel's animated part, 41 high, from 19
     * above it, over the rows of the blinking Select box that the launcher's 27-pixel band leaves;
     * every other frame is placed by dx, dy.
     */
    static byte[] sprite(BufferedImage img, int dx, int dy, int... rects) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(rects.length / 4);
        for (int i = 0; i < rects.length; i += 4) {
            boolean arrow = rects[i + 2] == 14;
            int[] v = {rects[i], rects[i + 1], rects[i + 2], rects[i + 3], arrow ? 0 : dx,
                    arrow ? -10 : rects[i + 3] == 41 ? -19 : dy};
            for (int s : v) {
                out.write(s & 0xff);
                out.write((s >> 8) & 0xff);
            }
        }
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // u16 count of offsets, u32 offsets (entries back to back from 0), then the entries
    static byte[] pack(byte[]... entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = entries.length + 1;
        out.write(n & 0xff);
        out.write(n >> 8);
        int off = 0;
        for (int i = 0; i < n; i++) {
            for (int b = 0; b < 4; b++) {
                out.write((off >> (8 * b)) & 0xff);
            }
            off += i < entries.length ? entries[i].length : 0;
        }
        for (byte[] e : entries) {
            out.write(e, 0, e.length);
        }
        return out.toByteArray();
    }

    // a type 0 MIDI file: four rising notes on piano
    static byte[] jingle() {
        List<Integer> track = new ArrayList<Integer>();
        int[] notes = {60, 64, 67, 72};
        for (int note : notes) {
            int[] ev = {0, 0x90, note, 100, 48, 0x80, note, 0};
            for (int b : ev) {
                track.add(b);
            }
        }
        int[] end = {0, 0xff, 0x2f, 0};
        for (int b : end) {
            track.add(b);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] head = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, track.size()};
        for (int b : head) {
            out.write(b);
        }
        for (int b : track) {
            out.write(b);
        }
        return out.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream("src/main/resources/" + name)) {
            out.write(data);
        }
    }
}
