import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's placeholder resources into the built classes (run by the Maven build):
 * blank art (each image a plain rectangle of one colour), the models (.ct) with their packs
 * (.pkg), and the 14 levels (.map, .dmap), in the formats that ImageUtil, CartoonModel,
 * SpriteSheet and TileMap read.
 */
public class Resources {

    static File out;

    public static void main(String[] args) throws IOException {
        // args[0] is the output folder; mkdirs leaves an existing one as it is.
        out = new File(args[0]);
        out.mkdirs();
        images();
        models();
        for (int level = 0; level < LEVELS.length; level++) {
            level(level);
        }
    }

    // ---------------------------------------------------------------- files

    static void write(String name, byte[] data) throws IOException {
        // Names start with a slash; File(parent, child) still puts them inside out.
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    static byte[] png(int w, int h, int argb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    static void image(String name, int w, int h, int argb) throws IOException {
        write(name, png(w, h, argb));
    }

    /** UTF "PKG0", int n, n x (UTF name, int size), then the n blobs in table order. */
    static byte[] pkg(List<String> names, List<byte[]> blobs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeUTF("PKG0");
        // The table has names.size() entries while every blob is appended, so the two lists must
        // pair one to one in the same order.
        d.writeInt(names.size());
        for (int i = 0; i < names.size(); i++) {
            d.writeUTF(names.get(i));
            // Sizes come before any data, so a reader finds blob i by adding up the sizes before
            // it.
            d.writeInt(blobs.get(i).length);
        }
        for (byte[] blob : blobs) {
            d.write(blob);
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- images

    static void images() throws IOException {
        int green = 0xff30a030;
        for (int i = 0; i < 3; i++) {
            // the hero's afterimages in the dash, fading
            int fade = 0xff000000 | (0x60 + 0x30 * i) << 16 | 0xd0 << 8 | (0x60 + 0x30 * i);
            image("/s" + i + ".io", 24, 40, fade);
            image("/x" + i + ".io", 24, 40, fade);
            image("/z" + i + ".io", 24, 40, fade);
            image("/y" + i + ".io", 24, 40, fade);
        }
        for (int i = 0; i < 4; i++) {
            // grenade smoke, shrinking
            image("/yw" + i + ".io", 10 - 2 * i, 10 - 2 * i, 0xc0909090);
        }
        image("/tmBig.io", 30, 8, 0x80000000);
        image("/tmSmall.io", 20, 6, 0x80000000);
        image("/qm0.io", 12, 12, 0xffff2020);
        image("/qm1.io", 8, 8, 0xffff8080);
        image("/tm1.io", 60, 80, 0xff404040);
        image("/ui.io", 240, 50, 0xff303030);
        image("/head0.io", 40, 36, green);
        image("/break.io", 44, 4, 0xff808080);
        image("/ui_c4.io", 14, 12, 0xffff8000);
        image("/ui_shoulei.io", 12, 14, 0xff206020);
        image("/ui_awp.io", 40, 8, 0xff00c0c0);
        image("/ui_sandan.io", 22, 10, 0xff806020);
        image("/ui_buqiang.io", 20, 10, 0xffa0a0a0);
        image("/knife.io", 10, 10, 0xffffffff);
        image("/notKnife.io", 10, 10, 0xffff0000);
        image("/fivePanel.io", 18, 9, 0xff606060);
        image("/fiveSJ.io", 6, 7, 0xffffffff);
        image("/poundPanel.io", 18, 9, 0xff606060);
        image("/poundSJ.io", 6, 7, 0xffffffff);
        image("/juji0.io", 118, 118, 0x3000ff00);
        image("/juji1.io", 20, 20, 0x80ff0000);
        // map tiles: three grounds and the wall, per tile set
        int[][] sets = {
            {0xffc8b070, 0xffbca464, 0xffb09858, 0xff504030},
            {0xff305030, 0xff2a482a, 0xff244024, 0xff102010},
            {0xff808080, 0xff787878, 0xff707070, 0xff303038},
            {0xff404858, 0xff3a4250, 0xff343c48, 0xff101420},
            {0xffa07850, 0xff987048, 0xff906840, 0xff402818},
        };
        for (int s = 0; s < sets.length; s++) {
            BufferedImage img = new BufferedImage(64, 16, BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 16; y++) {
                    // x / 16 gives each 16 px tile its colour: tiles 0..2 are grounds and tile 3
                    // the wall, the value level() gives wall cells.
                    img.setRGB(x, y, sets[s][x / 16]);
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(img, "png", bytes);
            write("/map" + s + ".io", bytes.toByteArray());
            // big objects: 1 exit, 2 timer start strip, 3 tree, 4 crate
            List<String> names = new ArrayList<>();
            List<byte[]> blobs = new ArrayList<>();
            // 64 x 16 px is 4 x 1 tiles, the size of the exit rectangle {13, 2, 4, 1} in level().
            names.add("1.png"); blobs.add(png(64, 16, 0xff20e020));
            // 416 px is 26 tiles, the width of the timer start strip at row 84.
            names.add("2.png"); blobs.add(png(416, 4, 0xffe0e020));
            names.add("3.png"); blobs.add(png(32, 48, 0xff105010));
            names.add("4.png"); blobs.add(png(32, 32, 0xff704010));
            write("/big" + s + ".pkg", pkg(names, blobs));
        }
    }

    // ---------------------------------------------------------------- models

    /** A model: frames (one plain image each), then animations of steps showing one frame. */
    static class Model {
        List<int[]> frames = new ArrayList<>();     // w, h, argb, anchorX, anchorY
        List<int[][][]> anims = new ArrayList<>();  // steps x [frame+duration][boxes of type 0, 1, 2]

        /** A frame anchored at its bottom centre (the sprite's feet). */
        int frame(int w, int h, int argb) {
            // For example, a 24 x 40 frame gets the anchor (12, 40).
            return frame(w, h, argb, w / 2, h);
        }

        int frame(int w, int h, int argb, int ax, int ay) {
            frames.add(new int[] {w, h, argb, ax, ay});
            return frames.size() - 1;
        }

        /** An animation of the given frames, each shown duration + 1 ticks, with the same boxes. */
        Model anim(int[] frameKeys, int duration, int[]... boxes) {
            // Every step refers to the same box arrays; they are not copied.
            int[][][] steps = new int[frameKeys.length][][];
            for (int s = 0; s < frameKeys.length; s++) {
                steps[s] = new int[1 + boxes.length][];
                steps[s][0] = new int[] {frameKeys[s], duration};
                for (int b = 0; b < boxes.length; b++) {
                    steps[s][1 + b] = boxes[b];
                }
            }
            anims.add(steps);
            return this;
        }

        Model anim(int frame, int steps, int duration, int[]... boxes) {
            int[] keys = new int[steps];
            java.util.Arrays.fill(keys, frame);
            return anim(keys, duration, boxes);
        }

        void write(String name, String... packs) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            d.writeUTF("CartoonEditV1.0.0");
            d.writeByte(0);
            d.writeShort(frames.size());
            d.writeByte(0);          // anchors stored
            d.writeBoolean(true);    // keys are shorts
            for (int k = 0; k < frames.size(); k++) {
                int[] f = frames.get(k);
                // Frame key k, three zero fields, then w, h and the anchor x, y.
                d.writeShort(k);
                d.writeByte(0);
                d.writeShort(0);
                d.writeShort(0);
                d.writeShort(f[0]);
                d.writeShort(f[1]);
                d.writeShort(f[3]);
                d.writeShort(f[4]);
            }
            // action k shows frame k; the last action shows nothing
            d.writeShort(frames.size() + 1);
            for (int k = 0; k < frames.size(); k++) {
                d.writeShort(1);
                d.writeByte(0);
                d.writeShort(k);
                d.writeShort(0);
                d.writeShort(0);
            }
            // The extra last action, written with a zero count, so it shows nothing.
            d.writeShort(0);
            d.writeShort(anims.size());
            for (int[][][] steps : anims) {
                d.writeShort(steps.length);
                for (int[][] step : steps) {
                    // A frame key of -1 selects that empty last action, at index frames.size();
                    // the hidden mine uses it.
                    d.writeShort(step[0][0] < 0 ? frames.size() : step[0][0]);
                    // A single byte, so durations must stay within 0..255.
                    d.writeByte(step[0][1]);
                    d.writeShort(step.length - 1);
                    for (int b = 1; b < step.length; b++) {
                        // Each box is four shorts (x, y, w, h), hence length / 4; NONE writes zero
                        // boxes yet keeps the later boxes' indices.
                        d.writeShort(step[b].length / 4);
                        for (int v : step[b]) {
                            d.writeShort(v);
                        }
                    }
                }
            }
            Resources.write("/" + name + ".ct", bytes.toByteArray());
            for (int p = 0; p < packs.length; p++) {
                List<String> names = new ArrayList<>();
                List<byte[]> blobs = new ArrayList<>();
                for (int k = 0; k < frames.size(); k++) {
                    int[] f = frames.get(k);
                    // Blob names follow frame order: f-0.png, f-1.png, and so on.
                    names.add("f-" + k + ".png");
                    // further packs of the same model: the same frames in a second colour
                    blobs.add(png(f[0], f[1], p == 0 ? f[2] : 0xffff3030));
                }
                Resources.write("/" + packs[p] + ".pkg", pkg(names, blobs));
            }
        }
    }

    /**
     * An empty box list that fills a slot, so the box after it keeps its index.
     */
    static final int[] NONE = {};

    static int[] box(int... xywh) {
        return xywh;
    }

    /**
     * A soldier: per state (a letter of poses: S standing, L low, H hurt, D down) three
     * animations, up, down and left (right mirrors left), each with box 0 the feet and box 1 the body.
     */
    static Model soldier(int argb, String poses, int[] steps, int[] durations) {
        Model m = new Model();
        // The down colour halves each channel; masking with 0xfefefe stops a low bit spilling into
        // the channel below: 0xff30c030 gives 0xff186018.
        int[] frames = {m.frame(24, 40, argb), m.frame(24, 28, argb), m.frame(24, 40, 0xffff8040),
                m.frame(40, 14, (argb & 0xfefefe) >> 1 | 0xff000000)};
        // Relative to the bottom-centre anchor: x -12 with width 24 centres a box on the sprite.
        int[][] bodies = {box(-12, -40, 24, 40), box(-12, -28, 24, 28), box(-12, -40, 24, 40), box(-20, -14, 40, 14)};
        for (int s = 0; s < poses.length(); s++) {
            // Only S, L, H and D are allowed: another letter gives -1, and frames[-1] throws.
            int pose = "SLHD".indexOf(poses.charAt(s));
            // State s owns animations 3s, 3s + 1 and 3s + 2; steps and durations need one entry
            // per letter.
            for (int d = 0; d < 3; d++) {
                m.anim(frames[pose], steps[s], durations[s], box(-10, -20, 20, 20), bodies[pose]);
            }
        }
        return m;
    }

    static void models() throws IOException {
        // hero: states 0..14 (0 idle, 1 walk, 2 shoot, 3 cover, 4 vault, 5 climb, 6 throw, 7 kick,
        // 8 dash, 9 hurt, 10 dead, 11 knife, 12 move in cover, 13 blocked knife, 14 kick many)
        Model hero = soldier(0xff30c030, "SSSLSSSSSHDSLS",
                new int[] {2, 2, 2, 2, 6, 4, 4, 4, 2, 3, 4, 4, 2, 3},
                new int[] {1, 1, 0, 1, 1, 1, 0, 0, 0, 1, 2, 0, 1, 1});
        // Appended after the 14 x 3 posed animations, so its index is 42.
        hero.anim(0, 4, 0, box(-10, -20, 20, 20), box(-12, -40, 24, 40));
        hero.write("hero", "hero");
        // enemies: states 0..8 (0 idle, 1 walk, 2 shoot or charge, 3 throw, 4 hurt, 5 dying,
        // 6 rest or sleep, 7 look round, 8 stunned)
        int[] steps = {2, 2, 2, 3, 2, 3, 2, 3, 5};
        int[] durations = {1, 1, 0, 1, 1, 1, 1, 1, 1};
        soldier(0xffd02020, "SSSSHDLSH", steps, durations).write("enemy", "enemy");
        soldier(0xffa020c0, "SSSSHDLSH", steps, durations).write("enemy1", "enemy1");
        soldier(0xffe07000, "SSSSHDLSH", steps, durations).write("enemy2", "enemy2");

        Model m = new Model();
        m.anim(m.frame(8, 8, 0xff206020, 4, 4), 1, 0);
        m.write("shoulei", "shoulei");
        m = new Model();
        m.anim(m.frame(80, 80, 0xc0ff8000, 40, 40), 4, 0, box(-40, -40, 80, 80));
        m.write("shouleibaozha", "shouleibaozha");
        m = new Model();
        int blast = m.frame(80, 80, 0xc0ffc000, 40, 60);
        // Three stages, the later two with growing damage boxes: 80 x 80, then 100 x 120.
        m.anim(blast, 6, 0).anim(blast, 6, 0, box(-40, -60, 80, 80)).anim(blast, 8, 0, box(-50, -80, 100, 120));
        m.write("bomb", "bomb");
        m = new Model();
        int hole = m.frame(30, 12, 0xff302010, 15, 6);
        m.anim(hole, 4, 0).anim(hole, 6, 0);
        m.write("hole", "hole");
        m = new Model();
        m.anim(m.frame(6, 6, 0xffd0d0d0, 3, 3), 3, 0);
        m.write("zidanhuichen", "zidanhuichen");
        m = new Model();
        int cursor = m.frame(16, 16, 0xa0ffffff, 8, 8);
        for (int i = 0; i < 5; i++) {
            m.anim(cursor, 1, 0);
        }
        // Two packs: zhunxin1 holds the same frames in red.
        m.write("zhunxin", "zhunxin", "zhunxin1");
        // portraits: 0/1 idle and talking for speaker 0, 2/3 for speaker 1
        m = new Model();
        int[] speakers = {0xff30c030, 0xff3060e0};
        for (int argb : speakers) {
            int idle = m.frame(44, 44, argb);
            // OR with 0x404040 lightens: 0xff30c030 becomes 0xff70c070.
            int talk = m.frame(44, 44, argb | 0x00404040);
            m.anim(idle, 1, 0).anim(new int[] {idle, talk}, 1);
        }
        m.write("head", "head");
        m = new Model();
        m.anim(new int[] {m.frame(200, 60, 0xff30c030, 100, 30), m.frame(200, 60, 0xff40e040, 100, 30)}, 4);
        m.write("title", "title");
        // pickups, sized as KindSprite.SIZES
        int[][] props = {{24, 22, 0xffff4040}, {16, 16, 0xff206020}, {16, 16, 0xffffff00}, {32, 22, 0xff806020},
                {16, 16, 0xff00e0e0}, {24, 14, 0xffff8000}, {20, 20, 0xff2040ff}};
        for (int i = 0; i < props.length; i++) {
            int[] p = props[i];
            m = new Model();
            // The box covers the whole frame above its bottom-centre anchor.
            m.anim(m.frame(p[0], p[1], p[2]), 1, 0, box(-p[0] / 2, -p[1], p[0], p[1]));
            m.write("prop" + i, "prop" + i);
        }
        // key gates: 0 closed, 1 opening, 2 open; box 0 blocks
        m = new Model();
        // Anchored at the bottom-left corner, so the boxes start at x 0.
        int gate = m.frame(64, 107, 0xff606070, 0, 107);
        int open = m.frame(64, 4, 0xff303038, 0, 4);
        // Only the closed and opening states block; open (state 2) has no box.
        m.anim(gate, 1, 0, box(0, -24, 64, 24)).anim(gate, 6, 1, box(0, -24, 64, 24)).anim(open, 1, 0);
        m.write("jiguan0", "jiguan0");
        m = new Model();
        gate = m.frame(20, 110, 0xff606070, 0, 110);
        open = m.frame(4, 110, 0xff303038, 0, 110);
        m.anim(gate, 1, 0, box(0, -96, 20, 96)).anim(gate, 6, 1, box(0, -96, 20, 96)).anim(open, 1, 0);
        m.write("jiguan1", "jiguan1");
        // C4 doors: 0 standing (box 0 blocks, box 1 plant zone), 1 destroyed
        m = new Model();
        // Box 1 spans y 0..24, the band just below the door's anchor.
        m.anim(m.frame(66, 110, 0xff8a6a4a), 1, 0, box(-33, -24, 66, 24), box(-33, 0, 66, 24));
        m.anim(m.frame(66, 8, 0xff302010), 4, 1);
        m.write("jiguan2", "jiguan2");
        m = new Model();
        // This narrower door's plant zone lies to its left, x -45..-11.
        m.anim(m.frame(22, 94, 0xff8a6a4a), 1, 0, box(-11, -96, 22, 96), box(-45, -96, 34, 96));
        m.anim(m.frame(22, 8, 0xff302010), 4, 1);
        m.write("jiguan3", "jiguan3");
        // heavy gun: 0 empty (box 1 enter zone), 1..7 manned by an enemy, 8..14 by the hero;
        // box 0 blocks, box 2 the gunner
        m = new Model();
        int empty = m.frame(64, 94, 0xff707070, 0, 94);
        int manned = m.frame(64, 94, 0xff505050, 0, 94);
        m.anim(empty, 1, 0, box(0, -30, 64, 30), box(0, 0, 64, 24));
        // States 1..14 all look alike: 7 for an enemy gunner, 7 for the hero.
        for (int s = 1; s < 15; s++) {
            // it fires in the first four steps of each round
            m.anim(manned, 16, 0, box(0, -30, 64, 30), NONE, box(8, -40, 48, 40));
        }
        m.write("jiguan4", "jiguan4");
        // enemy sniper: 0..3 idle, 4 aiming, 5 dying, 6 dead; box 0 the head
        m = new Model();
        int sniper = m.frame(65, 164, 0xff802020, 0, 164);
        int[] head = box(8, -180, 48, 56);
        for (int s = 0; s < 4; s++) {
            m.anim(sniper, 2, 1, head);
        }
        // Dying has no box, so the head cannot be hit again.
        m.anim(sniper, 6, 1, head).anim(sniper, 4, 1).anim(m.frame(65, 20, 0xff401010, 0, 20), 1, 0);
        m.write("jiguan5", "jiguan5");
        // patrol car: 0..3 drive up, down, left, right, 4..7 turn, 8..11 fast; box 0 kills and meets walls
        m = new Model();
        int car = m.frame(64, 64, 0xff2060a0, 32, 32);
        for (int s = 0; s < 12; s++) {
            // The turning states 4..7 take 3 steps; the others take 2.
            m.anim(car, s >= 4 && s < 8 ? 3 : 2, 0, box(-32, -32, 64, 64));
        }
        m.write("jiguan6", "jiguan6");
        // barrel: 0 standing (box 0 blocks, box 1 is hit), 1 burst
        m = new Model();
        m.anim(m.frame(24, 42, 0xffc02000), 1, 0, box(-12, -12, 24, 12), box(-12, -42, 24, 42));
        m.anim(m.frame(24, 8, 0xff401000), 4, 1);
        m.write("jiguan7", "jiguan7");
        // mine: 0 hidden, 1 set off, 2 shown by the detector
        m = new Model();
        int mine = m.frame(28, 28, 0xff202020);
        // -1 maps to the empty action, so a hidden mine draws nothing.
        m.anim(-1, 1, 0).anim(mine, 1, 0).anim(mine, 1, 0);
        m.write("jiguan8", "jiguan8");
    }

    // ---------------------------------------------------------------- levels

    static final int COLS = 30, ROWS = 90, TILE = 16;

    /**
     * Per level: spawns "code@col,row", dialog triggers "set@col,row,w,h", extra walls
     * "col,row,w,h" (tiles). Every level also has the frame: border walls, the walls at rows 30
     * and 60 with a gap at columns 12..17, low walls with cover on both sides and two cover strips
     * close enough to vault from one to the other, the timer start at
     * row 84, the exit at the top and the hero (99) at column 15, row 86.
     */
    static final String[][] LEVELS = {
        {"21@8,78 20@24,65 13@6,66 14@10,66 15@14,66 11@3,63 10@25,50 34@2,10 35@20,20 24@7,46 22@16,36 30@23,69",
         "0@2,82,26,1 1@5,76,7,4 2@2,69,14,2 3@2,66,5,2 4@22,70,6,2 5@2,57,26,2 6@10,28,10,1 7@5,46,6,2 8@14,34,5,4",
         "20,61,1,9 20,69,3,1 27,69,1,1"},
        {"13@6,66 14@12,66 15@18,66 10@8,40 11@20,40 20@15,50", "0@2,72,26,2", ""},
        {"26@15,80 38@10,70 38@15,70 38@20,70 36@6,50 25@24,40 32@15,30 23@15,24 16@8,10 17@15,10 18@22,10",
         "0@12,78,7,4 1@2,57,26,2 2@12,32,6,3 3@12,22,6,4", "12,30,1,1 17,30,1,1"},
        {"36@6,50 10@8,70 12@20,40 20@4,80", "0@2,82,26,1 1@2,57,26,2", ""},
        {"30@13,30 31@20,71 22@10,76 20@24,68 10@8,45 11@22,45 12@15,15", "",
         "12,30,1,1 17,30,1,1 20,61,1,5 20,72,1,4 21,76,7,1"},
        {"36@6,50 10@8,70 11@20,66 21@4,80", "0@2,82,26,1 1@2,57,26,2", ""},
        {"25@8,76 33@20,71 20@24,68 37@6,50 37@8,50 10@10,45 10@20,40 11@15,20", "0@2,82,26,1",
         "20,61,1,5 20,72,1,4 21,76,7,1"},
        {"37@6,66 37@8,66 37@22,40 10@7,62 11@20,44 21@15,80 12@15,15", "", ""},
        {"12@6,50 18@20,50 12@15,20 20@4,80", "0@2,82,26,1", ""},
        {"10@8,66 11@20,66 12@15,15 20@4,80 34@4,35", "", ""},
        {"10@8,66 12@20,40 16@15,20 21@4,80", "0@2,82,26,1", ""},
        {"10@8,66 11@20,66 37@22,44 20@4,80", "0@2,82,26,1", ""},
        {"13@6,66 14@10,66 15@14,66 21@4,80 23@24,80 10@15,20", "", ""},
        {"10@8,66 11@20,66 12@15,40 16@10,20 17@20,20", "0@2,82,26,1", ""},
    };

    static List<int[]> rects(String spec) {
        List<int[]> list = new ArrayList<>();
        // "21@8,78" gives {21, 8, 78} and "0@2,82,26,1" gives {0, 2, 82, 26, 1}; an empty spec
        // gives an empty list.
        for (String item : spec.trim().split(" ")) {
            if (item.isEmpty()) {
                continue;
            }
            String[] parts = item.split("[@,]");
            int[] r = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                r[i] = Integer.parseInt(parts[i]);
            }
            list.add(r);
        }
        return list;
    }

    static void level(int level) throws IOException {
        // Border walls two tiles thick; the row 30 and 60 walls cover columns 2..11 and 18..27,
        // leaving the gap 12..17.
        List<int[]> walls = rects("0,0,30,2 0,88,30,2 0,0,2,90 28,0,2,90 2,30,10,1 18,30,10,1 2,60,10,1 18,60,10,1 "
                + LEVELS[level][2]);
        List<int[]> cover = new ArrayList<>();
        for (int row : new int[] {14, 42, 72}) {
            for (int col : new int[] {5, 21}) {
                // At row 42, column 21 the low wall is left out and the upper strip moves to rows
                // 38..39, three rows above the lower one at 43..44.
                if (row != 42 || col != 21) {
                    walls.add(new int[] {col, row, 4, 1});
                    cover.add(new int[] {col, row - 2, 4, 2});
                } else {
                    cover.add(new int[] {col, row - 4, 4, 2});
                }
                cover.add(new int[] {col, row + 1, 4, 2});
            }
        }
        List<int[]> triggers = rects(LEVELS[level][1]);
        // Trigger set t goes to shape set 5 + t, so sets = max(5, 6 + largest t): level 0 uses
        // sets 0..8 and gets 15.
        int sets = 5;
        for (int[] t : triggers) {
            sets = Math.max(sets, 6 + t[0]);
        }
        List<List<int[]>> shapes = new ArrayList<>();
        for (int s = 0; s < sets; s++) {
            shapes.add(new ArrayList<>());
        }
        // Sets 0 and 1 get the same walls; 3 is the exit and 4 the timer start strip.
        shapes.get(0).addAll(walls);
        shapes.get(1).addAll(walls);
        shapes.get(2).addAll(cover);
        shapes.get(3).add(new int[] {13, 2, 4, 1});
        shapes.get(4).add(new int[] {2, 84, 26, 1});
        for (int[] t : triggers) {
            shapes.get(5 + t[0]).add(new int[] {t[1], t[2], t[3], t[4]});
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeUTF("MAP2DV1.0.0");
        d.writeByte(sets);
        for (List<int[]> set : shapes) {
            d.writeShort(set.size());
            for (int[] r : set) {
                for (int v : r) {
                    // Tiles to pixels: {2, 84, 26, 1} is written as 32, 1344, 416, 16.
                    d.writeShort(v * TILE);
                }
            }
        }
        write("/" + level + ".dmap", bytes.toByteArray());

        int[][] ground = new int[ROWS][COLS];
        int[][] big = new int[ROWS][COLS];
        int[][] spawn = new int[ROWS][COLS];
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                // A 4 x 4 checker of grounds 0 and 1, plus 1 where r % 8 == 3 and c % 8 == 5: cell
                // (3, 5) gets 1 + 1 = 2.
                ground[r][c] = (r / 4 + c / 4) % 2 + (r % 8 == 3 && c % 8 == 5 ? 1 : 0);
            }
        }
        for (int[] w : walls) {
            // Walls must lie inside the 90 x 30 grid, or the index throws.
            for (int r = w[1]; r < w[1] + w[3]; r++) {
                for (int c = w[0]; c < w[0] + w[2]; c++) {
                    ground[r][c] = 3;
                }
            }
        }
        big[2][13] = 1;
        big[84][2] = 2;
        big[6][24] = 3;
        big[80][25] = 3;
        big[52][3] = 4;
        spawn[86][15] = 99;
        for (int[] s : rects(LEVELS[level][0])) {
            // s[1] is the column and s[2] the row; a later spawn on the same cell replaces an
            // earlier one, the hero included.
            spawn[s[2]][s[1]] = s[0];
        }

        bytes = new ByteArrayOutputStream();
        d = new DataOutputStream(bytes);
        d.writeUTF("MAP2DV1.0.0");
        d.writeUTF("1.0");
        d.writeByte(3);
        // layer 0: ground tiles cut from /mapN.io, one byte a cell
        header(d, 0x00, new int[] {4});
        // Cells go out from the last row and last column back to the first.
        for (int r = ROWS - 1; r >= 0; r--) {
            for (int c = COLS - 1; c >= 0; c--) {
                // Ground values 0..3 become tile numbers 1..4.
                d.writeByte(ground[r][c] + 1);
            }
        }
        // layer 1: big objects, ids of /bigN.pkg, one short a cell
        header(d, 0x21, new int[] {1, 2, 3, 4});
        for (int r = ROWS - 1; r >= 0; r--) {
            for (int c = COLS - 1; c >= 0; c--) {
                // 0 stays empty; ids 1..4 are written as 2..5.
                d.writeShort(big[r][c] == 0 ? 0 : big[r][c] + 1);
            }
        }
        // layer 2: spawn codes
        header(d, 0x30, new int[0]);
        for (int r = ROWS - 1; r >= 0; r--) {
            for (int c = COLS - 1; c >= 0; c--) {
                // Codes above 254 would not fit the byte; 99 goes out as 100.
                d.writeByte(spawn[r][c] == 0 ? 0 : spawn[r][c] + 1);
            }
        }
        write("/" + level + ".map", bytes.toByteArray());
    }

    /**
     * Layer header: type byte, tile counts, two zero shorts, then rows, columns, and tile width
     * and height.
     */
    static void header(DataOutputStream d, int typeAndEncoding, int[] tileCounts) throws IOException {
        d.writeByte(typeAndEncoding);
        d.writeShort(tileCounts.length);
        for (int t : tileCounts) {
            d.writeShort(t);
        }
        d.writeShort(0);
        d.writeShort(0);
        d.writeShort(ROWS);
        d.writeShort(COLS);
        d.writeShort(TILE);
        d.writeShort(TILE);
    }
}
