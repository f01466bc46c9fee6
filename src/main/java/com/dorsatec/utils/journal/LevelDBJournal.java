/*
 * Keeps journal entries in a LevelDB database, and prefixes each key with the hex hashCode of the
 * queue id so that several queues can share one database. add writes a key of the form
 * hash@nanoTime with a synchronous write and returns that key as the mark, and mark deletes the
 * key again. recover walks the whole database, passes each entry that carries this queue's prefix
 * to the listener, and deletes it right after.
 */
package com.dorsatec.utils.journal;

import java.io.IOException;

import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.WriteOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LevelDBJournal implements Journal {

    private static Logger log = LoggerFactory.getLogger(LevelDBJournal.class.getName());
    private DB db;

    private String _queueId = null;

    public LevelDBJournal(String queueId, DB db) {
        this.db = db;
        _queueId = queueId;
    }

    @Override
    public synchronized Object add(byte[] data) {
        // Example: a queue id whose hashCode is 255 gives a key that starts with "ff@", followed
        // by the current System.nanoTime value.
        String key = Integer.toHexString(_queueId.hashCode()) + "@" + System.nanoTime();
        log.trace("Adding {}", key);
        db.put(JniDBFactory.bytes(key), data, new WriteOptions().sync(true));
        return key;
    }

    public String get_queueId() {
        return _queueId;
    }

    @Override
    public void close() {
    }

    @Override
    public void mark(Object mark) {
        log.trace("Marking {}", mark.toString());
        db.delete(JniDBFactory.bytes(mark.toString()), new WriteOptions().sync(true));
    }

    @Override
    public void debug() {
    }

    private String getQueueFromKey(String key) {
        // The part before the first '@' is the hash prefix that add wrote.
        String keyParts[] = key.split("\\@");
        return keyParts[0];
    }

    @Override
    public void recover(RecoveryListener l) {
        DBIterator iterator = db.iterator();
        try {
            for (iterator.seekToFirst(); iterator.hasNext(); iterator.next()) {
                String key = new String(iterator.peekNext().getKey());
                if (getQueueFromKey(key).equals(Integer.toHexString(_queueId.hashCode()))) {
                    byte[] value = iterator.peekNext().getValue();
                    l.recover(key, value);
                    // An entry is deleted only after the listener returns, so if the listener
                    // throws, that entry and all later ones stay in place for the next recover.
                    mark(key);
                }
            }
        } finally {
            try {
                iterator.close();
            } catch (IOException e) {
                log.error("Error has occurred while closing an iterator: {}", e.getMessage());
                throw new RuntimeException(e);
            }
        }
    }
}
