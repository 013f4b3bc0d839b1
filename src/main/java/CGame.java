import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Game state and the static helpers the canvas calls: trigonometry from the cosine table, random
 * numbers, pauses, big-endian resource reading, the image banks, the records kept with RMS and
 * the impact sound.
 */
final class CGame {
    static int state;
    static GameMIDlet midlet;
    /**
     * cos of 0..180 degrees, 256 = 1.0, read from cos.bin by GameCanvas.loadAll.
     */
    static short[] cosTable;
    static Random random = new Random();
    /**
     * The image bank opened by openImageBank: one strip per bank, frames side by side, one row of
     * frames per image pack.
     */
    static Image bankImage;

    /**
     * Degrees of any sign; the result has 8 fraction bits.
     */
    static int cos(int degrees) {
        degrees = (degrees % 360 + 360) % 360;
        if (degrees > 180) {
            degrees = 360 - degrees;
        }
        return cosTable[degrees];
    }

    static int sin(int degrees) {
        return cos(degrees - 90);
    }

    /**
     * 0..n-1
     */
    static int randomInt(int n) {
        return random.nextInt(n);
    }

    static void delay(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    static InputStream openResource(String name) {
        return CGame.class.getResourceAsStream("/" + name);
    }

    static short readByte(InputStream stream) {
        try {
            return (byte) stream.read();
        } catch (IOException e) {
            return 0;
        }
    }

    static short readShort(InputStream stream) {
        return (short) ((readByte(stream) << 8) | (readByte(stream) & 0xFF));
    }

    static int readInt(InputStream stream) {
        return (readShort(stream) << 16) | (readShort(stream) & 0xFFFF);
    }

    static void readFully(byte[] buffer, InputStream stream) {
        try {
            int done = 0;
            while (done < buffer.length) {
                int count = stream.read(buffer, done, buffer.length - done);
                if (count < 0) {
                    return;
                }
                done += count;
            }
        } catch (IOException e) {
        }
    }

    static String readString(short length, InputStream stream) {
        byte[] bytes = new byte[length];
        readFully(bytes, stream);
        return new String(bytes);
    }

    static void skipString(short length, InputStream stream) {
        skipBytes(length, stream);
    }

    static void skipBytes(int count, InputStream stream) {
        for (int i = 0; i < count; i++) {
            readByte(stream);
        }
    }

    static void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Reads the sound setting, the last level played, the unlocked level and each level's best
     * time, coins and rank. Returns false when nothing was saved yet.
     */
    static boolean loadSettings() {
        int levels = GameCanvas.levelFiles.length;
        GameCanvas.bestTimes = new int[levels];
        GameCanvas.bestGems = new int[levels];
        GameCanvas.bestRanks = new int[levels];
        try {
            RecordStore store = RecordStore.openRecordStore("records", true);
            boolean found = store.getNumRecords() > 0;
            if (found) {
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                GameCanvas.musicOn = data.readByte();
                GameCanvas.unlockedLevels = data.readInt();
                GameCanvas.lastLevelPlayed = data.readInt();
                for (int i = 0; i < levels; i++) {
                    GameCanvas.bestTimes[i] = data.readInt();
                    GameCanvas.bestGems[i] = data.readInt();
                    GameCanvas.bestRanks[i] = data.readInt();
                }
            }
            store.closeRecordStore();
            return found;
        } catch (Exception e) {
            return false;
        }
    }

    static void saveRecords() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeByte(GameCanvas.musicOn);
            data.writeInt(GameCanvas.unlockedLevels);
            data.writeInt(GameCanvas.lastLevelPlayed);
            for (int i = 0; i < GameCanvas.levelFiles.length; i++) {
                data.writeInt(GameCanvas.bestTimes[i]);
                data.writeInt(GameCanvas.bestGems[i]);
                data.writeInt(GameCanvas.bestRanks[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("records", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            onError();
        }
    }

    /**
     * Reads the runs that draw the frames of image bank `bank` from data(bank).bin: per frame a
     * layer count, per layer a colour index and a run count, per run x, y and end x.
     */
    static void loadData(int bank) {
        InputStream stream = openResource("data" + bank + ".bin");
        int frames = readShort(stream);
        GameCanvas.runLayerCounts[bank] = new byte[frames];
        GameCanvas.runLayerColors[bank] = new byte[frames][];
        GameCanvas.runCounts[bank] = new short[frames][];
        GameCanvas.pointX[bank] = new byte[frames][][];
        GameCanvas.pointY[bank] = new byte[frames][][];
        GameCanvas.pointEndX[bank] = new byte[frames][][];
        for (int frame = 0; frame < frames; frame++) {
            int layers = readByte(stream);
            GameCanvas.runLayerCounts[bank][frame] = (byte) layers;
            GameCanvas.runLayerColors[bank][frame] = new byte[layers];
            GameCanvas.runCounts[bank][frame] = new short[layers];
            GameCanvas.pointX[bank][frame] = new byte[layers][];
            GameCanvas.pointY[bank][frame] = new byte[layers][];
            GameCanvas.pointEndX[bank][frame] = new byte[layers][];
            for (int layer = 0; layer < layers; layer++) {
                GameCanvas.runLayerColors[bank][frame][layer] = (byte) readByte(stream);
                short runs = readShort(stream);
                GameCanvas.runCounts[bank][frame][layer] = runs;
                GameCanvas.pointX[bank][frame][layer] = new byte[runs];
                GameCanvas.pointY[bank][frame][layer] = new byte[runs];
                GameCanvas.pointEndX[bank][frame][layer] = new byte[runs];
                for (int run = 0; run < runs; run++) {
                    GameCanvas.pointX[bank][frame][layer][run] = (byte) readByte(stream);
                    GameCanvas.pointY[bank][frame][layer][run] = (byte) readByte(stream);
                    GameCanvas.pointEndX[bank][frame][layer][run] = (byte) readByte(stream);
                }
            }
        }
        closeStream(stream);
    }

    static void prepareLoading() {
        System.gc();
    }

    static void openImageBank(int bank) {
        try {
            bankImage = Image.createImage("/bank" + bank + ".png");
        } catch (IOException e) {
            onError();
        }
    }

    /**
     * Frame `index` of the open bank: frames lie side by side, each as wide as its frameWidths entry,
     * and the row of frames for pack `pack` starts pack times the frame height down.
     */
    static Image loadImage(int pack, int bank, int index) {
        int x = 0;
        for (int i = 0; i < index; i++) {
            x += GameCanvas.frameWidths[bank][i];
        }
        int height = GameCanvas.frameHeights[bank][index];
        return Image.createImage(bankImage, x, pack * height, GameCanvas.frameWidths[bank][index], height, 0);
    }

    static void closeImageBank(int bank) {
        bankImage = null;
    }

    /**
     * Applies the sound setting after a toggle by keeping it with the records.
     */
    static void refresh() {
        saveRecords();
    }

    /**
     * A short low tone, louder for a harder landing, while the sound is on.
     */
    static void playImpact(int strength) {
        if (GameCanvas.musicOn == 1) {
            try {
                Manager.playTone(40, 60, strength * 2);
            } catch (Exception e) {
            }
        }
    }

    static void onError() {
        System.out.println("error in state " + state);
    }
}
