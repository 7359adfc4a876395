// Stand-in for the native storage engine (outside code that cannot be had): ordered key-value
// pairs in unsigned byte order kept in memory, every batch appended to a log file in the store's
// folder and replayed when the store is opened again.
package com.dyuproject.protostuffdb;

import com.dyuproject.protostuff.JniStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

public final class LsmdbJniUtil
{
    static final String LOG = "data.log";

    private LsmdbJniUtil()
    {
    }

    /**
     * An open store.
     */
    public static final class Db
    {
        final File dir;
        final ConcurrentSkipListMap<byte[], byte[]> map =
                new ConcurrentSkipListMap<byte[], byte[]>(Arrays::compareUnsigned);
        DataOutputStream log;

        Db(File dir)
        {
            this.dir = dir;
        }
    }

    // the stream whose keys the next multiGetKV reads, per thread
    private static final ThreadLocal<JniStream> CURRENT = new ThreadLocal<JniStream>();

    static Db open(File dir) throws IOException
    {
        final Db db = new Db(dir);
        dir.mkdirs();
        final File file = new File(dir, LOG);
        if (file.exists())
        {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(file))))
            {
                for (List<byte[]> batch; (batch = readBatch(in)) != null;)
                    apply(db, batch);
            }
        }
        db.log = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, true)));
        return db;
    }

    static void close(Db db) throws IOException
    {
        db.log.close();
    }

    /**
     * Null at the end of the log, or at a batch cut short.
     */
    private static List<byte[]> readBatch(DataInputStream in) throws IOException
    {
        try
        {
            final int count = in.readInt();
            final ArrayList<byte[]> batch = new ArrayList<byte[]>(count * 2);
            for (int i = 0; i < count; i++)
            {
                final byte[] key = new byte[in.readInt()];
                in.readFully(key);
                final int vlen = in.readInt();
                final byte[] value = vlen < 0 ? null : new byte[vlen];
                if (value != null)
                    in.readFully(value);
                batch.add(key);
                batch.add(value);
            }
            return batch;
        }
        catch (EOFException e)
        {
            return null;
        }
    }

    private static void writeBatch(DataOutputStream out, List<byte[]> batch) throws IOException
    {
        out.writeInt(batch.size() / 2);
        for (int i = 0; i < batch.size(); i += 2)
        {
            final byte[] key = batch.get(i), value = batch.get(i + 1);
            out.writeInt(key.length);
            out.write(key);
            out.writeInt(value == null ? -1 : value.length);
            if (value != null)
                out.write(value);
        }
        out.flush();
    }

    private static void apply(Db db, List<byte[]> batch)
    {
        for (int i = 0; i < batch.size(); i += 2)
        {
            if (batch.get(i + 1) == null)
                db.map.remove(batch.get(i));
            else
                db.map.put(batch.get(i), batch.get(i + 1));
        }
    }

    /**
     * Logs the batch (pairs of key and value, null to delete), then applies it.
     */
    static void write(Db db, List<byte[]> batch)
    {
        synchronized (db)
        {
            try
            {
                writeBatch(db.log, batch);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
            apply(db, batch);
        }
    }

    /**
     * Writes all the pairs into backup/name, a folder that can be opened as a store.
     */
    static void backup(Db db, String name) throws IOException
    {
        final File dir = new File(new File(db.dir, "backup"), name);
        if (!dir.mkdirs())
            throw new IOException("Backup not created: " + name);
        final ArrayList<byte[]> batch = new ArrayList<byte[]>();
        synchronized (db)
        {
            for (Map.Entry<byte[], byte[]> e : db.map.entrySet())
            {
                batch.add(e.getKey());
                batch.add(e.getValue());
            }
        }
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(new File(dir, LOG)))))
        {
            writeBatch(out, batch);
        }
    }

    /**
     * Visits from one bound to the other (descending when desc), at most limit pairs when limit
     * is above 0.
     */
    static <V> int visit(Db db, boolean desc, byte[] from, boolean fromInclusive, byte[] to,
            boolean toInclusive, int limit, boolean keysOnly, Visitor<V> visitor, V param)
    {
        final int cmp = Arrays.compareUnsigned(from, to);
        if (desc ? cmp < 0 : cmp > 0)
            return 0;
        final NavigableMap<byte[], byte[]> range = desc
                ? db.map.subMap(to, toInclusive, from, fromInclusive).descendingMap()
                : db.map.subMap(from, fromInclusive, to, toInclusive);
        int count = 0;
        for (Map.Entry<byte[], byte[]> e : range.entrySet())
        {
            final byte[] v = keysOnly ? null : e.getValue();
            if (visitor.visit(e.getKey(), v, 0, v == null ? 0 : v.length, param, count++)
                    || count == limit)
                break;
        }
        return count;
    }

    static void close(JniStream stream, int flags)
    {
        stream.reset();
    }

    static byte[] get(JniStream stream, boolean b, int flags, byte[] key, int koffset, int klen,
            Object options)
    {
        return stream.db.map.get(Arrays.copyOfRange(key, koffset, koffset + klen));
    }

    /**
     * Looks up the key (with flag 32, the first key that starts with it) and, when found and
     * deliver is set, hands the key (its last 9 bytes with extractEntityKey) and value to kv.
     */
    static boolean iget(JniStream stream, int flags, byte[] k, int koffset, int klen, HasKV kv,
            boolean includeValue, boolean deliver, boolean extractEntityKey)
    {
        final byte[] key = Arrays.copyOfRange(k, koffset, koffset + klen);
        final byte[] value = stream.db.map.get(key);
        final Map.Entry<byte[], byte[]> e = (flags & 32) != 0 ? stream.db.map.ceilingEntry(key)
                : value == null ? null : Map.entry(key, value);
        if (e == null || e.getKey().length < klen
                || Arrays.compareUnsigned(e.getKey(), 0, klen, key, 0, klen) != 0)
            return false;
        if (deliver && kv != null)
        {
            final byte[] found = e.getKey();
            kv.setKey(extractEntityKey
                    ? Arrays.copyOfRange(found, found.length - 9, found.length) : found);
            if (includeValue)
                kv.setValue(e.getValue());
        }
        return true;
    }

    static void writeHeaderGet(JniStream stream, int flags)
    {
        stream.reset();
        CURRENT.set(stream);
    }

    /**
     * Gets the keys written to the current stream since its header, up to limit, and visits the
     * ones found.
     */
    static <V> int multiGetKV(int limit, Visitor<V> visitor, V param)
    {
        final JniStream stream = CURRENT.get();
        final byte[] buf = stream.buf();
        int count = 0;
        for (int i = 0; i < limit;)
        {
            final int len = (buf[i] & 0xFF) << 8 | (buf[i + 1] & 0xFF);
            final byte[] key = Arrays.copyOfRange(buf, i + 2, i + 2 + len);
            i += 2 + len;
            final byte[] v = stream.db.map.get(key);
            if (v != null && visitor.visit(key, v, 0, v.length, param, count++))
                break;
        }
        return count;
    }
}
