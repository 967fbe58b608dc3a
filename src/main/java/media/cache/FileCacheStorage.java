/*
 * Stores a media cache's metadata as small binary files in one directory: chunk index files keyed
 * by a path, and one .meta file per audio, video or caption track. Index entries are written whole
 * by writeIndex2 or added one at a time by appendIndexEntry. readIndex reads them back, and falls
 * back to a .idx file when no .idx2 file exists. Track formats go through paired write and read
 * helpers that store absent MediaFormat values as sentinels: -1, or a zero length for strings and
 * byte arrays. writeTracks and readTracks must therefore keep their fields in the same order.
 */
package media.cache;

import android.media.MediaFormat;
import android.util.Pair;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import util.ContentKeys;

public final class FileCacheStorage implements CacheModel.Storage {
    public final File directory;
    /**
     * Of the shown methods, only hasSpaceFor reads this flag.
     */
    public final boolean persistent;

    public FileCacheStorage(File directory, boolean persistent) {
        this.directory = directory;
        // Creates the directory and any missing parents up front, so later FileOutputStream calls
        // under it can open files.
        directory.mkdirs();
        this.persistent = persistent;
    }

    /**
     * Sets the value on the format only when it is not -1, so an absent key stays absent; a stored
     * value of -1 is also read back as absent.
     */
    public static void readIntField(DataInputStream dataInputStream, MediaFormat mediaFormat, String str) throws IOException {
        int i = dataInputStream.readInt();
        if (i != -1) {
            mediaFormat.setInteger(str, i);
        }
    }

    /**
     * Reads an int byte length followed by that many UTF-8 bytes; a length of zero or less yields
     * null, so an empty string written by writeString comes back as null.
     */
    public static String readString(DataInputStream dataInputStream) throws IOException {
        int i = dataInputStream.readInt();
        if (i <= 0) {
            return null;
        }
        byte[] bArr = new byte[i];
        dataInputStream.readFully(bArr);
        return new String(bArr, StandardCharsets.UTF_8);
    }

    public static void writeIntField(DataOutputStream dataOutputStream, MediaFormat mediaFormat, String str) throws IOException {
        // Missing keys are stored as -1, the sentinel that readIntField skips.
        dataOutputStream.writeInt(mediaFormat.containsKey(str) ? mediaFormat.getInteger(str) : -1);
    }

    public static void writeStringField(DataOutputStream dataOutputStream, MediaFormat mediaFormat, String str) throws IOException {
        if (mediaFormat.containsKey(str)) {
            writeString(dataOutputStream, mediaFormat.getString(str));
        } else {
            // A zero length marks the key as absent; readString turns it into null.
            dataOutputStream.writeInt(0);
        }
    }

