/*
 * Tests BaseDaoImpl against a live database, using DBHelper's connection settings. Before each
 * test the student table is truncated, and the assertions expect auto-assigned ids to restart at 1
 * and follow save order. Results are checked through Student.toString. One test redirects
 * System.out to check what the demo program prints.
 */
package xyw.core.dao.impl;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;

import org.junit.Before;
import org.junit.Test;

import xyw.core.dao.BaseDao;
import xyw.core.db.DBHelper;
import xyw.core.pojo.Student;

public class BaseDaoImplTest {
    private final BaseDao dao = new BaseDaoImpl();

    private static Student student(int id, String sex, String address) {
        Student s = new Student();
        s.setId(id);
        s.setSex(sex);
        s.setAddress(address);
        return s;
    }

    // 映射到 student 表，属性 gender 对应列 sex
    static class Pupil {
        private int id;
        private String gender = "女";
        private String address = "b";
        public String getGender() { return gender; }
        public String getAddress() { return address; }
    }

    @Before
    public void emptyTable() throws Exception {
        Connection conn = DBHelper.getConnection();
        conn.createStatement().executeUpdate("truncate table student");
        DBHelper.disConnect(conn);
    }

    @Test
    public void mainPrintsMatchingRows() throws Exception {
        dao.save(student(0, "男", "hello world"));
        dao.save(student(0, "女", "hello world"));
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Output is captured as UTF-8 so the Chinese sex value can be matched, and the finally
        // block puts the real stream back even if main throws.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            xyw.core.test.Test.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = buffer.toString("UTF-8");
        // The printed SQL still shows the #{sex} placeholder unresolved, next to the list of
        // matching rows.
        assertTrue(printed.contains("select * from student where 1=1 and sex=#{sex}"));
        assertTrue(printed.contains("[Student{id=1, sex='男', address='hello world'}]"));
    }

    @Test
    public void saveAddsRowWithIdFromTable() {
        // The given id 42 does not reach the row, because save skips the first field and the table
        // assigns id 1.
        assertTrue(dao.save(student(42, "女", "a")));
        assertEquals("[Student{id=1, sex='女', address='a'}]", dao.selectAll(Student.class).toString());
        // Pupil goes through its own mapping into the same table and becomes row 2.
        assertTrue(dao.save(new Pupil()));
        assertEquals("Student{id=2, sex='女', address='b'}", dao.selectAll(Student.class).get(1).toString());
    }

    @Test
    public void selectAllReturnsEveryRow() {
        dao.save(student(0, "男", "a"));
        dao.save(student(0, "女", "b"));
        assertEquals("[Student{id=1, sex='男', address='a'}, Student{id=2, sex='女', address='b'}]",
                dao.selectAll(Student.class).toString());
    }

    @Test
    public void insertRunsNamedStatement() {
        // Unlike save, the named insert statement writes the given id 7 as it is.
        assertTrue(dao.insert("add", student(7, "男", "a")));
        assertEquals("[Student{id=7, sex='男', address='a'}]", dao.selectAll(Student.class).toString());
    }

    @Test
    public void insertRefusedByDatabaseReturnsFalse() {
        dao.insert("add", student(7, "男", "a"));
        // The database rejects a second row with id 7, and insert reports this by returning false
        // instead of throwing.
        assertFalse(dao.insert("add", student(7, "女", "b")));
    }

    @Test
    public void selectAddsConditionsOnlyForPassingTests() {
        dao.save(student(0, "男", "a"));
        dao.save(student(0, "女", "a"));
        dao.save(student(0, "男", "b"));
        // With only id set, the other conditions are skipped, so the row with id 3 is the only
        // match.
        assertEquals("[Student{id=3, sex='男', address='b'}]", dao.select("all", student(3, null, null)).toString());
        // id 为 0 的条件不成立，sex 为 null 的条件被跳过
        assertEquals(2, dao.select("all", student(0, null, "a")).size());
        // All three set values must match together, which leaves only row 1.
        assertEquals("[Student{id=1, sex='男', address='a'}]", dao.select("all", student(0, "男", "a")).toString());
    }

    @Test
    public void updateChangesRowOrReturnsFalse() {
        dao.save(student(0, "男", "a"));
        assertTrue(dao.update("update", student(1, "女", "b")));
        assertEquals("[Student{id=1, sex='女', address='b'}]", dao.selectAll(Student.class).toString());
        // No row has id 9, so nothing changes and update returns false.
        assertFalse(dao.update("update", student(9, "女", "b")));
    }

    @Test
    public void deleteRemovesRowOrReturnsFalse() {
        dao.save(student(0, "男", "a"));
        assertTrue(dao.delete("delete", student(1, null, null)));
        assertTrue(dao.selectAll(Student.class).isEmpty());
        // Deleting the row that is already gone affects nothing and returns false.
        assertFalse(dao.delete("delete", student(1, null, null)));
    }

    @Test(expected = RuntimeException.class)
    public void saveOfUnmappedClassThrows() {
        // Object has no mapping file next to it, so the call is expected to end in a
        // RuntimeException.
        dao.save(new Object());
    }
}
