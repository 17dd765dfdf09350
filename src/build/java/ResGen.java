/*
 * Generates the game's packed resources at build time: it fills one key-to-record map with blank
 * PNG art, silent MIDI sounds, a generated city level and split tile parts, then lays the records
 * into nine fixed-size chunk files, encodes the UI text file and writes four blank PNGs.
 * buildRecords must run before checkCoverage and buildChunk, since both read the shared records
 * map, and checkCoverage matches that map one-to-one against the key lists. A key's low 32 bits
 * give the record id, id & 15 gives its chunk, and its high 32 bits give the byte offset where
 * buildChunk writes a 9-byte header and the body. The record and coverage checks all run before
 * any file is written, and every failed check ends the run through fail.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build-time resource generator (Java SE, run by Maven in process-resources):
 *   java src/build/java/ResGen.java <outdir> <textfile>
 * Writes res/x1.spg .. res/x9.spg, res/cUItext.bin and the four blank root PNGs into outdir.
 * Art is a blank, fully transparent placeholder; texts and level data are real.
 * Exits with status 1 when any check fails.
 */
public class ResGen {

    /** GameScreen.chunkSizes: exact byte size of chunk n at index n-1. */
    static final int[] CHUNK_SIZES = {27207, 16939, 53842, 56471, 42293, 21125, 9334, 5256, 18549};

    // Key lists copied from GameScreen (the leading command key -4294967296L left out).
    // A key: high 32 bits = record offset in its chunk, low 32 bits = id, chunk = id & 15.
    static final long[] SOUND_ASSET_KEYS = {17576632081L, 94274927660481L, 99608523716977L,
            104180955219409L, 107956411617233L, 107956411617233L, 107993191740385L, 107956411617233L};
    /**
     * Three of these keys get raw PNG font sheets in buildRecords and the fourth an image record.
     */
    static final long[] FONT_ASSET_KEYS = {17682565714L, 23619104727970L, 47220309222562L,
            64055997332514L};
    // GameScreen.levelKeysA/B/C, one per level.
    static final long[][] LEVEL_KEY_LISTS = {
            {19242786739L, 46216751142243L, 48504971742515L, 47365468605427L, 211964355892595L,
                    190672492990883L},
            {17419096388L, 52943416103684L, 54873751928788L, 53736520302388L, 207289973156964L,
                    186685649123892L},
            {19696544357L, 50753291841653L, 49611361538453L, 155728180459765L, 141972268698373L,
                    48945669485173L}};
    // What each of those keys holds, per level (GameConstants.LEVEL_*_KEYS).
    static final long[] LEVEL_TILESET_KEYS = {19242786739L, 17419096388L, 19696544357L};
    /**
     * These five arrays and LEVEL_TILESET_KEYS are indexed by level 0..2, and each of their keys
     * also appears in that level's row of LEVEL_KEY_LISTS, which is the list checkCoverage counts.
     */
    static final long[] LEVEL_LOOKUP_KEYS = {47365468605427L, 53736520302388L, 49611361538453L};
    static final long[] LEVEL_BASE_KEYS = {48504971742515L, 54873751928788L, 50753291841653L};
    static final long[] LEVEL_DECOR_KEYS = {190672492990883L, 186685649123892L, 141972268698373L};
    static final long[] LEVEL_OVERLAY_KEYS = {211964355892595L, 207289973156964L, 155728180459765L};
    static final long[] LEVEL_ZONE_KEYS = {46216751142243L, 52943416103684L, 48945669485173L};
    /**
     * Indices 0 to 6 and 25 get their own sizes in buildRecords while 7 to 24 share one 8x8 size
     * in a loop, so the order of this array matters.
     */
    static final long[] MAP_ASSET_KEYS = {18135012390L, 7487327111174L, 20303503916566L,
            37383409724054L, 45765549011046L, 47500913143878L, 48545900236678L, 51928929438534L,
            53002362747318L, 54046159771334L, 54669524270358L, 55758127729574L, 57178818198678L,
            58033516492102L, 58820381541766L, 59474195486998L, 60070664254934L, 61316660285510L,
            62144808609606L, 63131326784054L, 64086168623558L, 64621344354118L, 65156931967558L,
            66234559929798L, 67285483725862L, 68370389821494L};
    /**
     * The first key equals SHARED_TILE_KEY, which holds the shared PNG part; every other key gets
     * the same tile part.
     */
    static final long[] TILE_ASSET_KEYS = {19030223543L, 4558893576791L, 4894838855079L,
            5331113607239L, 5802087733159L, 6432429387895L, 7035265880439L, 7658357518711L,
            8289331626311L, 8846018536711L, 9381643784599L, 9903447999367L, 10420708400887L,
            10998332858487L, 11599681150103L, 12118216195623L, 12639952092663L, 13167948228343L,
            13608621170583L, 14147452855623L, 14612176182711L, 15128731179383L, 15690677657735L,
            16272529643031L, 16746072486791L, 17348154512343L, 17908368682215L, 18532971038295L,
            19115065550967L, 19697229785767L, 20052724439351L, 20408010277879L, 20759402370103L,
            21115822093271L, 21477043282759L, 21834029890199L, 22198070000263L, 22564880117927L,
            22990782100759L, 23399512786391L, 23812567864551L, 24186863313095L, 24545945751047L,
            24897357247175L, 25331796458439L, 25757850239143L, 26162298568903L, 26589273236855L,
            26960866341911L, 27365108231927L, 27767833653927L, 28121938057591L, 28472921703527L,
            28839818813831L, 29191052869383L, 29562337785431L, 29924875714535L, 30273391774919L,
            30617456608247L, 30960186065703L, 31324605017127L, 31687665743847L, 32042403467575L,
            32489715961415L, 32912078309511L, 33339382283895L, 33772830146535L, 34210198436135L,
            34632624986231L, 35074053368631L, 35502693758327L, 36042980123527L, 36664366380727L,
            37244039016631L, 37872121899799L, 38473427664311L, 39051982755879L, 39585466068743L};
    static final long[] INTRO_ASSET_KEYS = {17712818264L, 1011354474168L, 4345933858104L,
            19916192137352L, 20744921887512L, 21589948439928L};
    static final long[] SPLASH_ASSET_KEYS = {20671045113L, 7266330772217L, 73334262288281L,
            4631260472473L};

