/*
 * Declares the test models. Owner is a plain table, and Pet holds a reference to Owner. Visit has
 * a two-part key whose second part is that reference, and Stray is never registered. The tests
 * build their tables from these classes through SmartDatabase.open, so changing a field here
 * changes the schema text and ids they expect.
 */
package com.jb.smartkit.smartdatabase;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;
import com.jb.smartkit.smartdatabase.annotations.datasmart.TableName;
import com.jb.smartkit.smartdatabase.database.SmartModel;

/** The models that the tests declare, as an app would. */
public class Models {

    @TableName("owner")
    public static class Owner extends SmartModel {
        /**
         * When id is left unset, insert fills it with the next number; the tests expect 1 for a
         * table's first row.
         */
        @Column(primaryKey = true) public Long id;
        @Column public String name;
        @Column public Integer age;

        /**
         * Tests build empty Owners with this constructor and then set id before calling fetch.
         */
        public Owner() {
        }

        public Owner(String name, Integer age) {
            this.name = name;
            this.age = age;
        }
    }

    @TableName("pet")
    public static class Pet extends SmartModel {
        @Column(primaryKey = true) public Long id;
        @Column public String name;
        /**
         * A field whose type is a model becomes the column owner_id plus a foreign key to
         * owner(id), as SmartDatabaseTest checks.
         */
        @Column public Owner owner;

        public Pet() {
        }

        public Pet(String name, Owner owner) {
            this.name = name;
            this.owner = owner;
        }
    }

    /** A model whose key includes a reference. */
    @TableName("visit")
    public static class Visit extends SmartModel {
        @Column(primaryKey = true) public Long id;
        /**
         * With two key fields the table gets PRIMARY KEY(id, owner_id) rather than an inline key
         * on id.
         */
        @Column(primaryKey = true) public Owner owner;
        @Column public String note;

        public Visit() {
        }

        public Visit(Owner owner, String note) {
            this.owner = owner;
            this.note = note;
        }
    }

    /** Never passed to open. */
    @TableName("stray")
    public static class Stray extends SmartModel {
        @Column(primaryKey = true) public Long id;
    }
}
