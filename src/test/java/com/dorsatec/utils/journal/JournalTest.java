package com.dorsatec.utils.journal;

import static org.junit.Assert.*;

import com.dorsatec.utils.db.LevelDB;

import java.util.ArrayList;
import java.util.List;

import org.iq80.leveldb.DB;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JournalTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unmarkedEntriesAreRecoveredOncePerQueue() throws Exception {
        String path = tmp.newFolder("journal").getPath();
        DB db = LevelDB.create(path);
        Journal orders = new LevelDBJournal("orders", db);
        Journal other = new LevelDBJournal("other", db);
        Object done = orders.add("first".getBytes());
        orders.add("second".getBytes());
        other.add("elsewhere".getBytes());
        orders.mark(done);
        db.close();

        // reopened, as after a restart
        db = LevelDB.create(path);
        final List<String> recovered = new ArrayList<>();
        new LevelDBJournal("orders", db).recover((mark, data) -> recovered.add(new String(data)));
        assertEquals(java.util.Arrays.asList("second"), recovered);
        recovered.clear();
        new LevelDBJournal("orders", db).recover((mark, data) -> recovered.add(new String(data)));
        assertTrue(recovered.isEmpty());
        int entries = 0;
        try (LevelDB.Iterable all = new LevelDB.Iterable(db)) {
            for (java.util.Map.Entry<byte[], byte[]> entry : all) {
                assertEquals("elsewhere", new String(entry.getValue()));
                entries++;
            }
        }
        assertEquals(1, entries);
        db.close();

        JournalStub stub = new JournalStub();
        assertNull(stub.add("x".getBytes()));
        stub.recover((mark, data) -> fail());
    }
}