    /** The palette part shared by every tile (ImageStore.composeImage's first argument). */
    static final long SHARED_TILE_KEY = 19030223543L;
    /** The only sound record with room for nothing but its 9-byte header. */
    static final long EMPTY_SOUND_KEY = 107956411617233L;

    /**
     * Written as the type byte at offset + 8 of each record's header.
     */
    static final int TYPE_IMAGE = 1;
    static final int TYPE_RAW = 2;

    /**
     * Width and height of each level layer in cells; every layer array holds 68 * 68 = 4624 bytes
     * in row-major order.
     */
    static final int MAP_SIZE = 68;
    /**
     * buildTexts needs exactly this many lines, and checkTexts indexes them from 0, so text i is
     * line i + 1 of the text file.
     */
    static final int TEXT_COUNT = 229;
    /**
     * Upper bound on the whole encoded cUItext.bin, counts included; BaseCanvas.lineBuffer is
     * allocated with the same size.
     */
    static final int TEXT_LIMIT = 20384;

    /**
     * One chunk record before layout: buildChunk adds the 9-byte header from the body length, the
     * key's id and the type.
     */
    static final class Rec {
        final long key;
        final int type;
        final byte[] body;

        Rec(long key, int type, byte[] body) {
            this.key = key;
            this.type = type;
            this.body = body;
        }
    }

    /**
     * Filled only through put by buildRecords; insertion order is kept, but buildChunk re-sorts
     * each chunk's records by offset.
     */
    static final Map<Long, Rec> records = new LinkedHashMap<Long, Rec>();

    public static void main(String[] args) {
        if (args.length != 2) {
            fail("usage: java ResGen.java <outdir> <textfile>");
        }
        try {
            File out = new File(args[0]);
            File res = new File(out, "res");
            // mkdirs also creates outdir when it is missing; an existing res directory is reused.
            if (!res.isDirectory() && !res.mkdirs()) {
                fail("cannot create " + res);
            }
            // Records are built and checked for coverage before any chunk is laid out, so a bad
            // key set writes no file.
            buildRecords();
            checkCoverage();
            // Files are numbered 1..9 to match id & 15 and CHUNK_SIZES[n - 1].
            for (int n = 1; n <= CHUNK_SIZES.length; n++) {
                write(new File(res, "x" + n + ".spg"), buildChunk(n));
            }
            write(new File(res, "cUItext.bin"), buildTexts(args[1]));
            // The four root images go next to res, not inside it.
            write(new File(out, "soft_pause.png"), png(12, 12));
            write(new File(out, "ta_up.png"), png(7, 4));
            write(new File(out, "ta_down.png"), png(7, 4));
            write(new File(out, "new.png"), png(24, 12));
        } catch (IOException e) {
            fail(e.toString());
        }
    }

