/*
 * Opens LevelDB stores through the JNI factory and exposes a store's entries as an Iterable usable
 * in for-each, which must be closed after use.
 */
package com.dorsatec.utils.db;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.CompressionType;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;

public class LevelDB {

    /**
     * Repairs the store at the path with default options before opening it. It then opens with
     * compression off, no block cache, creation if missing, and strict checksum checks. An
     * IOException from either step is rethrown unchecked.
     */
    public static org.iq80.leveldb.DB create(String database){
        Options options = new Options()
                    .compressionType(CompressionType.NONE)
                    .cacheSize(0)
                    .createIfMissing(true)
                    .paranoidChecks(true)
                    .verifyChecksums(true);

            org.iq80.leveldb.DB db;
            try {
                JniDBFactory.factory.repair(new File(database),new Options());
                db = JniDBFactory.factory
                        .open(new File(database), options);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return db;
    }

    /**
     * Returns the same iterator each time, so it can be walked only once. close() releases the
     * native iterator and the snapshot it holds.
     */
    public static class Iterable implements java.lang.Iterable<Map.Entry<byte[],byte[]>>, Closeable {

        private final DBIterator it;

        public Iterable(org.iq80.leveldb.DB db) {
            it = db.iterator();
            // Places the iterator at the first key so that iteration starts from the beginning of
            // the store.
            it.seekToFirst();
     }

        @Override
        public Iterator<Map.Entry<byte[], byte[]>> iterator() {
            return it;
        }

        @Override
        public void close() throws IOException {
            it.close();
        }
    }



}
