/*
 * Tests Query against owner and pet rows inserted before each test. It covers where conditions,
 * references compared by their key, and select, group, order and limit. It also covers distinct
 * results, referenced models shared between rows, filling a given object, the cursor readers,
 * storing boolean, Date and byte fields, background lookup, and the SQL text. Owners are inserted
 * in a fixed order, so their ids follow it: Ann 1, Bob 2, Cid 3.
 */
package com.jb.smartkit.smartdatabase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jb.smartkit.smartdatabase.Models.Owner;
import com.jb.smartkit.smartdatabase.Models.Pet;
import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;
import com.jb.smartkit.smartdatabase.annotations.datasmart.TableName;
import com.jb.smartkit.smartdatabase.database.Limit;
import com.jb.smartkit.smartdatabase.database.Query;
import com.jb.smartkit.smartdatabase.database.SmartCursor;
import com.jb.smartkit.smartdatabase.database.SmartDatabase;
import com.jb.smartkit.smartdatabase.database.SmartModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QueryTest {
    private Owner ann;

    @Before
    public void fill() {
        SmartDatabase.open(RuntimeEnvironment.getApplication(), "query", null, 1, null, Owner.class, Pet.class);
        ann = new Owner("Ann", 30);
        Owner bob = new Owner("Bob", 40);
        for (Owner o : Arrays.asList(ann, bob, new Owner("Cid", 50))) o.insert();
        // Owners are inserted before pets, so each owner already has its id when the pet binds
        // owner_id. Ugo has no owner, so its owner_id is stored as NULL.
        for (Pet p : Arrays.asList(new Pet("Rex", ann), new Pet("Max", ann), new Pet("Tom", bob), new Pet("Ugo", null))) p.insert();
    }

    @SuppressWarnings("unchecked")
    private static List<String> names(Query query) {
        List<String> names = new ArrayList<String>();
        for (Object o : query.findList()) names.add(o instanceof Owner ? ((Owner) o).name : ((Pet) o).name);
        return names;
    }

    private static Query<Owner> owners() {
        return new Query<Owner>(Owner.class);
    }

    @Test
    public void whereKindsSelectTheirRows() {
        assertEquals(Arrays.asList("Bob"), names(owners().whereEqual("name", "Bob")));
        assertEquals(Arrays.asList("Ann", "Cid"), names(owners().whereNotEqual("name", "Bob")));
        // whereGrater is strict: age > 30 drops Ann, who is exactly 30, while whereGraterOrEqual
        // with 40 keeps Bob.
        assertEquals(Arrays.asList("Bob", "Cid"), names(owners().whereGrater("age", 30)));
        assertEquals(Arrays.asList("Ann"), names(owners().whereLess("age", 40)));
        assertEquals(Arrays.asList("Bob", "Cid"), names(owners().whereGraterOrEqual("age", 40)));
        assertEquals(Arrays.asList("Ann", "Bob"), names(owners().whereLessOrEqual("age", 40)));
        // whereLike matches the text anywhere, whereStartsLike only at the start and whereEndsLike
        // only at the end: "o" hits only Bob, "C" only Cid, "n" only Ann.
        assertEquals(Arrays.asList("Bob"), names(owners().whereLike("name", "o")));
        assertEquals(Arrays.asList("Cid"), names(owners().whereStartsLike("name", "C")));
        assertEquals(Arrays.asList("Ann"), names(owners().whereEndsLike("name", "n")));
        assertEquals(Arrays.asList("Ann"), names(owners().whereIn("name", "Ann")));
        // the IN value is one item, not a list
        assertEquals(Arrays.asList(), names(owners().whereIn("name", "Ann,Bob")));
        // a null value adds no condition
        assertEquals(3, names(owners().whereEqual("name", null)).size());
    }

    @Test
    public void aModelValueOnAReferenceComparesItsKey() {
        // A model passed for a reference column becomes a condition on owner_id against Ann's id
        // 1, so Rex and Max match, and ordering by name gives Max before Rex.
        assertEquals(Arrays.asList("Max", "Rex"), names(new Query<Pet>(Pet.class).whereEqual("owner", ann).orderBy("name")));
        // Ugo is missing from the not-equal result because its owner_id is NULL, and a SQL
        // comparison with NULL is never true.
        assertEquals(Arrays.asList("Tom"), names(new Query<Pet>(Pet.class).whereNotEqual("owner", ann)));
        // a model on a column that is no reference adds no condition
        assertEquals(4, names(new Query<Pet>(Pet.class).whereEqual("name", ann)).size());
        // A NULL owner_id reads back as a null reference, not as an empty Owner.
        Pet ugo = (Pet) new Query<Pet>(Pet.class).whereEqual("name", "Ugo").findList().get(0);
        assertNull(ugo.owner);
    }

    @Test
    public void selectGroupOrderAndLimit() {
        // groupBy and orderBy take the reference name owner, while selectOnly takes the column
        // name owner_id. Without Ugo, the pets fall under owners 1 and 2, so two one-column rows
        // come back with owner 1 first.
        SmartCursor cursor = new Query<Pet>(Pet.class).selectOnly("owner_id").whereNotEqual("name", "Ugo")
                .groupBy("owner").orderBy("owner").findCursor();
        assertEquals(2, cursor.getCount());
        assertEquals(1, cursor.getColumnCount());
        assertTrue(cursor.moveToFirst());
        assertEquals(1L, cursor.getLong("owner_id"));
        // Ages 50, 40, 30 in descending order, cut to two, give Cid then Bob; Limit(1, 1) skips
        // the youngest, Ann, and keeps one row.
        assertEquals(Arrays.asList("Cid", "Bob"), names(owners().orderBy("age DESC").limit(new Limit(2))));
        assertEquals(Arrays.asList("Bob"), names(owners().orderBy("age").limit(new Limit(1, 1))));
    }

    @Test
    public void distinctAndSharedDependencies() {
        // The first flag adds DISTINCT, as toString shows; the owner_id values 1, 1, 2 and NULL
        // collapse to three rows.
        Query<Pet> distinct = new Query<Pet>(Pet.class, true, false).selectOnly("owner_id");
        assertEquals(3, distinct.findCursor().getCount());
        assertEquals("SELECT DISTINCT owner_id FROM pet", distinct.toString());
        // With the one-flag constructor set to true, both of Ann's pets hold the same Owner
        // object; with false, each gets its own.
        List<Pet> shared = new Query<Pet>(Pet.class, true).whereEqual("owner", ann).findList();
        assertSame(shared.get(0).owner, shared.get(1).owner);
        List<Pet> own = new Query<Pet>(Pet.class, false).whereEqual("owner", ann).findList();
        assertNotSame(own.get(0).owner, own.get(1).owner);
        // A fourth pet for Cid makes the shared query meet two different owners, ordered by name
        // as Ivy then Tom, and each must keep its own key: 3 for Cid, 2 for Bob.
        new Pet("Ivy", (Owner) owners().whereEqual("name", "Cid").findList().get(0)).insert();
        List<Pet> others = new Query<Pet>(Pet.class, true).whereNotEqual("owner", ann).orderBy("name").findList();
        assertEquals(Long.valueOf(3), others.get(0).owner.id);
        assertEquals(Long.valueOf(2), others.get(1).owner.id);
    }

    @Test
    public void fetchFillsAGivenObjectAndTheCursorReadsColumns() {
        Owner into = new Owner();
        // fetch copies the matching row into the given Owner and returns true when a row was
        // found.
        assertTrue(owners().whereEqual("name", "Bob").fetch(into));
        assertEquals(Integer.valueOf(40), into.age);
        // a given object keeps its own key fields
        assertNull(into.id);
        // No row matches, so fetch returns false.
        assertFalse(owners().whereEqual("name", "Nobody").fetch(into));

        // The cursor readers take column names: getInt and getDouble read the same age column, and
        // getLongO returns a boxed value. Only Cid matches, so the first row is also the last.
        SmartCursor cursor = owners().whereEqual("name", "Cid").findCursor();
        assertTrue(cursor.moveToFirst());
        assertEquals("Cid", cursor.getString("name"));
        assertEquals(50, cursor.getInt("age"));
        assertEquals(50.0, cursor.getDouble("age"), 0);
        assertEquals(Long.valueOf(3), cursor.getLongO("id"));
        assertTrue(cursor.isLast());
        cursor.close();
        assertTrue(cursor.isClosed());

        SmartCursor pets = new Query<Pet>(Pet.class).whereEqual("name", "Ugo").findCursor();
        pets.moveToFirst();
        // For Ugo, the NULL owner_id reads as null through getLongO, and getReferenceWithoutData
        // returns null rather than an Owner with no key.
        assertNull(pets.getLongO("owner_id"));
        assertNull(pets.getReferenceWithoutData("owner"));
    }

    @TableName("flags")
    public static class Flags extends SmartModel {
        @Column(primaryKey = true) public Long id;
        @Column public boolean done;
        @Column public Boolean seen;
        @Column public Date at;
        @Column public byte[] raw;
        @Column public Byte[] boxed;
    }

    @Test
    public void booleanDateAndByteFieldsAreStoredAndQueried() {
        SmartDatabase.open(RuntimeEnvironment.getApplication(), "flags", null, 1, null, Flags.class);
        Flags flags = new Flags();
        flags.done = true;
        flags.seen = false;
        flags.at = new Date(1234567890123L);
        flags.raw = new byte[]{1, 2};
        flags.boxed = new Byte[]{4, 5};
        assertTrue(flags.insert());
        // A second row with every field unset gives done as false and boxed as NULL, which the
        // final query reads back.
        new Flags().insert();
        List<Flags> found = new Query<Flags>(Flags.class).whereEqual("done", true).findList();
        assertEquals(1, found.size());
        assertTrue(found.get(0).done);
        // seen was stored from Boolean.FALSE and comes back as a boxed false, not null.
        assertEquals(Boolean.FALSE, found.get(0).seen);
        // The Date equals the original, so its milliseconds survive the round trip.
        assertEquals(flags.at, found.get(0).at);
        assertArrayEquals(flags.raw, found.get(0).raw);
        assertArrayEquals(flags.boxed, found.get(0).boxed);
        List<Flags> empty = new Query<Flags>(Flags.class).whereEqual("done", false).findList();
        // The unset Byte[] comes back as null, not as an empty array.
        assertNull(empty.get(0).boxed);
    }

    @Test
    public void findInBackgroundHandsTheRowsToItsCallback() throws Exception {
        final List<Owner> found = new ArrayList<Owner>();
        final CountDownLatch done = new CountDownLatch(1);
        // The callback may run on another thread, so the test waits on the latch for up to ten
        // seconds before reading found; Bob at 40 and Cid at 50 are over 35.
        owners().whereGrater("age", 35).findInBackground(list -> {
            found.addAll(list);
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(2, found.size());
    }

    @Test
    public void toStringShowsTheSql() {
        // toString writes values inline without quotes and renders Limit(2, 1) as LIMIT 1,2,
        // offset first.
        assertEquals("SELECT id, name, age FROM owner WHERE name = Bob AND age > 3 ORDER BY age LIMIT 1,2",
                owners().whereEqual("name", "Bob").whereGrater("age", 3).orderBy("age").limit(new Limit(2, 1)).toString());
    }
}