    /**
     * Ends the JVM with status 1, so code after any fail call only runs when its check passed.
     */
    static void fail(String message) {
        System.err.println("ResGen: " + message);
        System.exit(1);
    }

    static void write(File file, byte[] data) throws IOException {
        OutputStream os = new FileOutputStream(file);
        try {
            os.write(data);
        } finally {
            // Closing in finally releases the file even when write throws; the IOException still
            // reaches main.
            os.close();
        }
    }

    /**
     * A key may be defined once; a second definition ends the build instead of replacing the
     * first.
     */
    static void put(long key, int type, byte[] body) {
        if (records.containsKey(key)) {
            fail("record defined twice: " + key);
        }
        records.put(key, new Rec(key, type, body));
    }

    static void image(long key, int w, int h) {
        put(key, TYPE_IMAGE, png(w, h));
    }

    // ------------------------------------------------------------------ records

    static void buildRecords() {
        // x1: sounds, a silent MIDI each (AudioManager).
        for (long key : SOUND_ASSET_KEYS) {
            // SOUND_ASSET_KEYS lists EMPTY_SOUND_KEY three times, so this check skips the repeats
            // that put would reject; that key gets an empty body, a bare 9-byte header, and every
            // other sound the 26-byte silent MIDI.
            if (!records.containsKey(key)) {
                put(key, TYPE_RAW, key == EMPTY_SOUND_KEY ? new byte[0] : silentMidi());
            }
        }

        // x2: fonts (raw PNG sheets of 16x16 cells) and the 4 portrait frames.
        put(17682565714L, TYPE_RAW, png(7 * 16, 8 * 16));
        put(23619104727970L, TYPE_RAW, png(7 * 16, 8 * 16));
        put(47220309222562L, TYPE_RAW, png(8 * 16, 12 * 16));
        image(64055997332514L, 96, 25);

        // x3, x4, x5: the three levels, all the same city.
        byte[] base = rle(baseLayer());
        // Each layer is built and encoded once, and all three levels store these same arrays, so
        // their level records hold identical bytes.
        byte[] decor = rle(decorLayer());
        byte[] overlay = rle(overlayLayer());
        byte[] lookup = lookup();
        byte[] zones = zones();
        for (int level = 0; level < 3; level++) {
            // Each level adds six records, one for each of its keys in LEVEL_KEY_LISTS.
            image(LEVEL_TILESET_KEYS[level], 256, 64);
            put(LEVEL_ZONE_KEYS[level], TYPE_RAW, zones);
            put(LEVEL_BASE_KEYS[level], TYPE_RAW, base);
            put(LEVEL_LOOKUP_KEYS[level], TYPE_RAW, lookup);
            put(LEVEL_OVERLAY_KEYS[level], TYPE_RAW, overlay);
            put(LEVEL_DECOR_KEYS[level], TYPE_RAW, decor);
        }

        // x6: race sprites.
        image(18135012390L, 272, 16);
        image(7487327111174L, 256, 16);
        image(20303503916566L, 360, 25);
        image(37383409724054L, 128, 128);
        image(45765549011046L, 256, 16);
        image(47500913143878L, 256, 16);
        image(48545900236678L, 8, 24);
        // MAP_ASSET_KEYS[7] to [24], eighteen 8x8 images; index 25 follows on its own.
        for (int i = 7; i < 25; i++) {
            image(MAP_ASSET_KEYS[i], 8, 8);
        }
        image(68370389821494L, 140, 56);

        // x7: tiles, split so that ImageStore.composeImage(SHARED_TILE_KEY, tileKey) rebuilds
        // the PNG: the shared part is PLTE + tRNS; each tile part is the PNG rotated left by 33
        // bytes (IDAT + IEND, then the 8-byte signature and the 25-byte IHDR).
        byte[] tile = png(8, 8);
        // In png(8, 8) the 8-byte signature plus the IHDR chunk (4 + 4 + 13 + 4 = 25 bytes) end at
        // byte 33, then PLTE (15 bytes) and tRNS (13 bytes) fill bytes 33..60, so shared is those
        // 28 bytes.
        byte[] shared = Arrays.copyOfRange(tile, 33, 33 + 28);
        // part is IDAT + IEND, from byte 61 to the end, followed by the first 33 bytes, hence
        // tile.length - 28 bytes in all.
        byte[] part = new byte[tile.length - 28];
        System.arraycopy(tile, 61, part, 0, tile.length - 61);
        System.arraycopy(tile, 0, part, tile.length - 61, 33);
        // Round-trip check: the split is rejected before any tile record is stored if compose does
        // not rebuild the exact PNG.
        if (!Arrays.equals(compose(shared, part), tile)) {
            fail("tile parts do not compose back into the PNG");
        }
        put(SHARED_TILE_KEY, TYPE_RAW, shared);
        // Every non-shared tile key stores the same part array, so all tiles rebuild into the same
        // blank 8x8 PNG.
        for (long key : TILE_ASSET_KEYS) {
            if (key != SHARED_TILE_KEY) {
                put(key, TYPE_RAW, part);
            }
        }

        // x8: menu frames, arrows and highlight bar.
        image(17712818264L, 128, 16);
        image(1011354474168L, 128, 24);
        image(4345933858104L, 128, 120);
        image(19916192137352L, 6, 8);
        image(20744921887512L, 6, 8);
        image(21589948439928L, 120, 12);

        // x9: logo, small icon, splash, sound question art.
        image(20671045113L, 96, 32);
        image(4631260472473L, 16, 16);
        image(7266330772217L, 128, 160);
        image(73334262288281L, 96, 32);
    }