    @Override // media.cache.CacheModel.Storage
    public final ArrayList<CacheModel.IndexEntry> readIndex(String path) throws IOException {
        // The .idx2 layout is a long entry count followed by that many records of long, long and
        // int, 20 bytes each, as writeIndex2 and appendIndexEntry write them; for example, 2
        // entries make an 8 + 40 = 48 byte file.
        File file2 = new File(this.directory, ContentKeys.concat(path, ".idx2"));
        long i = 0;
        if (file2.exists()) {
            ArrayList<CacheModel.IndexEntry> arrayList = new ArrayList<>();
            try (DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file2))) {
                long j = dataInputStream.readLong();
                while (i < j) {
                    arrayList.add(new CacheModel.IndexEntry(dataInputStream.readLong(), dataInputStream.readLong(), dataInputStream.readInt()));
                    i++;
                }
                return arrayList;
            }
        }
        // older index format: one offset per entry
        File file3 = new File(this.directory, ContentKeys.concat(path, ".idx"));
        ArrayList<CacheModel.IndexEntry> arrayList2 = new ArrayList<>();
        // If neither file exists, opening this one throws FileNotFoundException, so the caller
        // gets an IOException rather than an empty list.
        try (DataInputStream dataInputStream2 = new DataInputStream(new FileInputStream(file3))) {
            long j2 = dataInputStream2.readLong();
            while (i < j2) {
                long j3 = dataInputStream2.readLong();
                // The single stored offset fills both long fields, and the int is set to 0.
                arrayList2.add(new CacheModel.IndexEntry(j3, j3, 0));
                i++;
            }
            return arrayList2;
        }
    }

    @Override // media.cache.CacheModel.Storage
    public final List<CacheModel.TrackInfo> readTracks(boolean audio) {
        ArrayList<CacheModel.TrackInfo> arrayList = new ArrayList<>();
        int i = 0;
        // Set to 1 on the first IOException to stop the loop, so a file that throws partway is
        // dropped and no later numbered file is tried.
        int i2 = 0;
        do {
            // the first track file has no number, later ones are numbered from 1
            File file = new File(this.directory, (audio ? "audio" : "video") + (i != 0 ? i + ".meta" : ".meta"));
            try (DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file))) {
                // The read order must mirror writeTracks: id, mime, five ints, the pixel ratio
                // float, three csd blobs, duration, then language.
                String string = readString(dataInputStream);
                MediaFormat mediaFormat = new MediaFormat();
                String string2 = readString(dataInputStream);
                if (string2 != null) {
                    mediaFormat.setString("mime", string2);
                }
                readIntField(dataInputStream, mediaFormat, "max-input-size");
                readIntField(dataInputStream, mediaFormat, "width");
                readIntField(dataInputStream, mediaFormat, "height");
                readIntField(dataInputStream, mediaFormat, "channel-count");
                readIntField(dataInputStream, mediaFormat, "sample-rate");
                float f = dataInputStream.readFloat();
                // -1.0f is the sentinel that writeTracks stores when the ratio key is absent.
                if (f != -1.0f) {
                    mediaFormat.setFloat("com.google.android.videos.pixelWidthHeightRatio", f);
                }
                // Each of csd-0 to csd-2 is a length followed by that many bytes; a zero length
                // leaves the key unset.
                for (int i3 = 0; i3 < 3; i3++) {
                    String csdKey = "csd-" + i3;
                    int i4 = dataInputStream.readInt();
                    ByteBuffer csdBuffer = null;
                    if (i4 > 0) {
                        byte[] bArr = new byte[i4];
                        dataInputStream.readFully(bArr);
                        // The copy is flipped after filling, so its position is 0 and its limit is
                        // the byte count, and readers start at the first byte.
                        csdBuffer = ByteBuffer.allocate(i4);
                        csdBuffer.put(bArr);
                        ((Buffer) csdBuffer).flip();
                    }
                    if (csdBuffer != null) {
                        mediaFormat.setByteBuffer(csdKey, csdBuffer);
                    }
                }
                long j = dataInputStream.readLong();
                if (j != -1) {
                    mediaFormat.setLong("durationUs", j);
                }
                // Language is the last field; if the file ends before it, readString throws
                // EOFException, which is swallowed so the track is still added without a language.
                try {
                    String string3 = readString(dataInputStream);
                    if (string3 != null) {
                        mediaFormat.setString("language", string3);
                    }
                } catch (IOException unused) {
                }
                arrayList.add(new CacheModel.TrackInfo(mediaFormat, string));
            } catch (IOException unused2) {
                // a missing or unreadable track file ends the list
                i2 = 1;
            }
            i++;
        } while (i2 == 0);
        return arrayList;
    }

    public static void writeString(DataOutputStream dataOutputStream, String str) throws IOException {
        // The length written is the UTF-8 byte count, not the char count, so multi-byte text
        // round-trips through readString; for example "aé" writes length 3.
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        dataOutputStream.writeInt(bytes.length);
        if (bytes.length > 0) {
            dataOutputStream.write(bytes);
        }
    }

    @Override // media.cache.CacheModel.Storage
    public final File getDirectory() {
        return this.directory;
    }

    @Override // media.cache.CacheModel.Storage
    public final boolean hasSpaceFor(long bytes) {
        // Non-persistent storage always reports room; persistent storage needs at least 268435456
        // bytes (256 MiB) usable on the directory's volume, whatever the requested size.
        return !this.persistent || this.directory.getUsableSpace() >= 268435456;
    }

    @Override // media.cache.CacheModel.Storage
    public final boolean isPersistent() {
        return true;
    }

    @Override // media.cache.CacheModel.Storage
    public final void writeIndex2(String path, SortedMap<Long, Pair<ChunkReader, Integer>> index) throws IOException {
        // Rewrites the whole .idx2 file; SortedMap iteration stores the entries in ascending key
        // order, each key followed by the chunk id and the Integer value.
        FileOutputStream fileOutputStream = new FileOutputStream(new File(this.directory, ContentKeys.concat(path, ".idx2")));
        try (DataOutputStream dataOutputStream = new DataOutputStream(fileOutputStream)) {
            dataOutputStream.writeLong(index.size());
            for (Map.Entry<Long, Pair<ChunkReader, Integer>> entry : index.entrySet()) {
                dataOutputStream.writeLong(entry.getKey().longValue());
                dataOutputStream.writeLong(entry.getValue().first.id);
                dataOutputStream.writeInt(entry.getValue().second.intValue());
            }
        }
    }

    @Override // media.cache.CacheModel.Storage
    public final void writeCaptions(AbstractList tracks) throws IOException {
        if (tracks.isEmpty()) {
            return;
        }
        for (int i = 0; i < tracks.size(); i++) {
            CacheModel.TrackInfo trackInfo = (CacheModel.TrackInfo) tracks.get(i);
            // Captions use caption.meta, caption1.meta and so on, holding only id, mime, duration
            // (-1 if absent) and language; readTracks never opens these names.
            String fileName = "caption" + (i != 0 ? i + ".meta" : ".meta");
            File file = new File(this.directory, fileName);
            DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(file));
            try {
                String str = trackInfo.id;
                MediaFormat mediaFormat = trackInfo.format;
                writeString(dataOutputStream, str);
                writeStringField(dataOutputStream, mediaFormat, "mime");
                dataOutputStream.writeLong(mediaFormat.containsKey("durationUs") ? mediaFormat.getLong("durationUs") : -1L);
                writeStringField(dataOutputStream, mediaFormat, "language");
                dataOutputStream.close();
            } catch (Throwable th) {
                try {
                    dataOutputStream.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        }
    }

    @Override // media.cache.CacheModel.Storage
    public final void writeTracks(AbstractList tracks, boolean audio) throws IOException {
        for (int i = 0; i < tracks.size(); i++) {
            CacheModel.TrackInfo trackInfo = (CacheModel.TrackInfo) tracks.get(i);
            // Uses the same numbering that readTracks probes, so tracks are read back only up to
            // the first index whose file is missing or unreadable.
            String fileName = (audio ? "audio" : "video") + (i != 0 ? i + ".meta" : ".meta");
            File file = new File(this.directory, fileName);
            DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(file));
            try {
                String str = trackInfo.id;
                MediaFormat mediaFormat = trackInfo.format;
                writeString(dataOutputStream, str);
                writeStringField(dataOutputStream, mediaFormat, "mime");
                writeIntField(dataOutputStream, mediaFormat, "max-input-size");
                writeIntField(dataOutputStream, mediaFormat, "width");
                writeIntField(dataOutputStream, mediaFormat, "height");
                writeIntField(dataOutputStream, mediaFormat, "channel-count");
                writeIntField(dataOutputStream, mediaFormat, "sample-rate");
                dataOutputStream.writeFloat(mediaFormat.containsKey("com.google.android.videos.pixelWidthHeightRatio") ? mediaFormat.getFloat("com.google.android.videos.pixelWidthHeightRatio") : -1.0f);
                for (int i2 = 0; i2 < 3; i2++) {
                    String csdKey = "csd-" + i2;
                    if (mediaFormat.containsKey(csdKey)) {
                        ByteBuffer byteBuffer = mediaFormat.getByteBuffer(csdKey);
                        // get(bArr) reads limit bytes from the current position, which needs the
                        // buffer at position 0; the flip afterwards sets position back to 0 so the
                        // format's buffer can be read again.
                        int limit = byteBuffer.limit();
                        byte[] bArr = new byte[limit];
                        byteBuffer.get(bArr);
                        ((Buffer) byteBuffer).flip();
                        dataOutputStream.writeInt(limit);
                        if (limit > 0) {
                            dataOutputStream.write(bArr);
                        } else {
                            dataOutputStream.writeInt(0);
                        }
                    } else {
                        dataOutputStream.writeInt(0);
                    }
                }
                dataOutputStream.writeLong(mediaFormat.containsKey("durationUs") ? mediaFormat.getLong("durationUs") : -1L);
                writeStringField(dataOutputStream, mediaFormat, "language");
                dataOutputStream.close();
            } catch (Throwable th) {
                try {
                    dataOutputStream.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        }
    }

    @Override // media.cache.CacheModel.Storage
    public final boolean shouldEvict(long totalBytes, long pendingBytes) {
        // Never asks for eviction, whatever the sizes passed.
        return false;
    }

    @Override // media.cache.CacheModel.Storage
    public final void appendIndexEntry(String path, int count, long positionUs, ChunkReader chunk, int offset) throws IOException {
        // count must be the total including the entry being appended, since readIndex reads
        // exactly that many records; for example, appending a third entry passes 3, and the file
        // grows from 48 to 68 bytes.
        File file = new File(this.directory, ContentKeys.concat(path, ".idx2"));
        if (!file.exists()) {
            file.createNewFile();
        }
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
        // the entry count at the start is rewritten, the new entry is appended
        randomAccessFile.seek(0L);
        randomAccessFile.writeLong(count);
        // On a new file the header write makes the length 8, so the first record lands right after
        // the count.
        randomAccessFile.seek(randomAccessFile.length());
        randomAccessFile.writeLong(positionUs);
        randomAccessFile.writeLong(chunk.id);
        randomAccessFile.writeInt(offset);
        randomAccessFile.close();
    }
}
