// Writes the game's data files (src/main/resources/bin) and its blank placeholder images
// (src/main/resources/img). Run from the project folder: java tools/MakeData.java
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class MakeData {
    /**
     * Relative, so the working directory decides where the files land.
     */
    static final String RES = "src/main/resources/";

    /**
     * Each writer is handed a DataOutputStream, so its write order is the byte layout of that part
     * of the file.
     */
    interface Body { void write(DataOutputStream out) throws IOException; }

    /**
     * The body is buffered in memory before the file is opened, so a body that throws leaves any
     * existing file untouched; mkdirs does nothing when the folder exists.
     */
    static void file(String name, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.write(new DataOutputStream(bytes));
        new File(RES + "bin").mkdirs();
        try (FileOutputStream out = new FileOutputStream(RES + "bin/" + name)) {
            bytes.writeTo(out);
        }
    }

    // One block a map: its byte count, then the block
    static void block(DataOutputStream out, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.write(new DataOutputStream(bytes));
        out.writeInt(bytes.size());
        bytes.writeTo(out);
    }

    /**
     * A short count, then each string as writeUTF's two-byte length and modified UTF-8; a string
     * above 65535 encoded bytes throws.
     */
    static void strings(DataOutputStream out, String... s) throws IOException {
        out.writeShort(s.length);
        for (String x : s) out.writeUTF(x);
    }

    /**
     * Each value keeps only its low 16 bits, so -1 is written as 0xFFFF.
     */
    static void shorts(DataOutputStream out, int... v) throws IOException {
        out.writeShort(v.length);
        for (int x : v) out.writeShort(x);
    }

    // Flat placeholder: cells of w x h, each in its own colour
    static void image(String name, int w, int h, int... colors) throws IOException {
        BufferedImage img = new BufferedImage(w * colors.length, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < colors.length; i++) {
            g.setColor(new Color(colors[i], true));
            g.fillRect(i * w, 0, w, h);
        }
        new File(RES + "img").mkdirs();
        ImageIO.write(img, "png", new File(RES + "img/" + name + ".png"));
    }

    // Characters: 4 facings x {stand, walk 1, walk 2, attack}, a shade each
    static void character(String name, int rgb) throws IOException {
        int[] c = new int[16];
        for (int i = 0; i < 16; i++) {
            // Column i % 4 picks the frame and row i / 4 the facing; k runs from 0.55 to 1, e.g. i
            // = 7 gives 0.55 + 0.45 * 1 * 0.88 = 0.946.
            float k = 0.55f + 0.45f * ((i % 4) / 3f) * (1 - (i / 4) * 0.12f);
            Color base = new Color(rgb);
            // & binds tighter than |, so the shaded RGB is masked to 24 bits and then forced to
            // full alpha.
            c[i] = 0xFF000000 | new Color((int) (base.getRed() * k), (int) (base.getGreen() * k), (int) (base.getBlue() * k)).getRGB() & 0xFFFFFF;
        }
        // Sixteen 16x24 cells give a 256x24 strip, frame f at x = f * 16.
        image(name, 16, 24, c);
    }

    /**
     * Writes the 16 frame rectangles of a character() strip, then 12 actions ordered kind-major,
     * so action = kind * 4 + facing, with stand, walk and attack as the three kinds.
     */
    static void characterAnimation(DataOutputStream out, int image) throws IOException {
        out.writeShort(image);
        out.writeShort(16);
        for (int f = 0; f < 16; f++) { out.writeShort(f * 16); out.writeShort(0); out.writeShort(16); out.writeShort(24); }
        out.writeShort(12);
        for (int a = 0; a < 3; a++) {
            for (int facing = 0; facing < 4; facing++) {
                int b = facing * 4;
                // Facing 2 gives b = 8: stand {8}, walk {9, 10}, attack {11, 11}, matching
                // character()'s frame order.
                byte[] seq = a == 0 ? new byte[]{(byte) b} : a == 1 ? new byte[]{(byte) (b + 1), (byte) (b + 2)} : new byte[]{(byte) (b + 3), (byte) (b + 3)};
                out.writeByte(seq.length);
                out.write(seq);
            }
        }
    }

    /**
     * Frames sit side by side at x = f * w; action lengths and frame indices are single bytes, so
     * only their low 8 bits are kept.
     */
    static void cellAnimation(DataOutputStream out, int image, int w, int h, int frames, int[][] actions) throws IOException {
        out.writeShort(image);
        out.writeShort(frames);
        for (int f = 0; f < frames; f++) { out.writeShort(f * w); out.writeShort(0); out.writeShort(w); out.writeShort(h); }
        out.writeShort(actions.length);
        for (int[] a : actions) {
            out.writeByte(a.length);
            for (int f : a) out.writeByte(f);
        }
    }

    // Record: type, animation, flags, action, first script, script count, health, frame, x, y,
    // rectangle, layer, camera mode, attack, defence, experience; place in tiles
    static int[] actor(int type, int anim, int flags, int script, int scripts, int hp, int col, int row, int layer, int atk, int def, int exp) {
        // Tile centres: column 15, row 8 gives (248, 136).
        int x = col * 16 + 8, y = row * 16 + 8;
        // The rectangle spans 32 wide and 40 high, from 32 above the centre to 8 below; frame is
        // -1, the action and camera mode are 0.
        return new int[]{type, anim, flags, 0, script, scripts, hp, -1, x, y, x - 16, y - 32, x + 16, y + 8, layer, 0, atk, def, exp};
    }

    /**
     * Tiles are stored row by row, one byte each, then the actor count and each record as a
     * short-counted list of shorts.
     */
    static void map(DataOutputStream out, int cols, int rows, int[][] tiles, int[]... actors) throws IOException {
        block(out, o -> {
            o.writeShort(cols);
            o.writeShort(rows);
            for (int r = 0; r < rows; r++) for (int c = 0; c < cols; c++) o.writeByte(tiles[r][c]);
            o.writeShort(actors.length);
            for (int[] a : actors) shorts(o, a);
        });
    }

    /**
     * Every edge cell becomes tile 8 and the inside is the given floor.
     */
    static int[][] room(int cols, int rows, int floor) {
        int[][] t = new int[rows][cols];
        for (int r = 0; r < rows; r++) for (int c = 0; c < cols; c++)
            t[r][c] = r == 0 || c == 0 || r == rows - 1 || c == cols - 1 ? 8 : floor;
        return t;
    }

    /**
     * Keeps the low byte of each value, so -1 becomes 0xFF.
     */
    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    /**
     * The item count and each item length are one byte, so only the low 8 bits of a count above
     * 255 are kept.
     */
    static void list(DataOutputStream out, byte[]... items) throws IOException {
        out.writeByte(items.length);
        for (byte[] i : items) { out.writeByte(i.length); out.write(i); }
    }

    // Dialog text with its signs {position, kind, value}: "{n}" breaks the line, "{sN}" sets
    // style N, "{r}" resets the style, "{pN}" shows portrait frame N - 1
    static void text(DataOutputStream out, String marked) throws IOException {
        StringBuilder plain = new StringBuilder();
        java.util.List<Integer> signs = new java.util.ArrayList<>();
        for (int i = 0; i < marked.length(); i++) {
            char ch = marked.charAt(i);
            if (ch != '{') { plain.append(ch); continue; }
            int end = marked.indexOf('}', i);
            String tag = marked.substring(i + 1, end);
            int kind = tag.charAt(0) == 'n' ? 0 : tag.charAt(0) == 'p' ? 1 : tag.charAt(0) == 's' ? 2 : 3;
            // A one-letter tag such as {n} or {r} gets value 0.
            signs.add(plain.length()); signs.add(kind); signs.add(tag.length() > 1 ? Integer.parseInt(tag.substring(1)) : 0);
            i = end;
        }
        out.writeUTF(plain.toString());
        // The count is of shorts, three per sign.
        out.writeShort(signs.size());
        for (int s : signs) out.writeShort(s);
    }

    // A cut-scene track: {dx, dy, action} a frame, moving (dx, dy) for n frames per leg
    static byte[] track(int[]... legs) {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Each byte write keeps the low 8 bits, so a dx of -2 is stored as 0xFE.
        t.write(0); t.write(0); t.write(0);
        for (int[] leg : legs) for (int i = 0; i < leg[2]; i++) { t.write(leg[0]); t.write(leg[1]); t.write(leg[3]); }
        return t.toByteArray();
    }

    static void scene(DataOutputStream out, int[] actors, byte[]... tracks) throws IOException {
        // Only the first track's length sets the frame count; the village scene's two tracks are
        // both 41 frames.
        out.writeShort(tracks[0].length / 3);
        shorts(out, actors);
        for (byte[] t : tracks) out.write(t);
    }

    public static void main(String[] args) throws IOException {
        // Each of the two texts is preceded by an int.
        file("help_about.bin", out -> {
            out.writeInt(1);
            out.writeUTF("Drive the slimes out of the village and bring back the chest from the cellar.\n"
                    + "Keys:\nArrows or 2 4 6 8: walk and choose.\nFire or 5: attack, talk, go on with a dialog.\n"
                    + "Left soft key: the stat screen, where holding fire spends points on health, magic, attack or defence.\n"
                    + "Right soft key: the pause menu; back out of a screen.\n"
                    + "Touch: tap beside the hero to walk that way, on the hero to attack or talk, Menu to pause.\n"
                    + "Killing slimes gives experience; each level gives points to spend.\n"
                    + "The game is saved each time you enter a map. Resume goes on from there.");
            out.writeInt(1);
            out.writeUTF("An action role-playing game for MIDP 2.0 phones with a 240x320 screen.\n"
                    + "Version 1.0.\nWalk the village, talk to its people, fight the slimes and open the gate.\n"
                    + "Below the village lies a cellar with a chest and a sage who knows the way home.\n"
                    + "Its people will tell you what they need, and answer your choices in their own way.\n"
                    + "Watch the clock in the cellar: when the time runs out, so does the hero.\n"
                    + "Made by the game's developers.\nThanks for playing.");
        });
        file("base.bin", out -> {
            shorts(out, 1, 2, 200, 11);
            out.writeShort(7);
            out.writeShort(7);
            out.writeShort(5);
            out.writeShort(3);
            out.write(b(0, 2, 0));
            out.writeShort(1);
        });
        file("style.bin", out -> {
            // One-byte counts come before the colour list and the pair list.
            out.writeByte(4);
            for (int c : new int[]{0xFFFFFF, 0xFF4040, 0xFFFF00, 0x40FFFF}) out.writeInt(c);
            out.writeByte(2);
            out.writeInt(20);
            out.writeInt(16);
            out.writeByte(4);
            for (int[] s : new int[][]{{0, 0}, {1, 1}, {2, 0}, {3, 2}}) { out.writeShort(s[0]); out.writeShort(s[1]); }
        });
        // Four lists, each a short count followed by writeUTF strings.
        file("text.bin", out -> {
            strings(out, "Ok", "Back");
            strings(out, "More games", "http://localhost/games", "Updates", "http://localhost/update",
                    "Support", "http://localhost/support", "Forum", "http://localhost/forum");
            strings(out, "More games from the developers. ", "The newest version of this game. ",
                    "Help when the game will not run. ", "Talk with other players.");
            strings(out, "Easy", "Normal", "Hard");
        });
        // Map 0: the village, a wall with a gate across row 20, the cellar door at the bottom
        int[][] village = room(30, 40, 0);
        // Row 20 becomes a wall across the map, leaving only the border columns as they were.
        for (int c = 1; c < 29; c++) village[20][c] = 8;
        // Tile 10 at columns 14 to 16 is the gate that the scene's tile commands later turn into
        // tile 1.
        village[20][14] = village[20][15] = village[20][16] = 10;
        // Skipping row 20 keeps the gate tile at column 15 from being overwritten by path tile 1.
        for (int r = 1; r < 39; r++) if (r != 20) village[r][15] = 1;
        // A 4x4 patch of tile 9 covers rows and columns 3 to 6.
        for (int r = 3; r < 7; r++) for (int c = 3; c < 7; c++) village[r][c] = 9;
        // Map 1: the cellar, pillars on a stone floor
        int[][] cellar = room(20, 30, 2);
        // Pillars of tile 8 stand at rows 6, 12 and 18 in columns 5 and 14; row 24 is excluded by
        // r < 24.
        for (int r = 6; r < 24; r += 6) { cellar[r][5] = 8; cellar[r][14] = 8; }
        file("map.bin", out -> {
            // The type 0 record at column 15, row 8 starts at (248, 136), the position the world
            // tests expect after a new game.
            map(out, 30, 40, village,
                    actor(0, 0, 8, -1, 0, 100, 15, 8, 1, 10, 5, 0),
                    actor(1, 1, 8, 0, 3, 1, 13, 8, 1, 0, 0, 0),
                    actor(2, 2, 12, -1, 0, 30, 10, 26, 1, 9, 2, 10),
                    actor(2, 2, 12, -1, 0, 30, 20, 29, 1, 9, 2, 10),
                    actor(3, 3, 8, 3, 1, 1, 15, 37, 0, 0, 0, 0));
            // Its type 0 record at column 10, row 25 matches the tile that map 0's map change
            // command sends the hero to.
            map(out, 20, 30, cellar,
                    actor(0, 0, 8, -1, 0, 100, 10, 25, 1, 10, 5, 0),
                    actor(1, 6, 8, 0, 2, 1, 10, 20, 1, 0, 0, 0),
                    actor(3, 3, 8, 2, 1, 1, 10, 28, 0, 0, 0, 0),
                    actor(3, 4, 8, 3, 1, 1, 10, 2, 0, 0, 0, 0));
        });
        file("animation.bin", out -> {
            strings(out, "hero", "npc", "enemy", "door", "chest", "portrait", "sage");
            out.writeShort(7);
            characterAnimation(out, 0);
            characterAnimation(out, 1);
            characterAnimation(out, 2);
            cellAnimation(out, 3, 32, 16, 1, new int[][]{{0}});
            cellAnimation(out, 4, 16, 16, 2, new int[][]{{0}, {0, 1}});
            cellAnimation(out, 5, 40, 40, 3, new int[][]{{0, 1}, {1, 2}, {2, 0}});
            characterAnimation(out, 6);
            out.writeShort(2);
            shorts(out, 0, 1, 2, 3, 5);
            shorts(out, 0, 3, 4, 5, 6);
        });
        // Commands: 0 text {mode, speaker, variant, style, text}; 1 choice; 2 pan {x, y, speed};
        // 3 cut-scene {scene, blocking, slow}; 4 move {actor, dx, dy, wait}; 5 action {actor,
        // action, wait}; 6 map change {map, x, y, facing, go on}; 7 transition; 8 timer {seconds,
        // paused}; 9 tile {col, row, tile}; 10 flag; 11 variable; 12 skip {kind, index, value, n};
        // 13 end
        file("scene.bin", out -> {
            block(out, o -> {
                o.writeShort(4);
                list(o, b(0, 0, 0));
                // Going by the listed commands, three tile commands set row 20, columns 14 to 16,
                // to tile 1, then a pan heads to column 15, row 20 at speed 5 and flag 0 is set to
                // 1.
                list(o, b(0, 0, 1, 0, 0, 0), b(1, 0), b(12, 2, 0, 0, 7), b(0, 1, 1, 0, -1, 1), b(9, 14, 20, 1), b(9, 15, 20, 1), b(9, 16, 20, 1),
                        b(2, 15, 20, 5), b(10, 0, 1), b(12, 2, 0, 1, 1), b(0, 1, 1, 0, -1, 2));
                list(o, b(0, 0, 1), b(0, 1, 0));
                // After the same three gate tiles are opened, actor 1 moves one step, plays action
                // 2, steps back and starts scene 0.
                list(o, b(0, 0, 1, 1, 1, 3), b(10, 1, 1), b(9, 14, 20, 1), b(9, 15, 20, 1), b(9, 16, 20, 1), b(4, 1, 0, 1, 1), b(5, 1, 2, 1), b(4, 1, 0, -1, 1), b(3, 0, 0, 0));
                list(o);
                list(o, b(0, 3, 1, 0, 2, 4));
                list(o);
                // A transition, then a map change to map 1 at column 10, row 25, facing 1.
                list(o, b(7), b(6, 1, 10, 25, 1, 1), b(0, 1, 0, 0, -1, 3));
                o.writeShort(5);
                text(o, "Welcome, traveller.{p2} The {s1}slimes{r} beyond the gate grow bold.{n}They have taken our cellar. Will you drive them off? It is no small task.");
                text(o, "Then watch the gate. It opens for you.");
                text(o, "Come back when you are ready.");
                text(o, "The gate is open.{n}Follow me, I will show you the way. Beware the {s1}slimes{r}!");
                text(o, "The cellar door is at the south end of the village.");
                o.writeShort(1);
                // Actors {1, 0}: the first track moves actor 1 right and back, while the second
                // holds the other still for the same 41 frames.
                scene(o, new int[]{1, 0}, track(new int[]{2, 0, 20, 1}, new int[]{-2, 0, 20, 1}), track(new int[]{0, 0, 40, 0}));
            });
            block(out, o -> {
                o.writeShort(4);
                list(o, b(1, 0, 1));
                list(o, b(0, 0, 1, 0, 2, 1), b(3, 0, 1, 1), b(0, 2, 1, 0, -1, 1), b(13));
                list(o);
                list(o, b(0, 0, 1, 0, 0, 0), b(8, 30, 0));
                list(o);
                // A map change back to map 0 at column 15, row 35, facing 2.
                list(o, b(7), b(6, 0, 15, 35, 2, 0));
                list(o, b(0, 2, 0));
                // The timer's -1 is stored by b() as 0xFF.
                list(o, b(8, -1, 0), b(10, 2, 1), b(11, 0, 1), b(5, 3, 1, 1), b(0, 1, 3, 0, -1, 2));
                o.writeShort(4);
                text(o, "Bring me the {s2}chest{r} from the far end of the cellar. Be quick: {s3}you have thirty seconds{r}!");
                text(o, "You found it!{p3} The village is safe again.{n}Let me show you the way out.");
                text(o, "Got the chest! Take it to the sage.");
                text(o, "It is cold down here. Someone waits by the pillars.");
                o.writeShort(1);
                // Moves actor 1 30 units up and back over 31 frames.
                scene(o, new int[]{1}, track(new int[]{0, -2, 15, 1}, new int[]{0, 2, 15, 1}));
            });
        });
        file("script.bin", out -> {
            // Map 0 has one question with an empty short list and two answers; map 1's block only
            // has a zero count.
            block(out, o -> {
                o.writeShort(1);
                o.writeUTF("Will you help the village?");
                shorts(o);
                strings(o, "Yes", "No");
            });
            block(out, o -> o.writeShort(0));
        });
        // Each placeholder is one flat colour, sized as the game's screens and sprites use them.
        image("logo_1", 120, 60, 0xFF3060C0);
        image("logo_2", 120, 60, 0xFF30A060);
        image("logo_3", 120, 60, 0xFFC06030);
        image("fengmian", 240, 320, 0xFF203050);
        image("pause", 120, 60, 0xFF505060);
        image("border", 16, 16, 0xFFC0A040);
        image("money", 16, 16, 0xFFE0C020);
        image("hp", 16, 16, 0xFFE02020);
        image("num1", 90, 28, 0xFFFFFFFF);
        image("num2", 90, 28, 0xFFFFE080);
        image("pro", 240, 320, 0xFF283848);
        image("zi", 36, 176, 0xFF8090A0);
        // Cell i is tile value i, so maps use 0 grass, 1 path, 2 stone, 8 wall, 9 water and 10
        // gate colours; cells 4 to 7 are fully transparent.
        image("tiles", 16, 16, 0xFF3C8C3C, 0xFFC8AA6E, 0xFF808080, 0xFF4CA04C, 0, 0, 0, 0, 0xFF404040, 0xFF2850C8, 0xFF8C5A28);
        character("hero", 0x3070FF);
        character("npc", 0x30D060);
        character("enemy", 0xFF3030);
        character("sage", 0xB050E0);
        image("door", 32, 16, 0xFF6E4614);
        image("chest", 16, 16, 0xFFD0A000, 0xFFFFE060);
        image("portrait", 40, 40, 0xFFE0B090, 0xFFD09070, 0xFFC07050);
        image("intro_bg", 240, 320, 0xFF101830);
        image("intro_title", 160, 80, 0xFF806020);
        image("intro_2", 40, 40, 0xFF60A0E0);
        image("intro_3", 40, 40, 0xFFE0A060);
        // Multiplication and shifting bind before |, so the red channel is 0x30 * i: i = 5 gives
        // 0xFFF08080.
        for (int i = 0; i < 6; i++) image("figure_" + i, 32, 32, 0xFF000000 | (0x30 * i) << 16 | 0x8080);
    }
}
