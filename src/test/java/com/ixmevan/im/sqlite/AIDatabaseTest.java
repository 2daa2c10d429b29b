package com.ixmevan.im.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AIDatabaseTest {

    public static class Pet {
        int id;
        String kind;
        String title;
        int age;
    }

    public static class Cat extends Pet {
        String nick;
    }

    public static class Dog extends Pet {
    }

    public static class Born {
        long age;
    }

    private AIDatabase db;

    @Before
    public void open() {
        AIDatabaseTable pets = new AIDatabaseTable("pets", true,
                "id", "", AIDatabaseTable.FIELD_TYPE_INTEGER_AUTOINCREMENT,
                "kind", "", AIDatabaseTable.FIELD_TYPE_STRING,
                "name", "title", AIDatabaseTable.FIELD_TYPE_STRING,
                "age", "", AIDatabaseTable.FIELD_TYPE_INTEGER_NULL);
        db = new AIDatabase(RuntimeEnvironment.getApplication(), "pets.db", pets);
        assertEquals(1, db.insert("pets", "kind", "cat", "name", "Tom", "age", 3, "unknown", "x"));
        assertEquals(2, db.insertValues("pets", null, "dog", "Rex", 5));
        assertEquals(3, db.insert("pets", "kind", "cat", "name", "Kit"));
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void tablesInsertSelectUpdateDelete() {
        assertTrue(db.selectTables().contains("pets"));
        ArrayList<Pet> all = db.selectValues("pets", Pet.class);
        assertEquals(3, all.size());
        assertEquals("Tom", all.get(0).title);
        assertEquals(3, all.get(0).age);
        assertEquals(0, all.get(2).age);

        ArrayList<Pet> dogs = db.selectValues("pets", Pet.class, "kind = ?", "dog", null);
        assertEquals(1, dogs.size());
        assertEquals("Rex", dogs.get(0).title);
        assertEquals(3, db.selectValues("pets", Pet.class, "kind; drop table pets; --", "dog", null).size());

        ArrayList<ArrayList<ContentValues>> rows = db.selectValues("pets", "1");
        assertEquals(4, rows.get(0).size());

        assertEquals(2, db.update("pets", "kind", "cat", "age", 9));
        assertEquals(1, db.update("pets", 3, "5", "name", "Max"));
        assertEquals(-1, db.update("pets", "nope", "cat", "age", 1));
        assertEquals(9, ((Pet) db.selectValues("pets", Pet.class).get(2)).age);
        assertEquals("Max", ((Pet) db.selectValues("pets", Pet.class).get(1)).title);

        assertEquals(2, db.delete("pets", "kind", "cat"));
        assertEquals(1, db.selectValues("pets", Pet.class).size());
        assertEquals(1, db.delete("pets", 3, "5"));
        assertNull(db.selectValues("pets_missing", Pet.class));
    }

    @Test
    public void integersBeyond32BitsKeepTheirValue() {
        long millis = 1700000000123L;
        assertEquals(1, db.update("pets", "kind", "dog", "age", millis));
        ArrayList<Born> rows = db.selectValues("pets", Born.class, "kind = ?", "dog", null);
        assertEquals(millis, rows.get(0).age);
        assertEquals(3, ((Born) db.selectValues("pets", Born.class).get(0)).age);
        assertEquals(millis, (long) db.selectValues("pets", "kind = ?", "dog", null).get(0).get(3).getAsLong("age"));
    }

    @Test
    public void discriminatorsPickTheClassPerRow() {
        ArrayList<Object> pairs = new ArrayList<>();
        db.selectValuesInArray("pets", pairs, null, null, null, "kind", "cat", Cat.class, "dog", Dog.class);
        assertEquals(3, pairs.size());
        assertTrue(pairs.get(0) instanceof Cat && pairs.get(1) instanceof Dog);

        ArrayList<Object> queried = new ArrayList<>();
        db.selectValuesInArray("pets", queried, null, null, null, "kind",
                new AIDatabaseQuery("cat", Cat.class, "name", "nick"), new AIDatabaseQuery(null, Dog.class));
        assertEquals(2, queried.size());
        assertEquals("Kit", ((Cat) queried.get(0)).nick);
        assertNull(((Cat) queried.get(0)).title);
    }
}