    /** Same byte moves as ImageStore.composeImage(topKey, bottomKey). */
    static byte[] compose(byte[] top, byte[] bottom) {
        // Leaves 33 bytes at the front for the header that sits at the end of bottom. With the
        // tile split, top is 28 bytes and bottom L - 28, so buffer is L + 33 long; bottom lands at
        // 61, pos becomes 61 + (L - 28) - 33 = L, the last 33 bytes (signature and IHDR) are
        // copied to the front and the first L bytes are returned. bottom must hold at least 33
        // bytes.
        byte[] buffer = new byte[33 + top.length + bottom.length];
        System.arraycopy(top, 0, buffer, 33, top.length);
        int pos = 33 + top.length;
        System.arraycopy(bottom, 0, buffer, pos, bottom.length);
        pos += bottom.length - 33;
        System.arraycopy(buffer, pos, buffer, 0, 33);
        return Arrays.copyOf(buffer, pos);
    }

    /** Every listed key has a record, and every record belongs to a listed key. */
    static void checkCoverage() {
        // listed may hold duplicates, EMPTY_SOUND_KEY three times, and the containment checks
        // below accept that.
        List<Long> listed = new ArrayList<Long>();
        for (long k : SOUND_ASSET_KEYS) listed.add(k);
        for (long k : FONT_ASSET_KEYS) listed.add(k);
        for (long[] set : LEVEL_KEY_LISTS) for (long k : set) listed.add(k);
        for (long k : MAP_ASSET_KEYS) listed.add(k);
        for (long k : TILE_ASSET_KEYS) listed.add(k);
        for (long k : INTRO_ASSET_KEYS) listed.add(k);
        for (long k : SPLASH_ASSET_KEYS) listed.add(k);
        for (Long k : listed) {
            if (!records.containsKey(k)) {
                fail("no record for key " + k);
            }
        }
        // The reverse check catches a record put under a key that no list holds.
        for (Long k : records.keySet()) {
            if (!listed.contains(k)) {
                fail("record for unlisted key " + k);
            }
        }
        // Ids are the keys' low 32 bits; two records whose keys differ only in offset share an id
        // and end the build.
        Map<Integer, Long> ids = new HashMap<Integer, Long>();
        for (Rec r : records.values()) {
            Long other = ids.put((int) r.key, r.key);
            if (other != null) {
                fail("id " + (int) r.key + " used by keys " + other + " and " + r.key);
            }
        }
    }

