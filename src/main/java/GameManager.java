/*
 * Loads images, sound paths and localized strings, plays sound effects and music through Samsung
 * AudioClip, and keeps a high score table and one saved game in MIDP record stores. All state is
 * static and shared, so the setup order matters: loadSprites allocates the sprites array before
 * loadImages fills it, initSoundFiles must run before any playback, loadStrings before getString,
 * and initHighScores before any score method. High scores are parallel arrays sorted from highest
 * to lowest and stored as score and name pairs in record 1 of the named store. The saved game is a
 * fixed run of bytes and shorts in record 1 of "gamedata".
 */
import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameManager
{
    /**
     * Checked on every playSfx call; turning it off stops new effects but does not stop one
     * already playing.
     */
    public static boolean sfxEnabled = true;
    /**
     * Checked only by playMusic; stopMusic runs whatever this flag says.
     */
    public static boolean musicEnabled = true;
    /**
     * Parallel to highScoreNames, with index 0 the best entry; addHighScore keeps the order by
     * shifting entries down.
     */
    public static short[] highScores;
    public static String[] highScoreNames;
    private static RecordStore recordStore;
    /**
     * Set once by initHighScores; every score loop and the stored record length depend on it.
     */
    private static byte highScoreCount;
    private static String recordStoreName;
    public static Image tileImage;
    public static Image[] sprites;
    public static Image lifeImage;
    public static Image backdropImage;
    public static Image vignetteImage;
    public static Image backgroundImage;
    public static final char[] alphabet;
    private static String[] localizedStrings;
    private static AudioClip sfxClip;
    private static AudioClip musicClip;
    private static String[] soundFiles;
    /**
     * Passed as the volume argument to every play call; the static block sets it to 4 and nothing
     * here changes it.
     */
    private static byte volume;
    private static byte unsetIndex;
    
    public static void loadSprites() throws IOException {
        // Allocates all 15 slots, so it must run before loadImages, which writes slots 9 to 14.
        GameManager.sprites = new Image[15];
        GameManager.sprites[0] = Image.createImage("/z.png");
        GameManager.sprites[8] = Image.createImage("/f.png");
    }
    
    public static void loadImages() throws IOException {
        GameManager.sprites[9] = Image.createImage("/s.png");
        GameManager.sprites[10] = Image.createImage("/a01.png");
        GameManager.sprites[11] = Image.createImage("/den.png");
        GameManager.sprites[12] = Image.createImage("/dbo.png");
        GameManager.sprites[13] = Image.createImage("/fe.png");
        GameManager.sprites[14] = Image.createImage("/e.png");
        GameManager.tileImage = Image.createImage("/t00.png");
        GameManager.lifeImage = Image.createImage("/life.png");
        GameManager.backgroundImage = Image.createImage("/bg0.png");
        GameManager.vignetteImage = Image.createImage("/vin2.png");
    }
    
    public static void initSoundFiles() throws Exception {
        // Ids given to playSfx and playMusic index this array directly.
        GameManager.soundFiles = new String[18];
        GameManager.soundFiles[0] = "/artifact.mmf";
        GameManager.soundFiles[1] = "/bonus_apple.mmf";
        GameManager.soundFiles[2] = "/bonus_blueyen.mmf";
        GameManager.soundFiles[3] = "/bonus_chilli.mmf";
        GameManager.soundFiles[4] = "/bonus_leaf.mmf";
        GameManager.soundFiles[5] = "/bonus_score.mmf";
        GameManager.soundFiles[6] = "/bonus_star.mmf";
        GameManager.soundFiles[7] = "/die_boss.mmf";
        GameManager.soundFiles[8] = "/die_enemy.mmf";
        GameManager.soundFiles[9] = "/die_player.mmf";
        GameManager.soundFiles[10] = "/hit_enemy.mmf";
        GameManager.soundFiles[11] = "/hit_eon.mmf";
        GameManager.soundFiles[12] = "/owl.mmf";
        GameManager.soundFiles[13] = "/shoot.mmf";
        GameManager.soundFiles[14] = "/start_level.mmf";
        GameManager.soundFiles[15] = "/theme_music.mmf";
    }
    
    public static void playSfx(final byte id) {
        if (GameManager.sfxEnabled) {
            try {
                // A new clip is built on each call, so an effect always starts from its resource;
                // any failure, such as an id with no file, is silently ignored.
                GameManager.sfxClip = new AudioClip(1, GameManager.soundFiles[id]);
                GameManager.sfxClip.play(1, GameManager.volume);
            }
            catch (Exception e) {}
        }
    }
    
    public static void playMusic(final byte id) {
        if (GameManager.musicEnabled) {
            // The clip is created only once, so the first id passed fixes which file plays; later
            // calls replay that cached clip whatever id they pass.
            if (GameManager.musicClip == null) {
                try {
                    GameManager.musicClip = new AudioClip(1, GameManager.soundFiles[id]);
                }
                catch (Exception ex) {}
            }
            if (GameManager.musicClip != null) {
                GameManager.musicClip.play(0, GameManager.volume);
            }
        }
    }
    
    public static void stopMusic() {
        try {
            // If music was never created, the null clip throws and the exception is swallowed, so
            // calling this is harmless.
            GameManager.musicClip.stop();
        }
        catch (Exception e) {}
    }
    
    public static void loadStrings() throws Exception {
        // The resource holds an int count followed by that many UTF strings, read in order so that
        // string ids match their position.
        final InputStream str_in = GameManager.class.getResourceAsStream("/en.dat");
        if (str_in == null) {
            throw new Exception();
        }
        final DataInputStream data = new DataInputStream(str_in);
        final int stringCount = data.readInt();
        GameManager.localizedStrings = new String[stringCount];
        for (short i = 0; i < stringCount; ++i) {
            GameManager.localizedStrings[i] = data.readUTF();
        }
        data.close();
    }
    
    public static String getString(final short id) {
        // No bounds check; an id outside the loaded count throws ArrayIndexOutOfBoundsException.
        return GameManager.localizedStrings[id];
    }
    
    public static void initHighScores(final String recordName, final byte count) {
        GameManager.recordStoreName = recordName;
        highScoreCount = count;
        // Fresh arrays start as zeros and nulls, which is what remains if loading fails partway.
        GameManager.highScores = new short[highScoreCount];
        GameManager.highScoreNames = new String[highScoreCount];
        loadHighScores();
    }
    
    private static void loadHighScores() {
        try {
            GameManager.recordStore = RecordStore.openRecordStore(GameManager.recordStoreName, true);
            byte[] recordData = null;
            // An empty store is new, so a default table is written as record 1.
            if (GameManager.recordStore.getNumRecords() == 0) {
                // seed the table with default entries
                final String[] defaultNames = { "ACE", "BLAZE", "COMET", "DASH", "ECHO" };
                final ByteArrayOutputStream ba = new ByteArrayOutputStream();
                final DataOutputStream data = new DataOutputStream(ba);
                for (int i = 0; i < GameManager.highScoreCount; ++i) {
                    // Seeds descending scores: for i from 0 to 4 this gives 500, 387, 274, 161 and
                    // 48.
                    data.writeShort(500 - 113 * i);
                    data.writeUTF(defaultNames[i]);
                }
                recordData = ba.toByteArray();
                GameManager.recordStore.addRecord(recordData, 0, recordData.length);
            }
            // Record 1 is read even when it was just written, so a new store loads the seeded
            // defaults the same way as saved ones.
            recordData = GameManager.recordStore.getRecord(1);
            final ByteArrayInputStream bt_in = new ByteArrayInputStream(recordData);
            final DataInputStream data2 = new DataInputStream(bt_in);
            for (byte j = 0; j < GameManager.highScoreCount; ++j) {
                GameManager.highScores[j] = data2.readShort();
                GameManager.highScoreNames[j] = data2.readUTF();
            }
            data2.close();
            bt_in.close();
        }
        catch (Exception ex) {}
        finally {
            try {
                // Runs on success or failure so the store is never left open between calls.
                GameManager.recordStore.closeRecordStore();
            }
            catch (Exception ex) {}
        }
    }
    
    private static void saveHighScores() {
        try {
            GameManager.recordStore = RecordStore.openRecordStore(GameManager.recordStoreName, true);
            final ByteArrayOutputStream ba = new ByteArrayOutputStream();
            final DataOutputStream data = new DataOutputStream(ba);
            for (byte i = 0; i < GameManager.highScoreCount; ++i) {
                data.writeShort(GameManager.highScores[i]);
                data.writeUTF(GameManager.highScoreNames[i]);
            }
            final byte[] recordData = ba.toByteArray();
            // Overwrites record 1 in place, relying on loadHighScores having created it when the
            // store was empty.
            GameManager.recordStore.setRecord(1, recordData, 0, recordData.length);
        }
        catch (Exception ex) {}
        finally {
            try {
                GameManager.recordStore.closeRecordStore();
            }
            catch (Exception ex) {}
        }
    }
    
    public static int findScorePosition(final short score) {
        for (byte i = 0; i < GameManager.highScoreCount; ++i) {
            // Uses <= so a tie ranks above the existing entry, matching addHighScore's >= test; -1
            // means the score is below every entry.
            if (GameManager.highScores[i] <= score) {
                return i;
            }
        }
        return -1;
    }
    
    public static void addHighScore(final short score, final String name) {
        for (int i = 0; i < GameManager.highScoreCount; ++i) {
            // The first entry not above the new score marks the insert point; for example, 300
            // against 500, 387, 274, 161, 48 lands at index 2.
            if (score >= GameManager.highScores[i]) {
                // Shifts from the bottom up so no entry is overwritten before it moves; the last
                // entry is dropped, so 161 moves to index 4 and 48 is lost.
                for (byte j = (byte)(GameManager.highScoreCount - 1); j > i; --j) {
                    GameManager.highScores[j] = GameManager.highScores[j - 1];
                    GameManager.highScoreNames[j] = GameManager.highScoreNames[j - 1];
                }
                GameManager.highScores[i] = score;
                GameManager.highScoreNames[i] = name;
                // Persists only when the table changed; a score below every entry writes nothing.
                saveHighScores();
                break;
            }
        }
    }
    
    public static String getScoresText() {
        String s = "";
        for (byte i = 0; i < GameManager.highScoreCount; ++i) {
            // One line per entry, in the same order as getNamesText, so the two texts line up row
            // by row when drawn side by side.
            s = s + GameManager.highScores[i] + "\n";
        }
        return s;
    }
    
    public static String getNamesText() {
        String s = "";
        for (byte i = 0; i < GameManager.highScoreCount; ++i) {
            s = s + GameManager.highScoreNames[i] + "\n";
        }
        return s;
    }
    
    public static void saveGame(final GameState state, final byte checkpoint) throws Exception {
        final RecordStore store = RecordStore.openRecordStore("gamedata", true);
        final ByteArrayOutputStream ba = new ByteArrayOutputStream();
        final DataOutputStream dataOut = new DataOutputStream(ba);
        // Record layout is level byte, score short, time short, lives byte, stored checkpoint
        // byte, then the passed checkpoint byte, eight bytes in all; loadGame reads them back in
        // this exact order.
        dataOut.writeByte(GameState.level);
        dataOut.writeShort(state.score);
        dataOut.writeShort(GameState.time);
        dataOut.writeByte(state.lives);
        dataOut.writeByte(GameState.checkpoint);
        dataOut.writeByte(checkpoint);
        final byte[] b = ba.toByteArray();
        try {
            // Keeps a single slot: the first save adds record 1 and later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(b, 0, b.length);
            }
            else {
                store.setRecord(1, b, 0, b.length);
            }
        }
        finally {
            store.closeRecordStore();
        }
        dataOut.close();
        ba.close();
    }
    
    public static byte loadGame(final GameState state) throws Exception {
        final RecordStore store = RecordStore.openRecordStore("gamedata", true);
        // Stays -1 when no game has been saved, which lets callers tell a fresh start from a
        // resume.
        byte checkpoint = -1;
        if (store.getNumRecords() > 0) {
            final byte[] b = store.getRecord(1);
            final ByteArrayInputStream ba = new ByteArrayInputStream(b);
            final DataInputStream dataIn = new DataInputStream(ba);
            // Writes straight into GameState statics and the passed state, so a loaded game
            // replaces current values.
            GameState.level = dataIn.readByte();
            state.score = dataIn.readShort();
            GameState.time = dataIn.readShort();
            state.lives = dataIn.readByte();
            GameState.checkpoint = dataIn.readByte();
            checkpoint = dataIn.readByte();
            dataIn.close();
            ba.close();
        }
        store.closeRecordStore();
        return checkpoint;
    }
    
    public static void clearSprites() {
        // Nulls only slots 1 to 7, keeping slot 0 and slots 8 to 14 loaded by loadSprites and
        // loadImages.
        for (byte i = 1; i <= 7; ++i) {
            GameManager.sprites[i] = null;
        }
    }
    
    static {
        // Index 0 is an underscore, 1 to 26 are A to Z and 27 to 36 are the digits 0 to 9, 37
        // characters in all.
        alphabet = new char[] { '_', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
        GameManager.volume = 4;
        GameManager.unsetIndex = -1;
    }
}
