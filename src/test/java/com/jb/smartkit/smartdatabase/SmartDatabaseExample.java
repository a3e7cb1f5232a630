/*
 * Walks through a typical session and prints each step. It opens a database with Owner and Pet
 * tables, inserts two owners and three pets, queries Ann's pets and loads each pet's owner. It
 * then renames one pet, deletes another, counts the pets left and closes the database. The printed
 * ids follow the rules the tests check, counting from 1 in each table.
 */
package com.jb.smartkit.smartdatabase;

import com.jb.smartkit.smartdatabase.Models.Owner;
import com.jb.smartkit.smartdatabase.Models.Pet;
import com.jb.smartkit.smartdatabase.database.Query;
import com.jb.smartkit.smartdatabase.database.SmartDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * A short example of the library in use, with Robolectric as its host. It is no test: the plain
 * test run leaves it out. Run it with: mvn -B -q test -Dtest=SmartDatabaseExample
 */
@RunWith(RobolectricTestRunner.class)
public class SmartDatabaseExample {

    @Test
    public void run() {
        SmartDatabase db = SmartDatabase.open(RuntimeEnvironment.getApplication(), "example", null, 1, null,
                Owner.class, Pet.class);
        Owner ann = new Owner("Ann", 30);
        Owner bob = new Owner("Bob", 40);
        for (Owner owner : Arrays.asList(ann, bob)) {
            // insert fills id, so printing the id after the call shows the generated key.
            System.out.println("insert owner " + owner.name + ": " + owner.insert() + ", id " + owner.id);
        }
        for (Pet pet : Arrays.asList(new Pet("Rex", ann), new Pet("Max", ann), new Pet("Tom", bob))) {
            System.out.println("insert pet " + pet.name + ": " + pet.insert() + ", id " + pet.id);
        }

        Query<Pet> query = new Query<Pet>(Pet.class).whereEqual("owner", ann).orderBy("name");
        // Printing a Query shows its SQL text.
        System.out.println("query: " + query);
        List<Pet> annsPets = query.findList();
        for (Pet pet : annsPets) {
            // A pet read back holds an Owner with only its key set; fetchIfEmpty loads the rest so
            // the owner's name can be printed.
            pet.owner.fetchIfEmpty();
            System.out.println("  found " + pet.id + " " + pet.name + " of " + pet.owner.name);
        }

        // Ordered by name, Max comes before Rex, so index 0 is Max.
        Pet max = annsPets.get(0);
        max.name = "Maximus";
        System.out.println("update Max to Maximus: " + max.update());
        Pet tom = (Pet) new Query<Pet>(Pet.class).whereEqual("name", "Tom").findList().get(0);
        System.out.println("delete Tom: " + tom.delete());
        // Two pets remain once Tom is deleted.
        System.out.println("pets in the table: " + db.countTable(Pet.class));
        db.close();
    }
}
