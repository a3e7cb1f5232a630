/*
 * Tests SmartDatabase as a whole on Robolectric. It covers the tables that open creates and their
 * exact SQL, closing, dropping, seeding from an asset file and dumping it. It also covers single
 * models from insert to delete, models with references and with two-part keys, and version
 * upgrades and downgrades through an updater class. Batch calls and their background forms are
 * tested too, along with the table-wide counts and deletes.
 */
package com.jb.smartkit.smartdatabase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.jb.smartkit.smartdatabase.Models.Owner;
import com.jb.smartkit.smartdatabase.Models.Pet;
import com.jb.smartkit.smartdatabase.Models.Stray;
import com.jb.smartkit.smartdatabase.Models.Visit;
import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;
import com.jb.smartkit.smartdatabase.annotations.datasmart.TableName;
import com.jb.smartkit.smartdatabase.annotations.datasmart.Version;
import com.jb.smartkit.smartdatabase.database.Query;
import com.jb.smartkit.smartdatabase.database.SmartDatabase;
import com.jb.smartkit.smartdatabase.database.SmartModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmartDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private SmartDatabase open(String name) {
        // Registers only Owner and Pet at version 1, with no updater class and no asset file.
        return SmartDatabase.open(context, name, null, 1, null, Owner.class, Pet.class);
    }

    private static String sql(SQLiteDatabase db, String table) {
        // Reads the CREATE statement that SQLite keeps for a table, so tests can compare the exact
        // schema text.
        return DatabaseUtils.stringForQuery(db, "SELECT sql FROM sqlite_master WHERE name = ?", new String[]{table});
    }

    @Test
    public void openCreatesATablePerModelAndCloseAndDropEndIt() {
        SmartDatabase db = open("pets");
        assertEquals("pets", db.getName());
        assertEquals(1, db.getVersion());
        SQLiteDatabase handle = db.getDatabase();
        // The only key, id, is declared inline with PRIMARY KEY; Long maps to INTEGER and String
        // to TEXT.
        assertEquals("CREATE TABLE owner(id INTEGER PRIMARY KEY, name TEXT, age INTEGER)", sql(handle, "owner"));
        // The reference becomes owner_id, typed like Owner's key, and its FOREIGN KEY clause comes
        // after all the columns.
        assertEquals("CREATE TABLE pet(id INTEGER PRIMARY KEY, name TEXT, owner_id INTEGER, "
                + "FOREIGN KEY(owner_id) REFERENCES owner(id))", sql(handle, "pet"));
        db.close();
        assertFalse(handle.isOpen());
        // drop runs after close and removes the database file.
        db.drop();
        assertFalse(context.getDatabasePath("pets").exists());
    }

    @Test
    public void openFromAssetsThenDumpTheFile() throws Exception {
        // The fifth argument names an asset that supplies the starting rows; here it holds two
        // owners, the second named Seeded Bob.
        SmartDatabase db = SmartDatabase.open(context, "fromassets", null, 1, "seed.db", Owner.class);
        List<Owner> seeded = new Query<Owner>(Owner.class).orderBy("id").findList();
        assertEquals(2, seeded.size());
        assertEquals("Seeded Bob", seeded.get(1).name);
        db.dump();
        // dump copies the database file to external storage as the name plus .db, and the copy
        // must match byte for byte.
        File dumped = new File(Environment.getExternalStorageDirectory(), "fromassets.db");
        assertArrayEquals(Files.readAllBytes(context.getDatabasePath("fromassets").toPath()), Files.readAllBytes(dumped.toPath()));
    }

    @Test
    public void oneModelIsInsertedUpdatedFetchedAndDeleted() {
        SmartDatabase db = open("models");
        Owner ann = new Owner("Ann", 30);
        Owner bob = new Owner("Bob", 40);
        assertTrue(ann.insert());
        assertTrue(bob.insert());
        // Keys count per table: Bob, the second owner, gets 2, while Rex, the first pet, gets 1.
        assertEquals(Long.valueOf(2), bob.id);
        Pet rex = new Pet("Rex", ann);
        assertTrue(rex.insert());
        assertEquals(Long.valueOf(1), rex.id);

        ann.name = "Anna";
        assertTrue(ann.update());
        // An Owner with only its key set is filled by fetch from the stored row.
        Owner loaded = new Owner();
        loaded.id = 1L;
        assertTrue(loaded.fetch());
        assertEquals("Anna", loaded.name);
        assertEquals(Integer.valueOf(30), loaded.age);

        // a loaded reference holds only its key until it is fetched
        Pet found = new Query<Pet>(Pet.class).findList().get(0);
        assertEquals(Long.valueOf(1), found.owner.id);
        assertNull(found.owner.name);
        // fetchIfEmpty loads the data and returns true the first time, then returns false once the
        // fields are filled.
        assertTrue(found.owner.fetchIfEmpty());
        assertEquals("Anna", found.owner.name);
        assertFalse(found.owner.fetchIfEmpty());

        assertTrue(bob.delete());
        // The second delete finds no row and returns false.
        assertFalse(bob.delete());
        db.close();

        // keys go on counting after the database is opened again
        SmartDatabase again = open("models");
        Owner cid = new Owner("Cid", 50);
        assertTrue(cid.insert());
        // Cid gets 3 although only Ann remains, so keys are not reused after a delete, and the
        // last generated key carries over a close and reopen.
        assertEquals(Long.valueOf(3), cid.id);
        assertEquals(2, again.countTable(Owner.class));
    }

    @Test
    public void modelsWithAReferenceAreUpdatedAndDeleted() {
        SmartDatabase db = SmartDatabase.open(context, "refs", null, 1, null, Owner.class, Pet.class, Visit.class);
        Owner ann = new Owner("Ann", 30);
        ann.insert();
        Pet rex = new Pet("Rex", ann);
        Pet ugo = new Pet("Ugo", null);
        rex.insert();
        ugo.insert();
        rex.name = "Rex2";
        ugo.name = "Ugo2";
        // Ugo's owner_id was NULL; setting an owner and updating fills the column, so both pets
        // then match Ann.
        ugo.owner = ann;
        assertTrue(rex.update());
        assertTrue(ugo.update());
        List<Pet> pets = new Query<Pet>(Pet.class).whereEqual("owner", ann).orderBy("name").findList();
        assertEquals("Rex2", pets.get(0).name);
        assertEquals("Ugo2", pets.get(1).name);

        Visit visit = new Visit(ann, "first");
        assertTrue(visit.insert());
        // Two key fields give a table-level PRIMARY KEY over id and the reference column.
        assertTrue(sql(db.getDatabase(), "visit").contains("PRIMARY KEY(id, owner_id)"));
        visit.note = "second";
        assertTrue(visit.update());
        assertEquals("second", new Query<Visit>(Visit.class).findList().get(0).note);
        assertTrue(visit.delete());
        assertEquals(0, db.countTable(Visit.class));
    }

    @Test
    public void modelRulesAndErrors() {
        open("rules");
        Owner ann = new Owner("Ann", 30);
        ann.insert();
        // a stored model keeps its key and replaces its row
        ann.age = 31;
        // The second insert keeps id 1 and the fetch then sees age 31, so the row was replaced,
        // not added.
        assertTrue(ann.insert());
        assertEquals(Long.valueOf(1), ann.id);
        Owner copy = new Owner();
        copy.id = 1L;
        copy.fetch();
        assertEquals(Integer.valueOf(31), copy.age);
        Owner missing = new Owner("Nobody", 1);
        missing.id = 9L;
        // Key 9 was never stored, so update and fetch both return false.
        assertFalse(missing.update());
        assertFalse(missing.fetch());
        // fetch with no key set throws, unlike the plain false for a missing row.
        assertThrows(RuntimeException.class, () -> new Owner().fetch());
        // Stray was never passed to open, so its table is unknown and insert throws.
        assertThrows(RuntimeException.class, () -> new Stray().insert());
    }

    /**
     * VerV1 and VerV3 both map to the table ver, as it stands at version 1 and after the version 2
     * columns are added.
     */
    @TableName("ver")
    public static class VerV1 extends SmartModel {
        @Column(primaryKey = true) public Long id;
        @Column public String name;
    }

    @TableName("ver")
    public static class VerV3 extends SmartModel {
        @Column(primaryKey = true) public Long id;
        @Column public String name;
        @Column public String nick;
        @Column public String note;
    }

    /**
     * v2 returns two statements at once, and v3 puts a semicolon inside a quoted value that the
     * test expects to come back whole.
     */
    public static class Updater {
        @Version(2) public String v2() { return "ALTER TABLE ver ADD COLUMN nick TEXT; ALTER TABLE ver ADD COLUMN note TEXT;"; }
        @Version(3) public String v3() { return "UPDATE ver SET nick = 'a;b';"; }
        /**
         * Methods with upgrade = false run on the way down: going from 3 to 1 runs down2 and then
         * down1, so note becomes two and then two one.
         */
        @Version(value = 2, upgrade = false) public String down2() { return "UPDATE ver SET note = 'two';"; }
        @Version(value = 1, upgrade = false) public String down1() { return "UPDATE ver SET note = note || ' one';"; }
    }

    @Test
    public void versionsRunEachMatchingMethodInOrder() {
        SmartDatabase db = SmartDatabase.open(context, "versions", Updater.class, 1, null, VerV1.class);
        VerV1 first = new VerV1();
        first.name = "kept";
        first.insert();
        db.close();

        // Reopening at version 3 runs v2 and then v3 on the existing row, so name is kept and nick
        // becomes a;b.
        db = SmartDatabase.open(context, "versions", Updater.class, 3, null, VerV3.class);
        VerV3 row = new Query<VerV3>(VerV3.class).findList().get(0);
        assertEquals("kept", row.name);
        assertEquals("a;b", row.nick);
        row.nick = "k";
        row.note = "n";
        assertTrue(row.update());
        VerV3 loaded = new VerV3();
        loaded.id = row.id;
        loaded.fetch();
        assertEquals("k", loaded.nick);
        assertEquals("n", loaded.note);
        db.close();

        // Reopening at version 1 keeps the added columns, so the VerV3 model can still fetch note.
        SmartDatabase.open(context, "versions", Updater.class, 1, null, VerV3.class);
        loaded.fetch();
        assertEquals("two one", loaded.note);
    }

    @Test
    public void manyModelsAtOnceAndInBackground() throws Exception {
        SmartDatabase db = open("many");
        List<Owner> owners = Arrays.asList(new Owner("A", 1), new Owner("B", 2));
        // The batch calls return true here; the second deleteAll finds no rows and the empty
        // insertAll has nothing to store, so both give false.
        assertTrue(db.insertAll(owners));
        owners.get(1).name = "B2";
        assertTrue(db.updateAll(owners));
        assertEquals(1, new Query<Owner>(Owner.class).whereEqual("name", "B2").findList().size());
        assertTrue(db.deleteAll(owners));
        assertFalse(db.deleteAll(owners));
        assertFalse(db.insertAll(new ArrayList<Owner>()));

        final boolean[] results = new boolean[3];
        List<Owner> more = Arrays.asList(new Owner("C", 3), new Owner("D", 4));
        // join waits for the background work, so the callbacks have run before the asserts read
        // their results.
        db.insertAllInBackground(more, r -> results[0] = r).join();
        assertEquals(2, db.countTable(Owner.class));
        more.get(1).name = "D2";
        db.updateAllInBackground(more, r -> results[1] = r).join();
        assertEquals(1, new Query<Owner>(Owner.class).whereEqual("name", "D2").findList().size());
        db.deleteAllInBackground(more, r -> results[2] = r).join();
        assertArrayEquals(new boolean[]{true, true, true}, results);
        assertEquals(0, db.countTable(Owner.class));
    }

    @Test
    public void tableFiguresBindTheWhereTextAsOneValue() throws Exception {
        SmartDatabase db = open("figures");
        db.insertAll(Arrays.asList(new Owner("A", 1), new Owner("B", 2)));
        assertEquals(2, db.countTable(Owner.class));
        // the text is a value, not SQL: a true value matches every row, an expression is a string and none
        assertEquals(2, db.countWhere(Owner.class, "1"));
        assertEquals(0, db.countWhere(Owner.class, "name = 'A'"));
        assertTrue(db.exists(Owner.class, "1"));
        assertFalse(db.exists(Owner.class, "name = 'A'"));
        // deleteWhere returns how many rows it removed, here 0, and deleteWhereB with "0" removes
        // none and returns false.
        assertEquals(0, db.deleteWhere(Owner.class, "name = 'A'"));
        assertFalse(db.deleteWhereB(Owner.class, "0"));

        final long[] counts = new long[3];
        final boolean[] flags = new boolean[2];
        // Each background call hands its figure to a callback: deleteWhere with "1" removes both
        // rows and reports 2, so the deleteWhereB after it finds nothing and gives false.
        db.countTableInBackground(Owner.class, c -> counts[0] = c).join();
        db.countWhereInBackground(Owner.class, "1", c -> counts[1] = c).join();
        db.existsInBackground(Owner.class, "1", r -> flags[0] = r).join();
        db.deleteWhereInBackground(Owner.class, "1", c -> counts[2] = c).join();
        db.deleteWhereBInBackground(Owner.class, "1", r -> flags[1] = r).join();
        assertArrayEquals(new long[]{2, 2, 2}, counts);
        assertArrayEquals(new boolean[]{true, false}, flags);
        assertEquals(0, db.countTable(Owner.class));
        // Stray has no table in this database, so counting it throws.
        assertThrows(RuntimeException.class, () -> db.countTable(Stray.class));
    }
}