    static byte[] buildChunk(int n) {
        int size = CHUNK_SIZES[n - 1];
        List<Rec> list = new ArrayList<Rec>();
        for (Rec r : records.values()) {
            // The chunk is the id's low four bits: key 17576632081 has id 396762897, and 396762897
            // & 15 = 1, so it goes in x1.
            if (((int) r.key & 15) == n) {
                list.add(r);
            }
        }
        // Sorted by offset, each record's room ends at the next record's offset, or at the chunk
        // size for the last one.
        list.sort((a, b) -> Long.compare(a.key >> 32, b.key >> 32));
        // Bytes no record covers stay zero, so each file has exactly its CHUNK_SIZES length.
        byte[] chunk = new byte[size];
        // Starting at 4 keeps every record out of the first four bytes. Key 17576632081 has offset
        // 17576632081 >> 32 = 4, the earliest allowed, so its 9-byte header and 26-byte MIDI body
        // take bytes 4..38.
        int end = 4;
        for (int i = 0; i < list.size(); i++) {
            Rec r = list.get(i);
            int offset = (int) (r.key >> 32);
            int limit = i + 1 < list.size() ? (int) (list.get(i + 1).key >> 32) : size;
            if (offset < end) {
                fail("x" + n + ": key " + r.key + " at " + offset + " overlaps the record before it");
            }
            end = offset + 9 + r.body.length;
            // A body that runs into the next record's offset or past the chunk end fails, and the
            // message gives the room it had.
            if (end > limit) {
                fail("x" + n + ": record " + r.key + " needs " + (9 + r.body.length) + " bytes, room is "
                        + (limit - offset));
            }
            // Header layout: body length (big-endian), the id, then the type byte at offset + 8;
            // the body follows at offset + 9.
            putInt(chunk, offset, r.body.length);
            putInt(chunk, offset + 4, (int) r.key);
            chunk[offset + 8] = (byte) r.type;
            System.arraycopy(r.body, 0, chunk, offset + 9, r.body.length);
        }
        return chunk;
    }

    /**
     * Big-endian: the most significant byte goes first.
     */
    static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    // ------------------------------------------------------------------ PNG and MIDI

    /** Blank fully transparent w x h PNG: 1-bit palette, PLTE 000000, tRNS 00. */
    static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10}, 0, 8);
        byte[] ihdr = new byte[13];
        putInt(ihdr, 0, w);
        putInt(ihdr, 4, h);
        ihdr[8] = 1;   // bit depth
        ihdr[9] = 3;   // colour type: palette
        pngChunk(out, "IHDR", ihdr);
        pngChunk(out, "PLTE", new byte[3]);
        pngChunk(out, "tRNS", new byte[1]);
        // At 1 bit per pixel a row takes ceil(w / 8) bytes plus a filter byte; png(7, 4) has
        // 2-byte rows and 8 raw bytes, all zero, so every pixel uses palette entry 0.
        byte[] raw = new byte[h * (1 + (w + 7) / 8)];   // filter byte 0 + zero bits per row
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        // Each deflate call fills at most 256 bytes; looping until finished collects the whole
        // zlib stream whatever its size.
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        // end frees the deflater's native memory.
        deflater.end();
        pngChunk(out, "IDAT", z.toByteArray());
        pngChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] len = new byte[4];
        putInt(len, 0, data.length);
        out.write(len, 0, 4);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        // The CRC covers the type and the data but not the length, as PNG requires; the cast keeps
        // its low 32 bits for putInt.
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        byte[] c = new byte[4];
        putInt(c, 0, (int) crc.getValue());
        out.write(c, 0, 4);
    }

    /** MThd (format 0, one track, 96 ticks per quarter) and one MTrk holding only end-of-track. */
    static byte[] silentMidi() {
        // 26 bytes in all: the 6-byte header body, then a 4-byte track holding delta time 0 and
        // the meta event FF 2F 00.
        return new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
    }

    // ------------------------------------------------------------------ level data

    /** Glyph of base cell (x, y): 4 border, 1 road, 2 sidewalk ring, 3 building. */
    static int baseGlyph(int x, int y) {
        // A two-cell border on every side; with MAP_SIZE 68 that leaves cells 2..65 inside.
        if (x < 2 || y < 2 || x >= MAP_SIZE - 2 || y >= MAP_SIZE - 2) {
            return 4;
        }
        // Inside, the city repeats every 12 cells: offsets 0..3 of each period (bx or by -4..-1)
        // are road and 4..11 an 8x8 block. x = 4 gives (2 % 12) - 4 = -2, road; x = 6 gives 0, the
        // block's edge. The 64 inner cells hold five full periods and a last 4-cell road strip at
        // 62..65.
        int bx = (x - 2) % 12 - 4;
        int by = (y - 2) % 12 - 4;
        if (bx < 0 || by < 0) {
            return 1;
        }
        // The block's outer ring (bx or by 0 or 7) is sidewalk and its 6x6 centre is building.
        return bx == 0 || by == 0 || bx == 7 || by == 7 ? 2 : 3;
    }

    static byte[] baseLayer() {
        byte[] map = new byte[MAP_SIZE * MAP_SIZE];
        for (int y = 0; y < MAP_SIZE; y++) {
            for (int x = 0; x < MAP_SIZE; x++) {
                // Stored as glyph - 127, so road 1 becomes -126 and border 4 becomes -123; no cell
                // reaches -128, the RLE end mark.
                map[y * MAP_SIZE + x] = (byte) (baseGlyph(x, y) - 127);
            }
        }
        return map;
    }

    /** Empty (-127) but for a few hydrants (-112) on sidewalk cells facing a road. */
    static byte[] decorLayer() {
        // Starts from overlayLayer, a fresh array with -127 in every cell.
        byte[] map = overlayLayer();
        // {block column, block row}: hydrant in the middle of the block's top sidewalk.
        int[][] blocks = {{1, 0}, {3, 0}, {0, 2}, {2, 2}, {4, 2}, {1, 4}, {3, 4}};
        for (int[] b : blocks) {
            // x = 9 + 12 * column is the block's fourth column (bx 3) and y = 6 + 12 * row its top
            // edge (by 0); {1, 0} gives cell (21, 6), with road at (21, 5) above it.
            int x = 2 + 12 * b[0] + 4 + 3;
            int y = 2 + 12 * b[1] + 4;
            if (baseGlyph(x, y) != 2 || baseGlyph(x, y - 1) != 1) {
                fail("hydrant not on a sidewalk by a road at " + x + "," + y);
            }
            map[y * MAP_SIZE + x] = -112;
        }
        return map;
    }

    static byte[] overlayLayer() {
        byte[] map = new byte[MAP_SIZE * MAP_SIZE];
        // Every cell holds -127, which rle encodes as 36 runs of 127 plus one of 52, then the end
        // byte: 112 bytes.
        Arrays.fill(map, (byte) -127);
        return map;
    }

    /** Collision kind per glyph: 1 solid, road and sidewalk 0, border wall 4. */
    static byte[] lookup() {
        // Indexed by glyph number; entries not set below, including 3 for buildings and 0, stay 1.
        byte[] t = new byte[256];
        Arrays.fill(t, (byte) 1);
        t[1] = 0;
        t[2] = 0;
        t[4] = 4;
        return t;
    }

    /** TileMap.decodeRle format: 127, count, value is a run; -128 ends; other bytes are literal. */
    static byte[] rle(byte[] map) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < map.length) {
            byte v = map[i];
            // -128 is the end mark, so a cell holding it would cut the decoded map short.
            if (v == -128) {
                fail("cell value -128 cannot be stored");
            }
            int run = 1;
            // Runs stop at 127 so the count byte stays positive.
            while (i + run < map.length && map[i + run] == v && run < 127) {
                run++;
            }
            // Runs of three or more become a 127, count, value triple and shorter runs are copied
            // literally, except value 127, which would read as a run marker and so is always a
            // triple, even alone. The base layer's first 138 cells are border (-123) and become
            // 127, 127, -123 and then 127, 11, -123.
            if (run >= 3 || v == 127) {
                out.write(127);
                out.write(run);
                out.write(v);
            } else {
                for (int k = 0; k < run; k++) {
                    out.write(v);
                }
            }
            i += run;
        }
        // write keeps the low 8 bits, so -128 goes out as 0x80.
        out.write(-128);
        byte[] data = out.toByteArray();
        // The encoding must decode back to the exact input, or the build fails.
        if (!Arrays.equals(unrle(data), map)) {
            fail("RLE does not decode back");
        }
        return data;
    }

    static byte[] unrle(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int p = 0;
        // Reads until the -128 end mark; each 127 is followed by a count and the value to repeat.
        while (data[p] != -128) {
            if (data[p] == 127) {
                for (int k = 0; k < data[p + 1]; k++) {
                    out.write(data[p + 2]);
                }
                p += 3;
            } else {
                out.write(data[p++]);
            }
        }
        return out.toByteArray();
    }

    /**
     * Traffic paths (LevelScene.resetWorld): zoneCount-127, then per zone pointCount-127 and the
     * points as (x-127, y-127) cells. Rectangular loops on road centre lines (cells 4 + 12k);
     * none starts on the car's start cell (4, 4), where the first tick would hit the car.
     */
    static byte[] zones() {
        int[][] loops = {
                {64, 64, 4, 64, 4, 4, 64, 4},
                {16, 16, 52, 16, 52, 52, 16, 52},
                {28, 4, 64, 4, 64, 40, 28, 40},
                {4, 28, 40, 28, 40, 64, 4, 64}};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Counts are stored minus 127: four loops give -123, and four points per loop give -123
        // again; the whole record is 1 + 4 * (1 + 8) = 37 bytes.
        out.write(loops.length - 127);
        for (int[] loop : loops) {
            out.write(loop.length / 2 - 127);
            for (int i = 0; i < loop.length; i += 2) {
                // Every corner must be a road cell; (16, 16) has (14 % 12) - 4 = -2 on both axes.
                if (baseGlyph(loop[i], loop[i + 1]) != 1) {
                    fail("zone point off the road: " + loop[i] + "," + loop[i + 1]);
                }
                out.write(loop[i] - 127);
                out.write(loop[i + 1] - 127);
            }
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ UI texts

    /** Per line: 2-byte little-endian byte count, then the text as UTF-16BE. */
    static byte[] buildTexts(String path) throws IOException {
        // A trailing newline adds no extra line, but a blank line inside the file counts toward
        // the 229.
        List<String> lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        if (lines.size() != TEXT_COUNT) {
            fail(path + ": " + lines.size() + " lines, need " + TEXT_COUNT);
        }
        checkTexts(lines);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String s : lines) {
            // Each character in 32..126 takes two bytes, so the count is twice the length; "OK"
            // writes 4, 0 and then 0, 'O', 0, 'K'.
            byte[] t = s.getBytes(StandardCharsets.UTF_16BE);
            out.write(t.length & 255);
            out.write(t.length >> 8);
            out.write(t, 0, t.length);
        }
        // The limit covers the whole file, the 2-byte counts included.
        if (out.size() > TEXT_LIMIT) {
            fail("cUItext.bin is " + out.size() + " bytes, limit " + TEXT_LIMIT);
        }
        return out.toByteArray();
    }

    static void checkTexts(List<String> texts) {
        for (int i = 0; i < texts.size(); i++) {
            String s = texts.get(i);
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                // Only printable ASCII 32..126 is accepted.
                if (c < 32 || c > 126) {
                    fail("text " + i + ": character " + (int) c + " is outside the font");
                }
            }
        }
        // These ids are 0-based line indices, as for every check below.
        int[] piped = {36, 55, 56, 57, 58, 59, 194};
        for (int id : piped) {
            if (!texts.get(id).endsWith("|")) {
                fail("text " + id + " must end with '|'");
            }
        }
        if (texts.get(36).indexOf('#') < 0) {
            fail("text 36 needs '#' for the version");
        }
        if (!texts.get(38).equals("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789")) {
            fail("text 38 must be the name-entry keyboard");
        }
        // The pattern is a dollar sign, two digits, a comma, three digits, a point and two digits.
        if (!texts.get(174).matches("\\$\\d\\d,\\d\\d\\d\\.\\d\\d")) {
            fail("text 174 must be the money template $00,000.00");
        }
        // Texts 60 to 71, twelve entries, must each have 1 to 12 characters.
        for (int id = 60; id <= 71; id++) {
            int n = texts.get(id).length();
            if (n < 1 || n > 12) {
                fail("text " + id + ": high-score name must have 1 to 12 characters");
            }
        }
    }
}
